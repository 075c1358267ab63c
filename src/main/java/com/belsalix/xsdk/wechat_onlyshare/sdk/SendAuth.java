/*
 * Login response type carrying an authorisation code; its getType of 1 sets it apart from the
 * share types, which return 2.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk;

import com.belsalix.xsdk.wechat_onlyshare.sdk.request.BaseResp;

public class SendAuth {

    /**
     * WeChat login response; code is the authorisation code.
     */
    public static class Resp extends BaseResp {
        public String code;

        @Override
        public int getType() {
            return 1;
        }
    }
}
