/*
 * Launches the player screen directly in two states: with the sample library and the preferences
 * seeded as MusicService saves them, and with no library at all. The first state checks labels,
 * the seek bar's range and position, the loaded art and the main thread's priority. The second
 * checks the empty-library toasts on the player and on the library it opens.
 */
package com.music.bajaoo.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** The player screen shows the saved song, its art and a blurred copy; or says there are none. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    @After
    public void stop() {
        AppHost.stop();
    }

    @Test
    public void showsTheSavedSongWithItsArt() throws IOException {
        AppHost.start(AppHost.SAMPLE);
        AppHost.grantPermissions();
        // as MusicService left them on destroy: the third song by name, 1:05 into it
        RuntimeEnvironment.getApplication().getSharedPreferences("secret", 0).edit()
                .putBoolean("audiovideoflag", false).putInt("currentposition", 2)
                .putInt("progress", 65000).putBoolean("restrictionFlag", true).commit();

        // The screen reads the seeded index 2, Cedar Lights, and its progress before anything
        // plays.
        MainActivity player = AppHost.launch(MainActivity.class);

        assertEquals("Mira Sol", text(player, R.id.displaySingerName));
        assertEquals("4:02", text(player, R.id.textViewForDuration));
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        // Cedar Lights' 4:02 is 242000 ms, the bar's max, and its progress is exactly the saved
        // 65000.
        assertEquals(242000, seekBar.getMax());
        assertEquals(65000, seekBar.getProgress());
        ImageView art = player.findViewById(R.id.imageView);
        ImageView blurred = player.findViewById(R.id.mBlurredArt);
        // The art can arrive after the launch, so this polls for up to 10000 ms for both the
        // rounded art and the blurred background.
        assertTrue("art and blurred art shown", AppHost.settleUntil(() ->
                art.getDrawable() instanceof RoundedBitmapDrawable && blurred.getBackground() != null, 10000));
        assertEquals("the main thread keeps its priority", Process.THREAD_PRIORITY_DEFAULT,
                Process.getThreadPriority(Process.myTid()));
    }

    @Test
    public void saysSoWhenTheDeviceHasNoSongs() throws IOException {
        // null starts the app with no media at all.
        AppHost.start(null);
        AppHost.grantPermissions();
        MainActivity player = AppHost.launch(MainActivity.class);
        assertEquals("No Songs Found in the device!", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.playlistbutton).performClick();
        AppHost.follow(); // the library opens
        assertEquals("No audio song found in the device", ShadowToast.getTextOfLatestToast());
    }

    private static String text(MainActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
