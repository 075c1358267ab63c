/*
 * Starts one file download through the platform DownloadManager, then polls its progress and
 * status on a timer and reports the results. startDownload enqueues the request and records the
 * shared manager and download id. startWatchDownload starts a DownloaderTimer, which calls
 * getDownloadProcess on each tick. That method turns the DownloadManager row into a map for the
 * view and the callback. On success or failure it stops the watch, clears isDownloading and, if
 * withInstall is set, hands the downloaded file to Installer. State lives in static fields and in
 * the getInstance() singleton, so any Downloader instance reads the same download.
 */
package com.rentatro.kms.component.appmanager.DownloaderAndInstaller;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.rentatro.kms.component.AppManagerCallback;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.ErrorCode;
import com.rentatro.kms.component.logdog.StatisticsEventProxy;
import com.rentatro.kms.logdog.StatisticsEventBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Downloader {

    /**
     * These codes are this class's own values for the "status" key of the map from
     * getDownloadProcess, and they are not DownloadManager's STATUS_* values; DownloaderTimer
     * compares against them.
     */
    public static final int DOWNLOADER_STATUS_PAUSED = 0;

    public static final int DOWNLOADER_STATUS_PENDING = 1;

    public static final int DOWNLOADER_STATUS_RUNNING = 2;

    public static final int DOWNLOADER_STATUS_SUCCESSFUL = 3;

    public static final int DOWNLOADER_STATUS_FAILED = 4;

    /**
     * The no-argument startWatchDownload passes this delay and period to the timer, replacing
     * DownloaderTimer's 1000 ms defaults.
     */
    private static final long DEFAULT_WATCH_DELAY_MS = 100;

    private static final long DEFAULT_WATCH_PERIOD_MS = 200;

    /**
     * Blocks a second enqueue while one download is tracked; only getDownloadProcess clears it,
     * once it sees a successful or failed status.
     */
    public boolean isDownloading;

    /**
     * Read from the singleton when the download succeeds, to decide whether to install the file.
     */
    public boolean withInstall;

    /**
     * Static, so the separate Downloader handed to the timer still queries the manager and id set
     * by the singleton's startDownload; only the most recent download id is kept.
     */
    private static DownloadManager downloadManager;

    private static long downloadId;

    private static Downloader mInstance;

    private Activity mActivity;

    private DownloaderTimer timer;

    /**
     * Only logs the completion broadcast; completion is detected by polling instead, and the
     * receiver exists to be registered per download and unregistered in stopWatchDownload.
     */
    private static final BroadcastReceiver RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                Log.d("Downloader", "BroadcastReceiver");
            }
        }
    };

    /**
     * Creates the instance lazily on first call and returns that same one afterwards.
     */
    public static Downloader getInstance() {
        if (mInstance == null) {
            mInstance = new Downloader();
        }
        return mInstance;
    }

    /**
     * The timer is built once and reused, so later calls only restart it. It gets a new Downloader
     * rather than this one, and polling still works because getDownloadProcess reads static fields
     * and the singleton.
     */
    public void startWatchDownload(Context context) {
        if (timer == null) {
            timer = new DownloaderTimer(context, new Downloader())
                    .setDelayTime(DEFAULT_WATCH_DELAY_MS)
                    .setPeriodTime(DEFAULT_WATCH_PERIOD_MS);
        }
        timer.startDownloadTimer();
    }

    /**
     * delay and period take effect only if no timer exists yet; a timer built earlier keeps its
     * first timing.
     */
    public void startWatchDownload(Context context, int delay, int period) {
        if (timer == null) {
            timer = new DownloaderTimer(context, new Downloader())
                    .setDelayTime(delay)
                    .setPeriodTime(period);
        }
        timer.startDownloadTimer();
    }

    /**
     * Shuts down polling and, when startDownload has recorded an activity, unregisters the
     * completion receiver from it.
     */
    public void stopWatchDownload() {
        if (timer != null) {
            timer.stopDownloadTimer();
        }
        if (mActivity != null) {
            if (RECEIVER != null) {
                mActivity.unregisterReceiver(RECEIVER);
            }
        }
    }

    /**
     * Returns without enqueuing if a download is already tracked. Otherwise the file goes to
     * fileName inside the app's external files directory, with a notification that stays visible
     * after completion.
     */
    private void startDownload(Activity act, String fileUrl, String fileName){
        if (isDownloading) {
            return;
        }
        mActivity = act;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationUri(Uri.fromFile(new File(mActivity.getExternalFilesDir(null).getAbsolutePath(), fileName)));
        downloadManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadId = downloadManager.enqueue(request);
        // On Android O and newer the receiver is registered through the overload that takes the
        // RECEIVER_NOT_EXPORTED flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mActivity.registerReceiver(RECEIVER, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mActivity.registerReceiver(RECEIVER, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        isDownloading = true;
    }

    /**
     * Even if startDownload returned early because a download was running, the watch is still
     * started and withInstall is still overwritten.
     */
    public void download(Activity act, String fileUrl, String fileName){
        startDownload(act,fileUrl,fileName);
        startWatchDownload(act);
        withInstall = false;
    }

    public void downloadWithInstall(Activity act, String fileUrl, String fileName){
        startDownload(act,fileUrl,fileName);
        startWatchDownload(act);
        withInstall = true;
    }

    /**
     * Does nothing until startDownload has stored an activity; name is the local URI string read
     * from the cursor.
     */
    private void installApp(String fileName) {
        if (mActivity == null) {
            return;
        }
        Installer.installApp(mActivity, fileName);
    }

    /**
     * Queries the row for downloadId and fills "status", "fileName" (success only), "total",
     * "downloaded" and "progress". If the query returns no row, an empty map comes back and
     * nothing is sent to the view. An unrecognised status leaves "status" out, and DownloadTimer
     * then skips that tick.
     */
    public Map<String,Object> getDownloadProcess(){
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        Map <String,Object> downloadInfo = new HashMap<>();
        if(cursor!=null&&cursor.moveToFirst()){
            int index = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (index >= 0) {
                // Map the DownloadManager status to the DOWNLOADER_STATUS_* values
                if (cursor.getInt(index) == DownloadManager.STATUS_SUCCESSFUL) {
                    // On success the watch stops and the flag clears, so a new download can be
                    // enqueued, before the file is optionally installed.
                    Downloader.getInstance().stopWatchDownload();
                    Downloader.getInstance().isDownloading = false;
                    int idx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    String name = cursor.getString(idx);
                    downloadInfo.put("status",DOWNLOADER_STATUS_SUCCESSFUL);
                    downloadInfo.put("fileName",name);
                    if (Downloader.getInstance().withInstall) {
                        Downloader.getInstance().installApp(name);
                    }
                } else if (cursor.getInt(index) == DownloadManager.STATUS_RUNNING) {
                    downloadInfo.put("status",DOWNLOADER_STATUS_RUNNING);
                } else if (cursor.getInt(index) == DownloadManager.STATUS_PENDING) {
                    downloadInfo.put("status",DOWNLOADER_STATUS_PENDING);
                } else if (cursor.getInt(index) == DownloadManager.STATUS_PAUSED) {
                    downloadInfo.put("status",DOWNLOADER_STATUS_PAUSED);
                } else if (cursor.getInt(index) == DownloadManager.STATUS_FAILED) {
                    // Failure also ends the watch and frees the downloader, then reports a
                    // statistics event.
                    Downloader.getInstance().stopWatchDownload();
                    Downloader.getInstance().isDownloading = false;
                    downloadInfo.put("status",DOWNLOADER_STATUS_FAILED);
                    StatisticsEventProxy.getInstance().sendEvent(new StatisticsEventBuilder()
                            .setErrorCode("K10709001")
                            .setLevel("warning")
                            .setEventName("UpdateAppFailed")
                            .addEventInfo("error.message", "Downloaded status failed")
                            .build());
                }
            }
            // Sizes stay "0B" if a column is missing; a total of zero or less, e.g. before the
            // size is known, yields progress "0".
            long total = 0;
            String totalSize = "0B";
            int totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            if (totalIdx >= 0) {
                total = cursor.getLong(totalIdx);
                totalSize = convertSizeUnit(total);
            }
            long downloaded = 0;
            String downloadSize = "0B";
            int dlIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            if (dlIdx >= 0) {
                downloaded = cursor.getLong(dlIdx);
                downloadSize = convertSizeUnit(downloaded);
            }

            String progress;
            if (total <= 0) {
                progress = "0";
            } else {
                // Progress is a fraction with three decimals, e.g. 512 of 2048 bytes gives 0.25,
                // formatted as "0.250".
                double process = (double) downloaded / (double) total;
                progress = String.format("%.3f", process);
            }
            downloadInfo.put("total",totalSize);
            downloadInfo.put("downloaded",downloadSize);
            downloadInfo.put("progress",progress);
            // Sent to the view on every poll that finds a row, whatever the status.
            ComponentService.getInstance().sendDownloadProgressIntoView(downloadInfo);
        }
        cursor.close();
        return downloadInfo;
    }

    /**
     * Formats a byte count with three decimals in the largest unit, up to GB, that keeps the value
     * at least 1, e.g. 1536 gives "1536.000B", then divides once to "1.500KB"; negative sizes give
     * "0.000B".
     */
    public static String convertSizeUnit(long size) {
        List<String> list = Arrays.asList("B", "KB", "MB", "GB");
        if(size < 0) {
            return "0.000B";
        }

        double dotSize = size;
        int cnt = 0;
        String sizeStr = String.format("%.3f", dotSize) + list.get(cnt);
        while(dotSize >= 1024) {
            dotSize /= 1024;
            sizeStr = String.format("%.3f", dotSize) + list.get(++cnt);
        }
        return sizeStr;
    }

    /**
     * Checks the URL before showing the download view; a null activity does nothing. An empty or
     * non-HTTP URL sends a statistics event and reports onDownloadFailed through the callback, if
     * one is set.
     */
    public void openDownloadView(Activity act, String fileUrl, String fileName) {
        if (act != null) {
            if (fileUrl == null || fileUrl.equals("")) {
                final AppManagerCallback appCallback = ComponentService.getInstance().getAppManagerCallback();
                StatisticsEventProxy.getInstance().sendEvent(new StatisticsEventBuilder()
                        .setErrorCode("K10709003")
                        .setLevel("warning")
                        .setEventName("UpdateAppFailed")
                        .addEventInfo("error.message", "Download url is empty")
                        .build());
                if (appCallback != null) {
                    appCallback.onDownloadFailed(ErrorCode.APP_MANAGER_RESOLVE_URL_FAILED, "Download url is empty");
                }
                return;
            }
            if (fileUrl.startsWith("http://") || fileUrl.startsWith("https://")) {
                ComponentService.getInstance().showDownloadView();
            } else {
                final AppManagerCallback appCallback = ComponentService.getInstance().getAppManagerCallback();
                StatisticsEventProxy.getInstance().sendEvent(new StatisticsEventBuilder()
                        .setErrorCode("K10709003")
                        .setLevel("warning")
                        .setEventName("UpdateAppFailed")
                        .addEventInfo("error.message", "Download url is not start with http or https")
                        .build());
                if (appCallback != null) {
                    appCallback.onDownloadFailed(ErrorCode.APP_MANAGER_RESOLVE_URL_FAILED, "Download url is not start with http or https");
                }
            }
        }
    }
}
