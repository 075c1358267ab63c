/*
 * Receives app-manager results: update checks, download start, progress and success maps, download
 * and install failures, network speed samples, app links, notices and remote configuration
 * outcomes. Failures arrive as an integer code with a message, not as a map.
 */
package com.rentatro.kms.component;

import java.util.HashMap;
import java.util.Map;

public interface AppManagerCallback {
    void onCheckUpdate(HashMap<String, String> result);
    void onDownloadStart(Map<String, Object> result);
    void onDownloadProgress(Map<String, Object> result);
    void onDownloadSuccess(Map<String, Object> filePath);
    void onDownloadFailed(int errCode, String errMsg);
    void onInstallFailed(int errCode, String errMsg);
    void onNetSpeedCallback(int speed, String unit);
    void onAppLinksCallback(HashMap<String, String> appLinks);
    void onNoticeInfoCallBack(HashMap<String,Object> noticeInfo);
    void onNoticeConfirmCallback();
    void onRemoteConfigSuccess();
    void onRemoteConfigFailed(int code,String msg);
}
