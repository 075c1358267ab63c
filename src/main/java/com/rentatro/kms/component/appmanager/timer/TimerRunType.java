/*
 * The two run modes; the constant names are lower case and are used as they stand.
 */
package com.rentatro.kms.component.appmanager.timer;

/**
 * Whether TimerHelper runs its task once or reschedules it after each run.
 */
public enum TimerRunType {
    once,
    repeated
}
