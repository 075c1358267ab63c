/*
 * Turns a finished download's file uri into a content uri under the app's ".fileprovider"
 * authority and opens it with ACTION_VIEW as an APK. Every step that can fail logs the reason and
 * reports it through ComponentService's AppManagerCallback instead of throwing, then returns.
 */
package com.rentatro.kms.component.appmanager.DownloaderAndInstaller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.rentatro.kms.component.AppManagerCallback;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.ErrorCode;

import java.io.File;

/**
 * Hands a downloaded APK to the system package installer through the app's FileProvider.
 */
public class Installer {

    private static final String TAG = "Installer";

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * @param fileName the DownloadManager COLUMN_LOCAL_URI of the APK, a file:// uri
     */
    public static void installApp(Activity activity, String fileName) {
        String path = fileName == null ? null : Uri.parse(fileName).getPath();
        if (path == null || !new File(path).exists()) {
            onInstallFailed("APK file not found: " + fileName);
            return;
        }
        // From Android 8 the user must let this app install packages; without that grant the
        // failure is reported and no installer is started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            onInstallFailed("No permission to install packages");
            return;
        }
        Uri uri;
        try {
            // FileProvider throws IllegalArgumentException when the file lies outside the paths
            // its configuration shares, so a download written elsewhere ends here.
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
        } catch (IllegalArgumentException e) {
            onInstallFailed(e.toString());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME_TYPE);
        // NEW_TASK lets the installer run in a task of its own, and the read grant lets it open
        // the content uri, which it has no access to otherwise.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            onInstallFailed(e.toString());
        }
    }

    /**
     * Every failure reaches the callback with the same code, APP_MANAGER_INSTALL_FAILED, and
     * differs only in the message; with no callback registered the failure is only logged.
     */
    private static void onInstallFailed(String msg) {
        Log.e(TAG, msg);
        AppManagerCallback callback = ComponentService.getInstance().getAppManagerCallback();
        if (callback != null) {
            callback.onInstallFailed(ErrorCode.APP_MANAGER_INSTALL_FAILED, msg);
        }
    }
}
