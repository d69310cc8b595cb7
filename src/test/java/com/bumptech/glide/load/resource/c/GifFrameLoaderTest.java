/*
 * Checks GifFrameLoader against a three-frame looping GIF decoded at 4x4 under Robolectric. The
 * frame callback records each shown frame's index, the fake uptime, the top-left pixel and the
 * width, then runs a hook that each test can swap. pump drives the main looper and jumps the fake
 * clock to each scheduled message while frame requests decode on background threads. The tests
 * cover frame order and timing, stop and clear, and when a transformation starts to apply.
 */
package com.bumptech.glide.load.resource.c;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import java.io.InputStream;
import java.util.*;
import java.util.function.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GifFrameLoaderTest {
    // 4x4 GIF: frame 0 red 100 ms, frame 1 green 300 ms, frame 2 blue 200 ms, looping.
    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;
    /**
     * Pixels are stored as longs, so the int colours are sign-extended. The int constants widen
     * the same way in assertEquals, so they still compare equal.
     */
    private final List<long[]> shown = new ArrayList<>(); // {index, uptime, colour, width}
    /**
     * The hook runs after the frame is recorded. Tests set it to stop the loader at a chosen
     * count.
     */
    private IntConsumer onFrame = i -> { };
    private GifDecoder decoder;
    private GifFrameLoader loader;

    @Before
    public void setUp() throws Exception {
        byte[] gif;
        try (InputStream in = getClass().getResourceAsStream("/gif_frame_loader_rgb.gif")) {
            gif = in.readAllBytes();
        }
        decoder = new GifDecoder(new GifDecoder.BitmapProvider() {
            public Bitmap obtain(int w, int h, Bitmap.Config c) { return Bitmap.createBitmap(w, h, c); }
            public void release(Bitmap b) { }
        });
        assertEquals(GifDecoder.STATUS_OK, decoder.read(gif));
        // The first advance() the loader makes must land on frame 0, which the first test's
        // expected index 0 confirms.
        decoder.resetFrameIndex();
        // getCurrentFrame already returns the new frame inside this callback, because
        // GifFrameLoader swaps currentFrame before calling back.
        loader = new GifFrameLoader(RuntimeEnvironment.getApplication(), i -> {
            Bitmap bm = loader.getCurrentFrame();
            shown.add(new long[] {i, SystemClock.uptimeMillis(), bm.getPixel(0, 0), bm.getWidth()});
            onFrame.accept(i);
        }, decoder, 4, 4);
    }

    /** Runs main-looper work, jumping the fake clock to each due message, while frames decode off the main thread. */
    private static void pump(BooleanSupplier done, int rounds) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int n = 0; n < rounds && !done.getAsBoolean(); n++) {
            main.idle();
            // When nothing is scheduled, real time passes so a background decode can finish.
            // Otherwise the fake clock jumps to the next due message.
            if (main.getNextScheduledTaskTime().isZero()) Thread.sleep(10); else main.runToNextTask();
        }
    }

    private void pumpFrames(int count) throws InterruptedException {
        // At most 300 rounds are run. The assert that follows also catches an extra frame that
        // arrived in the same round.
        pump(() -> shown.size() >= count, 300);
        assertEquals(count, shown.size());
    }

    @Test
    public void handsEachFrameOnInOrderAtItsDelay() throws Exception {
        assertNull(loader.getCurrentFrame());
        long start = SystemClock.uptimeMillis();
        // stop() inside the callback runs before onFrameReady calls loadNextFrame, so no fifth
        // request is made.
        onFrame = i -> { if (shown.size() == 4) loader.stop(); }; // nothing left in flight
        loader.start();
        pumpFrames(4);
        // Each due time adds the shown frame's delay to the time the previous frame was displayed:
        // 100, then 100+300=400, then 400+200=600, then the loop back to red at 600+100=700.
        long[] due = {100, 400, 600, 700}, index = {0, 1, 2, 0}, colour = {RED, GREEN, BLUE, RED};
        for (int k = 0; k < 4; k++) {
            assertEquals("index " + k, index[k], shown.get(k)[0]);
            assertEquals("due " + k, due[k], shown.get(k)[1] - start);
            assertEquals("colour " + k, colour[k], shown.get(k)[2]);
        }
    }

    @Test
    public void rules() throws Exception {
        // stop() stops further frames: stopped during frame 0, nothing more is requested or shown.
        onFrame = i -> loader.stop();
        loader.start();
        pump(() -> !shown.isEmpty(), 300);
        assertEquals(1, shown.size());
        // The index stays 0 because the decoder was never advanced past the first frame once the
        // loader stopped.
        assertEquals(0, decoder.getCurrentFrameIndex());
        assertEquals(RED, loader.getCurrentFrame().getPixel(0, 0));
        onFrame = i -> { };

        // clear() empties getCurrentFrame(); frame 2 (blue), requested before it and decoded after, is dropped.
        List<Integer> decoded = new ArrayList<>();
        // The transformation records each decoded frame's top-left colour. Only requests made
        // after this call pass through it, and start() below makes the next one.
        loader.setFrameTransformation(transform(r -> { decoded.add(r.get().getPixel(0, 0)); return r; }));
        loader.start();
        // The count includes the red frame from before, so this waits for green. Green's display
        // already requests blue.
        pumpFrames(2);
        loader.clear();
        assertNull(loader.getCurrentFrame());
        // This waits until blue has decoded and the main looper is empty. By then blue's display
        // message has reached onFrameReady, which releases it because cleared is set, so shown
        // stays at 2.
        pump(() -> decoded.size() == 2 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(), 300);
        assertEquals(Arrays.asList(GREEN, BLUE), decoded);
        assertEquals(2, shown.size());
        assertNull(loader.getCurrentFrame());
    }

    @Test
    public void transformationAppliesToFramesRequestedAfterIt() throws Exception {
        loader.start();
        // Displaying frame 0 triggers the request for frame 1 at once, before the transformation
        // below is set.
        pumpFrames(1); // frame 1 is already requested
        loader.setFrameTransformation(transform(r -> {
            Bitmap one = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            one.eraseColor(0xffffff00);
            return BitmapResource.obtain(one, Glide.get(RuntimeEnvironment.getApplication()).getBitmapPool());
        }));
        onFrame = i -> { if (shown.size() == 3) loader.stop(); };
        pumpFrames(3);
        // Frame 1 keeps its green 4-pixel width from override(4, 4) because its request came
        // before the transformation. Frame 2 is the 1x1 bitmap the transformation returns.
        assertArrayEquals(new long[] {GREEN, 4}, new long[] {shown.get(1)[2], shown.get(1)[3]});
        assertArrayEquals(new long[] {0xffffff00, 1}, new long[] {shown.get(2)[2], shown.get(2)[3]});
    }

    /**
     * Adapts an operator on the resource to Glide's Transformation, ignoring the requested width
     * and height.
     */
    private static Transformation<Bitmap> transform(UnaryOperator<Resource<Bitmap>> op) {
        return new Transformation<Bitmap>() {
            public Resource<Bitmap> transform(Resource<Bitmap> r, int w, int h) { return op.apply(r); }
            public String getId() { return "test"; }
        };
    }
}
