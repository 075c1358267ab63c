/*
 * Chains into the JVM's default uncaught-exception handler. init saves the previous handler and
 * puts this one in its place. On a crash this handler reports first, then passes the same thread
 * and throwable on.
 */
package com.rentatro.kms.logdog;

import android.util.Log;

import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceCrash;

import java.util.Hashtable;

/**
 * Java counterpart of NativeLib.handleSignal: on an uncaught exception the last words and the
 * exception go to the crash plugins, then the previous default handler runs.
 */
public class GlobalCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "GlobalCrashHandler";
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    /**
     * Guards init only for this instance: a second instance would install itself and chain to the
     * first.
     */
    private boolean mInstalled = false;

    public GlobalCrashHandler() {
    }

    /**
     * Installs once: a second init keeps the chain as it is, since a handler installed after this
     * one already hands on to it.
     */
    public void init() {
        if (mInstalled) {
            return;
        }
        mInstalled = true;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "Uncaught exception in thread " + thread.getName(), throwable);
        // 上报遗言
        LastWords.getInstance().reportLastWords();
        // 上报到崩溃插件
        Exception exception = throwable instanceof Exception ? (Exception) throwable : new Exception(throwable);
        Hashtable<String, InterfaceCrash> crashPlugins = AgentManger.getInstance().getCrashPlugins();
        if (crashPlugins != null && !crashPlugins.isEmpty()) {
            for (InterfaceCrash crashPlugin : crashPlugins.values()) {
                if (crashPlugin != null) {
                    crashPlugin.reportException(exception);
                }
            }
        }
        // Passing the crash on keeps earlier handlers working; when there was none, reporting is
        // all that happens before the thread ends.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }
}
