/*
 * Runs the wallpaper detail screen once under Robolectric and prints what it shows; it makes no
 * assertions. It installs a Picasso that records load errors, then launches Wall_Details with the
 * img system property as its "img" extra. It waits until the image has loaded or failed, then
 * prints the image size or the error. It also prints any dialog still showing and the latest
 * toast.
 */
package com.prisanex.iphonewallpaper;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): launches Wall_Details as Android would, with the URL given as
 * -Dimg= in its "img" extra, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWallDetails {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.createPicassoProvider();
        // A one-element array, because the listener lambda can't assign to a local variable.
        Exception[] loadError = new Exception[1];
        // setSingletonInstance fails once a singleton exists, so it comes before the activity
        // launches and possibly calls Picasso.get().
        Picasso.setSingletonInstance(new Picasso.Builder(app).listener((picasso, uri, e) -> loadError[0] = e).build());
        // Without -Dimg the extra is null.
        Intent intent = new Intent(app, Wall_Details.class).putExtra("img", System.getProperty("img"));
        Wall_Details activity = Robolectric.buildActivity(Wall_Details.class, intent).setup().get();
        // Waits until downloadState is 1, the value the tests wait on for a loaded image, or until
        // Picasso reports an error, for at most 30 s; the result is ignored, so a timeout still
        // prints.
        AndroidHost.idleUntil(() -> activity.downloadState == 1 || loadError[0] != null, 30_000);

        Drawable shown = activity.detailImage.getDrawable();
        // Shows the drawable's intrinsic size when it loaded, otherwise the recorded error, which
        // is null after a timeout.
        System.out.println(shown != null
                ? "image shown: " + shown.getIntrinsicWidth() + "x" + shown.getIntrinsicHeight()
                : "image not shown: " + loadError[0]);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // alertTitle is the title view of an AppCompat AlertDialog, such as the offline
            // dialog.
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("dialog: " + title.getText() + " / " + message.getText());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Not reached if an earlier line throws.
        AndroidHost.resetPicasso();
    }
}
