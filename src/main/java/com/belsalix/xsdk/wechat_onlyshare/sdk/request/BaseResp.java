/*
 * Base of incoming responses: subclasses name their type, and fromBundle fills the error code and
 * text that every response shares.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk.request;

import android.os.Bundle;

/**
 * A response from WeChat, read from the extras of the Intent it sends back (see WXApiImpl.handleIntent).
 */
public abstract class BaseResp {
    public int errCode;
    public String errStr;

    public abstract int getType();

    public void fromBundle(Bundle bundle) {
        // Bundle.getInt gives 0 when the key is absent, and getString gives null.
        errCode = bundle.getInt("_wxapi_baseresp_errcode");
        errStr = bundle.getString("_wxapi_baseresp_errstr");
    }
}
