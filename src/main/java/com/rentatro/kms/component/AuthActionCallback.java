/*
 * Each account action reports through a pair of success and failure methods. A failure carries a
 * state or code plus a message, a raw response or a map. ComponentService forwards the login,
 * logout, token-refresh, real-name and anti-addiction results only while a callback is stored.
 */
package com.rentatro.kms.component;

import java.util.HashMap;

/**
 * Account results handed on by ComponentService: the login, logout, real-name and token answers of
 * the component view, and the anti-addiction notice.
 */
public interface AuthActionCallback {
    /**
     * ComponentService sets its logged-in flag before it forwards this call.
     */
    void onLoginSuccessed(HashMap map);

    void onLoginFailed(int code, String msg);

    void onLogoutSuccessed();

    void onLogoutFailed(int state, String msg);

    void onDeleteUserDataSuccessed(HashMap map);

    void onDeleteUserDataFailed(int state, HashMap map);

    void onBindingSuccessed(HashMap map);

    void onBindingFailed(int state, HashMap map);

    void onUnbindingSuccessed(HashMap map);

    void onUnbindingFailed(int state, HashMap map);

    void onGetUserDataSuccessed(HashMap map);

    void onGetUserDataFailed(int state, HashMap map);

    void onRefreshTokenSuccess(HashMap map);

    void onRefreshTokenFailed(int state, String response);

    void onUploadUserDataSuccessed(HashMap map);

    void onUploadUserDataFailed(int state, HashMap map);

    void onAntiAddictionCallback();

    /**
     * On success info holds age, is_can_play and is_had_auth; on failure it holds msg.
     */
    void onRealNameChecked(boolean flag, HashMap info);
}
