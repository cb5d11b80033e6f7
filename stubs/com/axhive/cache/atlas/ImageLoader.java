/*
 * Stand-in for the outside image cache com.axhive.cache.atlas, which no registry serves: only the
 * members this project calls. It reads the bytes at the address on a background thread, with no
 * cache, and hands them to the callback, or null when that fails.
 */
package com.axhive.cache.atlas;

import com.axhive.logging.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageLoader {

    public interface LoadedCallback {
        void loaded(ImageLoaderResult imageLoaderResult);
    }

    public static class ImageLoaderResult {
        private final byte[] rawImage;

        ImageLoaderResult(byte[] rawImage) {
            this.rawImage = rawImage;
        }

        public byte[] getRawImage() {
            return rawImage;
        }
    }

    /**
     * Loads the image at the url; the cache name, md5, flag and tag are the caching library's and
     * are not used here.
     */
    public void asyncLoadImage(final String url, String cacheName, String md5, boolean persistent,
                               final LoadedCallback callback, Object tag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ImageLoaderResult result = null;
                try (InputStream in = new URL(url).openStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                    result = new ImageLoaderResult(out.toByteArray());
                } catch (IOException e) {
                    LogFactory.get().e(ImageLoader.class, "Can't load " + url, e);
                }
                callback.loaded(result);
            }
        }, "ImageLoader").start();
    }
}
