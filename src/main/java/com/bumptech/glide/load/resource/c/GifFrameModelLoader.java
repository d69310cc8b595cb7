/*
 * Passes a GifDecoder through Glide's model-loading step unchanged. The loader wraps the model in
 * a fetcher whose loadData returns that same decoder object, so the frame decoding that follows
 * reads from the live decoder.
 */
package com.bumptech.glide.load.resource.c;

import com.bumptech.glide.Priority;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;

/**
 * Hands the GifDecoder model itself on as the data to decode.
 */
class GifFrameModelLoader implements ModelLoader<GifDecoder, GifDecoder> {

    @Override
    public DataFetcher<GifDecoder> getResourceFetcher(GifDecoder model, int width, int height) {
        return new GifFrameDataFetcher(model);
    }

    private static class GifFrameDataFetcher implements DataFetcher<GifDecoder> {
        private final GifDecoder decoder;

        public GifFrameDataFetcher(GifDecoder decoder) {
            this.decoder = decoder;
        }

        @Override
        public GifDecoder loadData(Priority priority) {
            return decoder;
        }

        @Override
        public void cleanup() {
            // Nothing to release.
        }

        @Override
        public String getId() {
            // The id is the decoder's hashCode as a decimal string, so every request on one
            // decoder shares it; GifFrameLoader tells frames apart by each request's signature
            // instead.
            return String.valueOf(decoder.hashCode());
        }

        @Override
        public void cancel() {
            // Nothing to cancel.
        }
    }
}
