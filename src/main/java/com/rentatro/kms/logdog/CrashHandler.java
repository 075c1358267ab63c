/*
 * Declares a single no-argument callback, handleCrash, for code to run when a crash is handled.
 */
package com.rentatro.kms.logdog;

public interface CrashHandler {
    void handleCrash();
}
