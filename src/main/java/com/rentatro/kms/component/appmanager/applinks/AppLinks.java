/*
 * Turns deep links into query-parameter maps for AppManagerController. Links that arrive by Intent
 * before initAppLinks are held as strings and replayed once it runs. The isInited flag decides
 * whether an Intent's URI is resolved at once or queued.
 */
package com.rentatro.kms.component.appmanager.applinks;

import android.content.Intent;
import android.net.Uri;

import com.rentatro.kms.component.appmanager.AppManagerController;
import com.rentatro.kms.core.CoreWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 初始化之前收到的deeplinks会先缓存，初始化后再统一解析
 */
public class AppLinks {

    private static AppLinks mAppLinks;
    private boolean isInited;

    /**
     * Creates the one shared instance lazily on the first call, without locking.
     */
    public static AppLinks instance() {
        if (mAppLinks == null) {
            mAppLinks = new AppLinks();
        }

        return mAppLinks;
    }

    /**
     * 初始化AppLinks
     */
    public void initAppLinks() {
        // Replays the queued links through the String overload, which resolves directly. It then
        // clears the queue and sets isInited, so later Intents resolve immediately.
        if (!this.deeplinks.isEmpty()) {
            for (final String link : this.deeplinks) {
                onDeepLink(link);
            }
            this.deeplinks.clear();
        }
        isInited = true;
    }

    /**
     * 通过Intent解析deeplink的数据
     *
     * @param intent
     */
    public void onDeepLink(final Intent intent) {
        if (isInited) {
            if (intent != null && intent.getData() != null) {
                resolveDeepLink(intent.getData());
            }
        } else {
            if (intent != null && intent.getData() != null) {
                this.deeplinks.add(intent.getData().toString());
            }
        }
    }

    /**
     * 直接传入deeplink的url解析
     *
     * @param url
     */
    public void onDeepLink(final String url) {
        // This path does not check isInited, so a non-empty URL resolves at once even before
        // initialization. Null or empty URLs are ignored.
        if (url != null && !url.isEmpty()) {
            resolveDeepLink(Uri.parse(url));
        }
    }

    /**
     * 使用Uri进行解析
     *
     * @param uri
     */
    private void resolveDeepLink(final Uri uri) {
        // URIs without a scheme are dropped. For example, the query debug=true&id=7 calls
        // CoreWrapper.setDebug(true) and forwards {debug=true, id=7}. For a repeated key,
        // getQueryParameter gives its first value.
        if (uri != null && uri.getScheme() != null) {
            final HashMap<String, String> queryParams = new HashMap<>();
            for (final String key : uri.getQueryParameterNames()) {
                final String value = uri.getQueryParameter(key);
                queryParams.put(key, value);
                if ("debug".equals(key) && null != value) {
                    CoreWrapper.setDebug("true".equals(value));
                }
            }
            AppManagerController.instance().onDeepLink(queryParams);
        }
    }

    private final List<String> deeplinks = new ArrayList<>();
}
