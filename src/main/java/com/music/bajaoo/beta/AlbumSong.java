/*
 * Holds one album track's details in package-visible fields that only the constructor sets.
 * Duration and albumId are strings, and id is a long.
 */
package com.music.bajaoo.beta;

class AlbumSong {
    String name;
    String artist;
    String path;
    String displayName;
    String duration;
    String album;
    String albumId;
    long id;

    AlbumSong(String name, String artist, String path, String displayName, String duration, String album,
              String albumId, long id) {
        this.name = name;
        this.artist = artist;
        this.path = path;
        this.displayName = displayName;
        this.duration = duration;
        this.album = album;
        this.albumId = albumId;
        this.id = id;
    }

}
