// Stand-in for the device's `media` content provider (MediaStore's media library), which
// Robolectric does not provide: a plain in-memory SQLite database answering the uris, columns,
// selections, sort orders, inserts, updates, deletes and album-art reads that the app uses.
package com.music.bajaoo.beta.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final int AUDIO = 1, VIDEO = 3, ALBUMS = 5, PLAYLISTS = 7, PLAYLIST_ID = 8,
            MEMBERS = 9, ALBUM_ART = 11, ALBUM_ART_ID = 12;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "external/audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, "external/video/media", VIDEO);
        MATCHER.addURI(AUTHORITY, "external/audio/albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, "external/audio/playlists", PLAYLISTS);
        MATCHER.addURI(AUTHORITY, "external/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI(AUTHORITY, "external/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI(AUTHORITY, "external/audio/albumart", ALBUM_ART);
        MATCHER.addURI(AUTHORITY, "external/audio/albumart/#", ALBUM_ART_ID);
    }

    private static final String[] SCHEMA = {
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                    + " title TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER,"
                    + " duration INTEGER, is_music INTEGER DEFAULT 1, mime_type TEXT)",
            "CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                    + " title TEXT, artist TEXT, album TEXT, duration INTEGER, mime_type TEXT)",
            "CREATE TABLE album_art (_id INTEGER PRIMARY KEY, album_id INTEGER UNIQUE, _data TEXT)",
            "CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT,"
                    + " date_modified INTEGER)",
            "CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER,"
                    + " audio_id INTEGER, play_order INTEGER)",
            // albums are the audio rows grouped by album, as on the device
            "CREATE VIEW albums AS SELECT a.album_id AS _id, a.album AS album,"
                    + " a.artist AS artist, a.artist_id AS artist_id,"
                    + " (SELECT _data FROM album_art r WHERE r.album_id = a.album_id) AS album_art"
                    + " FROM audio a GROUP BY a.album_id",
            // playlist members read with their audio columns; _id is the member row's id
            "CREATE VIEW member_audio AS SELECT m._id AS _id, m.playlist_id AS playlist_id,"
                    + " m.audio_id AS audio_id, m.play_order AS play_order, a._data AS _data,"
                    + " a._display_name AS _display_name, a.title AS title, a.artist AS artist,"
                    + " a.artist_id AS artist_id, a.album AS album, a.album_id AS album_id,"
                    + " a.duration AS duration, a.is_music AS is_music, a.mime_type AS mime_type"
                    + " FROM members m JOIN audio a ON a._id = m.audio_id",
    };

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // SQLiteDatabase.create(null) makes an in-memory database, so every row is lost when the
        // provider shuts down. The device's media library keeps its rows.
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        return true;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    /** Table to read or write, the row filter the uri itself adds, and that filter's value. */
    private static final class Target {
        final String table;
        final String where;
        final String value;

        Target(String table, String where, String value) {
            this.table = table;
            this.where = where;
            this.value = value;
        }

        String selection(String selection) {
            if (where == null) return selection;
            return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
        }

        String[] args(String[] selectionArgs) {
            if (where == null) return selectionArgs;
            int n = selectionArgs == null ? 0 : selectionArgs.length;
            String[] all = new String[n + 1];
            all[0] = value;
            if (n > 0) System.arraycopy(selectionArgs, 0, all, 1, n);
            return all;
        }
    }

    private static Target target(Uri uri, boolean reading) {
        String last = uri.getLastPathSegment();
        switch (MATCHER.match(uri)) {
            case AUDIO: return new Target("audio", null, null);
            case VIDEO: return new Target("video", null, null);
            case ALBUMS: return new Target("albums", null, null);
            case PLAYLISTS: return new Target("playlists", null, null);
            case PLAYLIST_ID: return new Target("playlists", "_id=?", last);
            case MEMBERS:
                return new Target(reading ? "member_audio" : "members", "playlist_id=?",
                        uri.getPathSegments().get(3));
            case ALBUM_ART: return new Target("album_art", null, null);
            case ALBUM_ART_ID: return new Target("album_art", "album_id=?", last);
            default: throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = MATCHER.match(uri);
        if (sortOrder == null && match == MEMBERS) {
            sortOrder = "play_order";
        }
        Target t = target(uri, true);
        Cursor c = db.query(t.table, projection, t.selection(selection), t.args(selectionArgs),
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        ContentValues row = new ContentValues(values);
        if (match == MEMBERS) {
            row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        } else if (match != AUDIO && match != VIDEO && match != PLAYLISTS && match != ALBUM_ART) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = match == ALBUM_ART
                ? db.insertWithOnConflict("album_art", null, row, SQLiteDatabase.CONFLICT_REPLACE)
                : db.insert(target(uri, false).table, null, row);
        if (id < 0) return null;
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                if (insert(uri, v) != null) count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri, false);
        int count = db.update(t.table, values, t.selection(selection), t.args(selectionArgs));
        if (count > 0) changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri, false);
        int count = db.delete(t.table, t.selection(selection), t.args(selectionArgs));
        if (count > 0) {
            // members of deleted playlists or deleted songs go with them
            db.delete("members", "playlist_id NOT IN (SELECT _id FROM playlists)"
                    + " OR audio_id NOT IN (SELECT _id FROM audio)", null);
            changed(uri);
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only album-art uris open here. Audio and video uris give FileNotFoundException, whereas
        // the device's provider also opens the media files themselves.
        if (MATCHER.match(uri) != ALBUM_ART_ID) throw new FileNotFoundException(uri.toString());
        String path = null;
        try (Cursor c = db.query("album_art", new String[]{"_data"}, "album_id=?",
                new String[]{uri.getLastPathSegment()}, null, null, null)) {
            if (c.moveToFirst()) path = c.getString(0);
        }
        if (path == null || !new File(path).isFile()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == ALBUM_ART_ID ? "image/png" : null;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
