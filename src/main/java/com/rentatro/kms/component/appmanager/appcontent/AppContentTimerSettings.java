/*
 * Holds the timer settings for fetching app content. They are assembled through the nested Builder
 * and then read through the TimerConfigSettings accessors. A new builder starts with the run type
 * set to once and the fetch timeout set to the value AppContentHelper reports when the builder is
 * created. build copies every builder field into the settings object. After that, all fields are
 * fixed except the temporary timeout, which can still be set on the built object.
 */
package com.rentatro.kms.component.appmanager.appcontent;

import com.rentatro.kms.component.appmanager.timer.TimerConfigSettings;
import com.rentatro.kms.component.appmanager.timer.TimerRunType;

import java.util.HashMap;

public class AppContentTimerSettings implements TimerConfigSettings {

    private static final TimerRunType TIMER_RUN_TYPE = TimerRunType.once;
    /**
     * This is the only mutable field, so callers can replace the temporary timeout without
     * building a new settings object. Unlike the main timeout and the diff, it is never clamped,
     * here or in the builder.
     */
    private long tempFetchTimeoutInSeconds;
    private final long fetchTimeoutInSeconds;
    private final long fetchTimeoutDiff;
    /**
     * This is the same map reference that was passed to the builder, so later changes to that map
     * show through getExecuteFunction.
     */
    private final HashMap<Object, Object> executeFunction;
    private final TimerRunType timerRunType;

    /**
     * The constructor is private, so instances come only from Builder.build. It reads the
     * builder's getters once, so later changes to the builder do not reach this object.
     */
    private AppContentTimerSettings(final Builder builder) {
        this.tempFetchTimeoutInSeconds = builder.getTempFetchTimeoutInSeconds();
        this.fetchTimeoutInSeconds = builder.getFetchTimeoutInSeconds();
        this.fetchTimeoutDiff = builder.getFetchTimeoutDiff();
        this.executeFunction = builder.getExecuteFunction();
        this.timerRunType = builder.getTimerRunType();
    }

    /**
     * 获取超时间隔(单位: 秒)
     */
    @Override
    public long getFetchTimeoutInSeconds() {
        return this.fetchTimeoutInSeconds;
    }

    /**
     * 设置临时超时间隔(单位: 秒)
     */
    @Override
    public void setTempFetchTimeoutInSeconds(final long seconds) {
        this.tempFetchTimeoutInSeconds = seconds;
    }

    /**
     * 获取临时超时间隔(单位: 秒)
     */
    @Override
    public long getTempFetchTimeoutInSeconds() {
        return this.tempFetchTimeoutInSeconds;
    }

    /**
     * @return 回调函数
     */
    @Override
    public HashMap<Object, Object> getExecuteFunction() {
        return this.executeFunction;
    }

    /**
     * @return 定时器执行类型
     */
    @Override
    public TimerRunType getTimerRunType() {
        return this.timerRunType;
    }

    /**
     * 时间偏移量
     */
    @Override
    public long getFetchTimeoutDiff() {
        return this.fetchTimeoutDiff;
    }

    public static class Builder {

        //定时器执行类型，默认单次
        private TimerRunType timerRunType = TIMER_RUN_TYPE;
        //超时时间间隔
        private long fetchTimeoutInSeconds = AppContentHelper.getInstance().getFetchTimeoutInSeconds();
        //临时更新时间间隔
        private long tempFetchTimeoutInSeconds;
        //偏差量
        private long fetchTimeoutDiff;
        //回调函数
        private HashMap<Object, Object> executeFunction;

        /**
         * 定时器执行类型
         */
        public Builder setTimerRunType(final TimerRunType runType) {
            this.timerRunType = runType;
            return this;
        }

        public TimerRunType getTimerRunType() {
            return this.timerRunType;
        }

        /**
         * 设置偏移量，负数按 0 处理
         */
        public void setFetchTimeoutDiff(long fetchTimeoutDiff) {
            // Negative values are clamped: -30 stores 0, while 30 stores 30. This setter returns
            // nothing, unlike setTimerRunType, so it cannot be chained.
            if (fetchTimeoutDiff < 0) {
                this.fetchTimeoutDiff = 0;
                return;
            }
            this.fetchTimeoutDiff = fetchTimeoutDiff;
        }

        /**
         * 设置临时超时时间间隔
         */
        public void setTempFetchTimeoutInSeconds(final long seconds) {
            // No range check is done here, so negative values are kept as given.
            this.tempFetchTimeoutInSeconds = seconds;
        }

        /**
         * 获取临时超时时间间隔
         */
        public long getTempFetchTimeoutInSeconds() {
            return this.tempFetchTimeoutInSeconds;
        }

        /**
         * 获取偏移量
         */
        public long getFetchTimeoutDiff() {
            return this.fetchTimeoutDiff;
        }

        /**
         * 设置定时间隔，负数按 0 处理
         */
        public Builder setFetchTimeoutInSeconds(final long fetchTimeoutInSeconds) {
            // Clamps the same way, so -10 becomes 0. Returning this on the clamp path keeps a
            // builder chain working.
            if (fetchTimeoutInSeconds < 0) {
                this.fetchTimeoutInSeconds = 0;
                return this;
            }
            this.fetchTimeoutInSeconds = fetchTimeoutInSeconds;
            return this;
        }

        /**
         * 回调函数
         */
        public Builder setExecuteFunction(final HashMap<Object, Object> executeFunction) {
            this.executeFunction = executeFunction;
            return this;
        }

        public HashMap<Object, Object> getExecuteFunction() {
            return this.executeFunction;
        }

        /**
         * 获取超时间隔
         */
        public long getFetchTimeoutInSeconds() {
            return this.fetchTimeoutInSeconds;
        }

        /**
         * return 构造类
         */
        public AppContentTimerSettings build() {
            // Each call makes a separate object from the builder's current values, so one builder
            // can produce several settings.
            return new AppContentTimerSettings(this);
        }
    }
}
