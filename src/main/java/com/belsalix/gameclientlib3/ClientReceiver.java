/*
 * Forwards web-view and payment results broadcast within the app to the running game activity
 * through onAcitivityCallback.
 */
package com.belsalix.gameclientlib3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Receives the in-app broadcasts "com.belsalix.webviewactivity" and "com.belsalix.paymentactivity"
 * (extras "param": String for the game, "result": boolean, true to bring the game activity back)
 * and hands them to AppBaseActivity.onAcitivityCallback. Other actions of its filter are ignored.
 */
public class ClientReceiver extends BroadcastReceiver {
    private static final String ACTION_WEBVIEW = "com.belsalix.webviewactivity";
    private static final String ACTION_PAYMENT = "com.belsalix.paymentactivity";
    private static final String EXTRA_PARAM = "param";
    private static final String EXTRA_RESULT = "result";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action returns before the activity is touched.
        if (!ACTION_WEBVIEW.equals(action) && !ACTION_PAYMENT.equals(action)) {
            return;
        }
        // A missing param reaches the activity as "" and a missing result as false, so the
        // callback never sees null.
        String param = intent.getStringExtra(EXTRA_PARAM);
        boolean result = intent.getBooleanExtra(EXTRA_RESULT, false);
        // The cast needs the current Cocos2dxActivity context to be an AppBaseActivity.
        AppBaseActivity activity = (AppBaseActivity) Cocos2dxActivity.getContext();
        activity.onAcitivityCallback(param == null ? "" : param, result);
    }
}
