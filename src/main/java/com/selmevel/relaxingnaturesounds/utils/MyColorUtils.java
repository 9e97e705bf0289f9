package com.selmevel.relaxingnaturesounds.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class MyColorUtils {

    private MyColorUtils() {
    }

    /**
     * The centred square of the picture, as album art wants it.
     */
    public static Bitmap cropAlbumArt(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /**
     * The picture's average colour with the given opacity (0 to 1); black when there is no picture.
     */
    public static int createFadedBackgroundColorFromBitmap(Bitmap bitmap, float alpha) {
        int color = bitmap == null ? Color.BLACK : Bitmap.createScaledBitmap(bitmap, 1, 1, true).getPixel(0, 0);
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }
}
