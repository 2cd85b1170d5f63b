/*
 * Static helpers that set a bitmap as the home or the lock screen wallpaper, one screen per call,
 * so setting both takes both calls; WallpaperManager's IOException passes to the caller.
 */
package compat;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import java.io.IOException;

public final class WallpaperApiHelper {
    /** Sets the home-screen wallpaper. */
    public static void setHomeScreen(WallpaperManager wallpaperManager, Bitmap bitmap) throws IOException {
        // A null crop hint uses the whole bitmap, and true lets the system back it up.
        wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
    }

    /** Sets the lock-screen wallpaper. */
    public static void setLockScreen(WallpaperManager wallpaperManager, Bitmap bitmap) throws IOException {
        wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
    }
}
