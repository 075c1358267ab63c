/*
 * Sends a share request to the share plugin found by platform name, after reading the scene and
 * media type from the caller's parameters and logging the attempt to analytics. Each failed check
 * is reported through ComponentService.onShareFailed with an error code and a message. For
 * web-page shares it rewrites the caller's "url" parameter to the configured share link, with the
 * appId and channel appended. isAllowShare decides whether sharing is allowed from a channel
 * blacklist in the "share" module parameters.
 */
package com.rentatro.kms.component.share;

import android.util.Log;

import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.ErrorCode;
import com.rentatro.kms.component.analytic.AnalyticsService;
import com.rentatro.kms.core.CoreWrapper;
import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceShare;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareService {
    private static final String TAG = "ShareService";

    private static ShareService mInstance;

    public static ShareService instance() {
        if (mInstance == null) {
            mInstance = new ShareService();
        }
        return mInstance;
    }

    /**
     * The analytics event is sent before any check, so shares that fail are logged too. The checks
     * then run in this order: a plugin exists, the channel is allowed, a media type was given, and
     * for web pages the link can be built. The parameters table is changed in place.
     */
    public void share(String platform, Hashtable<String, Object> parameters) {
        InterfaceShare sharer = AgentManger.getInstance().getSharePlugin(platform);

        // 获取分享场景
        int scene = 0;
        // The scene defaults to 0 (FRIENDS) when it is absent. A non-numeric value throws
        // NumberFormatException out of share.
        if (parameters.containsKey("scene")) {
            scene = Integer.parseInt(parameters.get("scene").toString());
        }

        // 获取分享类型
        int mediaType = ShareMediaType.NULL_TYPE.getValue();
        // This starts at NULL_TYPE's 100, so a missing media_type is rejected by the check inside
        // the plugin branch.
        if (parameters.containsKey("media_type")) {
            mediaType = Integer.parseInt(parameters.get("media_type").toString());
        }

        // 发送日志
        AnalyticsService.getInstance().sendShare(platform, scene, mediaType);

        if (sharer != null) {
            // 判断是否允许分享
            if (!isAllowShare()) {
                ComponentService.getInstance().onShareFailed(platform, ErrorCode.USER_SHARE_CHANNEL_NOT_SUPPORT, "当前渠道不允许分享");
                return;
            }

            // 判断分享类型
            if (mediaType == ShareMediaType.NULL_TYPE.getValue()) {
                ComponentService.getInstance().onShareFailed(platform, ErrorCode.USER_SHARE_PARAMS_ERROR, "media_type 不能为空");
                return;
            }

            // 如果是分享web链接，分享地址需要处理
            if (mediaType == ShareMediaType.WEBPAGE.getValue()) {
                // This is the same channel value that isAllowShare compares against the blacklist.
                final String channel = ComponentService.getInstance().getChannelPlatform();
                HashMap<String, String> kmsConfig = CoreWrapper.getKmsConfig();
                if (kmsConfig == null) {
                    ComponentService.getInstance().onShareFailed(platform, ErrorCode.USER_SHARE_PARAMS_ERROR, "kmsConfig 不能为空");
                    return;
                }else if (!kmsConfig.containsKey("AppId")) {
                    ComponentService.getInstance().onShareFailed(platform, ErrorCode.USER_SHARE_PARAMS_ERROR, "appId 不能为空");
                    return;
                }
                final String appId = kmsConfig.get("AppId");
                JSONObject moduleParams = CoreWrapper.getModuleParams("share");
                try {
                    if (moduleParams != null && moduleParams.has("webLink") && !moduleParams.getString("webLink").isEmpty()) {
                        // Example: webLink W, appId A, channel C and query "x=1&y=2" give
                        // "W?appId=A&channel=C&x=1&y=2". The query value is appended exactly as
                        // the caller passed it.
                        String weblink = moduleParams.getString("webLink");
                        // 拼接 appId、渠道以及调用方传入的 query 参数
                        weblink = weblink + "?appId=" + appId + "&channel=" + channel;
                        if (parameters.containsKey("query")) {
                            weblink = weblink + "&" + parameters.get("query").toString();
                        }

                        // 替换参数
                        parameters.put("url", weblink);
                    } else {
                        ComponentService.getInstance().onShareFailed(platform, ErrorCode.USER_SHARE_PARAMS_ERROR, "webLink 不能为空");
                        return;
                    }
                } catch (JSONException e) {
                    ComponentService.getInstance().onShareFailed(platform, ErrorCode.USER_SHARE_FAILED, e.getMessage());
                    Log.e(TAG, "解析分享webLink配置失败", e);
                }
            }

            // 分享
            sharer.doShare(parameters);
        } else {
            // This branch runs when getSharePlugin returned null for the platform name, after the
            // analytics event has already been sent.
            ComponentService.getInstance().onShareFailed(platform, ErrorCode.USER_SHARE_PLATFORM_IS_NULL, "分享平台不存在");
        }
    }

    /**
     * Sharing is allowed by default. It returns true when the module has no params, no
     * blackChannels key, an empty list, or a list that fails to parse. It returns false only when
     * the current channel exactly equals one of the listed strings.
     */
    public boolean isAllowShare() {
        JSONObject params = CoreWrapper.getModuleParams("share");
        if (params == null) {
            return true;
        }

        final String channel = ComponentService.getInstance().getChannelPlatform();

        // 黑名单
        if (params.has("blackChannels")) {
            try {
                JSONArray array = params.getJSONArray("blackChannels");
                if (array.length() > 0) {
                    for (int i=0; i<array.length(); i++) {
                        if (channel.equals(array.getString(i))) {
                            return false;
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "解析分享渠道黑名单失败", e);
            }
        }

        return true;
    }
}
