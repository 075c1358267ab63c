// Stand-in for the payment-method chooser module (com.belsalix.module.paymentcomponent, not served). It is billing, so it
// answers unpaid: showSelectPaymentActivity keeps the order url ("belsalix://open_iap?k=v&...") and sends the in-app
// broadcast "com.belsalix.xsdk.iapcallback" with extras ret=1 (int) and msg="unpaid". Only a test's own setPaid(true)
// makes it answer ret=0, msg="paid".
package com.belsalix.module.paymentcomponent;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class PaymentWrapper {
    private static final String TAG = "PaymentWrapper";
    public static final String ACTION_IAP_CALLBACK = "com.belsalix.xsdk.iapcallback";

    private static PaymentWrapper mInstance;
    private static boolean mPaid = false;

    private Activity mMainActivity;
    private String mLastUrl;

    public static PaymentWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new PaymentWrapper();
        }
        return mInstance;
    }

    /** For tests only: makes the next payments answer paid (true) or unpaid (false, the default). */
    public static void setPaid(boolean paid) {
        mPaid = paid;
    }

    public void setMainActivity(Activity activity) {
        mMainActivity = activity;
    }

    public void showSelectPaymentActivity(String url) {
        Log.i(TAG, "showSelectPaymentActivity " + url);
        mLastUrl = url;
        Intent intent = new Intent(ACTION_IAP_CALLBACK);
        intent.setPackage(mMainActivity.getPackageName());
        intent.putExtra("ret", mPaid ? 0 : 1);
        intent.putExtra("msg", mPaid ? "paid" : "unpaid");
        mMainActivity.sendBroadcast(intent);
    }

    public String getLastUrl() {
        return mLastUrl;
    }
}
