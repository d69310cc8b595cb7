/*
 * Exercises the player screen's controls against the sample music list. The list's order, Amber
 * Road, Blue Harbour, Cedar Lights, Dune Song, Ember Waltz, Foxglove, fixes which song each click
 * reaches. Each test starts a fresh app in start and acts through click, fling or touch, all of
 * which settle afterwards. It then checks the player through AppHost.playing and the shadow
 * MediaPlayer, and the screen through its labels, icons and blurred background.
 */
package com.music.bajaoo.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** The player screen's controls, from the app's start; previous at the first song. */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {

    /**
     * Set by start; every helper reads its views from it.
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
    public void playAndPauseByButtonAndArtTap() {
        click(R.id.imageButtonPlay);
        assertPlaying("Amber Road.mp3");
        assertEquals(R.drawable.pause, icon(R.id.imageButtonPlay));
        // A tap on the album art toggles play the same way the button does, here pausing.
        click(R.id.imageView);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(AppHost.player()).getState());
        assertEquals(R.drawable.play_button_final, icon(R.id.imageButtonPlay));
    }

    @Test
    public void nextAndPreviousByButtonsAndFlings() {
        // Three nexts from index 0 reach index 3, Dune Song.
        click(R.id.imageButtonNext);
        click(R.id.imageButtonNext);
        click(R.id.imageButtonNext);
        assertPlaying("Dune Song.mp3");
        // 3:18 is Dune Song's 198000 ms; each colour is the album's solid colour that the blur
        // should keep, so a change of colour shows that the art followed the song.
        assertShows("Dune Song", "The Quiet Hours", "3:18", 0xc0392b);
        // A rightward fling, x rising from 100 to 600, goes back to Cedar Lights; the leftward one
        // returns to Dune Song.
        fling(100, 600);
        assertPlaying("Cedar Lights.mp3");
        assertShows("Cedar Lights", "Mira Sol", "4:02", 0x2e86c1);
        fling(600, 100);
        assertPlaying("Dune Song.mp3");
        click(R.id.imageButtonPrev);
        assertPlaying("Cedar Lights.mp3");
    }

    @Test
    public void previousAtTheFirstSongPlaysItAgain() {
        // At index 0, previous does not wrap to the last song but restarts the first.
        click(R.id.imageButtonPrev);
        assertPlaying("Amber Road.mp3");
        assertEquals("Amber Road", text(R.id.displaySongName));
    }

    @Test
    public void nextAtTheEndOfTheListStaysOnTheLastSong() {
        // Seven nexts from index 0 would pass index 5, the last; the extra clicks leave Foxglove
        // playing, so previous reaches index 4.
        for (int i = 0; i < 7; i++) click(R.id.imageButtonNext);
        assertPlaying("Foxglove.mp3");
        click(R.id.imageButtonPrev);
        assertPlaying("Ember Waltz.mp3");
        assertEquals("Ember Waltz", text(R.id.displaySongName));
    }

    @Test
    public void repeatStartsTheFinishedTrackAgain() {
        click(R.id.btn_repeat);
        assertEquals("repeat on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_focused, icon(R.id.btn_repeat));
        click(R.id.imageButtonPlay);
        // One second past Amber Road's 187000 ms; with repeat on, completion restarts the same
        // song, so its position is under 5000.
        AppHost.idleFor(187000 + 1000);
        assertPlaying("Amber Road.mp3");
        assertTrue(AppHost.player().getCurrentPosition() < 5000);
        // Repeat does not stop next from moving on.
        click(R.id.imageButtonNext);
        assertPlaying("Blue Harbour.mp3");
        click(R.id.btn_repeat);
        assertEquals("repeat off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat, icon(R.id.btn_repeat));
    }

    @Test
    public void seekBarDragSeeksAndFollowsThePlayer() {
        click(R.id.imageButtonPlay);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekBar);
        // The press and the drag land near the middle of the bar, so the dragged progress is well
        // above 60000.
        float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, x, y);
        touch(bar, MotionEvent.ACTION_MOVE, x + 5, y);
        touch(bar, MotionEvent.ACTION_UP, x + 5, y);
        int dragged = bar.getProgress();
        assertTrue(dragged > 60000);
        // The seek reaches the player exactly, and the label shows the same time through
        // formatTime.
        assertEquals(dragged, AppHost.player().getCurrentPosition());
        assertEquals(screen.formatTime(dragged), text(R.id.songRunningDuration));
        // After 3 s of playback the bar must advance by at least that much on its own, polled for
        // up to 15000 ms.
        AppHost.idleFor(3000);
        assertTrue("the service's position broadcast moves the bar",
                AppHost.settleUntil(() -> bar.getProgress() >= dragged + 3000, 15000));
    }

    @Test
    public void backWhilePlayingKeepsPlayingOtherwiseCloses() {
        click(R.id.imageButtonPlay);
        // Back while playing keeps the activity; once the player is paused, back finishes it.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(AppHost.player()).getState());
        click(R.id.imageButtonPlay);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playlistButtonAndFooterOpenTheLibrary() {
        // getNextStartedActivity removes the intent it returns, so each pass checks only the
        // intent its own click started.
        for (int id : new int[]{R.id.playlistbutton, R.id.xabcd}) {
            click(id);
            assertEquals(TabbedNavigationActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private void click(int id) {
        // Each click settles, so posted work has run before the caller asserts.
        screen.findViewById(id).performClick();
        AppHost.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void assertPlaying(String file) {
        // Every path asserted here is in the music folder.
        assertTrue(file + " playing", AppHost.playing("/sdcard/Music/" + file));
    }

    /** The labels, and the blurred art behind (a blur of the album's solid colour). */
    private void assertShows(String name, String artist, String duration, int rgb) {
        assertEquals(name, text(R.id.displaySongName));
        assertEquals(artist, text(R.id.displaySingerName));
        assertEquals(duration, text(R.id.textViewForDuration));
        View blurred = screen.findViewById(R.id.mBlurredArt);
        assertTrue("blurred art of the album", AppHost.settleUntil(() -> {
            Drawable d = blurred.getBackground();
            // While the blur crossfades, the background is a TransitionDrawable whose layer 1 is
            // the new image.
            if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(1);
            if (!(d instanceof BitmapDrawable)) return false;
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            for (int shift = 0; shift <= 16; shift += 8) {
                // A tolerance of 3 per channel, since a blur of a solid colour keeps that colour.
                if (Math.abs((c >> shift & 0xff) - (rgb >> shift & 0xff)) > 3) return false;
            }
            return true;
        }, 15000));
    }

    private void fling(float fromX, float toX) {
        View art = screen.findViewById(R.id.mBlurredArt);
        long t = SystemClock.uptimeMillis();
        // The listener is called directly with down, move and up 50 ms apart; y drifts by only 10
        // px while x runs 500, a clear horizontal fling.
        screen.touchListener.onTouch(art, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        screen.touchListener.onTouch(art, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 305, 0));
        screen.touchListener.onTouch(art, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 310, 0));
        AppHost.settle();
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Each event carries its own down time and meta state 0; dispatchTouchEvent routes it
        // through the bar's normal touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        AppHost.settle();
    }
}
