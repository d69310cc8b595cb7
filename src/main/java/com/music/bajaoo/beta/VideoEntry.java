/*
 * Holds one video's title, artist, path and string id, with its duration as an int, in
 * package-visible fields.
 */
package com.music.bajaoo.beta;

class VideoEntry {
    String title;
    String artist;
    int duration;
    String path;
    String id;

    VideoEntry(String title, String artist, int duration, String path, String id) {
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.path = path;
        this.id = id;
    }

}
