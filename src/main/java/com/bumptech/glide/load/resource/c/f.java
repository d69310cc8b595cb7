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

/**
 * Drives one GifDecoder frame by frame: it keeps at most one frame request in flight and shows
 * each frame at its due time through the main-looper handler.
 */
class f {
    private final GifDecoder decoder;
    private GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder;
    private final b callback;
    private final Handler handler;

    private boolean isRunning = false;
    private boolean isLoadPending = false;
    private boolean cleared;
    private a currentFrame;

    public f(Context context, b callback, GifDecoder decoder,
             int width, int height) {
        this(callback, decoder, null, buildRequestBuilder(context, decoder, width, height, Glide.get(context).getBitmapPool()));
    }

    f(b callback, GifDecoder decoder, Handler handler,
      GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder) {
        // With no handler supplied, callback c runs on the main looper, so frames are displayed
        // and released on the main thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), new c());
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
        h gifFrameResourceDecoder = new h(bitmapPool);
        g signature = new g();
        Encoder imageDecoder = NullEncoder.get();
        return Glide.with(context).using(signature, GifDecoder.class).load(gifDecoder).as(Bitmap.class).sourceEncoder(imageDecoder).decoder(gifFrameResourceDecoder).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(width, height);
    }

    // Advances the decoder and requests the next frame, due after the current frame's delay.
    private void loadNextFrame() {
        // Only one frame request may be in flight at a time. After b() or c(), no further frames
        // are requested.
        if (!isRunning || isLoadPending) {
            return;
        }
        isLoadPending = true;
        decoder.advance();
        // For example, an uptime of 10000 ms and a frame delay of 100 ms make the frame due at
        // 10100 ms.
        long targetTime = SystemClock.uptimeMillis() + decoder.getNextDelay();

        a next = new a(handler, decoder.getCurrentFrameIndex(),
                targetTime);
        // The model is the same decoder object on every request. A fresh d key keeps each frame
        // from matching the previous frame's request.
        requestBuilder.signature(new d()).into(next);
    }

    public void a() {
        if (isRunning) {
            return;
        }
        isRunning = true;
        // Resetting cleared lets frames that arrive after a restart be displayed again.
        cleared = false;

        loadNextFrame();
    }

    public void a(Transformation<Bitmap> transformation) {
        if (transformation == null) {
            throw new NullPointerException("Transformation must not be null");
        }
        // Only requests made after this call get the transformation.
        requestBuilder = requestBuilder.transform(transformation);
    }

    /**
     * Runs on the handler thread once the frame's target time has passed.
     */
    void a(a frame) {
        // After c(), a frame that arrives late is released at once and never shown.
        if (cleared) {
            handler.obtainMessage(MSG_CLEAR, frame).sendToTarget();
            return;
        }

        a oldFrame = currentFrame;
        currentFrame = frame;
        callback.b(frame.frameIndex);

        if (oldFrame != null) {
            // The old frame is released through a posted message, so the release runs after this
            // method returns.
            handler.obtainMessage(MSG_CLEAR, oldFrame).sendToTarget();
        }

        // The pending flag clears only after the swap, so the next request is chained to the
        // display of this one.
        isLoadPending = false;
        loadNextFrame();
    }

    public void b() {
        isRunning = false;
    }

    /**
     * Stops playback and releases the shown frame. A request still in flight is released when it
     * arrives.
     */
    public void c() {
        b();
        if (currentFrame != null) {
            Glide.clear(currentFrame);
            currentFrame = null;
        }
        cleared = true;
    }

    /**
     * Returns null before the first frame arrives and after c().
     */
    public Bitmap d() {
        return currentFrame != null ? currentFrame.a() : null;
    }

    public interface b {
        void b(int frameIndex);
    }

    private static final int MSG_DISPLAY = 1;
    private static final int MSG_CLEAR = 2;

    static class a extends SimpleTarget<Bitmap> {
        private final Handler handler;
        private final int frameIndex;
        private final long targetTime;
        private Bitmap resource;

        public a(Handler handler, int frameIndex, long targetTime) {
            this.handler = handler;
            this.frameIndex = frameIndex;
            this.targetTime = targetTime;
        }

        public Bitmap a() {
            return resource;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            this.resource = resource;
            Message msg = handler.obtainMessage(MSG_DISPLAY, this);
            // targetTime uses the uptimeMillis clock that sendMessageAtTime expects. A time
            // already past is delivered at once.
            handler.sendMessageAtTime(msg, targetTime);
        }
    }

    private class c implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_DISPLAY) {
                a target = (a) msg.obj;
                a(target);
                return true;
            }
            if (msg.what == MSG_CLEAR) {
                a target = (a) msg.obj;
                Glide.clear(target);
            }
            return false;
        }

    }

    // Random key that makes every frame request distinct.
    static class d implements Key {
        private final UUID uuid;

        public d() {
            this(UUID.randomUUID());
        }

        d(UUID uuid) {
            this.uuid = uuid;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            throw new UnsupportedOperationException("Not implemented");
        }

        /**
         * Two keys are equal only when they hold the same UUID. This makes every no-argument d
         * unique.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof d)) {
                return false;
            }
            d other = (d) o;
            return other.uuid.equals(uuid);
        }

        @Override
        public int hashCode() {
            return uuid.hashCode();
        }
    }
}
