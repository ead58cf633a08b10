/*
 * Stand-in for the AskPermission library, which no registry here serves. request() reports
 * granted at once when all the permissions are held; else it asks the app for its rationale
 * dialog when the system wants one, or asks the system. The system's answer reaches the callbacks:
 * all granted, refused (the system may still ask again), or refused for good (settings dialog).
 */
package com.kishan.askpermission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class AskPermission {

    public static class Builder {
        private final Activity activity;
        private String[] permissions = {};
        private PermissionCallback callback;
        private ErrorCallback errorCallback;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setCallback(PermissionCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setErrorCallback(ErrorCallback errorCallback) {
            this.errorCallback = errorCallback;
            return this;
        }

        public void request(int requestCode) {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                callback.onPermissionsGranted(requestCode);
                return;
            }
            PermissionInterface permissionInterface = new PermissionInterface() {
                @Override
                public void onDialogShown() {
                    ask(missing, requestCode, this);
                }

                @Override
                public void onSettingsShown() {
                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null)));
                }
            };
            if (rationale(missing)) errorCallback.onShowRationalDialog(permissionInterface, requestCode);
            else ask(missing, requestCode, permissionInterface);
        }

        private boolean rationale(List<String> permissions) {
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) return true;
            }
            return false;
        }

        private void ask(List<String> missing, int requestCode, PermissionInterface permissionInterface) {
            ((ComponentActivity) activity).getActivityResultRegistry().register("AskPermission" + requestCode,
                    new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                        List<String> refused = new ArrayList<>();
                        for (String permission : missing) {
                            if (!Boolean.TRUE.equals(result.get(permission))) refused.add(permission);
                        }
                        if (refused.isEmpty()) callback.onPermissionsGranted(requestCode);
                        else if (rationale(refused)) callback.onPermissionsDenied(requestCode);
                        else errorCallback.onShowSettings(permissionInterface, requestCode);
                    }).launch(missing.toArray(new String[0]));
        }
    }
}
