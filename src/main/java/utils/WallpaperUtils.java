/*
 * Helpers shared by the wallpaper screens. The permission check picks its permission set by SDK
 * level, loadBitmap fetches with Picasso on a new thread, and showToast posts to the main looper.
 * loadBitmap's callback runs on that worker thread, so a callback that wants to talk to the user
 * uses showToast.
 */
package utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.IOException;

public final class WallpaperUtils {
    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] MEDIA_PERMISSIONS = {Manifest.permission.READ_MEDIA_IMAGES};

    /** True when the permissions that saving needs on this Android version are all granted. */
    public static boolean hasStoragePermission(Context context) {
        // Android 13 (TIRAMISU) and later need only READ_MEDIA_IMAGES; older versions need both
        // storage permissions.
        String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? MEDIA_PERMISSIONS : STORAGE_PERMISSIONS;
        for (String permission : perms) {
            // One missing permission fails the whole check.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Loads the bitmap off the main thread and hands it, or null when the load fails, to the callback. */
    public static void loadBitmap(String url, BitmapCallback callback) {
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                // Picasso's synchronous get() blocks until the image is loaded and throws
                // IOException when the download fails, which is why it runs on this thread and not
                // the main one.
                bitmap = Picasso.get().load(url).get();
            } catch (IOException | RuntimeException e) {
                // RuntimeException is caught as well, so every failure ends as a null bitmap
                // instead of ending the thread.
                e.printStackTrace();
            }
            // Runs exactly once per load, on this worker thread, with the bitmap or null.
            callback.onBitmapLoaded(bitmap);
        }).start();
    }

    /** Shows a short toast on the main thread, whatever thread calls it. */
    public static void showToast(Context context, String text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }
}
