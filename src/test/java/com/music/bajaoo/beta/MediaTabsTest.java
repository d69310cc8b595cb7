/*
 * Robolectric tests of the library's audio and video tabs: sorting and sections, playing a tapped
 * row and its highlight, the long-press rename, delete and share, the duration filter for videos,
 * and the video queue. Each test reaches a list through open(), which starts the app with sample
 * data unless the test already did so in order to change the media library first. The helpers add,
 * gone and the direct deletes play another app writing to the MediaStore, and name reads a row
 * back. rename holds the media provider's database in a transaction while confirming, so the
 * rename waits while the list draws a frame.
 */
package com.music.bajaoo.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The audio and video tabs, their long-press menus and the video queue. */
@RunWith(RobolectricTestRunner.class)
public class MediaTabsTest {

    /**
     * add compares tables with ==, so callers must pass this constant or VIDEO themselves.
     */
    static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    /**
     * Kept so the queue test can press next on the player after leaving the library.
     */
    private MainActivity player;
    private TabbedNavigationActivity lib;
    /**
     * Set by tests that start the app and change the media library before open(), so open()
     * doesn't start it again.
     */
    private boolean started; // the test filled the library itself
    /**
     * Written by shared() and later matched against a video share filter.
     */
    private Intent sent; // what the last share offered

    @After
    public void stop() {
        AppHost.stop();
    }

    @Test
    public void audioTabSortsByNameWithSectionsAndPlaysATap() throws IOException {
        ListView list = open(1, R.id.audioListView);
        assertEquals(Arrays.asList("Amber Road", "Blue Harbour", "Cedar Lights", "Dune Song", "Ember Waltz",
                "Foxglove"), rows(list));
        assertNotNull(ReflectionHelpers.getField(list, "mFastScroll")); // the letter index for fast scrolling
        SectionIndexer sections = (SectionIndexer) list.getAdapter();
        // There is one section per first letter. Section 2 is "C", and its first row is Cedar
        // Lights at position 2.
        assertArrayEquals(new Object[]{"A", "B", "C", "D", "E", "F"}, sections.getSections());
        assertEquals(2, sections.getPositionForSection(2));

        list.performItemClick(list.getChildAt(2), 2, 2);
        AppHost.settle();
        assertPlaying("/sdcard/Music/Cedar Lights.mp3");
        // The played row's title takes the highlight colour, and the row above stays white.
        assertEquals(Color.rgb(255, 64, 129), title(list, 2).getCurrentTextColor());
        assertEquals(Color.WHITE, title(list, 1).getCurrentTextColor());
    }

    @Test
    public void audioLongPressRenamesDeletesShares() throws IOException {
        ListView list = open(1, R.id.audioListView);
        // Blue Harbour becomes Zebra Song. The display name keeps the .mp3 extension, the reloaded
        // list sorts it last at index 5, and Cedar Lights moves up to row 1.
        rename(list, 1, "Zebra Song");
        assertEquals("updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Zebra Song.mp3", name(AUDIO, "/sdcard/Music/Blue Harbour.mp3"));
        assertEquals("Zebra Song", rows(list).get(5));
        assertEquals("Cedar Lights", title(list, 1).getText().toString());

        // Row 1 is now Cedar Lights, so the share offers that file.
        menu(list, 1).findViewById(R.id.v_menu_linearlayout3).performClick();
        assertEquals(Uri.parse("file:///sdcard/Music/Cedar Lights.mp3"), shared());

        // Deleting row 0 removes Amber Road's media row. Cedar Lights then takes row 0.
        menu(list, 0).findViewById(R.id.v_menu_linearlayout2).performClick();
        AppHost.settle();
        assertEquals(null, name(AUDIO, "/sdcard/Music/Amber Road.mp3"));
        assertEquals("Cedar Lights", title(list, 0).getText().toString());
    }

    @Test
    public void videoTabListsLongVideosWithThumbnailsAndPlaysATap() throws IOException {
        ListView list = open(2, R.id.videoListView);
        assertEquals(Arrays.asList("City at Dawn", "Harbour Timelapse"), rows(list));
        assertNotNull(list.getChildAt(1).findViewById(R.id.custom_counter2).getTag()); // Glide's request

        list.performItemClick(list.getChildAt(1), 1, 1);
        AppHost.settle();
        assertPlaying("/sdcard/Movies/Harbour Timelapse.mp4");
        // Video rows use a different highlight colour from audio rows.
        assertEquals(Color.rgb(246, 55, 118), title(list, 1).getCurrentTextColor());
        assertEquals(Color.WHITE, title(list, 0).getCurrentTextColor());
    }

    @Test
    public void videoLongPressRenamesDeletesShares() throws Exception {
        ListView list = open(2, R.id.videoListView);
        // Harbour Timelapse renamed to Aurora sorts before City at Dawn, so it moves to row 0 and
        // City at Dawn to row 1.
        rename(list, 1, "Aurora");
        assertEquals("updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Aurora.mp4", name(VIDEO, "/sdcard/Movies/Harbour Timelapse.mp4"));
        assertEquals("Aurora", title(list, 0).getText().toString());

        menu(list, 1).findViewById(R.id.v_menu_linearlayout3).performClick();
        assertEquals(Uri.parse("file:///sdcard/Movies/City at Dawn.mp4"), shared());
        // a video player's share filter takes it
        assertTrue(new IntentFilter(Intent.ACTION_SEND, "video/*").match(lib.getContentResolver(), sent, false, "") >= 0);

        // Row 0 is Aurora, so its original path loses its media row and only City at Dawn remains.
        menu(list, 0).findViewById(R.id.v_menu_linearlayout2).performClick();
        AppHost.settle();
        assertEquals(null, name(VIDEO, "/sdcard/Movies/Harbour Timelapse.mp4"));
        assertEquals(Arrays.asList("City at Dawn"), rows(list));
    }

    @Test
    public void onlyVideosOfTwoMinutesOrMoreAreListed() throws IOException {
        AppHost.start(AppHost.SAMPLE);
        started = true;
        // The limit is 120000 ms, two minutes. Exactly Two is listed and sorted between the sample
        // videos; Almost Two at 119999 ms is left out.
        add(VIDEO, "Exactly Two.mp4", "120000", 0);
        add(VIDEO, "Almost Two.mp4", "119999", 0);
        ListView list = open(2, R.id.videoListView);
        assertEquals(Arrays.asList("City at Dawn", "Exactly Two", "Harbour Timelapse"), rows(list));
    }

    @Test
    public void aRenameMatchingNoRowSaysSo() throws IOException {
        ListView audio = open(1, R.id.audioListView);
        // The row is removed before the rename, so the rename's update matches nothing. The
        // failure toast shows, and the reloaded list no longer holds Blue Harbour.
        gone(AUDIO, "/sdcard/Music/Blue Harbour.mp3");
        rename(audio, 1, "Nowhere");
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Amber Road", "Cedar Lights", "Dune Song", "Ember Waltz", "Foxglove"), rows(audio));
        assertEquals("Cedar Lights", title(audio, 1).getText().toString());

        ((TabLayout) lib.findViewById(R.id.tabs)).getTabAt(2).select();
        AppHost.settle();
        ListView video = (ListView) lib.findViewById(R.id.videoListView);
        gone(VIDEO, "/sdcard/Movies/Harbour Timelapse.mp4");
        rename(video, 1, "Nowhere");
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("City at Dawn"), rows(video));
    }

    @Test
    public void filesAddedWithoutDurationOrWithAShortNameListAfterADeleteAndPlay() throws IOException {
        ListView audio = open(1, R.id.audioListView);
        // Om has an empty duration and no extension. Dusk has a null duration: after City at Dawn
        // is deleted, the video list shows only Harbour Timelapse, so Dusk is not listed.
        add(AUDIO, "Om", "", 1); // another app adds files while the list shows
        add(VIDEO, "Dusk.mp4", null, 0);
        // Deleting Amber Road reloads the list, which picks up Om.
        menu(audio, 0).findViewById(R.id.v_menu_linearlayout2).performClick(); // the list reloads
        AppHost.settle();
        assertEquals(Arrays.asList("Blue Harbour", "Cedar Lights", "Dune Song", "Ember Waltz", "Foxglove", "Om"), rows(audio));
        audio.performItemClick(audio.getChildAt(5), 5, 5);
        // add joins the folder and the bare name, so the path has no extension.
        assertPlaying("/sdcard/Music/Om");

        ((TabLayout) lib.findViewById(R.id.tabs)).getTabAt(2).select();
        AppHost.settle();
        ListView video = (ListView) lib.findViewById(R.id.videoListView);
        menu(video, 0).findViewById(R.id.v_menu_linearlayout2).performClick();
        AppHost.settle();
        assertEquals(Arrays.asList("Harbour Timelapse"), rows(video));
    }

    @Test
    public void deletingTheLastSongLeavesTheAlbumsTabEmpty() throws IOException {
        AppHost.start(AppHost.SAMPLE);
        started = true;
        // a device with one song
        RuntimeEnvironment.getApplication().getContentResolver().delete(AUDIO, "title != ?", new String[]{"Amber Road"});
        ListView audio = open(1, R.id.audioListView);
        // Deletes the only song left on the device.
        menu(audio, 0).findViewById(R.id.v_menu_linearlayout2).performClick();
        AppHost.settle();
        ((TabLayout) lib.findViewById(R.id.tabs)).getTabAt(3).select();
        ListView albums = (ListView) lib.findViewById(R.id.listViewAlbum);
        // The albums adapter arrives asynchronously, so the test waits up to 15000 ms for it
        // before counting.
        assertTrue(AppHost.settleUntil(() -> albums.getAdapter() != null, 15000));
        assertEquals(0, albums.getCount());
    }

    /** Another app removes the file's row from the media library. */
    private static void gone(Uri table, String path) {
        // Exactly one row must go, so the path has to match an existing row.
        assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver().delete(table, "_data=?", new String[]{path}));
    }

    @Test
    public void queuedVideosPlayFirstInFirstOutAtTheEndOrOnNext() throws IOException {
        ListView list = open(2, R.id.videoListView);
        // Queues row 1 and then row 0, so the queue holds positions [1, 0] in that order.
        for (int row : new int[]{1, 0}) {
            list.getChildAt(row).findViewById(R.id.custom_button).performClick();
            AppHost.settle();
            assertEquals("song added to queue", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList(1, 0), PlayListHelper.queuedSongPositions);

        // Plays row 0, City at Dawn.
        list.performItemClick(list.getChildAt(0), 0, 0); // a video playing; the queue goes first
        assertPlaying("/sdcard/Movies/City at Dawn.mp4");
        AppHost.idleFor(185000); // it ends
        // When it ends, the first queued position, 1, plays next.
        assertPlaying("/sdcard/Movies/Harbour Timelapse.mp4");
        lib.findViewById(R.id.vieOfFragment).performClick(); // back to the player, then next
        // Next plays the remaining queued position, 0, and empties the queue: first in, first out.
        player.findViewById(R.id.imageButtonNext).performClick();
        AppHost.settle();
        assertPlaying("/sdcard/Movies/City at Dawn.mp4");
        assertTrue(PlayListHelper.queuedSongPositions.isEmpty());
    }

    /** The library screen opened from the player, on the given tab; its list. */
    private ListView open(int tab, int listId) throws IOException {
        if (!started) AppHost.start(AppHost.SAMPLE);
        AppHost.grantPermissions();
        player = AppHost.launch(MainActivity.class);
        player.findViewById(R.id.playlistbutton).performClick();
        lib = AppHost.follow();
        ((TabLayout) lib.findViewById(R.id.tabs)).getTabAt(tab).select();
        AppHost.settle();
        return (ListView) lib.findViewById(listId);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Reads the adapter rather than the drawn children, so every row counts. Each item is a
        // String title.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    private static TextView title(ListView list, int row) {
        // getChildAt indexes drawn children, which equal positions only while the list sits at its
        // top.
        return (TextView) list.getChildAt(row).findViewById(R.id.custom_songname2);
    }

    /** The long-press menu of a row. */
    private static android.app.Dialog menu(ListView list, int row) {
        // The long click must be handled; its menu is then the latest dialog.
        assertTrue(list.getChildAt(row).performLongClick());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Rename from the long-press menu; the rename task runs on its own thread while the list keeps
     * drawing, until its toast shows.
     */
    private void rename(ListView list, int row, String newName) {
        menu(list, row).findViewById(R.id.v_menu_linearlayout1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((FrameLayout) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(newName);
        // Counts toasts beforehand, so the wait below sees only the rename's toast.
        int toasts = ShadowToast.shownToastCount();
        // the media library is busy a moment (another app writes to it): the list draws a frame
        // while the rename waits for it
        SQLiteDatabase media = ReflectionHelpers.getField(RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(MediaStore.AUTHORITY).getLocalContentProvider(), "db");
        // The open transaction holds back the rename's database work until endTransaction. The
        // finally block makes sure the transaction ends even if the click throws, since otherwise
        // the rename would stay blocked.
        media.beginTransaction();
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idleFor(16); // the next frame
        } finally {
            media.endTransaction();
        }
        // The rename is done once a new toast appears, within 15000 ms of settling.
        assertTrue(AppHost.settleUntil(() -> ShadowToast.shownToastCount() > toasts, 15000));
        assertFalse(dialog.isShowing());
    }

    private Uri shared() {
        Intent chooser = shadowOf(lib).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Keeps the inner intent so a test can match it against a share filter.
        sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return sent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** The display name the media library holds for a file, or null when it has no row. */
    private static String name(Uri table, String path) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table,
                new String[]{"_display_name"}, "_data=?", new String[]{path}, null)) {
            // No matching row means moveToFirst is false and the result is null, which the delete
            // checks rely on.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Another app adds a file to the media library: a video, or a song of the album given that MediaPlayer plays. */
    static void add(Uri table, String file, String duration, int album) {
        ContentValues v = new ContentValues();
        // Any table other than AUDIO is stored under the Movies folder.
        String path = (table == AUDIO ? "/sdcard/Music/" : "/sdcard/Movies/") + file;
        v.put("_data", path);
        v.put("_display_name", file);
        // Only ".mp4" is stripped, so a song's title stays its whole file name.
        v.put("title", file.replace(".mp4", ""));
        v.put("artist", "Lens Club");
        // The duration is stored as given, including null or empty.
        v.put("duration", duration);
        if (table == AUDIO) {
            v.put("album_id", album);
            // Songs get MediaPlayer info of 60000 ms and no preparation delay, so the shadow
            // player can play their path.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, v);
    }

    /** MusicService's player plays the file. */
    private static void assertPlaying(String path) {
        // The path doubles as the failure message.
        assertTrue(path, AppHost.playing(path));
    }
}
