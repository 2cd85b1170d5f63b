/*
 * Stores the Application in a static Context on creation, before any activity starts, so code
 * without a Context can read strings.
 */
package com.prisanex.iphonewallpaper;

import android.app.Application;
import android.content.Context;

public class WallpaperApplication extends Application {
    /** The app's own Context, read wherever a string is needed. */
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
