package com.google.android.play.core.appupdate;

import android.content.Context;

/** The app's own Context, set by WallpaperApplication and read wherever a string is needed. */
public final class o {
    public static Context k;
}
