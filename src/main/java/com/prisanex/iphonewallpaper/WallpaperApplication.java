package com.prisanex.iphonewallpaper;

import android.app.Application;

import com.google.android.play.core.appupdate.o;

public class WallpaperApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        o.k = this;
    }
}
