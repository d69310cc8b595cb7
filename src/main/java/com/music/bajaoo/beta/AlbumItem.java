/*
 * Holds one album's id, title, art path and artist, as filled in by AlbumsFragment from the media
 * store.
 */
package com.music.bajaoo.beta;

class AlbumItem {
    String id;
    String album;
    String albumArt;
    String artist;

    AlbumItem(String id, String album, String albumArt, String artist) {
        this.id = id;
        this.album = album;
        this.albumArt = albumArt;
        this.artist = artist;
    }

}
