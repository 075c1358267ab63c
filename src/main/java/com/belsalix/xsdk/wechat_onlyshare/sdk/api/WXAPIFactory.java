/*
 * Builds the IWXAPI implementation from a context, app id and signature flag, always passing 0 as
 * the fourth argument.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk.api;

import android.content.Context;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApiImpl(context, appId, checkSignature, 0);
    }
}
