/*
 * A Runnable that replays a stored click listener; run() always passes a null View, so the
 * listener gets no clicked view.
 */
package utils;

import android.view.View;

/** Repeats a click, so that an action asked again after a permission is granted goes on. */
public final class ClickRepeater implements Runnable {
    private final View.OnClickListener listener;

    public ClickRepeater(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onClick(null);
    }
}
