/*
 * Runs an animated GIF by fetching one decoded frame at a time through a Glide request whose model
 * is the decoder itself, with memory and disk caching turned off. Each request ends in a
 * DelayTarget, which posts a display message for the time the frame's delay says. The handler
 * callback passes that target to onFrameReady, which swaps the current frame, tells the
 * FrameCallback, queues the old frame for release and asks for the next frame. The flags
 * isRunning, isLoadPending and cleared gate this loop. Nothing is loaded until start() is called,
 * and clear() stops the loop and releases the shown frame.
 */
package com.bumptech.glide.load.resource.c;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.NullEncoder;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.security.MessageDigest;
import java.util.UUID;

class GifFrameLoader {
    private final GifDecoder decoder;
    /**
     * Not final, because setFrameTransformation stores the builder returned by transform here, and
     * later frame requests use that one.
     */
    private GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder;
    private final FrameCallback callback;
    private final Handler handler;

    private boolean isRunning = false;
    /**
     * True from the moment a frame is requested until onFrameReady handles that frame.
     */
    private boolean isLoadPending = false;
    /**
     * Set by clear() and reset by start(). While true, frames that arrive are released instead of
     * shown.
     */
    private boolean cleared;
    /**
     * The target of the frame now on screen. getCurrentFrame reads its bitmap.
     */
    private DelayTarget currentFrame;

    public GifFrameLoader(Context context, FrameCallback callback, GifDecoder decoder,
                          int width, int height) {
        // The null handler makes the other constructor build a main-looper handler wired to
        // FrameLoaderCallback.
        this(callback, decoder, null, buildRequestBuilder(context, decoder, width, height, Glide.get(context).getBitmapPool()));
    }

    GifFrameLoader(FrameCallback callback, GifDecoder decoder, Handler handler,
                   GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder) {
        // With no handler supplied, FrameLoaderCallback runs on the main looper, so frames are
        // displayed and released on the main thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), new FrameLoaderCallback());
        }
        this.callback = callback;
        this.decoder = decoder;
        this.handler = handler;
        this.requestBuilder = requestBuilder;
    }

    private static GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> buildRequestBuilder(Context context,
                                                                                                     GifDecoder gifDecoder,
                                                                                                     int width,
                                                                                                     int height,
                                                                                                     BitmapPool bitmapPool) {
        GifFrameResourceDecoder gifFrameResourceDecoder = new GifFrameResourceDecoder(bitmapPool);
        GifFrameModelLoader frameLoader = new GifFrameModelLoader();
        Encoder sourceEncoder = NullEncoder.get();
        // The decoder is the model, and frames are not kept in the memory or disk cache. A
        // NullEncoder is the source encoder, so every frame is decoded again and sized by override
        // to width by height.
        return Glide.with(context).using(frameLoader, GifDecoder.class).load(gifDecoder).as(Bitmap.class).sourceEncoder(sourceEncoder).decoder(gifFrameResourceDecoder).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(width, height);
    }

    // Advances the decoder and requests the next frame, due after the current frame's delay.
    private void loadNextFrame() {
        // Only one frame request may be in flight at a time. After stop() or clear(), no further
        // frames are requested.
        if (!isRunning || isLoadPending) {
            return;
        }
        isLoadPending = true;
        decoder.advance();
        // For example, with uptime 5000 ms and a next delay of 100 ms, the frame is due at 5100 on
        // the uptime clock.
        long targetTime = SystemClock.uptimeMillis() + decoder.getNextDelay();

        DelayTarget next = new DelayTarget(handler, decoder.getCurrentFrameIndex(),
                targetTime);
        // The model is the same decoder object on every request. A fresh FrameSignature keeps each
        // frame from matching the previous frame's request.
        requestBuilder.signature(new FrameSignature()).into(next);
    }

    public void start() {
        if (isRunning) {
            return;
        }
        isRunning = true;
        // Reset here so frames that arrive after a restart are shown, not released.
        cleared = false;

        loadNextFrame();
    }

    public void setFrameTransformation(Transformation<Bitmap> transformation) {
        if (transformation == null) {
            throw new NullPointerException("Transformation must not be null");
        }
        // Only frames requested after this call use the transformation. A request already in
        // flight keeps the old builder.
        requestBuilder = requestBuilder.transform(transformation);
    }

    void onFrameReady(DelayTarget frame) {
        // After clear(), a frame that arrives late is released at once and never shown.
        if (cleared) {
            handler.obtainMessage(MSG_CLEAR, frame).sendToTarget();
            return;
        }

        DelayTarget oldFrame = currentFrame;
        currentFrame = frame;
        // The callback hears of the new frame before the old frame is released.
        callback.onFrameReady(frame.frameIndex);

        if (oldFrame != null) {
            // The old target is queued as a message rather than cleared here, so it is released on
            // a later pass of the handler's queue.
            handler.obtainMessage(MSG_CLEAR, oldFrame).sendToTarget();
        }

        // Cleared before loadNextFrame, because that method returns at once while a load is
        // pending and the loop would stall.
        isLoadPending = false;
        loadNextFrame();
    }

    public void stop() {
        // A request already in flight is not cancelled. Its frame is still shown, but
        // loadNextFrame then asks for no more.
        isRunning = false;
    }

    public void clear() {
        stop();
        if (currentFrame != null) {
            // Glide.clear releases the resource held by the shown frame's target.
            Glide.clear(currentFrame);
            currentFrame = null;
        }
        cleared = true;
    }

    /**
     * Returns null before the first frame arrives and after clear().
     */
    public Bitmap getCurrentFrame() {
        return currentFrame != null ? currentFrame.getResource() : null;
    }

    public interface FrameCallback {
        void onFrameReady(int frameIndex);
    }

    private static final int MSG_DISPLAY = 1;
    private static final int MSG_CLEAR = 2;

    /**
     * Holds one decoded frame together with its index and the uptime at which it should be shown.
     */
    static class DelayTarget extends SimpleTarget<Bitmap> {
        private final Handler handler;
        private final int frameIndex;
        private final long targetTime;
        private Bitmap resource;

        public DelayTarget(Handler handler, int frameIndex, long targetTime) {
            this.handler = handler;
            this.frameIndex = frameIndex;
            this.targetTime = targetTime;
        }

        public Bitmap getResource() {
            return resource;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            this.resource = resource;
            Message msg = handler.obtainMessage(MSG_DISPLAY, this);
            // targetTime is on the uptime clock, which matches sendMessageAtTime. If decoding took
            // longer than the delay, the message is delivered at once.
            handler.sendMessageAtTime(msg, targetTime);
        }
    }

    private class FrameLoaderCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_DISPLAY) {
                DelayTarget target = (DelayTarget) msg.obj;
                // Display messages come from DelayTarget.onResourceReady and carry the target to
                // show.
                onFrameReady(target);
                return true;
            }
            if (msg.what == MSG_CLEAR) {
                // Clear messages come from onFrameReady for replaced frames and for frames that
                // arrive after clear().
                DelayTarget target = (DelayTarget) msg.obj;
                Glide.clear(target);
            }
            return false;
        }

    }

    // Random key that makes every frame request distinct.
    static class FrameSignature implements Key {
        private final UUID uuid;

        public FrameSignature() {
            this(UUID.randomUUID());
        }

        FrameSignature(UUID uuid) {
            this.uuid = uuid;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            throw new UnsupportedOperationException("Not implemented");
        }

        /**
         * Two keys are equal only when they hold the same UUID. This makes every no-argument
         * FrameSignature unique.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FrameSignature)) {
                return false;
            }
            FrameSignature other = (FrameSignature) o;
            return other.uuid.equals(uuid);
        }

        @Override
        public int hashCode() {
            // Hashes the same UUID that equals compares, so equal keys share a hash.
            return uuid.hashCode();
        }
    }
}
