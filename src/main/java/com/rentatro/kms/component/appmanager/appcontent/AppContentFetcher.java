/*
 * Fetches a content file either over HTTP or from the local app-content directory and hands it to
 * an AppContentFetcherCallback as a JSONObject whose "data" key holds the raw, unparsed text.
 * Remote fetches run asynchronously through OkHttp, so their callbacks fire on OkHttp's worker
 * thread. Local fetches call the callback before returning. Callers wait for either kind with a
 * latch, and parsing the text is left to them.
 */
package com.rentatro.kms.component.appmanager.appcontent;

import com.rentatro.kms.component.DataUtility;
import com.rentatro.kms.component.appmanager.AppManagerController;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class AppContentFetcher {

    /**
     * Builds appId/path/fileFullName under the app content URL, for example path "" and
     * "version.manifest" give ".../<appId>/version.manifest", and path "cfg" gives
     * ".../<appId>/cfg/version.manifest". A missing URL fails at once without any request.
     */
    public static void fetchRemoteFile(String path, String fileFullName, AppContentFetcherCallback callback) {
        String url = AppManagerController.getAppContentUrl();
        if (url == null || url.isEmpty()) {
            callback.onFailed("App content URL is not set");
            return;
        }
        String appId = DataUtility.getAppId();
        String filePath = appId + "/" + (!path.isEmpty() ? path + "/" + fileFullName : fileFullName);
        // The millisecond timestamp query makes each request URL distinct, so a cache keyed on the
        // URL cannot answer with an earlier copy.
        String targetUrl = url + "/" + filePath + "?t=" + System.currentTimeMillis();
        fetchRemoteFile(targetUrl, callback);
    }

    public static void fetchRemoteFile(String targetUrl, AppContentFetcherCallback callback) {
        OkHttpClient client = new OkHttpClient.Builder().build();

        Request request = new Request.Builder()
                .get()
                .url(targetUrl)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailed(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only 2xx counts as success. Any other status reports the HTTP reason phrase.
                if (response.isSuccessful()) {
                    String content = response.body().string();
                    try {
                        JSONObject resultJson = new JSONObject();
                        resultJson.put("data",content);
                        callback.onSuccess(resultJson);
                    } catch (Exception e) {
                        callback.onFailed(e.toString());
                    }
                }else {
                    response.close();
                    callback.onFailed(response.message());
                }

            }
        });
    }

    public static void fetchLocalFile(String fileFullName, AppContentFetcherCallback callback) {
        try {
            String content = DataUtility.readAssetFile(AppContentHelper.APP_CONTENT_DIR + "/" + fileFullName);
            // A null or empty file is reported as "File not found". Exceptions from reading the
            // file are caught by the outer try and passed to onFailed.
            if (null != content && !content.isEmpty()) {
                try {
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("data",content);
                    callback.onSuccess(resultJson);
                } catch (Exception e) {
                    callback.onFailed(e.toString());
                }
            }else {
                callback.onFailed("File not found");
            }
        } catch (Exception e) {
            callback.onFailed(e.toString());
        }
    }

}
