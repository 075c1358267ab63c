/*
 * Supplies a timer's intervals in seconds, a temporary timeout that can be set and read back, the
 * function map to run, the run type and a timeout difference.
 */
package com.rentatro.kms.component.appmanager.timer;

import java.util.HashMap;

/**
 * Settings read by TimerHelper: the intervals in seconds, the function to run (keys "object" and
 * "method") and the run type.
 */
public interface TimerConfigSettings {

    long getFetchTimeoutInSeconds();

    void setTempFetchTimeoutInSeconds(long seconds);

    long getTempFetchTimeoutInSeconds();

    HashMap<Object, Object> getExecuteFunction();

    TimerRunType getTimerRunType();

    long getFetchTimeoutDiff();
}
