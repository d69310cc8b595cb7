/*
 * Holds the current playback details in static fields, so any code in the process can read or
 * change them without an instance. The fields cover the selected item's position, title, artist
 * and path, plus flags for running, an active song or video, list playback and a pending seek.
 * Each value is a plain getter and setter pair with no checks or locking, so the last write wins.
 */
package com.music.bajaoo.beta;

import android.support.multidex.MultiDexApplication;
import android.util.Log;

public class PlaybackState extends MultiDexApplication {
    private static boolean running = false;
    /**
     * Starts at 0, not -1, so before any setPosition call NowPlayingAdapter treats row 0 as the
     * playing row.
     */
    private static int position = 0;
    /**
     * title, artist and path stay null until their setters run.
     */
    private static String title;
    private static String artist;
    private static String path;
    private static boolean activeVideo = false;
    private static boolean activeSong = false;
    private static boolean listPlayback = false;
    private static boolean pendingSeek = false;

    static void setPosition(int position) {
        PlaybackState.position = position;
        Log.d("MyIndicator", "setPosition=" + position);
    }

    public static void setTitle(String title) {
        PlaybackState.title = title;
    }

   public static void setPendingSeek(boolean pendingSeek) {
        PlaybackState.pendingSeek = pendingSeek;
    }

    public static boolean isPendingSeek() {
        return pendingSeek;
    }

    public static void setArtist(String artist) {
        PlaybackState.artist = artist;
    }

    public static void setListPlayback(boolean listPlayback) {
        PlaybackState.listPlayback = listPlayback;
    }

    public static boolean isListPlayback() {
        return listPlayback;
    }

    public static void setPath(String path) {
        PlaybackState.path = path;
    }

    public static void setActiveSong(boolean activeSong) {
        PlaybackState.activeSong = activeSong;
    }

    public static boolean isActiveSong() {
        return activeSong;
    }

    public static void setActiveVideo(boolean activeVideo) {
        PlaybackState.activeVideo = activeVideo;
    }

    public static boolean isActiveVideo() {
        return activeVideo;
    }

    public static String getTitle() {
        // Logs the artist too, so both values appear together under "MyIndicator".
        Log.d("MyIndicator", title + "--" + artist);
        return title;
    }

    public static String getArtist() {
        return artist;
    }

    public static String getPath() {
        return path;
    }

    public static boolean isRunning() {
        return running;
    }

    public static void markRunning() {
        PlaybackState.running = true;
    }

    public static void markStopped() {
        PlaybackState.running = false;
    }

    static int getPosition() {
        return position;
    }
}
