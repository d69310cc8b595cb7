/*
 * Tests the playlist tab, a playlist's song screen, the song picker and PlayListHelper against the
 * sample media store. In that store Evening is playlist 1 with Amber Road, Dune Song and Foxglove,
 * and Night Market is album 2. Screens are opened through real clicks or launched with the extras
 * they expect; dialogs are answered through ShadowDialog, and the picker's result is handed back
 * by hand. Where a screen changes a playlist, the rows it shows are compared with a direct query
 * of the media store.
 */
package com.music.bajaoo.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist tab; a playlist's screen; the playlist and album rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {

    @Before
    public void start() throws IOException {
        AppHost.start(AppHost.SAMPLE);
        AppHost.grantPermissions();
    }

    @After
    public void stop() {
        AppHost.stop();
    }

    @Test
    public void playlistTabCreatesReplacesRenamesAndDeletes() {
        TabbedNavigationActivity tabs = openTabs();
        ListView list = (ListView) tabs.findViewById(R.id.playlist_panel_lv);
        assertEquals(Arrays.asList("Evening"), rows(list, R.id.textView10));

        create(tabs, "Morning");
        assertEquals("Added Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Evening", "Morning"), rows(list, R.id.textView10));
        // Creating a name that already exists replaces that playlist: the list looks the same, but
        // the store now holds Evening under id 3, and the new playlist has no members.
        create(tabs, "Evening");
        assertEquals(Arrays.asList("Evening", "Morning"), rows(list, R.id.textView10));
        assertEquals(Arrays.asList("Evening 3", "Morning 2"), playlists());
        assertEquals(0, members(3).size());

        // Row 1 is Morning; renamed to Dawn, it sorts first, and Evening moves to row 1.
        longPress(list, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRename).performClick();
        answer("Dawn");
        assertEquals("updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Dawn", "Evening"), rows(list, R.id.textView10));
        // Row 1 is now Evening, so deleting it leaves only Dawn, id 2 in the store.
        longPress(list, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        AppHost.settle();
        assertEquals(Arrays.asList("Dawn"), rows(list, R.id.textView10));
        assertEquals(Arrays.asList("Dawn 2"), playlists());

        // each row keeps its own playlist where Java and the library order names apart (an emoji, a full-width J)
        create(tabs, "\uFF2Aazz");
        create(tabs, "\uD83C\uDFB8 Rock");
        // The list puts the emoji before the full-width J, as Java's UTF-16 comparison of their
        // first chars does, so deleting row 1 has to remove the emoji playlist by its own id.
        assertEquals(Arrays.asList("Dawn", "\uD83C\uDFB8 Rock", "\uFF2Aazz"), rows(list, R.id.textView10));
        longPress(list, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        AppHost.settle();
        assertEquals(Arrays.asList("Dawn", "\uFF2Aazz"), rows(list, R.id.textView10));
        assertEquals(Arrays.asList("Dawn 2", "\uFF2Aazz 3"), playlists());
    }

    @Test
    public void playlistScreenPlaysAddsAndRemovesSongs() {
        TabbedNavigationActivity tabs = openTabs();
        ListView lists = (ListView) tabs.findViewById(R.id.playlist_panel_lv);
        // Tapping row 0 of the tab starts the playlist screen, which follow returns.
        lists.performItemClick(lists.getChildAt(0), 0, 0);
        NewPlaylistTrial screen = AppHost.follow();
        assertEquals("Evening", screen.getSupportActionBar().getTitle());
        ListView songs = (ListView) screen.findViewById(R.id.expandable_listview);
        assertEquals(Arrays.asList("Amber Road.mp3", "Dune Song.mp3", "Foxglove.mp3"), rows(songs, R.id.custom_songname22));

        // Row 1 is Dune Song; the tap records the selection as a playlist, type 1.
        songs.performItemClick(songs.getChildAt(1), 1, 1);
        AppHost.settle();
        assertEquals(1, MusicService.selectionType);
        AlbumScreensTest.assertPlays("/sdcard/Music/Dune Song.mp3");
        // 198000 ms is Dune Song's length, after which the playlist's next row, Foxglove, plays.
        AppHost.idleFor(198000);
        AlbumScreensTest.assertPlays("/sdcard/Music/Foxglove.mp3");
        // the playing mark follows to the next row
        TextView next = (TextView) songs.getAdapter().getView(2, null, songs).findViewById(R.id.custom_songname22);
        // The playing mark is the colour 246, 55, 118, read from a row view the adapter builds
        // fresh.
        assertEquals(Color.rgb(246, 55, 118), next.getCurrentTextColor());

        // The picker's rows 4 and 1 are checked in that order. The screen shows members sorted by
        // name, while play order keeps the existing three first and appends the new ones in the
        // order they were checked.
        ShadowActivity.IntentForResult populate = addSongs(screen, false, 4, 1);
        assertEquals(Arrays.asList("Amber Road.mp3", "Blue Harbour.mp3", "Dune Song.mp3", "Ember Waltz.mp3", "Foxglove.mp3"),
                rows(songs, R.id.custom_songname22));
        // The picker is started for a result with request code 123.
        assertEquals(123, populate.requestCode);
        assertEquals(Arrays.asList("Foxglove.mp3", "Amber Road.mp3", "Dune Song.mp3", "Ember Waltz.mp3", "Blue Harbour.mp3"), members(1));

        // Row 0, Amber Road, is removed both from the screen and from the store's play order.
        longPress(songs, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDeletePlaylistSong).performClick();
        AppHost.settle();
        assertEquals(Arrays.asList("Blue Harbour.mp3", "Dune Song.mp3", "Ember Waltz.mp3", "Foxglove.mp3"), rows(songs, R.id.custom_songname22));
        assertEquals(Arrays.asList("Foxglove.mp3", "Dune Song.mp3", "Ember Waltz.mp3", "Blue Harbour.mp3"), members(1));
    }

    @Test
    public void aPlaylistOrAlbumIsCurrentOnceRestoredUnderItsId() {
        MainActivity main = AppHost.launch(MainActivity.class);
        playlist("1", "Evening", 0);
        // Launching the playlist screen alone does not make it current; only restorePlaylist does.
        assertFalse(PlayListHelper.isCurrentPlaylist("1"));
        PlayListHelper.restorePlaylist();
        // The helper holds the screen's own list object, so clearing NewPlaylistTrial.songs below
        // empties the current playlist too.
        assertSame(NewPlaylistTrial.songs, PlayListHelper.playlistSongs);
        assertEquals(0, PlayListHelper.playlistPosition);
        assertTrue(PlayListHelper.isCurrentPlaylist("1"));
        assertFalse(PlayListHelper.isCurrentPlaylist("2"));
        NewPlaylistTrial.songs.clear();
        assertFalse("an emptied playlist is not current", PlayListHelper.isCurrentPlaylist("1"));
        AppHost.launch(NewAlbumSongsTrial.class, new Intent(main, NewAlbumSongsTrial.class).putExtra("albumsId", "2"));
        assertFalse(PlayListHelper.isCurrentAlbum("2"));
        PlayListHelper.restoreAlbum();
        assertTrue("an album is current with no playlist loaded", PlayListHelper.isCurrentAlbum("2"));
    }

    @Test
    public void lookupsReadTheAlbumUnderSelectionTwoAndThePlaylistUnderOne() {
        MainActivity main = AppHost.launch(MainActivity.class);
        playlist("1", "Evening", 0);
        PlayListHelper.restorePlaylist();
        AppHost.launch(NewAlbumSongsTrial.class, new Intent(main, NewAlbumSongsTrial.class)
                .putExtra("albumsId", "2").putExtra("album_no", 1));
        PlayListHelper.restoreAlbum();
        PlayListHelper helper = new PlayListHelper();
        // Position 0 with selectionType 1 reads row 0 of Evening, and type 2 reads row 0 of Night
        // Market, each with its own album art URI.
        PlaybackState.setPosition(0);
        MusicService.selectionType = 1;
        assertEquals("/sdcard/Music/Amber Road.mp3", helper.getSongPath(0));
        assertEquals("Amber Road.mp3", helper.getSongName(0));
        assertEquals("content://media/external/audio/albumart/1", helper.getAlbumArtUri(main).toString());
        MusicService.selectionType = 2;
        assertEquals("/sdcard/Music/Dune Song.mp3", helper.getSongPath(0));
        assertEquals("Dune Song.mp3", helper.getSongName(0));
        assertEquals("content://media/external/audio/albumart/2", helper.getAlbumArtUri(main).toString());
    }

    @Test
    public void anEmptyPlaylistSaysSoAndTakesSongs() {
        // a file whose name is shorter than an extension, first by name, with no duration
        MediaTabsTest.add(MediaTabsTest.AUDIO, "Ab", "", 1);
        AppHost.launch(MainActivity.class);
        ContentValues v = new ContentValues();
        v.put("name", "Empty");
        // The launch below expects this playlist under id 2, after Evening's 1.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v);
        NewPlaylistTrial screen = playlist("2", "Empty", 1);
        assertEquals("no Songs found,Add the songs", ShadowToast.getTextOfLatestToast());
        // the user checks two songs, leaves the picker and comes back to it before saving
        addSongs(screen, true, 0, 3);
        ListView songs = (ListView) screen.findViewById(R.id.expandable_listview);
        assertEquals(Arrays.asList("Ab", "Cedar Lights.mp3"), rows(songs, R.id.custom_songname22));
        songs.performItemClick(songs.getChildAt(0), 0, 0);
        // The two-letter file with no extension plays like any other.
        AlbumScreensTest.assertPlays("/sdcard/Music/Ab");
    }

    private static TabbedNavigationActivity openTabs() {
        // The playlist button opens the tabbed library, and page 0 of its pager is the playlist
        // tab.
        AppHost.launch(MainActivity.class).findViewById(R.id.playlistbutton).performClick();
        TabbedNavigationActivity tabs = AppHost.follow();
        ((ViewPager) tabs.findViewById(R.id.container)).setCurrentItem(0);
        AppHost.settle();
        return tabs;
    }

    private static NewPlaylistTrial playlist(String id, String name, int no) {
        return AppHost.launch(NewPlaylistTrial.class, new Intent(RuntimeEnvironment.getApplication(), NewPlaylistTrial.class)
                .putExtra("id", id).putExtra("Name", name).putExtra("playlist_no", no));
    }

    /**
     * The "add songs" menu, the songs checked in PlaylistPopulate in this order (the user leaving
     * the picker and coming back to it when told), its result delivered.
     */
    private static ShadowActivity.IntentForResult addSongs(NewPlaylistTrial screen, boolean leave, int... checked) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.addSongsActionBar, 0);
        // The menu action has to start PlaylistPopulate for a result; the same intent is reused to
        // launch the picker.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PlaylistPopulate.class.getName(), started.intent.getComponent().getClassName());
        PlaylistPopulate populate = AppHost.launch(PlaylistPopulate.class, started.intent);
        ListView all = (ListView) populate.findViewById(R.id.playlistpopulate);
        // The checked indexes address laid-out child rows of the picker, in the order given.
        for (int i : checked) all.getChildAt(i).findViewById(R.id.checkBox).performClick();
        if (leave) {
            // Leaving is the full pause, stop, restart, start, resume cycle, so the checks made
            // before it have to survive the picker going to the background.
            AppHost.controller(populate).pause().stop().restart().start().resume();
            AppHost.settle();
        }
        // Saving must finish the picker; its result code and intent are then delivered to the
        // playlist screen as the system would deliver them.
        populate.findViewById(R.id.buttonPopulate).performClick();
        assertTrue(populate.isFinishing());
        shadowOf(screen).receiveResult(started.intent, shadowOf(populate).getResultCode(), shadowOf(populate).getResultIntent());
        AppHost.settle();
        return started;
    }

    private static void create(TabbedNavigationActivity tabs, String name) {
        tabs.findViewById(R.id.addNewPlaylist).performClick();
        answer(name);
    }

    /** Types into the latest dialog's text field and presses its positive button. */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The field is found wherever it sits in the dialog's view tree.
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        // Depth first over the children; the first EditText found wins, and null means the tree
        // has none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** A long press on a shown row, as the list gets it from the row. */
    private static void longPress(ListView list, int position) {
        // Settling first lays out the list so its children exist; the child index is offset by the
        // first visible position.
        AppHost.settle();
        assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
        AppHost.settle();
    }

    private static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so every row counts, not only those laid
            // out on screen.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static List<String> playlists() {
        // Each entry is the name, a space and the store id, ordered by name; for example "Evening
        // 3" after the replace.
        return column(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name || ' ' || _id", "name");
    }

    private static List<String> members(long playlistId) {
        // Members' display names in play order, which can differ from the name order the screen
        // shows.
        return column(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), "_display_name", "play_order");
    }

    private static List<String> column(Uri uri, String column, String order) {
        List<String> values = new ArrayList<>();
        // Try-with-resources closes the cursor; the values come from the single projected column.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{column}, null, null, order)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }
}
