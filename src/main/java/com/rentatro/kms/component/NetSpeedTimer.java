/*
 * Keeps one single-thread scheduler while the timer runs. startSpeedTimer builds the scheduler and
 * schedules the polling task. stopSpeedTimer shuts it down, so a later start builds a new one. The
 * delay and period setters only take effect at the next start. A reading that does not begin with
 * a number is skipped without a report.
 */
package com.rentatro.kms.component;

import android.content.Context;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Polls NetSpeed.getNetSpeed for this app's uid and reports each reading, split into its whole
 * number and its unit (e.g. "100.000KB/s" gives 100 and "KB/s"), to AppManagerCallback.
 */
public class NetSpeedTimer {

    private static final String TAG = "NetSpeedTimer";

    /**
     * Time to wait before the first reading.
     */
    private static final long DEFAULT_DELAY_TIME_MS = 1000;

    /**
     * Gap between the end of one reading and the start of the next, because the task runs with a
     * fixed delay.
     */
    private static final long DEFAULT_PERIOD_TIME_MS = 2000;

    // A number (with "." or the locale's "," as decimal mark) followed by the unit.
    private static final Pattern SPEED_PATTERN = Pattern.compile("^(-?[0-9]+(?:[.,][0-9]+)?)(.*)$");

    private Context mContext;

    private NetSpeed mNetSpeed;

    private AppManagerCallback mCallback;

    private ScheduledExecutorService scheduler;

    private long defaultDelay = DEFAULT_DELAY_TIME_MS;

    private long defaultPeriod = DEFAULT_PERIOD_TIME_MS;

    /**
     * Stops a second start from scheduling the task twice. Only stopSpeedTimer clears it.
     */
    private boolean isStarted;

    public NetSpeedTimer(Context context, NetSpeed netSpeed, AppManagerCallback callback) {
        mContext = context;
        mNetSpeed = netSpeed;
        mCallback = callback;
    }

    public NetSpeedTimer setDelayTime(long timeMs) {
        defaultDelay = timeMs;
        return this;
    }

    public NetSpeedTimer setPeriodTime(long timeMs) {
        defaultPeriod = timeMs;
        return this;
    }

    public void startSpeedTimer() {
        if (isStarted) {
            return;
        }
        // A single worker thread, so readings never overlap. Tasks offered after shutdown are
        // dropped silently by DiscardPolicy.
        scheduler = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r);
            t.setName("NetSpeedTimer-Thread");
            return t;
        }, new ThreadPoolExecutor.DiscardPolicy());
        // Read once, on the thread that calls start, and reused for every reading.
        final int uid = mContext.getApplicationInfo().uid;
        scheduler.scheduleWithFixedDelay(() -> {
            // When a part is null that reading is skipped, but the schedule keeps running.
            if (mNetSpeed == null || mCallback == null) {
                return;
            }
            Matcher matcher = SPEED_PATTERN.matcher(mNetSpeed.getNetSpeed(uid));
            if (matcher.matches()) {
                // A comma decimal mark becomes a dot for parseDouble, and the cast truncates
                // toward zero: "1,5MB/s" gives 1 and "-0.7KB/s" gives 0.
                int speed = (int) Double.parseDouble(matcher.group(1).replace(',', '.'));
                // Runs on the timer thread, not on the UI thread.
                mCallback.onNetSpeedCallback(speed, matcher.group(2));
            }
        }, defaultDelay, defaultPeriod, TimeUnit.MILLISECONDS);
        isStarted = true;
    }

    public void stopSpeedTimer() {
        if (scheduler != null && !scheduler.isShutdown()) {
            // After shutdown a reading already running finishes, but no later runs are started.
            scheduler.shutdown();
            // Reset only when a live scheduler was shut down, so calling stop before any start
            // changes nothing.
            isStarted = false;
        }
    }
}
