/*
 * Drives MusicService end to end through the real screens: each test starts the app with the
 * sample library in start and tears it down in stop. Between those, a test acts as the user or the
 * system would, by tapping views, sending local broadcasts, pressing notification buttons or
 * changing call and focus state. Time moves on by letting AppHost idle for a track's length. The
 * assertions then read the shadow MediaPlayer's state, toasts, the notification posted under id 7
 * and the saved preferences. The helpers share the screen field, so they need start to have run
 * first; tests that need the player running behind another screen call leaveWhilePlaying first.
 */
package com.music.bajaoo.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** MusicService as the app drives it, from the app's start; each kind of list going on or ending. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    /**
     * Folder prefixes of the sample paths; every path asserted in this class is one of these plus
     * a file name, for example MUSIC + "Dune Song.mp3".
     */
    private static final String MUSIC = "/sdcard/Music/", MOVIES = "/sdcard/Movies/";
    /**
     * The player screen that AppHost.startApp returns; tap, assertCallPauses and the notification
     * helpers use it as their context.
     */
    private MainActivity screen;

    @Before
    public void start() throws IOException {
        screen = AppHost.startApp(AppHost.SAMPLE);
    }

    @After
    public void stop() {
        AppHost.stop();
    }

    @Test
    public void aFinishedSongPlaysTheNextOfTheList() {
        // Row 3 of the music list is Dune Song, 3:18 long, so the idle of 198000 ms below lets it
        // complete and move on to row 4.
        tap(3, MUSIC + "Dune Song.mp3", false);
        assertPlaying(MUSIC + "Dune Song.mp3");
        AppHost.idleFor(198000);
        assertPlaying(MUSIC + "Ember Waltz.mp3");
        // A title from the main list has no extension, unlike the ".mp3" titles asserted after
        // next in an album or playlist.
        assertEquals("Ember Waltz", PlaybackState.getTitle());
    }

    @Test
    public void theSongListEnds() {
        // Foxglove at row 5 is the last song of the main list, so waiting its 231000 ms ends the
        // list instead of advancing.
        leaveWhilePlaying();
        tap(5, MUSIC + "Foxglove.mp3", false);
        assertPlaying(MUSIC + "Foxglove.mp3");
        assertEnds(231000, "No next song in list:");
    }

    @Test
    public void theVideoListGoesOnThenEnds() {
        leaveWhilePlaying();
        // In video mode, City at Dawn (185000 ms) advances to Harbour Timelapse, and its 132000 ms
        // then end the video list with the same toast the song list uses.
        tap(0, MOVIES + "City at Dawn.mp4", true);
        assertPlaying(MOVIES + "City at Dawn.mp4");
        AppHost.idleFor(185000);
        assertPlaying(MOVIES + "Harbour Timelapse.mp4");
        assertEnds(132000, "No next song in list:");
    }

    @Test
    public void aPlaylistEnds() {
        leaveWhilePlaying();
        // Row 2 of Evening is Foxglove, its last song, so the end toast names Playlists.
        playlistRow(2);
        assertPlaying(MUSIC + "Foxglove.mp3");
        assertEnds(231000, "No next song in Playlists:");
    }

    @Test
    public void anAlbumEnds() {
        leaveWhilePlaying();
        // Row 2 of Night Market is also Foxglove; an album ends with a toast of its own.
        albumRow(2);
        assertPlaying(MUSIC + "Foxglove.mp3");
        assertEnds(231000, "Album Finished:");
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsAct() throws Exception {
        leaveWhilePlaying();
        // The notification can exist before its art has loaded, so this waits until the centre of
        // the big view's image is near the album colour.
        assertTrue("notification with the album art", AppHost.settleUntil(() -> notification() != null
                && near(((ImageView) notificationView(R.id.notiImage)).getDrawable(), 0x2e86c1), 15000));
        assertNotification("Amber Road", "Mira Sol", android.R.drawable.ic_media_pause);
        // Each press captures the button's pending intent and then sends it; next, prev and two
        // plays take Amber Road to Blue Harbour, back again, then paused and playing.
        press(R.id.status_bar_next);
        assertPlaying(MUSIC + "Blue Harbour.mp3");
        assertNotification("Blue Harbour", "Mira Sol", android.R.drawable.ic_media_pause);
        press(R.id.status_bar_prev);
        assertPlaying(MUSIC + "Amber Road.mp3");
        press(R.id.status_bar_play);
        assertEquals(State.PAUSED, shadowOf(AppHost.player()).getState());
        assertNotification("Amber Road", "Mira Sol", android.R.drawable.ic_media_play);
        press(R.id.status_bar_play);
        assertPlaying(MUSIC + "Amber Road.mp3");
        // Close ends the player, stops the service's foreground state and cancels the
        // notification, so notification() then returns null.
        press(R.id.status_bar_close);
        assertEquals(State.END, shadowOf(AppHost.player()).getState());
        assertTrue(shadowOf(AppHost.service()).isForegroundStopped());
        assertNull(notification());
    }

    @Test
    public void focusCallsAndHeadphonesPauseAndResume() {
        screen.findViewById(R.id.imageButtonPlay).performClick();
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // The listener comes from the last focus request, the one made by the play click, so the
        // changes below reach the service's own handler.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.2 and gain restores it to 1.0, both read on the left
        // channel to within 0.001.
        assertEquals(0.2f, shadowOf(AppHost.player()).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(AppHost.player()).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(State.PAUSED, shadowOf(AppHost.player()).getState());
        // The transient loss left the player paused, so play is clicked again before the call
        // check, which expects it to be started.
        screen.findViewById(R.id.imageButtonPlay).performClick();
        assertCallPauses();
        screen.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); // as the system sends it
        AppHost.settle();
        assertEquals(State.PAUSED, shadowOf(AppHost.player()).getState());
        screen.findViewById(R.id.imageButtonPlay).performClick();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss stops the player rather than pausing it.
        assertEquals(State.STOPPED, shadowOf(AppHost.player()).getState());
    }

    @Test
    public void aCallPausesWhateverStartedThePlayer() throws Exception {
        leaveWhilePlaying();
        assertTrue(AppHost.settleUntil(() -> notification() != null, 15000));
        // Pause and then close leave no player, so resuming the screen and clicking play has to
        // build a new one.
        press(R.id.status_bar_play);
        press(R.id.status_bar_close);
        AppHost.controller(screen).resume();
        screen.findViewById(R.id.imageButtonPlay).performClick(); // the player is made anew
        assertEquals(R.drawable.pause, icon((ImageView) screen.findViewById(R.id.imageButtonPlay)));
        assertPlaying(MUSIC + "Amber Road.mp3");
        // The call check is repeated for a player started from the screen's button, from a tapped
        // row and from a song's completion, so each way of starting playback is covered.
        assertCallPauses();
        screen.findViewById(R.id.imageButtonPlay).performClick();
        tap(3, MUSIC + "Dune Song.mp3", false);
        assertPlaying(MUSIC + "Dune Song.mp3");
        assertCallPauses();
        AppHost.idleFor(198000);
        assertPlaying(MUSIC + "Ember Waltz.mp3");
        assertCallPauses();
    }

    @Test
    public void nextInAnAlbumOrAPlaylistShowsWhatPlays() {
        leaveWhilePlaying();
        albumRow(0);
        assertPlaying(MUSIC + "Dune Song.mp3");
        // The same next broadcast serves the album here and the playlist below.
        send(new Intent("tabactivitynext"));
        assertPlaying(MUSIC + "Ember Waltz.mp3");
        // Here the title keeps its extension, as the album and playlist rows show it.
        assertEquals("Ember Waltz.mp3", PlaybackState.getTitle());
        playlistRow(0);
        assertPlaying(MUSIC + "Amber Road.mp3");
        send(new Intent("tabactivitynext"));
        assertPlaying(MUSIC + "Dune Song.mp3");
        assertEquals("Dune Song.mp3", PlaybackState.getTitle());
    }

    @Test
    public void onDestroyTheStateIsSavedAndPlayResumesThere() {
        // Two nexts from Amber Road reach index 2, Cedar Lights; 65500 ms into it is the 1:05 read
        // back after the relaunch.
        screen.findViewById(R.id.imageButtonNext).performClick();
        screen.findViewById(R.id.imageButtonNext).performClick();
        assertPlaying(MUSIC + "Cedar Lights.mp3");
        AppHost.idleFor(65500);
        // After the activity's full teardown the service is expected to be gone and its state to
        // be in the secret preferences.
        AppHost.controller(screen).pause().stop().destroy();
        AppHost.settle();
        assertNull("the service is destroyed", AppHost.service());
        SharedPreferences saved = screen.getSharedPreferences("secret", 0);
        assertEquals(2, saved.getInt("currentposition", -1));
        // The saved progress may differ from the 65500 ms idle by up to 300 ms.
        assertEquals(65500, saved.getInt("progress", 0), 300);
        assertFalse(saved.getBoolean("audiovideoflag", true));
        assertTrue(saved.getBoolean("restrictionFlag", false));
        MainActivity again = AppHost.launch(MainActivity.class);
        // The relaunched screen shows the saved song and position before anything plays.
        assertEquals("Cedar Lights", ((TextView) again.findViewById(R.id.displaySongName)).getText().toString());
        assertEquals("1:05", ((TextView) again.findViewById(R.id.songRunningDuration)).getText().toString());
        again.findViewById(R.id.imageButtonPlay).performClick();
        assertPlaying(MUSIC + "Cedar Lights.mp3");
        // Play resumes within a second of the saved 65500 ms instead of from the start.
        assertEquals(65500, AppHost.player().getCurrentPosition(), 1000);
    }

    /** A call rings: the player pauses; the call ends: it plays on. */
    private void assertCallPauses() {
        // The call state is set directly on the shadow TelephonyManager, as the telephony stack
        // would report it; ringing must pause and idle must restart the same player.
        TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(State.PAUSED, shadowOf(AppHost.player()).getState());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(State.STARTED, shadowOf(AppHost.player()).getState());
    }

    /** As the audio and video tabs send a tapped row to the service. */
    private void tap(int position, String path, boolean video) {
        // The shared PlaybackState and audioVideoMode are set before the broadcast, as the tabs do
        // before sending.
        PlaybackState.setPosition(position);
        PlaybackState.setPath(path);
        MainActivity.audioVideoMode = video;
        // selectionVar 0 with the path in patha; send settles, so the service has acted before the
        // caller asserts.
        send(new Intent("songdataforservice").putExtra("selectionVar", 0).putExtra("patha", path));
    }

    private static void send(Intent intent) {
        // LocalBroadcastManager.getInstance works per application, so sending through the
        // service's context reaches every local receiver of the app.
        LocalBroadcastManager.getInstance(AppHost.service()).sendBroadcast(intent);
        AppHost.settle();
    }

    private static void clickRow(ListView list, int row) {
        // performItemClick takes the row's view, position and id as a real tap would; the row has
        // to be a laid-out child, or getChildAt returns null.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        AppHost.settle();
    }

    /** The user opens the Evening playlist and taps a row. */
    private void playlistRow(int row) {
        // Evening has store id 1 and sits at index 0 of the playlist tab.
        NewPlaylistTrial list = AppHost.launch(NewPlaylistTrial.class, new Intent(screen, NewPlaylistTrial.class)
                .putExtra("id", "1").putExtra("Name", "Evening").putExtra("playlist_no", 0));
        clickRow((ListView) list.findViewById(R.id.expandable_listview), row);
    }

    /** The user opens the Night Market album and taps a row. */
    private void albumRow(int row) {
        // Night Market has album id 2 and sits at index 1; its row 0 is Dune Song and its row 2 is
        // Foxglove.
        NewAlbumSongsTrial album = AppHost.launch(NewAlbumSongsTrial.class, new Intent(screen, NewAlbumSongsTrial.class)
                .putExtra("albumsId", "2").putExtra("albumName", "Night Market").putExtra("album_no", 1));
        clickRow((ListView) album.findViewById(R.id.expandable_listview), row);
    }

    /** The user plays the first song and leaves the player screen for the library. */
    private void leaveWhilePlaying() {
        // Play starts Amber Road, the first song; pausing the activity, not the player, stands for
        // leaving the screen, so the service and its notification carry on alone.
        screen.findViewById(R.id.imageButtonPlay).performClick();
        AppHost.controller(screen).pause();
        AppHost.settle();
    }

    private void assertPlaying(String path) {
        assertTrue(path + " playing", AppHost.playing(path));
    }

    /** The playing item ends the list: its toast, the player stopped, a play icon. */
    private void assertEnds(int millis, String toast) {
        AppHost.idleFor(millis);
        // The toast is polled for up to 15000 ms, because the end may be reported after the idle
        // returns; the message is also the assertion's label.
        assertTrue(toast, AppHost.settleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals(State.PLAYBACK_COMPLETED, shadowOf(AppHost.player()).getState());
        // The notification's play button shows play, and so does the screen's own button once the
        // screen that leaveWhilePlaying paused is resumed.
        assertEquals(android.R.drawable.ic_media_play, icon((ImageView) notificationView(R.id.status_bar_play)));
        AppHost.controller(screen).resume();
        assertEquals(R.drawable.play_button_final, icon((ImageView) screen.findViewById(R.id.imageButtonPlay)));
    }

    private void assertNotification(String name, String artist, int playIcon) {
        assertEquals(name, ((TextView) notificationView(R.id.notiSongName)).getText().toString());
        assertEquals(artist, ((TextView) notificationView(R.id.notiSingerName)).getText().toString());
        assertEquals(playIcon, icon((ImageView) notificationView(R.id.status_bar_play)));
    }

    private Notification notification() {
        // Id 7 is the one the service's notification is expected under; null means nothing is
        // posted there.
        return shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
    }

    private View notificationView(int id) {
        // The RemoteViews are inflated against the screen on each call, so every lookup reads a
        // fresh copy of the posted big view.
        return notification().bigContentView.apply(screen, null).findViewById(id);
    }

    /** Taps a button of the posted notification; the system sends its pending intent. */
    private void press(int id) throws PendingIntent.CanceledException {
        // A one-slot array lets the lambda hand the captured intent out.
        PendingIntent[] tapped = new PendingIntent[1];
        // The click handler only records the button's pending intent, so the intent is sent once,
        // by AppHost.send.
        notification().bigContentView.apply(screen, null, (view, pending, response) -> {
            tapped[0] = pending;
            return true;
        }).findViewById(id).performClick();
        AppHost.send(tapped[0]);
    }

    private static int icon(ImageView view) {
        // Reads the resource id the drawable was created from, so icons compare as R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Whether the bitmap's centre is near the colour (Glide's crop filters it a little). */
    private static boolean near(android.graphics.drawable.Drawable drawable, int rgb) {
        if (!(drawable instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
        // Only the centre pixel is sampled; shifts 0, 8 and 16 pick blue, green and red, and alpha
        // is ignored. For 0x2e86c1 the blue is 193, so a centre blue of 200 passes (off by 7) and
        // 202 fails (off by 9).
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((c >> shift & 0xff) - (rgb >> shift & 0xff)) > 8) return false;
        }
        return true;
    }
}
