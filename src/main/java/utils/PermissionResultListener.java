package utils;

import android.app.Activity;

import com.applovin.exoplayer2.h.m0_2;
import com.gun0912.tedpermission.PermissionListener;
import com.prisanex.iphonewallpaper.R;

import java.util.List;

/** Goes on with the asked action once the permission is granted; tells the user when it is denied. */
public class PermissionResultListener implements PermissionListener {
    private final Activity activity;
    private final m0_2 onGranted;

    public PermissionResultListener(Activity activity, m0_2 onGranted) {
        this.activity = activity;
        this.onGranted = onGranted;
    }

    @Override
    public void onPermissionGranted() {
        onGranted.run();
    }

    @Override
    public void onPermissionDenied(List<String> deniedPermissions) {
        WallpaperUtils.showToast(activity, activity.getString(R.string.not_allow_message));
    }
}
