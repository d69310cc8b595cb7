/*
 * Runs the app from its splash screen up to the player outside a test suite and reports what the
 * player shows. main stores the media list in a system property, then runs the Native holder class
 * through JUnitCore. If that run fails with something other than an assertion, main runs the
 * Legacy holder instead. Both holders call run, which waits for the album art, prints the screen's
 * texts and, for Native only, draws the window into a PNG.
 */
package com.music.bajaoo.beta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app from SplashScreen under Robolectric on the media list given as the first
 * argument or as -Dbajaoo.media=&lt;list&gt; (default: the sample list; -Dexec.args would also reach
 * the build's aapt step), the user allowing the permissions; follows it to the player
 * screen, prints what that screen shows and writes a PNG of it to target/start.png where
 * Robolectric's native graphics loads (otherwise the texts alone).
 */
public class Start {

    static final String LIST = "bajaoo.media";
    static final String PNG = "target/start.png";

    public static void main(String[] args) {
        // Must be set before the first JUnitCore run, because Robolectric reads it when it loads
        // its Android classes.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The argument wins over an existing property, which wins over the sample list. The value
        // is written back to the property because run reads it there from inside the test class.
        System.setProperty(LIST, args.length > 0 ? args[0] : System.getProperty(LIST, AppHost.SAMPLE));
        Result result = new JUnitCore().run(Native.class);
        // Only the first failure is checked. An AssertionError means the app ran but a check
        // failed, and Legacy would fail the same way. Any other exception is taken as native
        // graphics not loading.
        if (!result.wasSuccessful() && !(result.getFailures().get(0).getException() instanceof AssertionError)) {
            System.out.println("(native graphics did not load: " + result.getFailures().get(0).getMessage()
                    + "; the texts alone)");
            result = new JUnitCore().run(Legacy.class);
        }
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static void run(boolean png) throws IOException {
        MainActivity player = AppHost.startApp(System.getProperty(LIST, AppHost.SAMPLE));
        ImageView art = player.findViewById(R.id.imageView);
        ImageView blurred = player.findViewById(R.id.mBlurredArt);
        // Polls for up to 5000, passed as settleUntil takes it, until both the rounded art and the
        // blurred background are set. A timeout only sets shown to false and is printed; it does
        // not fail the run.
        boolean shown = AppHost.settleUntil(() -> art.getDrawable() instanceof RoundedBitmapDrawable
                && blurred.getBackground() != null, 5000);
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        System.out.println("Player screen (" + player.getClass().getSimpleName() + ")");
        System.out.println("  song:     " + text(player, R.id.displaySongName));
        System.out.println("  artist:   " + text(player, R.id.displaySingerName));
        System.out.println("  duration: " + text(player, R.id.textViewForDuration));
        System.out.println("  running:  " + text(player, R.id.songRunningDuration)
                + " (seek bar " + seekBar.getProgress() + " of " + seekBar.getMax() + ")");
        System.out.println("  art:      " + (shown ? "album art and blurred copy shown" : "no album art shown"));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast:    " + ShadowToast.getTextOfLatestToast());
        }
        if (png) {
            View root = player.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(PNG)) {
                // PNG is lossless, so Android ignores the quality argument of 100 here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture:  " + PNG + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        }
        // Stopped here because neither holder class has an @After.
        AppHost.stop();
    }

    private static String text(MainActivity screen, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    /**
     * NATIVE draws real pixels, so it is the only mode that writes the picture. LEGACY draws
     * nothing real, so Legacy passes false.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Native {
        @Test
        public void start() throws IOException {
            run(true);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public static class Legacy {
        @Test
        public void start() throws IOException {
            run(false);
        }
    }
}
