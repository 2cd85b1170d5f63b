/*
 * Robolectric tests of the wallpaper detail screen against a local HTTP server that serves an 8x8
 * PNG at /x.png. They cover showing the image, the offline dialog, and saving through the
 * permission screen into DownloadManager with a toast and a notification. They also cover a denied
 * permission and the popup that sets the home screen, the lock screen or both. Each test launches
 * Wall_Details with the image URL in its "img" extra. Images arrive from background threads, so
 * each test polls with idleUntil. tearDown stops the server and drops Picasso's singleton so the
 * next test starts fresh.
 */
package com.prisanex.iphonewallpaper;

import static com.prisanex.iphonewallpaper.AndroidHost.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import utils.WallpaperProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallDetailsTest {

    /**
     * Started for every test and stopped in tearDown; it is bound to port 0, so url() has to read
     * the port it actually got.
     */
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AndroidHost.createPicassoProvider();
        // The permission library's provider is created by hand, like Picasso's, before any test
        // opens the permission screen.
        Robolectric.buildContentProvider(TedPermissionProvider.class)
                .create("com.prisanex.iphonewallpaper.tedpermissionprovider");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An empty 8x8 ARGB image encoded as PNG in memory; every request gets these same bytes.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", png);
        byte[] body = png.toByteArray();
        // Loopback address, port 0 for any free port, and backlog 0 for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only paths under /x.png are handled; any other path, such as /missing.png, gets the
        // server's own 404, which the failed-load test relies on.
        server.createContext("/x.png", ex -> {
            ex.getResponseHeaders().add("Content-Type", "image/png");
            // The exact body length is sent, so the response has a fixed length instead of being
            // chunked.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once without waiting for open exchanges; resetting Picasso keeps the
        // next test from getting a singleton bound to this test's Application.
        server.stop(0);
        AndroidHost.resetPicasso();
    }

    private String url(String path) {
        // Built from the loopback address and the port actually bound.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Wall_Details launch(String path) {
        Intent intent = new Intent(app, Wall_Details.class).putExtra("img", url(path));
        // setup() takes the screen through create, start and resume, so its views and any startup
        // dialog exist once this returns.
        return Robolectric.buildActivity(Wall_Details.class, intent).setup().get();
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online keeps the network info the shadow already reports; offline sets none, which reads
        // as no connection.
        shadowOf(cm).setActiveNetworkInfo(online ? cm.getActiveNetworkInfo() : null);
    }

    private static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the permission screen that the save button asked for and confirms its rationale. */
    private TedPermissionActivity confirmPermissionRationale(Intent asked) {
        // Built from the exact intent the save button started, so the extras checked by the caller
        // are the ones the screen gets.
        TedPermissionActivity screen = Robolectric.buildActivity(TedPermissionActivity.class, asked).setup().get();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.need_permission),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // The rationale is confirmed with its negative button; after the idle, the tests deliver
        // the permission outcome to onRequestPermissionsResult themselves.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * When online, no dialog appears at launch, and once downloadState reaches 1 the image view
     * holds a drawable.
     */
    @Test
    public void showsTheWallpaperAndThenAllowsSaving() throws Exception {
        Wall_Details activity = launch("/x.png");
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(idleUntil(() -> activity.downloadState == 1, 20_000));
        assertNotNull(activity.detailImage.getDrawable());
    }

    /**
     * Offline, launch shows an AlertDialog that can't be cancelled, with the no-connection title
     * and message; its positive button finishes the activity.
     */
    @Test
    public void offlineDialogCannotBeCancelledAndCloseEndsTheScreen() {
        setOnline(false);
        Wall_Details activity = launch("/x.png");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(app.getString(R.string.ph_no_internet_connect_on),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(app.getString(R.string.ph_please_turn_on_internet),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect is checked only after the main looper has run its queued work.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Covers the whole save path. A tap before the image has loaded toasts ph_image_is_loading,
     * and a tap after it opens the permission screen. Granting the permission queues one
     * DownloadManager request, toasts ph_downloaded and posts one notification. A later tap while
     * offline toasts ph_no_internet and queues nothing more.
     */
    @Test
    public void saveWaitsForTheImageThenAsksPermissionAndQueuesTheDownload() throws Exception {
        Wall_Details activity = launch("/x.png");
        activity.saveBtnDetail.performClick();
        assertEquals(app.getString(R.string.ph_image_is_loading), latestToast());
        assertTrue(idleUntil(() -> activity.downloadState == 1, 20_000));

        activity.saveBtnDetail.performClick();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(TedPermissionActivity.class.getName(), asked.getComponent().getClassName());
        // Exactly one permission is asked, READ_MEDIA_IMAGES, the set
        // WallpaperUtils.hasStoragePermission checks from Android 13 on.
        assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_IMAGES}, asked.getStringArrayExtra("permissions"));

        TedPermissionActivity screen = confirmPermissionRationale(asked);
        // The grant goes into the shadow before the result is delivered, so any permission check
        // made while handling the result already sees it granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        screen.onRequestPermissionsResult(TedPermissionActivity.REQ_CODE_PERMISSION_REQUEST,
                new String[] {Manifest.permission.READ_MEDIA_IMAGES}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.isFinishing());

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        String downloaded = app.getString(R.string.ph_downloaded);
        // Waits for both effects together, the single queued request and the toast, for up to 20
        // s.
        assertTrue(idleUntil(() -> sdm.getRequestCount() == 1 && downloaded.equals(latestToast()), 20_000));
        ShadowDownloadManager.ShadowRequest request = shadowOf(sdm.getRequest(0));
        String title = request.getTitle().toString();
        // The file name is fourteen digits then .jpg; the same name ends the destination path in
        // the public Download folder, and the request fetches the served image URL itself.
        assertTrue(title, title.matches("\\d{14}\\.jpg"));
        assertEquals(url("/x.png"), request.getUri().toString());
        assertTrue(request.getDestination().getPath(),
                request.getDestination().getPath().endsWith("/Download/iPhone Wallpaper/" + title));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification; DownloadNotifier's fixed id would keep even repeated posts to
        // one.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        setOnline(false);
        activity.saveBtnDetail.performClick();
        assertEquals(app.getString(R.string.ph_no_internet), latestToast());
        // The request count stays at 1, so the offline tap queued nothing.
        assertEquals(1, sdm.getRequestCount());
    }

    /**
     * A denial shows a dialog with not_allow_message. Closing it with the negative button finishes
     * the permission screen and leaves a toast with that same text, the one
     * PermissionResultListener.onPermissionDenied shows. No download is queued.
     */
    @Test
    public void deniedPermissionTellsTheUser() throws Exception {
        Wall_Details activity = launch("/x.png");
        assertTrue(idleUntil(() -> activity.downloadState == 1, 20_000));
        activity.saveBtnDetail.performClick();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        TedPermissionActivity screen = confirmPermissionRationale(asked);
        screen.onRequestPermissionsResult(TedPermissionActivity.REQ_CODE_PERMISSION_REQUEST,
                new String[] {Manifest.permission.READ_MEDIA_IMAGES}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.not_allow_message),
                ((TextView) denied.findViewById(android.R.id.message)).getText().toString());
        denied.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.not_allow_message), latestToast());
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    /**
     * Opens the set-wallpaper popup by tapping the second child of linear_detail, so changing that
     * layout's order breaks these tests; returns the popup, which must be showing.
     */
    private Dialog openPopup(Wall_Details activity) {
        LinearLayout controls = activity.findViewById(R.id.linear_detail);
        controls.getChildAt(1).performClick();
        assertTrue(activity.popUpWallpaperDialog.isShowing());
        return activity.popUpWallpaperDialog;
    }

    /**
     * Each popup button sets only its own screens. Home sets FLAG_SYSTEM alone while the progress
     * dialog shows. Lock then sets FLAG_LOCK and leaves the home bitmap the very same instance.
     * Both replaces home and puts one shared bitmap in both flags. Close just dismisses the popup.
     */
    @Test
    public void setWallpaperPopupSetsTheChosenScreens() throws Exception {
        Wall_Details activity = launch("/x.png");
        WallpaperManager wm = WallpaperManager.getInstance(activity);

        openPopup(activity).findViewById(R.id.homeSetWallpaper).performClick();
        // The popup closes right away, and the progress dialog shows while the image loads.
        assertFalse(activity.popUpWallpaperDialog.isShowing());
        assertTrue(WallpaperProgress.dialog.isShowing());
        assertTrue(idleUntil(() -> shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM) != null, 20_000));
        // The progress dialog goes away after the home wallpaper is set, within 5 s.
        assertTrue(idleUntil(() -> !WallpaperProgress.dialog.isShowing(), 5_000));
        // The home button leaves the lock screen unset.
        assertNull(shadowOf(wm).getBitmap(WallpaperManager.FLAG_LOCK));
        Bitmap home = shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM);

        openPopup(activity).findViewById(R.id.lockSetWallpaper).performClick();
        assertTrue(idleUntil(() -> shadowOf(wm).getBitmap(WallpaperManager.FLAG_LOCK) != null, 20_000));
        assertSame(home, shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM));

        openPopup(activity).findViewById(R.id.home_lockSetWallpaper).performClick();
        // Waits for the home bitmap to become a different instance, then expects home and lock to
        // hold the same one.
        assertTrue(idleUntil(() -> shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM) != home, 20_000));
        assertSame(shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM), shadowOf(wm).getBitmap(WallpaperManager.FLAG_LOCK));

        openPopup(activity).findViewById(R.id.popUpCloseBtn).performClick();
        assertFalse(activity.popUpWallpaperDialog.isShowing());
    }

    /**
     * The server's 404 for /missing.png makes the load fail: the screen toasts
     * ph_something_is_wrong, dismisses the progress dialog and sets no wallpaper.
     */
    @Test
    public void failedWallpaperLoadSaysSomethingIsWrong() throws Exception {
        Wall_Details activity = launch("/missing.png");
        openPopup(activity).findViewById(R.id.homeSetWallpaper).performClick();
        String wrong = app.getString(R.string.ph_something_is_wrong);
        assertTrue(idleUntil(() -> wrong.equals(latestToast()), 20_000));
        assertFalse(WallpaperProgress.dialog.isShowing());
        assertNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }
}
