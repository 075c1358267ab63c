/*
 * Three callbacks for each update run: success tells whether the run was silent, failure names the
 * step that failed with a message, and finish marks the end whatever the outcome.
 */
package com.rentatro.kms.component.appmanager.appcontent;

/**
 * Receives AppContentHelper results for one manifest file: success of that file, failures of any
 * step, and the end of an update.
 */
public interface AppContentListener {

    void onAppContentSuccess(boolean isSilent);

    void onAppContentFailed(AppContentFailedType failedType, String errorMsg);

    void onAppContentFinish();

    /**
     * The step of the app content update that failed.
     */
    enum AppContentFailedType {
        CHECK_VERSION_MANIFEST_FAILED,
        CHECK_PROJECT_MANIFEST_FAILED,
        CHECK_REMOTE_CONFIG_FAILED,
        CHECK_MAINTENANCE_FAILED
    }
}
