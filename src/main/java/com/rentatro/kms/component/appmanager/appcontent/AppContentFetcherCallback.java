/*
 * Answer of one content fetch: a JSON object on success, or an error message string on failure,
 * never both.
 */
package com.rentatro.kms.component.appmanager.appcontent;

import org.json.JSONObject;

/**
 * Result of one AppContentFetcher request. On success the file's text is under "data".
 */
public interface AppContentFetcherCallback {

    void onSuccess(JSONObject json);

    void onFailed(String errorMsg);
}
