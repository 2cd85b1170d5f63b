/*
 * Receives what WallpaperUtils.loadBitmap loaded, on that method's worker thread.
 */
package utils;

import android.graphics.Bitmap;

public interface BitmapCallback {
    /** Called with the loaded bitmap, or null when the load failed. */
    void onBitmapLoaded(Bitmap bitmap);
}
