/*
 * Runs in the child JVM that LogdogTest starts: it starts the game, logs "last words", then sends
 * SIGSEGV to its own process, and a shutdown hook prints what the plug-ins, the engine and the
 * broadcasts received for the parent to check.
 */
package com.rentatro.kms.logdog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.belsalix.gameclientlib3.KmsHelper;
import com.belsalix.xsdk.logdogtest.CrashRecorder;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Run only in the child JVM that LogdogTest starts (its name keeps it out of the test run): the game
 * starts, logs, then the process gets SIGSEGV. It should end from the crash handler with status 11;
 * on the way out it prints what reached the crash plug-ins, the engine and the broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCrashChild {

    @Test
    public void crash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LogdogTest.start(LogdogTest.LINK_ON);
        KmsHelper.logdog(1, "last words");
        LogdogTest.drainLogs();
        // Shutdown hooks run only on an orderly exit, so these lines get printed only if the crash
        // handler ends the process itself.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (String call : CrashRecorder.CALLS) {
                System.out.println("plugin " + call.replace('\n', ' '));
            }
            for (String call : Cocos2dxEngine.CALLS) {
                System.out.println("engine " + call);
            }
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                System.out.println("broadcast " + intent.getAction());
            }
        }));
        String pid = String.valueOf(ProcessHandle.current().pid());
        new ProcessBuilder("kill", "-SEGV", pid).inheritIO().start().waitFor();
        // Keeps the test from returning, since JUnitCore would otherwise exit with its own status
        // before the handler finishes.
        Thread.sleep(30_000);
    }
}
