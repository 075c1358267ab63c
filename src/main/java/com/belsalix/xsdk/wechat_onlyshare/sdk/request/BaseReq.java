/*
 * Base of outgoing requests: each subclass supplies a type code, and toBundle writes it under the
 * command-type key so the receiver can tell which request it got.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk.request;

import android.os.Bundle;

/**
 * A request to WeChat, carried in the extras of the Intent (see WXApiImpl.sendReq).
 */
public abstract class BaseReq {

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt("_wxapi_command_type", getType());
    }
}
