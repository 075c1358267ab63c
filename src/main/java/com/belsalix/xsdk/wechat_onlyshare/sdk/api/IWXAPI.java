/*
 * Contract for talking to WeChat from the app: register the app id, send requests, open the app,
 * and pass Intents that come back to an IWXAPIEventHandler.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk.api;

import android.content.Intent;

import com.belsalix.xsdk.wechat_onlyshare.sdk.request.BaseReq;

public interface IWXAPI {

    boolean registerApp();

    void unregisterApp();

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    int getWXAppSupportAPI();

    boolean openWXApp();

    void detach();
}
