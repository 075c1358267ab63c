/*
 * Measures download throughput for one app UID from TrafficStats and formats it as a rate string.
 * getNetSpeed keeps the previous byte count and timestamp, so each call reports the average since
 * the last call. startWatchNetSpeed builds one NetSpeedTimer, with default or given delay and
 * period, and starts it; stopWatchNetSpeed stops it.
 */
package com.rentatro.kms.component;

import android.content.Context;
import android.net.TrafficStats;

import java.util.Arrays;
import java.util.List;

public class NetSpeed {
    private static final String TAG = "NetSpeed";

    private NetSpeedTimer timer;

    private long lastTimeStamp;
    private long lastTotalRxBytes;

    private static final double BYTES_UNIT_THRESHOLD = 1024.0;

    private static final long MS_CONVERSION_FACTOR = 1000L;

    private static final long DEFAULT_DELAY_TIME_MS = 1000L;
    private static final long DEFAULT_PERIOD_TIME_MS = 2000L;

    private static NetSpeed mInstance = null;

    public static NetSpeed getInstance()
    {
        if (mInstance == null) {
            mInstance = new NetSpeed();
        }

        return mInstance;
    }

    public void startWatchNetSpeed(Context context, AppManagerCallback callback)
    {
        if (timer == null) {
            // The timer gets a fresh NetSpeed rather than this singleton, so its byte and time
            // baseline is separate. Later calls reuse the first timer and ignore any new context,
            // callback or timings.
            timer = new NetSpeedTimer(context, new NetSpeed(), callback)
                    .setDelayTime(DEFAULT_DELAY_TIME_MS)
                    .setPeriodTime(DEFAULT_PERIOD_TIME_MS);
        }
        timer.startSpeedTimer();
    }

    public void startWatchNetSpeed(Context context, AppManagerCallback callback, int delayTime, int periodTime)
    {
        if (timer == null) {
            timer = new NetSpeedTimer(context, new NetSpeed(), callback)
                    .setDelayTime(delayTime)
                    .setPeriodTime(periodTime);
        }
        timer.startSpeedTimer();
    }


    public void stopWatchNetSpeed()
    {
        if (timer != null) {
            timer.stopSpeedTimer();
        }
    }


    /**
     * The first call on an instance measures from zero bytes at timestamp zero, so it spreads the
     * UID's total received bytes over the whole epoch and reports a near-zero rate.
     */
    public String getNetSpeed(int uid) {
        String ret;

        long totalRxBytes = getTotalRxBytes(uid);
        long nowTimeStamp = System.currentTimeMillis();
        long speed = ((totalRxBytes - lastTotalRxBytes) * MS_CONVERSION_FACTOR / (nowTimeStamp - lastTimeStamp));
        lastTimeStamp = nowTimeStamp;
        lastTotalRxBytes = totalRxBytes;
        String[] units = {"B/s", "KB/s", "MB/s", "GB/s"};
        List<String> list = Arrays.asList(units);
        int index = 0;
        double userSpeed = speed;
        ret = userSpeed + list.get(index);
        // For example, 1536000 B/s divides once to 1500.0, which is still at least 1024, then
        // again to about 1.465, giving "1.465MB/s". Below 1024 the raw double prints unformatted,
        // as in "512.0B/s".
        while (userSpeed >= BYTES_UNIT_THRESHOLD) {
            userSpeed = userSpeed / BYTES_UNIT_THRESHOLD;
            ret = String.format("%.3f", userSpeed) + list.get(++index);
        }
        return ret;
    }


    public long getTotalRxBytes(int uid) {
        // When the platform does not support per-UID counters, the result counts as zero bytes.
        return (TrafficStats.getUidRxBytes(uid) == TrafficStats.UNSUPPORTED ? 0 :(TrafficStats.getUidRxBytes(uid)));
    }

}
