/*
 * Runs a configured method on one worker thread after a delay, either once or over and over,
 * taking the target object, the method and the delays from a TimerConfigSettings.
 * setConfigSettings must be called first, since every other path reads that settings object; it
 * resets the timing fields and schedules the first run. setTempFetchTimeoutInSeconds cancels the
 * pending run and schedules one run with a temporary delay, after which repeated runs go back to
 * the regular delay. Scheduling, and the check that stops a replaced run from rescheduling, share
 * the object's monitor.
 */
package com.rentatro.kms.component.appmanager.timer;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class TimerHelper {
    private final ScheduledExecutorService scheduledExecutor;
    private ScheduledFuture<?> currentTask;
    private static final String TAG = "TimerHelper";

    private static final int CORE_POOL_SIZE = 1;
    private static final long KEEP_ALIVE_SECONDS = 0L;
    private static final long SECONDS_TO_MILLIS_FACTOR = 1000L;

    private long mStartTimer;
    private long mEndTimer;
    /**
     * Delay in seconds of the run last scheduled; each caller sets it to 0 before calling
     * startTimer.
     */
    private long mDiff;
    private TimerConfigSettings mTimerConfigSettings;

    public TimerHelper()
    {
        // One non-daemon worker runs every task in turn, and setRemoveOnCancelPolicy drops
        // cancelled tasks from the queue at once instead of leaving them there until their delay
        // ends.
        this.scheduledExecutor = new ScheduledThreadPoolExecutor(CORE_POOL_SIZE, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("TimerHelper-Worker");
                thread.setDaemon(false);
                return thread;
            }
        });
        ((ScheduledThreadPoolExecutor) scheduledExecutor).setKeepAliveTime(KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);
        ((ScheduledThreadPoolExecutor) scheduledExecutor).allowCoreThreadTimeOut(false);
        ((ScheduledThreadPoolExecutor) scheduledExecutor).setRemoveOnCancelPolicy(true);
    }

    public synchronized void setTempFetchTimeoutInSeconds(long seconds) {
        mEndTimer = System.currentTimeMillis();
        // cancel(true) also interrupts a run that is in progress, and that run then does not
        // reschedule because currentTask no longer matches it.
        if (currentTask != null && !currentTask.isDone())
            currentTask.cancel(true);
        // A negative value is clamped to 0, and 0 means no temporary delay, so startTimer falls
        // back to the regular fetch timeout.
        if(seconds < 0)
        {
            seconds = 0;
        }
        mDiff = 0;
        mTimerConfigSettings.setTempFetchTimeoutInSeconds(seconds);
        startTimer();
    }

    private long getCurrentDiff()
    {
        if(mDiff == 0) return 0;

        return mEndTimer - mStartTimer;
    }
    private void startTimer()
    {
        // The one-element array lets the task see its own future, which is only known after
        // schedule returns. Every caller of startTimer holds the monitor, so the task's check
        // under the same lock never sees the slot unset.
        final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    mStartTimer = System.currentTimeMillis();
                    // The execute function map needs both an "object" key and a "method" key; the
                    // method is invoked reflectively with no arguments, and setAccessible lets a
                    // non-public method be called.
                    if (mTimerConfigSettings.getExecuteFunction() != null) {
                        if (mTimerConfigSettings.getExecuteFunction().containsKey("object") && mTimerConfigSettings.getExecuteFunction().containsKey("method")) {
                            Object object = mTimerConfigSettings.getExecuteFunction().get("object");
                            Method method = (Method) mTimerConfigSettings.getExecuteFunction().get("method");
                            if (method != null) {
                                method.setAccessible(true);
                                try {
                                    method.invoke(object);
                                } catch (Exception ex) {
                                    // A failing run is logged; a repeated timer still goes on.
                                    Log.e(TAG, "定时器任务执行失败", ex);
                                }
                            }
                        }
                    }
                    mEndTimer = System.currentTimeMillis();
                    mDiff = 0;
                    // A temporary timeout lasts for one run only; clearing it makes the next
                    // repeated run use the regular fetch timeout.
                    if (mTimerConfigSettings.getTempFetchTimeoutInSeconds() > 0) {
                        mTimerConfigSettings.setTempFetchTimeoutInSeconds(0);
                    }
                    if (mTimerConfigSettings.getTimerRunType() == TimerRunType.repeated) {
                        // Rescheduling from inside the task means the next delay counts from the
                        // end of this run. A run that was replaced while it ran (a temporary
                        // timeout) does not reschedule, so only one chain repeats.
                        synchronized (TimerHelper.this) {
                            if (currentTask == self[0]) {
                                startTimer();
                            }
                        }
                    }

                }
                catch (Exception ex)
                {
                    // Other exceptions are logged and swallowed. A repeated task is then not
                    // rescheduled, because the startTimer call above is skipped.
                    Log.e(TAG, "定时器任务执行失败", ex);
                }
            }
        };
        long diff = getCurrentDiff();
        // The configured offset is reduced modulo the timeout so the delay falls in 1..timeout
        // seconds: with a timeout of 60, an offset of 130 gives 10, 120 gives 0 which becomes 60,
        // and 30 stays 30.
        mDiff = mTimerConfigSettings.getFetchTimeoutDiff();
        long tempFetchTimeoutInSeconds = mTimerConfigSettings.getTempFetchTimeoutInSeconds();
        long timeout = tempFetchTimeoutInSeconds;
        if (tempFetchTimeoutInSeconds > 0) {
            timeout = mTimerConfigSettings.getTempFetchTimeoutInSeconds();
            while (mDiff >= timeout) {
                mDiff = mDiff % timeout;
            }
            if(mDiff == 0){
                mDiff = timeout;
            }
        }
        else {
            timeout = mTimerConfigSettings.getFetchTimeoutInSeconds();
            while (mDiff >= timeout) {
                mDiff = mDiff % timeout;
            }
            if(mDiff == 0){
                mDiff = timeout;
            }
        }
        // Seconds become milliseconds here, so a delay of 10 seconds schedules the task after
        // 10000 ms.
        diff += mDiff * SECONDS_TO_MILLIS_FACTOR;
        currentTask = self[0] = scheduledExecutor.schedule(task, diff, TimeUnit.MILLISECONDS);
    }

    public synchronized void setConfigSettings(TimerConfigSettings configSettings) {
        // Clearing the timing fields means the first delay comes only from the new settings'
        // offset and timeouts.
        mStartTimer = 0;
        mEndTimer = 0;
        mDiff = 0;
        mTimerConfigSettings = configSettings;
        startTimer();
    }

    /**
     * Cancels the pending run and stops the executor; after this, the executor rejects any further
     * scheduling through setConfigSettings or setTempFetchTimeoutInSeconds.
     */
    public void shutdown() {
        if (currentTask != null && !currentTask.isDone())
            currentTask.cancel(true);
        scheduledExecutor.shutdown();
    }

}
