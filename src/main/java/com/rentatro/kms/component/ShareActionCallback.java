/*
 * Carries the result of a share request: onSuccess takes no data, while onFailed takes a state
 * code and a message.
 */
package com.rentatro.kms.component;

/**
 * Share results handed on by ComponentService. A failure carries one of the ErrorCode.USER_SHARE_*
 * codes.
 */
public interface ShareActionCallback {
    void onSuccess();

    void onFailed(int state, String msg);
}
