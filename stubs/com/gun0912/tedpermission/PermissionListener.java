/*
 * Stand-in for the TedPermission library's listener (no registry here serves the library):
 * a() when every asked permission is granted, b(denied) otherwise.
 */
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {
    void a();

    void b(List<String> deniedPermissions);
}
