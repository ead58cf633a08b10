/*
 * Stand-in for the AskPermission library (not served by any registry here): asks the app to explain
 * a refused permission before it is asked again, or to send the user to the app's settings.
 */
package com.kishan.askpermission;

public interface ErrorCallback {
    void onShowRationalDialog(PermissionInterface permissionInterface, int requestCode);

    void onShowSettings(PermissionInterface permissionInterface, int requestCode);
}
