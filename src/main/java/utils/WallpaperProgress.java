/*
 * Keeps the last progress dialog in a static field so that other code, and the tests, can dismiss
 * it or check whether it still shows.
 */
package utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

/** Holds the progress dialog shown while a wallpaper is being set. */
public final class WallpaperProgress {
    public static Dialog dialog;

    /** Shows a progress dialog that can't be cancelled and keeps it in {@link #dialog}. */
    public static void show(Activity activity) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        // Not cancellable, so the back key can't hide it while the work is still running.
        progressDialog.setCancelable(false);
        progressDialog.show();
        dialog = progressDialog;
    }
}
