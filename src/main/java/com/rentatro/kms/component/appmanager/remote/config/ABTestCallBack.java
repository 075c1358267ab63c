/*
 * Carries the result of an A/B lookup: either a value, or an error code and a message.
 */
package com.rentatro.kms.component.appmanager.remote.config;

public interface ABTestCallBack {
    void onSuccess(Object value);

    void onFailed(int errCode, String errMsg);
}
