package com.yandex.metrica.impl.ob;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import java.io.IOException;

public final class cp {
    /** Sets the lock-screen wallpaper. */
    public static void c(WallpaperManager wallpaperManager, Bitmap bitmap) throws IOException {
        wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
    }
}
