/*
 * Shows one wallpaper full screen, taking its URL from the "img" intent extra, and lets the user
 * save it to the public Downloads folder or set it as the home, lock or both wallpapers. onCreate
 * loads the preview with Picasso, and the save button does nothing but show a toast until that
 * load succeeds and sets downloadState to 1. A save then checks for storage or media permission,
 * opening TedPermissionActivity when it is missing, checks the network and runs DownloadTask,
 * which queues the file with the system DownloadManager. setWallpaperOption opens a popup whose
 * three rows each show WallpaperProgress, fetch the bitmap through WallpaperUtils.loadBitmap and
 * pass it to applyWallpaper with a location word.
 */
package com.prisanex.iphonewallpaper;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.util.ObjectUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import compat.WallpaperApiHelper;
import utils.BitmapCallback;
import utils.ClickRepeater;
import utils.DownloadNotifier;
import utils.PermissionResultListener;
import utils.WallpaperProgress;
import utils.WallpaperUtils;

public class Wall_Details extends AppCompatActivity {

    public ImageView saveBtnDetail, detailImage;
    public Dialog popUpWallpaperDialog;
    public LinearLayout homeWallpaperSetLayout,lockWallpaperSET_Layout,home_lockWallpaperSetLayout;
    public String url;
    /**
     * Starts at 0 and becomes 1 only when Picasso reports a successful load into detailImage;
     * nothing resets it, and onError leaves it at 0, so after a failed load every save click shows
     * the image-is-loading toast.
     */
    public int downloadState = 0;

    /**
     * Points to this activity so the anonymous listeners and the inner task can pass it wherever a
     * Context or activity is needed.
     */
    public final Wall_Details activity = this;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wall_details);
        // Lets the layout draw behind the status bar, so with the steps below the image reaches
        // the top edge of the screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        Window window = this.getWindow();
        WindowManager.LayoutParams attrib = window.getAttributes();
        // Clears only the translucent-status bit and keeps every other window flag, because a
        // status bar colour set while that flag is on has no effect.
        attrib.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        window.setAttributes(attrib);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        // Without a connection a dialog that can't be cancelled is shown, and its only button
        // finishes the activity; setup below still runs, so the views and listeners exist behind
        // the dialog.
        if (!isConnected) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(WallpaperApplication.context.getString(R.string.ph_no_internet_connect_on));
            builder.setMessage(WallpaperApplication.context.getString(R.string.ph_please_turn_on_internet));
            builder.setPositiveButton(WallpaperApplication.context.getString(R.string.ph_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }
        saveBtnDetail = findViewById(R.id.save);
        detailImage = findViewById(R.id.DetailsWall);

        // Read once here and reused by the save task and by all three wallpaper loaders.
        url = getIntent().getStringExtra("img");
        Picasso
                .get()
                .load(url)
                .fit()
                .centerCrop()
                .into(detailImage,new Callback() {
                    @Override
                    public void onSuccess() {
                        downloadState = 1;
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });

        // One dialog is created here and reused on every call to setWallpaperOption.
        popUpWallpaperDialog = new Dialog(activity);

        saveBtnDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saving is allowed only once the preview has loaded.
                if (downloadState == 1) {
                    boolean isConnected1 = false;

                    if (!WallpaperUtils.hasStoragePermission(activity)) {

                        // Wraps this click listener and is handed, with the activity, to the
                        // PermissionResultListener built below.
                        ClickRepeater saveAgain = new ClickRepeater(this);

                        if (!WallpaperUtils.hasStoragePermission(activity)) {

                            PermissionResultListener permissionListener = new PermissionResultListener(activity, saveAgain);
                            String close = activity.getString(R.string.tedpermission_close);
                            String confirm = activity.getString(R.string.tedpermission_confirm);
                            String message = activity.getString(R.string.need_permission);
                            String deniedMessage = activity.getString(R.string.not_allow_message);
                            String settingButtonText = WallpaperApplication.context.getString(R.string.ph_settings);


                            String[] perms;
                            // API 33 and up request the media permission list; older versions
                            // request the storage list.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                perms = WallpaperUtils.MEDIA_PERMISSIONS;
                            } else {
                                perms = WallpaperUtils.STORAGE_PERMISSIONS;
                            }


                            // Throws if the chosen permission list is empty, so no request is made
                            // for it.
                            if (ObjectUtils.isEmpty(perms)) {
                                throw new IllegalArgumentException("You must setPermissions() on TedPermission");
                            }
                            // Below Marshmallow permissions are granted at install time, so the
                            // grant callback is called directly with no screen shown.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                permissionListener.onPermissionGranted();

                            } else {
                                // These extras set up the permission screen: no titles, the
                                // rationale and denial messages, a settings button with its label,
                                // a close label and an unspecified orientation.
                                Intent intent = new Intent(activity, TedPermissionActivity.class);
                                intent.putExtra("permissions", perms);
                                intent.putExtra("rationale_title", (CharSequence)null);
                                intent.putExtra("rationale_message", message);
                                intent.putExtra("deny_title", (CharSequence)null);
                                intent.putExtra("deny_message", deniedMessage);
                                intent.putExtra("package_name", activity.getPackageName());
                                intent.putExtra("setting_button", true);
                                intent.putExtra("denied_dialog_close_text", close);
                                intent.putExtra("rationale_confirm_text", confirm);
                                intent.putExtra("setting_button_text", settingButtonText);
                                intent.putExtra("screen_orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                // NEW_TASK lets the screen start from this context, and
                                // NO_USER_ACTION keeps this activity's onUserLeaveHint from firing
                                // as it opens.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                                // The listener is pushed before the activity starts, so the
                                // permission screen can take it from its stack when it opens.
                                TedPermissionActivity.startActivity(activity, intent, permissionListener);

                                // Each requested permission gets its own key in a private
                                // preferences file, the prefix IS_FIRST_REQUEST_ followed by the
                                // permission name, and is set to false.
                                for (String permission : perms) {
                                    activity.getSharedPreferences("PREFS_NAME_PERMISSION", Context.MODE_PRIVATE).edit()
                                            .putBoolean("IS_FIRST_REQUEST_" + permission, false).apply();
                                }
                            }
                            // This click ends here, so nothing is downloaded while permission is
                            // being requested.
                            return;

                        }
                        return;
                    }

                    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    // Unlike the check in onCreate, a network that is still connecting counts as
                    // connected here.
                    if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                        isConnected1 = true;
                    } else
                        isConnected1 = false;

                    if (isConnected1) {
                        // A new task is made for every click because an AsyncTask can be executed
                        // only once; no arguments are passed since the task reads url from the
                        // activity.
                        new DownloadTask().execute();
                    } else {
                        Toast.makeText(activity, WallpaperApplication.context.getString(R.string.ph_no_internet), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, WallpaperApplication.context.getString(R.string.ph_image_is_loading), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Every call sets the popup layout again, looks up its views and attaches fresh listeners, so
     * nothing carries over between openings.
     */
    public void setWallpaperOption(View view) {
        popUpWallpaperDialog.setContentView(R.layout.popup_set_wallpaper);
        popUpWallpaperDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popUpWallpaperDialog.show();

        Button closeBtn = popUpWallpaperDialog.findViewById(R.id.popUpCloseBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpWallpaperDialog.dismiss();

            }
        });

        homeWallpaperSetLayout = popUpWallpaperDialog.findViewById(R.id.homeSetWallpaper);
        lockWallpaperSET_Layout = popUpWallpaperDialog.findViewById(R.id.lockSetWallpaper);
        home_lockWallpaperSetLayout = popUpWallpaperDialog.findViewById(R.id.home_lockSetWallpaper);
        // Each row shows the progress dialog and closes the popup before loading, and passes one
        // word to applyWallpaper: "home", "lock" or "both".
        homeWallpaperSetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WallpaperProgress.show(activity);
                popUpWallpaperDialog.dismiss();

                // applyWallpaper is called from the callback and handles a null bitmap itself by
                // closing the progress dialog and showing an error toast.
                WallpaperUtils.loadBitmap(url, new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        applyWallpaper("home", bitmap);
                    }
                });
            }
        });

        lockWallpaperSET_Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WallpaperProgress.show(activity);
                popUpWallpaperDialog.dismiss();

                WallpaperUtils.loadBitmap(url, new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        applyWallpaper("lock", bitmap);
                    }
                });
            }
        });
        home_lockWallpaperSetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WallpaperProgress.show(activity);
                popUpWallpaperDialog.dismiss();

                WallpaperUtils.loadBitmap(url, new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        applyWallpaper("both", bitmap);
                    }
                });
            }
        });
    }

    /**
     * Sets the bitmap as home, lock or both wallpapers according to wallLoc, then dismisses the
     * wallpaper progress dialog if it is set. On an IOException or a null bitmap it shows an error
     * toast instead.
     */
    public final void applyWallpaper(String wallLoc, Bitmap wallpaper) {

            if (wallpaper != null) {
                try {
                    // From Nougat the helper can target the lock and home screens separately;
                    // older versions have a single wallpaper, so setBitmap is used whatever
                    // wallLoc holds.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        // Matching is by substring: "lock" stops here, "both" has no "lock" in it
                        // so it reaches the next branch, and "home" or any other word falls
                        // through to the home screen.
                        if (wallLoc.contains("lock")) {
                            WallpaperApiHelper.setLockScreen(WallpaperManager.getInstance(activity), wallpaper);

                        } else if (wallLoc.contains("both")) {
                            WallpaperApiHelper.setLockScreen(WallpaperManager.getInstance(activity), wallpaper);
                            WallpaperApiHelper.setHomeScreen(WallpaperManager.getInstance(activity), wallpaper);
                        }
                        else{

                            WallpaperApiHelper.setHomeScreen(WallpaperManager.getInstance(activity), wallpaper);

                        }
                    } else
                        WallpaperManager.getInstance(activity).setBitmap(wallpaper);

                    // Dismissal is posted to the UI thread, so it works on whichever thread the
                    // bitmap callback runs.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (WallpaperProgress.dialog != null) {
                                WallpaperProgress.dialog.dismiss();
                            }
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                    if (WallpaperProgress.dialog != null) {
                        WallpaperProgress.dialog.dismiss();
                    }

                    WallpaperUtils.showToast(activity, WallpaperApplication.context.getString(R.string.ph_something_is_wrong));

                }
            } else {

                if (WallpaperProgress.dialog != null) {
                    WallpaperProgress.dialog.dismiss();
                }
                WallpaperUtils.showToast(activity, WallpaperApplication.context.getString(R.string.ph_something_is_wrong));
            }
    }


    /**
     * Only queues a DownloadManager request and returns null; the system performs the transfer, so
     * onPostExecute runs as soon as the request is queued, not when the file has been written.
     */
    public final class DownloadTask extends AsyncTask<String, Integer, List<String>> {  //for downloading image
        /**
         * Set in doInBackground to a File built from the bare file name and read in onPostExecute
         * for the media scan.
         */
        public File images;
        public ProgressDialog progressDialog;


        @Override
        protected void onPreExecute() {
            // The dialog is horizontal with a maximum of 100, so progress values are read as
            // percentages.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(WallpaperApplication.context.getString(R.string.ph_saving_the_image_to_th) +
                    getString(R.string.app_name));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMax(100);
            // Shown only while the activity is not finishing, because showing a dialog on a
            // finishing activity can fail with a bad window token.
            if (!isFinishing()) {
                progressDialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected List<String> doInBackground(String... strings) {

            // The pattern gives 14 digits of local time down to the second before ".jpg", so two
            // saves within the same second get the same name.
            String TimeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String imageName = TimeStamp + ".jpg";
            images = new File(imageName);

            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(imageName);
            request.setDescription(WallpaperApplication.context.getString(R.string.ph_downloading));
            // The system notification stays visible during the download and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.allowScanningByMediaScanner();

            // The target is a folder named after the app inside public Downloads, made with mkdirs
            // when it does not exist yet.
            String folder=Environment.DIRECTORY_DOWNLOADS+File.separator+activity.getString(R.string.app_name);
            File dir= Environment.getExternalStoragePublicDirectory(folder);

            Log.e("TAG", "getBaseFolder: dir   ----  "+dir.exists() );

            if (!dir.exists()) {
                // create it
                dir.mkdirs();
            }

            File destination=new File(dir + File.separator + imageName);
            request.setDestinationUri(Uri.fromFile(destination));
            // Metered and roaming networks are both allowed, so the request is not held back on
            // mobile data.
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Sets the bar from the first value passed, read against the maximum of 100.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(List<String> downloaded) {
            // Any exception in these steps is caught and shown as a download error toast instead
            // of the success toast.
            try {
                {
                    progressDialog.dismiss();
                    WallpaperUtils.showToast(activity, WallpaperApplication.context.getString(R.string.ph_downloaded));
                    // Wall_Details.this is the outer activity, the same object as activity.
                    DownloadNotifier.onDownloadFinished(Wall_Details.this);
                    MediaScannerConnection.scanFile(activity, new String[]{images.getAbsolutePath()}, null, new MediaScanListener());
                }
            } catch (Exception ignored) {
                WallpaperUtils.showToast(activity, WallpaperApplication.context.getString(R.string.ph_error_while_downloadin));
            }
        }

        public final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        }
    }
}
