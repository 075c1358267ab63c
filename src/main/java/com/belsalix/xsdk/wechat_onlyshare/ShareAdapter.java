/*
 * Share plug-in built through its (Context) constructor, as PluginWrapper.initPlugin expects. The
 * constructor records itself as the static instance, creates the API with the configured app id
 * and reports init success (4) or failure (5). doShare checks the parameters, fills a
 * SendMessageToWX.Req and sends it. Every outcome, including responses passed to the static
 * shareResult, goes through onShareResult to PluginWrapper.callback on the GL thread.
 */
package com.belsalix.xsdk.wechat_onlyshare;

import android.content.Context;
import android.util.Log;

import com.belsalix.xsdk.InterfaceShare;
import com.belsalix.xsdk.PluginWrapper;
import com.belsalix.xsdk.wechat_onlyshare.sdk.SendMessageToWX;
import com.belsalix.xsdk.wechat_onlyshare.sdk.api.IWXAPI;
import com.belsalix.xsdk.wechat_onlyshare.sdk.api.WXAPIFactory;

import java.util.Hashtable;

/**
 * WeChat share plug-in. Params: media_type (0 text, 1 image, 2 web page, 3 music, 4 video), scene
 * (0 chat, 1 moments, 2 favourite), title, description, and the content: text, image_path or url.
 */
public class ShareAdapter implements InterfaceShare {
    private static final String LOG_TAG = "WeChat.ShareAdapter";
    private static final String PLUGIN_NAME = "wechat";
    private static final String PLUGIN_VERSION = "1.0.0";

    // share result codes
    public static final int SHARE_SUCCESS = 0;
    public static final int SHARE_FAIL = 1;
    public static final int SHARE_INIT_SUCCESS = 4;
    public static final int SHARE_INIT_FAIL = 5;
    public static final int SHARE_PARAMS_ERROR = 6;
    public static final int SHARE_MEDIA_TYPE_NOT_SUPPORT = 8;

    /**
     * The most recently constructed adapter; results reported while it is null are logged and
     * dropped.
     */
    private static ShareAdapter mInstance = null;
    private IWXAPI mApi;

    public ShareAdapter(Context context) {
        mInstance = this;
        String appId = SDKWrapper.getInstance().getAppId();
        mApi = WXAPIFactory.createWXAPI(context, appId, true);
        if (appId == null || appId.isEmpty()) {
            onShareResult(SHARE_INIT_FAIL, "WXAppId is empty");
            return;
        }
        mApi.registerApp();
        onShareResult(SHARE_INIT_SUCCESS, "init success");
    }

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    public String getPluginVersion() {
        return PLUGIN_VERSION;
    }

    @Override
    public void doShare(Hashtable<String, Object> shareInfo) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Parsed from its string form, so 2 and "2" both work; a missing key gives -1, which the
        // range check rejects.
        req.mediaType = shareInfo.containsKey("media_type") ? Integer.parseInt(shareInfo.get("media_type").toString()) : -1;
        // The valid range is 0 to MEDIA_TYPE_COUNT - 1, which also keeps the array index in
        // Req.toBundle in bounds.
        if (req.mediaType < 0 || req.mediaType >= SendMessageToWX.Req.MEDIA_TYPE_COUNT) {
            onShareResult(SHARE_MEDIA_TYPE_NOT_SUPPORT, "media_type not supported: " + req.mediaType);
            return;
        }
        // Example: 0 reads "text", 1 reads "image_path", and 2, 3 and 4 all read "url".
        String contentKey = req.mediaType == 0 ? "text" : (req.mediaType == 1 ? "image_path" : "url");
        if (!shareInfo.containsKey(contentKey) || shareInfo.get(contentKey).toString().isEmpty()) {
            onShareResult(SHARE_PARAMS_ERROR, contentKey + " is empty");
            return;
        }
        req.content = shareInfo.get(contentKey).toString();
        // Scene defaults to 0 (chat); title and description stay null when absent.
        req.scene = shareInfo.containsKey("scene") ? Integer.parseInt(shareInfo.get("scene").toString()) : 0;
        if (shareInfo.containsKey("title")) {
            req.title = shareInfo.get("title").toString();
        }
        if (shareInfo.containsKey("description")) {
            req.description = shareInfo.get("description").toString();
        }
        // A successful sendReq reports nothing from here.
        if (!mApi.sendReq(req)) {
            onShareResult(SHARE_FAIL, "sendReq failed");
        }
    }

    /**
     * The WeChat response: 0 success, 1 failure, 2 cancel. A cancel is reported as a failure, the
     * share codes having no cancel.
     */
    public static void shareResult(int code, String msg) {
        // Any code other than 0 maps to SHARE_FAIL, not only 2.
        onShareResult(code == 0 ? SHARE_SUCCESS : SHARE_FAIL, msg);
    }

    private static void onShareResult(final int code, final String msg) {
        Log.d(LOG_TAG, "shareResult: " + code + " msg: " + msg);
        // Read once into a local, so the posted runnable reports against the instance that was
        // current at posting time.
        final ShareAdapter plugin = mInstance;
        if (plugin == null) {
            return;
        }
        PluginWrapper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                PluginWrapper.callback(plugin, code, msg);
            }
        });
    }
}
