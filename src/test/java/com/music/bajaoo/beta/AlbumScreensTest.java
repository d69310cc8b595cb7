/*
 * Drives the albums tab, an album's song screen and SongsInsideAlbum through AppHost on the sample
 * media list, then checks what the lists show and what the device plays. Each test begins a fresh
 * run in start and ends it in stop, so the app's statics, the media library and the service do not
 * carry over between tests. Playback checks go through assertPlays, which waits until the shared
 * player really plays the given path.
 */
package com.music.bajaoo.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.TransitionDrawable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/** The albums tab and an album's screen; SongsInsideAlbum. */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreensTest {

    @Before
    public void start() throws IOException {
        AppHost.start(AppHost.SAMPLE);
        // start leaves permissions ungranted, so they are granted here before any screen is
        // launched.
        AppHost.grantPermissions();
    }

    @After
    public void stop() {
        // Open screens and the service are destroyed and the library is closed, so the next test's
        // start begins from an empty device.
        AppHost.stop();
    }

    @Test
    public void anAlbumFromTheTabPlaysAsAnAlbumList() {
        AppHost.launch(MainActivity.class).findViewById(R.id.playlistbutton).performClick();
        TabbedNavigationActivity tabs = AppHost.follow();
        ((ViewPager) tabs.findViewById(R.id.container)).setCurrentItem(3);
        ListView albums = (ListView) tabs.findViewById(R.id.listViewAlbum);
        // The albums list fills asynchronously, so settleUntil keeps settling and advancing the
        // clock until two rows exist or 15 s of real time pass.
        assertTrue(AppHost.settleUntil(() -> albums.getChildCount() == 2, 15000));
        // The field is read by reflection. A non-null value means fast scrolling was switched on
        // for the list.
        assertNotNull(ReflectionHelpers.getField(albums, "mFastScroll")); // the letter index
        // One section is expected for each distinct initial letter of the album names, in list
        // order.
        assertArrayEquals(new Object[]{"C", "N"}, ((SectionIndexer) albums.getAdapter()).getSections());
        View row = albums.getChildAt(1);
        assertEquals("Night Market", text(row, R.id.custom_albumName));
        assertEquals("The Quiet Hours", text(row, R.id.custom_artistName));
        ImageView cover = (ImageView) row.findViewById(R.id.album_image);
        // The cover counts as loaded only once a TransitionDrawable is set, which happens when the
        // crossfade runs.
        assertTrue(AppHost.settleUntil(() -> cover.getDrawable() instanceof TransitionDrawable, 15000));
        // the album's own art file loaded (a failed load leaves the placeholder, without a fade)
        assertTrue(((TransitionDrawable) cover.getDrawable()).getDrawable(1).getCurrent() instanceof GlideBitmapDrawable);

        // Tapping the second row makes the app start the album's song screen, and follow then
        // opens it.
        albums.performItemClick(row, 1, albums.getItemIdAtPosition(1));
        NewAlbumSongsTrial album = AppHost.follow();
        assertEquals("Night Market", album.getSupportActionBar().getTitle());
        ListView songs = (ListView) album.findViewById(R.id.expandable_listview);
        assertEquals(3, songs.getCount());
        assertEquals("Ember Waltz.mp3", songs.getItemAtPosition(1));
        // The background is set after the art is loaded and blurred, so the test waits for it
        // rather than checking at once.
        assertTrue("blurred art behind", AppHost.settleUntil(() -> album.findViewById(R.id.view).getBackground() != null, 15000));

        songs.performItemClick(songs.getChildAt(1), 1, 1);
        AppHost.settle();
        assertEquals(2, MusicService.selectionType);
        assertPlays("/sdcard/Music/Ember Waltz.mp3");
        // Letting 176 s of device time pass carries playback past the end of the tapped track. The
        // service then moves on to the next song in the album list.
        AppHost.idleFor(176000);
        assertPlays("/sdcard/Music/Foxglove.mp3");
        assertEquals("Foxglove.mp3", PlaybackState.getTitle());
    }

    @Test
    public void songsInsideAlbumListsPlaysAndToggles() {
        MainActivity main = AppHost.launch(MainActivity.class);
        // The art extra points at the file that AppHost's fill writes as album<id>.png under
        // albumthumbs in the external cache directory.
        SongsInsideAlbum screen = AppHost.launch(SongsInsideAlbum.class, new Intent(main, SongsInsideAlbum.class)
                .putExtra("albumsId", "1")
                .putExtra("albumart", main.getExternalCacheDir() + "/albumthumbs/album1.png"));
        ListView songs = (ListView) screen.findViewById(R.id.songsInsideAlbumListview);
        assertEquals(3, songs.getCount());
        assertEquals("Amber Road.mp3", songs.getItemAtPosition(0));
        assertEquals("Cedar Lights.mp3", songs.getItemAtPosition(2));

        songs.performItemClick(songs.getChildAt(0), 0, 0);
        AppHost.settle();
        assertPlays("/sdcard/Music/Amber Road.mp3");
        View art = screen.findViewById(R.id.imageViewSOngsInsideAlbum);
        // Each tap on the art toggles playback. The first tap pauses both the service flag and the
        // player, and the second resumes.
        art.performClick();
        AppHost.settle();
        assertFalse(MusicService.playing);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(AppHost.player()).getState());
        art.performClick();
        AppHost.settle();
        assertTrue(MusicService.playing);
        // the album goes on from this screen's songs when the track ends
        AppHost.idleFor(187000);
        assertPlays("/sdcard/Music/Blue Harbour.mp3");
    }

    @Test
    public void anAlbumSongWithAnEmptyDurationListsAndPlays() {
        // A track with an empty duration is added to the library before the screen loads. It is
        // expected at position 3, after the album's three songs.
        MediaTabsTest.add(MediaTabsTest.AUDIO, "Gull.mp3", "", 2);
        MainActivity main = AppHost.launch(MainActivity.class);
        ListView songs = (ListView) album(main).findViewById(R.id.expandable_listview);
        assertEquals("Gull.mp3", songs.getItemAtPosition(3));
        songs.performItemClick(songs.getChildAt(3), 3, 3);
        assertPlays("/sdcard/Music/Gull.mp3");
        // SongsInsideAlbum, opened for the same album id, must list and play the same track.
        ListView inside = (ListView) AppHost.launch(SongsInsideAlbum.class, new Intent(main, SongsInsideAlbum.class)
                .putExtra("albumsId", "2")).findViewById(R.id.songsInsideAlbumListview);
        inside.performItemClick(inside.getChildAt(3), 3, 3);
        assertPlays("/sdcard/Music/Gull.mp3");
    }

    @Test
    public void aPauseFromTheFooterWhileTheAlbumsTabLoads() {
        MainActivity main = AppHost.launch(MainActivity.class);
        ListView songs = (ListView) album(main).findViewById(R.id.expandable_listview);
        songs.performItemClick(songs.getChildAt(0), 0, 0); // an album plays
        assertPlays("/sdcard/Music/Dune Song.mp3");
        main.findViewById(R.id.playlistbutton).performClick();
        TabbedNavigationActivity tabs = AppHost.follow();
        // the media library is busy a moment (another app writes to it) while the tab loads
        SQLiteDatabase media = ReflectionHelpers.getField(RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(MediaStore.AUTHORITY).getLocalContentProvider(), "db");
        // The transaction is ended in finally so the database is released even if a click throws,
        // letting settleUntil below read the albums.
        media.beginTransaction();
        try {
            ((ViewPager) tabs.findViewById(R.id.container)).setCurrentItem(3);
            // The footer button is pressed while the transaction holds the database. The test then
            // checks that the tab still fills and that playback ended paused.
            tabs.findViewById(R.id.imageButtonz1).performClick();
            AppHost.settle();
        } finally {
            media.endTransaction();
        }
        ListView albums = (ListView) tabs.findViewById(R.id.listViewAlbum);
        assertTrue(AppHost.settleUntil(() -> albums.getChildCount() == 2, 15000));
        assertFalse(MusicService.playing);
    }

    /** The Night Market album's screen, opened as the albums tab opens it. */
    private static NewAlbumSongsTrial album(MainActivity main) {
        // These three extras match what the albums tab passes, so the screen loads the same album
        // the tab would open.
        return AppHost.launch(NewAlbumSongsTrial.class, new Intent(main, NewAlbumSongsTrial.class)
                .putExtra("albumsId", "2").putExtra("albumName", "Night Market").putExtra("album_no", 1));
    }

    static void assertPlays(String path) {
        // The path doubles as the failure message. AppHost.playing waits up to 15 s of real time.
        assertTrue(path, AppHost.playing(path));
    }

    static String text(View row, int id) {
        // The row's view must be a TextView, or the cast throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
