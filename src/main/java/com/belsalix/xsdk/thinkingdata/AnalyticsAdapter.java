/*
 * Analytics plug-in that turns each logged event into one JSON POST. The constructor reads the
 * receiver URL and app id from PluginWrapper's developer info and reports 0 (ready) or 1 (a
 * setting is missing) through PluginWrapper.callback on the GL thread. login and
 * setSuperProperties only store state that send attaches to every later event, and all three
 * logging methods end in send, which posts asynchronously with OkHttp.
 */
package com.belsalix.xsdk.thinkingdata;

import android.content.Context;
import android.util.Log;

import com.belsalix.xsdk.InterfaceAnalytics;
import com.belsalix.xsdk.PluginWrapper;

import java.io.IOException;
import java.util.Hashtable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ThinkingData analytics plug-in. Each event is posted as one JSON object to TDServerUrl (developer
 * info): app_id, event, user_id (after login), properties, default_properties (DefaultProperties)
 * and super_properties.
 */
public class AnalyticsAdapter implements InterfaceAnalytics {
    private static final String TAG = "ThinkingData.AnalyticsAdapter";
    private static final String PLUGIN_NAME = "thinkingdata";
    private static final String PLUGIN_VERSION = "1.0.0";
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient mClient = new OkHttpClient();
    private final String mServerUrl;
    private final String mAppId;
    /**
     * Fixed at construction, so developer info added later does not enable sending.
     */
    private final boolean mInited;
    private String mUserId;
    private Hashtable<String, String> mSuperProperties = new Hashtable<String, String>();

    public AnalyticsAdapter(Context context) {
        Hashtable<String, String> devInfo = PluginWrapper.getDeveloperInfo();
        mServerUrl = devInfo.get("TDServerUrl");
        mAppId = devInfo.get("TDAppId");
        mInited = mServerUrl != null && !mServerUrl.isEmpty() && mAppId != null && !mAppId.isEmpty();
        PluginWrapper.runOnGLThread(() -> PluginWrapper.callback(this, mInited ? 0 : 1,
                mInited ? "init success" : "TDServerUrl or TDAppId is empty"));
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
    public void login(String userId) {
        // A null user id makes JSONObject.put drop the user_id key, so events sent before login
        // carry none.
        mUserId = userId;
    }

    @Override
    public void logEvent(String eventId, Hashtable<String, String> params) {
        send(eventId, new JSONObject(params));
    }

    @Override
    public void logEventWithJsonString(String eventId, String json) {
        try {
            send(eventId, new JSONObject(json));
        } catch (JSONException e) {
            Log.e(TAG, "bad event json: " + eventId, e);
        }
    }

    /**
     * Sends event with the properties of action and the category.
     */
    @Override
    public void logEventWithJsonString(String category, String event, String action) {
        try {
            // Example: category "shop" with action {"item":"gem"} sends properties
            // {"item":"gem","category":"shop"}; a category key already in action is overwritten.
            send(event, new JSONObject(action).put("category", category));
        } catch (JSONException e) {
            Log.e(TAG, "bad event json: " + event, e);
        }
    }

    @Override
    public void setSuperProperties(Hashtable<String, String> properties) {
        // The table itself is kept, not a copy, so later changes by the caller show up in later
        // events.
        mSuperProperties = properties;
    }

    /**
     * Posts the event on an OkHttp thread; without a receiver URL and app id nothing is sent.
     */
    private void send(String event, JSONObject properties) {
        if (!mInited) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("app_id", mAppId);
            body.put("event", event);
            body.put("user_id", mUserId);
            body.put("properties", properties);
            // Default properties are read on each send, so a
            // DefaultProperties.setDefaultProperties call made after construction applies from the
            // next event.
            body.put("default_properties", new JSONObject(DefaultProperties.getDefaultProperties()));
            body.put("super_properties", new JSONObject(mSuperProperties));
        } catch (JSONException e) {
            Log.e(TAG, "build event failed: " + event, e);
            return;
        }
        Request request = new Request.Builder()
                .url(mServerUrl)
                .post(RequestBody.create(body.toString(), JSON_TYPE))
                .build();
        // enqueue returns at once; the callback runs on an OkHttp thread, and failures are only
        // logged, never retried.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "send failed: " + event, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "send failed: " + event + " " + response.code());
                }
                // Closing the response releases its connection for reuse.
                response.close();
            }
        });
    }
}
