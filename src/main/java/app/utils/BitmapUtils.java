/*
 * Estimates a bitmap's memory size using the method available on the running Android version, and
 * checks whether a file decodes as an image by reading only its bounds.
 */
package app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

public final class BitmapUtils {

    public static int getBytesPerPixel(Bitmap.Config config) {
        if (config == null) return 0;
        switch (config) {
            case ALPHA_8:
                return 1;
            case RGB_565:
            case ARGB_4444:
                return 2;
            case ARGB_8888:
                return 4;
            default:
                // Unlisted configs are counted as one byte per pixel.
                return 1;
        }
    }// getBytesPerPixel()

    public static int getBitmapByteCount(Bitmap bitmap) {
        if (bitmap == null) /* Just in case */ return 0;
        // KitKat and later report the allocated size; before Honeycomb MR1 the size is width times
        // height times bytes per pixel, e.g. 100x50 ARGB_8888 gives 20000.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? bitmap.getAllocationByteCount() :
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap.getByteCount() :
                        bitmap.getWidth() * bitmap.getHeight() * getBytesPerPixel(bitmap.getConfig());
    }

    public static boolean isImageFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the dimensions are decoded, with no pixel memory; a file that isn't an image
            // leaves the sizes at or below zero, so the check returns false.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            return (options.outHeight > 0 && options.outWidth > 0);
        }

        return false;
    }// isImageFile()

}/* END OF CLASS */
