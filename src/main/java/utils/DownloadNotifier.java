/*
 * Posts a notice that an image was saved, titled with the app name. From Android 8 on, a
 * notification is shown only on an existing channel, so the channel is created on every call
 * before posting; creating one that already exists leaves it in place. The fixed id means each new
 * notice replaces the previous one rather than stacking.
 */
package utils;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.prisanex.iphonewallpaper.R;

public final class DownloadNotifier {
    private static final String CHANNEL_ID = "downloads";
    private static final int NOTIFICATION_ID = 1;

    /** Posts a notification that the image was saved. */
    public static void onDownloadFinished(Activity activity) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
        String appName = activity.getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is named after the app and uses default importance.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(activity, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(appName)
                .setContentText(activity.getString(R.string.ph_downloaded))
                .setAutoCancel(true)
                .build());
    }
}
