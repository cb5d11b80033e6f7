package com.mirabex.tunekast3.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class MirabexAppUtils {

    private MirabexAppUtils() {
    }

    /**
     * Decodes image bytes into a bitmap that the system may not purge; null when the bytes are
     * missing or no image.
     */
    @SuppressWarnings("deprecation")
    public static Bitmap loadNonPurgeableBitmap(byte[] data) {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
