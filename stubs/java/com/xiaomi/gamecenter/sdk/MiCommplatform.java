// Stand-in for the Xiaomi game-centre SDK's MiCommplatform (com.xiaomi.gamecenter.sdk, not served): app init with the
// app id and key, account login and payment. Billing: a payment answers unpaid (-18004, cancelled) unless a test sets
// another answer with setPayResultCode (0 = paid). Every order handed to miUniPay is kept in ORDERS.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MiCommplatform {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_INIT_FAILED = -1;
    public static final int CODE_LOGIN_FAILED = -102;
    public static final int CODE_PAY_FAILED = -18003;
    public static final int CODE_PAY_CANCEL = -18004;

    /** Orders received by miUniPay, in order. */
    public static final List<MiBuyInfo> ORDERS = new CopyOnWriteArrayList<MiBuyInfo>();

    private static MiCommplatform mInstance;
    private static int mPayResultCode = CODE_PAY_CANCEL;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAppId;
    private String mUid;

    public static MiCommplatform getInstance() {
        if (mInstance == null) {
            mInstance = new MiCommplatform();
        }
        return mInstance;
    }

    /** For tests only: the answer of the next payments (0 pays; -18004 cancel is the default). */
    public static void setPayResultCode(int code) {
        mPayResultCode = code;
    }

    /** Returns CODE_SUCCESS, or CODE_INIT_FAILED when the app id or key is missing. */
    public int init(Context context, String appId, String appKey) {
        if (context == null || appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            return CODE_INIT_FAILED;
        }
        mAppId = appId;
        return CODE_SUCCESS;
    }

    /** Logs the account of this app in; the user id is derived from the app id. */
    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        final int code;
        if (mAppId == null) {
            code = CODE_LOGIN_FAILED;
        } else {
            // No account screen is shown as with the SDK: the user id is a number made from the
            // app id's hash, so every login for one app gives the same id.
            mUid = Long.toString(Math.abs((long) mAppId.hashCode()));
            code = CODE_SUCCESS;
        }
        final String uid = code == CODE_SUCCESS ? mUid : null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.finishLoginProcess(code, uid);
            }
        });
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, final OnPayProcessListener listener) {
        ORDERS.add(buyInfo);
        final int code;
        // Before a login, or with no order id, the payment fails with -18003 and setPayResultCode
        // is not consulted.
        if (mUid == null || buyInfo.getCpOrderId() == null || buyInfo.getCpOrderId().isEmpty()) {
            code = CODE_PAY_FAILED;
        } else {
            code = mPayResultCode;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.finishPayProcess(code);
            }
        });
    }
}
