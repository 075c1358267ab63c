/*
 * Bridges a native crash-signal library to Java reporting. Creating an instance schedules a native
 * check every second on one shared background thread. handleSignal, given a signal number and
 * reason, stops that schedule, reports last words, runs the optional crash handler and sends the
 * reason to every crash plugin. It then ends the process with the signal number as the exit
 * status.
 */
package com.rentatro.kms.logdog;

import android.util.Log;

import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceCrash;

import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NativeLib {
    // 定时器，用于定期检查信号
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    // 加载C++库
    static {
        // Runs once, on first use of the class, so the native methods are bound before any
        // instance starts polling.
        System.loadLibrary("logdog");
    }


    private static CrashHandler crashHandler;

    /**
     * Each instance adds its own polling task with zero initial delay; because the delay is fixed,
     * a slow check pushes the next one back instead of overlapping it.
     */
    public NativeLib() {
        // 定时检查并处理C++信号
        scheduler.scheduleWithFixedDelay(
                this::checkSignalAndHandle,
                0, // 初始延迟
                1, // 间隔
                TimeUnit.SECONDS
        );
    }

    /**
     * 设置崩溃处理函数
     * @param handler 崩溃时调用的处理器
     */
    public static void setCrashHandler(CrashHandler handler) {
        crashHandler = handler;
    }

    // 初始化信号处理器
    public native void initCrashListener();

    // 检查并处理崩溃信号
    private native void checkSignalAndHandle();

    /**
     * 处理C++层传来的崩溃信号
     * @param signal 信号编号
     * @param reason 崩溃原因
     */
    public static void handleSignal(int signal,String reason) {
        // 停止定时器
        scheduler.shutdown();
        // 调用遗言收集器上报遗言
        LastWords.getInstance().reportLastWords();

        // 调用崩溃处理器处理崩溃
        if (crashHandler != null) {
            crashHandler.handleCrash();
        }
        // 上报到崩溃插件
        Exception exception = new Exception(reason);
        Hashtable<String, InterfaceCrash> crashPlugins =  AgentManger.getInstance().getCrashPlugins();
        if (crashPlugins != null && !crashPlugins.isEmpty()){
            for (InterfaceCrash crashPlugin : crashPlugins.values()) {
                if (crashPlugin != null){
                    crashPlugin.reportException(exception);
                }
            }
        }
        // 11 = SIGSEGV, 6 = SIGABRT
        if (signal == 11) {
            Log.w("NativeLib", "Segmentation fault occurred!");
        } else if (signal == 6) {
            Log.w("NativeLib", "Abort signal occurred!");
        } else {
            Log.w("NativeLib", "Unknown signal received: " + signal);
        }

        System.exit(signal);
    }
}
