/*
 * Passes payment results to the web-view activity's page; a missing "ret" arrives as -1 and a
 * missing "msg" as null.
 */
package com.belsalix.webviewactivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the payment result broadcast "com.belsalix.xsdk.iapcallback" (extras "ret": int,
 * "msg": String) and hands it to the web page of WebViewActivity.
 */
public class IAPReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int ret = intent.getIntExtra("ret", -1);
        String msg = intent.getStringExtra("msg");
        WebViewActivity.getInstance().IAPCallback(ret, msg);
    }
}
