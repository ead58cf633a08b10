/*
 * Stand-in for the AskPermission library (not served by any registry here): what the app's dialogs
 * call when the user agrees: ask the system again, or open the app's settings screen.
 */
package com.kishan.askpermission;

public interface PermissionInterface {
    void onDialogShown();

    void onSettingsShown();
}
