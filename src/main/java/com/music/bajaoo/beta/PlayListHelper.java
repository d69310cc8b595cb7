/*
 * Holds the app's media lists in static fields and answers lookups by position for the source that
 * MusicService.selectionType names: 0 for the full song list, 1 for playlistSongs and 2 for
 * albumSongs. loadSongs and loadVideos fill the static lists from MediaStore, and they query only
 * while the list is still empty, so every instance shares one copy of the data. The getters read
 * the entry at a position and also store its duration in songDuration or videoDuration, which
 * getSongDuration and getVideoDuration return, so a getter must run for a position before its
 * duration is read. restorePlaylist and restoreAlbum copy the list, name and index from
 * NewPlaylistTrial and NewAlbumSongsTrial. As a broadcast receiver, the class queues song
 * positions that arrive in intents.
 */
package com.music.bajaoo.beta;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Objects;

public class PlayListHelper extends BroadcastReceiver{

    /**
     * Used by both the audio and the video query, and closed after each load.
     */
    Cursor cursor;
    /**
     * Positions appended by onReceive in arrival order; duplicates are kept.
     */
    public static ArrayList<Integer> queuedSongPositions = new ArrayList<>();
    /**
     * Runs in step with songs: loadSongs adds to both in the same pass, so index i holds the
     * trimmed name of songs.get(i).
     */
    public static ArrayList<String> songNames = new ArrayList<>();
    public static ArrayList<AudioItem> songs = new ArrayList<>();
    /**
     * videos and videoNames are filled together by loadVideos, so their indices match.
     */
    public static ArrayList<VideoEntry> videos = new ArrayList<>();
    public static ArrayList<String> videoNames = new ArrayList<>();
    /**
     * Compared by isCurrentPlaylist and set by restorePlaylist.
     */
    static String currentPlaylistName;
    static String currentAlbumName;
    /**
     * Instance field, unlike the lists above: loadSongs fills it with the album-art column of each
     * album row.
     */
    ArrayList<String> albumArts = new ArrayList<>();
    /**
     * Stays null until restorePlaylist or another class assigns it. The selectionType 1 branches
     * read it.
     */
    static ArrayList<AlbumSong> playlistSongs;
    static ArrayList<AlbumSong> albumSongs;
    /**
     * Duration in milliseconds of the song entry that getSongPath, getSongName or getSongTitle
     * read last. All instances share it.
     */
    static int songDuration;
    /**
     * Last URI built by getAlbumArtUri; it stays null until a URI is built.
     */
    static Uri albumArtUri=null;

    /**
     * loadVideos reads these columns by index 0 to 4, so reordering the array changes which value
     * each getString returns.
     */
    String videoProjection[]={
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.ARTIST,
            MediaStore.Video.Media._ID,
    };

    /**
     * loadSongs reads these columns by index 0 to 5 in this order.
     */
    String[] mProjection = {
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.AudioColumns.ALBUM_ID,
    };
    String currentPath;
    /**
     * Stays -1 until restorePlaylist copies NewPlaylistTrial.playlistNo.
     */
    static int playlistPosition=-1;
    static int albumPosition=-1;
    static int videoDuration;

    /**
     * Assigns the list reference rather than copying it, so later edits to NewPlaylistTrial.songs
     * show through playlistSongs.
     */
    static void restorePlaylist() {
        playlistSongs = NewPlaylistTrial.songs;
        currentPlaylistName=NewPlaylistTrial.playlistId;
        playlistPosition = NewPlaylistTrial.playlistNo;
    }

    /**
     * Returns true only when a non-empty playlist is loaded and its name matches. Objects.equals
     * treats two nulls as equal, so a null name matches a null currentPlaylistName.
     */
    static boolean isCurrentPlaylist(String playlistName) {
        if (playlistSongs == null || playlistSongs.size() == 0 || !Objects.equals(currentPlaylistName, playlistName)) {
            return false;
        }else {
            return true;
        }
    }

    /**
     * Shares NewAlbumSongsTrial.songs by reference, along with its id and index.
     */
    static void restoreAlbum() {
        albumSongs = NewAlbumSongsTrial.songs;
        currentAlbumName=NewAlbumSongsTrial.albumId;
        albumPosition=NewAlbumSongsTrial.albumNo;
    }


    /**
     * Same test as isCurrentPlaylist, applied to the album list and currentAlbumName.
     */
    static boolean isCurrentAlbum(String mAlbumName){
        if (albumSongs==null || albumSongs.size()==0 || !Objects.equals(currentAlbumName,mAlbumName)){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Returns the file path at currentPosition in the selected source, or null when the position
     * is out of range or selectionType is not 0, 1 or 2. Example: songs has 5 entries and position
     * 5 is asked for; case 0 resets PlaybackState to 0 and returns null. Position -1 returns null
     * and leaves the position as it is.
     */
    String getSongPath(int currentPosition){
        String songPath = null;
        switch (MusicService.selectionType){
            case 0:
                if (currentPosition>=0 && currentPosition<=songs.size()-1){
                    // songPath is set before the duration is parsed, so a bad duration string
                    // still returns the path and leaves songDuration at its old value.
                    try {
                        songPath=songs.get(currentPosition).path;
                        songDuration=Integer.parseInt(songs.get(currentPosition).duration);
                    }catch(Exception ignored){}
                }else if (currentPosition>=0){
                    PlaybackState.setPosition(0);
                }
                break;

            case 1:
                // The inner test requires currentPosition to be below size, so a position equal to
                // size passes this test but returns null.
                if (currentPosition >= 0 && playlistSongs.size() != 0 && currentPosition <= playlistSongs.size()) {
                    if (playlistSongs.size() != 0 && currentPosition<playlistSongs.size()){
                        songPath = playlistSongs.get(currentPosition).path;
                        songDuration=Integer.parseInt(playlistSongs.get(currentPosition).duration);
                        Log.d("songDetailsX",songPath+"-3---"+songDuration+"xxxxxxx"+PlaybackState.getPosition());
                    }
                }
                break;

            case 2:
                if (currentPosition >= 0 && albumSongs.size() != 0 && currentPosition <= albumSongs.size()){
                    if (albumSongs.size() != 0 && currentPosition<albumSongs.size()){
                        songPath = albumSongs.get(currentPosition).path;
                        songDuration=Integer.parseInt(albumSongs.get(currentPosition).duration);
                    }
                }
                break;
        }
        return songPath;
    }

    /**
     * Queries only while songs is empty, so repeat calls add nothing. Rows are sorted by
     * DISPLAY_NAME without regard to case, and that sort order becomes the index order that every
     * position lookup uses.
     */
    void loadSongs(Context mContext) {
        if (songs.size()<=0) {
            cursor = mContext.getContentResolver().query(MediaStore.Audio
                            .Media.EXTERNAL_CONTENT_URI, mProjection, null,
                    null, MediaStore.Audio.Media.DISPLAY_NAME + " COLLATE NOCASE ASC");
            Log.d("Mainactivity", "cursor called and working");
            // A null cursor from query surfaces here as the caught NullPointerException; songs
            // then stays empty.
            try {
                if (cursor.moveToFirst()) {

                    do {
                        if (cursor.isFirst()) {
                            Log.d("aaaa", "cursor");
                            currentPath = cursor.getString(1);

                            Log.d("aaaa", "" + currentPath);
                        }
                        String songName = cursor.getString(0);
                        // Names of four characters or more drop their last four, which covers a
                        // dot and a three-letter extension: "track.mp3" becomes "track". Shorter
                        // names are kept whole.
                        if (songName.length()>3){
                            songName = songName.substring(0,songName.length()-4);
                        }
                        songs.add(new AudioItem(songName, cursor.getString(1), String.valueOf(cursor
                                .getInt(2)), cursor.getString(3), cursor.getLong(4), cursor.getString(5)));
                        songNames.add(songName);
                    } while (cursor.moveToNext());

                    // songs was empty on entry, so this is the same first row that the isFirst
                    // branch read.
                    currentPath = songs.get(0).path;

                }
            }catch (NullPointerException ignored){}
            if (cursor != null) {
                cursor.close();
            }

            // Collects column 1 (ALBUM_ART) of every album row. No sort order is given, so the
            // rows come in the provider's default order.
            Cursor albumCursor = mContext.getContentResolver().query(MediaStore.Audio.
                            Albums.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Albums._ID,
                    MediaStore.Audio.AlbumColumns.ALBUM_ART, MediaStore.Audio.Albums.ARTIST_ID},
                    null, null, null);

            String id = null;
            if (albumCursor != null) {
                if (albumCursor.moveToFirst()) {
                    do {
                        id = albumCursor.getString(1);
                        albumArts.add(id);

                        Log.d("albumart testing", "hhhhhhhhhh" + id);
                    } while (albumCursor.moveToNext());
                }
                albumCursor.close();
            }
        }
    }

    Uri getAlbumArtUri(Context context){
        long albumId=songs.get(0).id;
        long songIds = Long.parseLong(songs.get(0).albumId);
        Uri picUri = null;
        try {
            switch (MusicService.selectionType) {
                case 0:
                    // A position past the end falls back to the first song and resets
                    // PlaybackState to 0; songIds keeps the first song's album from its starting
                    // value. A negative position returns null.
                    if (PlaybackState.getPosition() >= 0 && songs.size() != 0) {
                        if (PlaybackState.getPosition() <= songs.size() - 1) {
                            albumId = songs.get(PlaybackState.getPosition()).id;
                            songIds = Long.parseLong(songs.get(PlaybackState.getPosition()).albumId);
                        } else {
                            albumId = songs.get(0).id;
                            PlaybackState.setPosition(0);
                        }
                    } else {
                        return picUri;
                    }
                    break;
                case 1:
                    // Out-of-range positions return null here without resetting PlaybackState,
                    // unlike case 0.
                    if (PlaybackState.getPosition() >= 0 && playlistSongs.size() != 0 && PlaybackState.getPosition() <= playlistSongs.size() - 1) {
                        if (playlistSongs.size() != 0) {
                            albumId = playlistSongs.get(PlaybackState.getPosition()).id;
                            songIds = Long.parseLong(playlistSongs.get(PlaybackState.getPosition()).albumId);
                        }
                    } else {
                        return picUri;
                    }
                    break;

                case 2:
                    if (PlaybackState.getPosition() >= 0 && albumSongs.size() != 0 && PlaybackState.getPosition() <= albumSongs.size() - 1) {
                        if (albumSongs.size() != 0) {
                            albumId = albumSongs.get(PlaybackState.getPosition()).id;
                            songIds = Long.parseLong(albumSongs.get(PlaybackState.getPosition()).albumId);
                        }
                    } else {
                        return picUri;
                    }
                    break;
                // Only the id changes here, so the URI uses the first song's album.
                default:
                    albumId = songs.get(PlaybackState.getPosition()).id;
                    break;
            }
        }catch (NullPointerException | ArrayIndexOutOfBoundsException ignored){}

        // Also reached after a caught NullPointerException or ArrayIndexOutOfBoundsException, with
        // whatever ids were set before it. An id of -1 suppresses the URI.
        if(albumId!=-1){
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            picUri = ContentUris.withAppendedId(sArtworkUri, songIds);
            albumArtUri=picUri;
        }
        return picUri;
    }

    /**
     * Case 0 returns the extension-trimmed name field, while cases 1 and 2 return displayName. Any
     * out-of-range position, negative ones included, resets PlaybackState to 0. Example: with 3
     * songs, position 3 gives null and a reset.
     */
    String getSongName(int currentPosition) {
        String songName = null;
        Log.d("Playlisthelper", "current Position" + currentPosition);
        switch (MusicService.selectionType){
            case 0:
                if (currentPosition>=0 && currentPosition<=songs.size()-1){
                    try{
                    songName = songs.get(currentPosition).name;
                    songDuration=Integer.parseInt(songs.get(currentPosition).duration);
                    }catch(ArrayIndexOutOfBoundsException ignored){}
                }else {
                    Log.d("Playlisthelper", "current Position" + currentPosition);
                    PlaybackState.setPosition(0);
                }
                break;

            case 1:
                // A null playlistSongs throws inside this try and is caught, so the result is null
                // and the position is left as it is.
                try {
                    if (currentPosition <= playlistSongs.size() - 1 && currentPosition >= 0) {
                        if (playlistSongs.size() != 0) {
                            songName = playlistSongs.get(currentPosition).displayName;
                            songDuration=Integer.parseInt(playlistSongs.get(currentPosition).duration);
                            Log.d("songDetails2",songName+"--1---------"+songDuration);
                        }
                    } else {
                        Log.d("Playlisthelper", "current Position" + currentPosition);
                        PlaybackState.setPosition(0);
                    }
                }catch (NullPointerException ignored){}
                break;

            case 2:
                if (currentPosition <= albumSongs.size() - 1 && currentPosition >= 0) {
                    if (albumSongs.size() != 0) {
                        try {
                            songName = albumSongs.get(currentPosition).displayName;
                            songDuration=Integer.parseInt(albumSongs.get(currentPosition).duration);
                        }catch(NullPointerException ignored){
                            Log.d("textx2","null pointer exception");
                        }
                    }
                } else {
                    PlaybackState.setPosition(0);
                }
                break;
        }
        return songName;
    }

    /**
     * Returns what the last song getter stored; it is 0 if none has run.
     */
    int getSongDuration(){
        return songDuration;
    }

    /**
     * Returns the artist field of the entry and records its duration; out-of-range positions reset
     * PlaybackState to 0.
     */
    String getSongTitle(int currentPosition){
        String songTitle=null;
        switch (MusicService.selectionType){
            case 0:
                if (currentPosition>=0 && currentPosition<=songs.size()-1){
                    try {
                        songTitle = songs.get(currentPosition).artist;
                        songDuration=Integer.parseInt(songs.get(currentPosition).duration);
                    }catch(ArrayIndexOutOfBoundsException ignored) {}
                }else {
                    Log.d("Playlisthelper", "current Position" + currentPosition);
                    PlaybackState.setPosition(0);
                }
                break;
            case 1:
                if (currentPosition <= playlistSongs.size() - 1 && currentPosition >= 0) {
                    if (playlistSongs.size() != 0) {
                        songTitle = playlistSongs.get(currentPosition).artist;
                        songDuration=Integer.parseInt(playlistSongs.get(currentPosition).duration);
                        Log.d("songDetails2",songTitle+"---"+songDuration);
                    }
                } else {
                    Log.d("Playlisthelper", "current Position" + currentPosition);
                    PlaybackState.setPosition(0);
                }
                break;

            case 2:
                if (currentPosition <= albumSongs.size() - 1 && currentPosition >= 0) {
                    if (albumSongs.size() != 0) {
                        songTitle = albumSongs.get(currentPosition).artist;
                        songDuration=Integer.parseInt(albumSongs.get(currentPosition).duration);
                        Log.d("textx2","null pointer from artist");
                    }
                } else {
                    Log.d("Playlisthelper", "current Position" + currentPosition);
                    PlaybackState.setPosition(0);
                }
        }
        return songTitle;
    }

    /**
     * Fills videos once, sorted by name without regard to case. Any exception during the scan is
     * swallowed, which keeps the rows added before it.
     */
    void loadVideos(Context mContext){
        if(videos.size()<=0){
            cursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    videoProjection, null, null, MediaStore.Video.Media.DISPLAY_NAME + " COLLATE NOCASE ASC");
            try {
                if (cursor != null && cursor.moveToFirst()){
                    do{
                        // Durations are in milliseconds, 0 when the row has none.
                        int duration = cursor.getInt(2);
                        // only videos of at least two minutes are listed
                        if (duration>=120000) {
                            String title = cursor.getString(0);
                            String videoPath = cursor.getString(1);
                            // The same four-character trim as loadSongs: "clip.mp4" becomes
                            // "clip".
                            int length=title.length();
                            if (length>3){
                                title=title.substring(0,length-4);
                            }
                            String artist = cursor.getString(3);
                            videoNames.add(title);
                            // Argument order is title, artist, duration, path, then the _ID column
                            // as a string.
                            videos.add(new VideoEntry(title,artist,duration,videoPath,cursor.getString(4)));
                        }
                    }while (cursor.moveToNext());
                }
            }catch(Exception ignored){}
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Does not check selectionType: it always indexes the video lists and takes the name from
     * videoNames.
     */
    String getVideoName(int currentPosition) {
        String videoName=null;
        if (currentPosition>=0 && currentPosition<=videos.size()-1){
            try {
                videoName = videoNames.get(currentPosition);
                videoDuration=videos.get(currentPosition).duration;
            }catch(ArrayIndexOutOfBoundsException ignored){}
        }else {
            PlaybackState.setPosition(0);
        }
        return videoName;
    }

    /**
     * Returns the artist of the video at the position; out-of-range positions reset PlaybackState
     * to 0.
     */
    String getVideoTitle(int currentPosition) {
        String videoTitle=null;
        if (currentPosition>=0 && currentPosition<=videos.size()-1){
            try {
                videoTitle = videos.get(currentPosition).artist;
                videoDuration=videos.get(currentPosition).duration;
            }catch(ArrayIndexOutOfBoundsException ignored){}
        }else {
            PlaybackState.setPosition(0);
        }
        return videoTitle;
    }

    /**
     * Like the other video getters, it records videoDuration for getVideoDuration.
     */
    String getVideoPath(int currentPosition) {

        String videoPath=null;
        if (currentPosition>=0 && currentPosition<=videos.size()-1){
            try {
                videoPath = videos.get(currentPosition).path;
                videoDuration=videos.get(currentPosition).duration;
            }catch(ArrayIndexOutOfBoundsException e){
                e.printStackTrace();
            }
        }else {
            PlaybackState.setPosition(0);
        }
        return videoPath;
    }

    /**
     * Holds the duration from the last video getter; it is 0 before any call.
     */
    int getVideoDuration(){
        return videoDuration;
    }

    /**
     * Each intent appends one position and shows a toast. A missing "songPosition" extra queues
     * position 0.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent!=null){
            queuedSongPositions.add(intent.getIntExtra("songPosition", 0));
            Log.d("newSystem","added"+intent.getIntExtra("songPosition",0));
            Log.d("newSystem","size"+queuedSongPositions.size());
            Toast.makeText(context,"song added to queue",Toast.LENGTH_SHORT).show();
        }
    }
}
