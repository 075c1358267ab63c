/*
 * Static checks used before traffic from WeChat is accepted. An Intent passes only when its token
 * extra equals the token expected, and a set of package signatures passes only when one of them
 * hashes to the pinned MD5. The hash is written as lowercase hex with two digits per byte, so it
 * can be compared as text with the constant.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;

public class WXApiImplComm {
    private static final String TAG = "WXApiImplComm";
    /** MD5 of the certificate WeChat (com.tencent.mm) is signed with. */
    private static final String WX_SIGNATURE_MD5 = "18c867f0717aa67b2ab7347505ba07ed";

    /**
     * An Intent sent by WeChat carries the token in its "wx_token_key" extra.
     */
    public static boolean isIntentFromWx(Intent intent, String token) {
        if (intent == null) {
            return false;
        }
        String intentToken = intent.getStringExtra("wx_token_key");
        // A missing extra is rejected, and equals is called on the extra, so a null expected token
        // never matches.
        return intentToken != null && intentToken.equals(token);
    }

    /**
     * With checkSignature, one of the signatures must be WeChat's.
     */
    public static boolean validateAppSignature(Context context, Signature[] signatures, boolean checkSignature) {
        // With the check turned off, any signatures pass, even a null array.
        if (!checkSignature) {
            return true;
        }
        if (signatures == null) {
            return false;
        }
        for (Signature signature : signatures) {
            if (WX_SIGNATURE_MD5.equals(md5(signature.toByteArray()))) {
                return true;
            }
        }
        Log.e(TAG, "WeChat signature does not match");
        return false;
    }

    private static String md5(byte[] data) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff maps a negative byte into 0 to 255, so -1 prints as ff and not
                // as a sign-extended value.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
