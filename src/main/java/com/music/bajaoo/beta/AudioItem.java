/*
 * Carries one audio track's name, path, artist, duration and album id as strings, plus its numeric
 * id, in package-visible fields.
 */
package com.music.bajaoo.beta;

class AudioItem {
    String name;
    String path;
    String duration;
    String artist;
    long id;
    String albumId;

    AudioItem(String name, String path, String duration, String artist, long id, String albumId) {
        this.name = name;
        this.path = path;
        this.duration = duration;
        this.artist = artist;
        this.id = id;
        this.albumId = albumId;
    }

}
