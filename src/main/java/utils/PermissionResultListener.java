/*
 * Connects the permission library's callback to the app: a grant replays the saved click through
 * ClickRepeater, and a denial toasts not_allow_message through WallpaperUtils.showToast, which
 * posts it to the main thread whatever thread calls it.
 */
package utils;

import android.app.Activity;

import com.gun0912.tedpermission.PermissionListener;
import com.prisanex.iphonewallpaper.R;

import java.util.List;

/** Goes on with the asked action once the permission is granted; tells the user when it is denied. */
public class PermissionResultListener implements PermissionListener {
    private final Activity activity;
    private final ClickRepeater onGranted;

    public PermissionResultListener(Activity activity, ClickRepeater onGranted) {
        this.activity = activity;
        this.onGranted = onGranted;
    }

    @Override
    public void onPermissionGranted() {
        // Runs the stored click again, now that the permission it needed is held.
        onGranted.run();
    }

    @Override
    public void onPermissionDenied(List<String> deniedPermissions) {
        WallpaperUtils.showToast(activity, activity.getString(R.string.not_allow_message));
    }
}
