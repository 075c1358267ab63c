// Stand-in for XXPermissions (com.hjq.permissions, not served): request() asks the platform whether each permission is held
// (MANAGE_EXTERNAL_STORAGE: Environment.isExternalStorageManager() on Android 11+, the storage write permission before;
// others: checkSelfPermission) and answers granted and/or denied at once. It shows no dialog; a denied all-files access can
// only be granted in the system settings, so it is answered as "do not ask again". startPermissionActivity opens the app's
// settings screen.
package com.hjq.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class XXPermissions {
    private final Activity mActivity;
    private final List<String> mPermissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        mActivity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String permission) {
        mPermissions.add(permission);
        return this;
    }

    public void request(OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : mPermissions) {
            if (isGranted(permission)) {
                granted.add(permission);
            } else {
                denied.add(permission);
            }
        }
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            // doNotAskAgain is false for every other permission, even when the user chose never to
            // be asked again, where the library works that out from the platform's rationale
            // check.
            callback.onDenied(denied, denied.contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE));
        }
    }

    private boolean isGranted(String permission) {
        if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return Environment.isExternalStorageManager();
            }
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && permissions.contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        }
        activity.startActivity(intent);
    }
}
