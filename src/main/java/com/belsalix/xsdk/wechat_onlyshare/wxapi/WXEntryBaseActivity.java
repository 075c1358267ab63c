/*
 * Receives the results WeChat sends back. On creation and on every new intent, it passes the
 * current intent to an IWXAPI built with the app id from SDKWrapper, and that API calls back
 * onResp for share responses. onResp turns the response's errCode and type into either a login
 * result on SDKWrapper or a share result on ShareAdapter. It then finishes the activity, so each
 * instance handles a single response.
 */
package com.belsalix.xsdk.wechat_onlyshare.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belsalix.xsdk.wechat_onlyshare.SDKWrapper;
import com.belsalix.xsdk.wechat_onlyshare.ShareAdapter;
import com.belsalix.xsdk.wechat_onlyshare.sdk.SendAuth;
import com.belsalix.xsdk.wechat_onlyshare.sdk.api.IWXAPI;
import com.belsalix.xsdk.wechat_onlyshare.sdk.api.IWXAPIEventHandler;
import com.belsalix.xsdk.wechat_onlyshare.sdk.api.WXAPIFactory;
import com.belsalix.xsdk.wechat_onlyshare.sdk.request.BaseReq;
import com.belsalix.xsdk.wechat_onlyshare.sdk.request.BaseResp;

public class WXEntryBaseActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI mApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String appId = SDKWrapper.getInstance().getAppId();
        // Signature checking is off (false), and each activity instance builds its own API object.
        mApi = WXAPIFactory.createWXAPI(this, appId, false);
        mApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that getIntent, and anything reading it later, sees the newest
        // intent rather than the one the activity was created with.
        setIntent(intent);
        mApi.handleIntent(getIntent(), this);
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
    }

    //发送到微信请求的响应结果
    @Override
    public void onResp(BaseResp resp) {
        // Guards against a callback arriving before onCreate has built the API.
        if (mApi == null) {
            return;
        }

        // response type 1 is an auth (login) response
        switch (resp.errCode) {
            // -4 maps to login code 6, or to share code 1 carrying the raw code and message, e.g.
            // "[-4]" followed by errStr.
            case -4:
                if (resp.getType() == 1) {
                    SDKWrapper.getInstance().loginResult(6, "login denied");
                } else {
                    ShareAdapter.shareResult(1, "[" + resp.errCode + "]" + resp.errStr);
                }
                break;
            // -2 is reported as a cancel: login code 6, or share code 2.
            case -2:
                if (resp.getType() == 1) {
                    SDKWrapper.getInstance().loginResult(6, "login cancel");
                } else {
                    ShareAdapter.shareResult(2, "share cancel");
                }
                break;
            case 0:
                // Only an auth response of type 1 forwards its code as login result 2. Every other
                // success counts as a share success (code 0).
                if (resp instanceof SendAuth.Resp){
                    if (resp.getType() == 1) {
                        String code = ((SendAuth.Resp) resp).code;
                        SDKWrapper.getInstance().loginResult(2, code);
                    } else {
                        ShareAdapter.shareResult(0, "share success");
                    }
                } else {
                    ShareAdapter.shareResult(0, "share success");
                }
                break;
            default:
                // Unlisted error codes become login code 5 or share code 1, both carrying
                // "[errCode]errStr".
                if (resp.getType() == 1) {
                    SDKWrapper.getInstance().loginResult(5, "[" + resp.errCode + "]" + resp.errStr);
                } else {
                    ShareAdapter.shareResult(1, "[" + resp.errCode + "]" + resp.errStr);
                }
                break;
        }

        // Runs after every branch, so the activity closes whatever the result.
        finish();
    }
}
