package com.applovin.exoplayer2.h;

import android.view.View;

/** Repeats a click, so that an action asked again after a permission is granted goes on. */
public final class m0_2 implements Runnable {
    private final View.OnClickListener listener;

    public m0_2(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onClick(null);
    }
}
