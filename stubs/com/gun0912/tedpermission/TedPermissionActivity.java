/*
 * Stand-in for the TedPermission library's permission screen (no registry here serves the library).
 * It asks Android for the permissions in the "permissions" extra, then tells the newest listener in
 * the deque o the answer and finishes.
 */
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class TedPermissionActivity extends Activity {
    public static Deque<PermissionListener> o;
    private static final int REQUEST_CODE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra("permissions"), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (o != null && !o.isEmpty()) {
            PermissionListener listener = o.pop();
            if (denied.isEmpty()) {
                listener.a();
            } else {
                listener.b(denied);
            }
        }
        finish();
    }
}
