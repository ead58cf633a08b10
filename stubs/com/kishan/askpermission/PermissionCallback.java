/* Stand-in for the AskPermission library (not served by any registry here): the answer to a request. */
package com.kishan.askpermission;

public interface PermissionCallback {
    void onPermissionsGranted(int requestCode);

    void onPermissionsDenied(int requestCode);
}
