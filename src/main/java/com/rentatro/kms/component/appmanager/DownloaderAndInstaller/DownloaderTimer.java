/*
 * Polls a Downloader on a background schedule and converts each status it reports into an
 * AppManagerCallback call. Setters adjust the delay and period before startDownloadTimer creates a
 * single-thread scheduler. On each tick, getDownloadProcess is called, and its "status" value
 * becomes onDownloadStart, onDownloadProgress, onDownloadSuccess or onDownloadFailed.
 * stopDownloadTimer shuts that scheduler down, and a later start builds a new one.
 */
package com.rentatro.kms.component.appmanager.DownloaderAndInstaller;

import android.content.Context;

import com.rentatro.kms.component.AppManagerCallback;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.ErrorCode;

import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloaderTimer {

    /**
     * Used when setDelayTime or setPeriodTime is not called; Downloader normally overrides both.
     */
    private static final long DEFAULT_DELAY_TIME_MS = 1000;

    private static final long DEFAULT_PERIOD_TIME_MS = 1000;

    private static final int ERROR_CODE = -111011010;

    public static final int DOWNLOADER_TIMER_DEFAULT = 111010;

    private Downloader mDownloader;

    private AppManagerCallback mCallback;

    private Context mContext;

    private ScheduledExecutorService scheduler;

    private long defaultDelay = DEFAULT_DELAY_TIME_MS;

    private long defaultPeriod = DEFAULT_PERIOD_TIME_MS;

    private int mMsgWhat = ERROR_CODE;

    private boolean isStarted;

    /**
     * The callback is read once here; if none is registered yet, mCallback stays null and every
     * tick returns without polling, even after a callback is registered later.
     */
    public DownloaderTimer(Context context, Downloader downloader) {
        mContext = context;
        mDownloader = downloader;
        if (ComponentService.getInstance().getAppManagerCallback() != null) {
            mCallback = ComponentService.getInstance().getAppManagerCallback();
        }
    }

    public DownloaderTimer setDelayTime(long timeMs) {
        defaultDelay = timeMs;
        return this;
    }

    public DownloaderTimer setPeriodTime(long timeMs) {
        defaultPeriod = timeMs;
        return this;
    }

    public DownloaderTimer setHanderWhat(int what) {
        mMsgWhat = what;
        return this;
    }

    /**
     * A second call while started returns at once, so one timer never runs two schedulers.
     */
    public void startDownloadTimer() {
        if (isStarted) {
            return;
        }
        ThreadFactory threadFactory = new ThreadFactory() {
            private int count = 0;
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("DownloaderTimer-Thread-" + (count ++));
                return t;
            }
        };
        // One worker thread runs the polls one at a time; DiscardPolicy drops rejected tasks
        // instead of throwing.
        scheduler = new ScheduledThreadPoolExecutor(1,
                threadFactory, new ThreadPoolExecutor.DiscardPolicy());
        // With a fixed delay, each pause is counted from the end of one poll to the start of the
        // next, so slow queries never overlap.
        scheduler.scheduleWithFixedDelay(() -> {
            if (mDownloader == null || mCallback == null) {
                return;
            }
            Map<String,Object> downloadConfig = mDownloader.getDownloadProcess();
            if (downloadConfig.get("status") == null) {
                return;
            }
            // Pending fires onDownloadStart on every tick while pending, and both running and
            // paused report progress. On success or failure, getDownloadProcess has already shut
            // this scheduler down in the same poll, so the callback fires once and no further
            // ticks run.
            if (Downloader.DOWNLOADER_STATUS_SUCCESSFUL == (int)downloadConfig.get("status")) {
                mCallback.onDownloadSuccess(downloadConfig);
            } else if (Downloader.DOWNLOADER_STATUS_FAILED == (int)downloadConfig.get("status")) {
                mCallback.onDownloadFailed(ErrorCode.APP_MANAGER_DOWNLOAD_FAILED, "Download failed");
            } else if (Downloader.DOWNLOADER_STATUS_PENDING == (int)downloadConfig.get("status")) {
                mCallback.onDownloadStart(downloadConfig);
            } else if (Downloader.DOWNLOADER_STATUS_RUNNING == (int)downloadConfig.get("status")) {
                mCallback.onDownloadProgress(downloadConfig);
            } else if ((int)downloadConfig.get("status") == Downloader.DOWNLOADER_STATUS_PAUSED) {
                mCallback.onDownloadProgress(downloadConfig);
            }
        }, defaultDelay, defaultPeriod, TimeUnit.MILLISECONDS);
        isStarted = true;
    }

    /**
     * shutdown lets a poll in progress finish. Clearing isStarted lets a later startDownloadTimer
     * create a fresh executor.
     */
    public void stopDownloadTimer() {
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
            isStarted = false;
        }
    }

    /**
     * TimerTask form of the same polling step as the scheduled lambda, with the callback passed in
     * rather than read from ComponentService.
     */
    private static class DownloaderTimerTask extends TimerTask {
        private Context mContext;

        private Downloader mDownloader;

        private AppManagerCallback mCallback;

        private int mMsgWhat;

        public DownloaderTimerTask(Context context,
                                   Downloader downloader,
                                   AppManagerCallback callback ,
                                   int msgWhat) {
            mContext = context;
            mCallback = callback;
            mDownloader = downloader;
            mMsgWhat = msgWhat;
        }

        /**
         * Maps status to callbacks exactly as the scheduled lambda does, and skips ticks with no
         * callback, no downloader or no status.
         */
        @Override
        public void run() {
            if (mDownloader == null || mCallback == null) {
                return;
            }
            Map<String,Object> downloadConfig = mDownloader.getDownloadProcess();
            if (downloadConfig.get("status") == null) {
                return;
            }
            if (Downloader.DOWNLOADER_STATUS_SUCCESSFUL == (int)downloadConfig.get("status")) {
                mCallback.onDownloadSuccess(downloadConfig);
            } else if (Downloader.DOWNLOADER_STATUS_FAILED == (int)downloadConfig.get("status")) {
                mCallback.onDownloadFailed(ErrorCode.APP_MANAGER_DOWNLOAD_FAILED, "Download failed");
            } else if (Downloader.DOWNLOADER_STATUS_PENDING == (int)downloadConfig.get("status")) {
                mCallback.onDownloadStart(downloadConfig);
            } else if (Downloader.DOWNLOADER_STATUS_RUNNING == (int)downloadConfig.get("status")) {
                mCallback.onDownloadProgress(downloadConfig);
            } else if ((int)downloadConfig.get("status") == Downloader.DOWNLOADER_STATUS_PAUSED) {
                mCallback.onDownloadProgress(downloadConfig);
            }
        }
    }
}
