package androidx.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

/** Holds the progress dialog shown while a wallpaper is being set. */
public final class o {
    public static Dialog c;

    /** Shows a progress dialog that can't be cancelled and keeps it in {@link #c}. */
    public static void r(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setCancelable(false);
        dialog.show();
        c = dialog;
    }
}
