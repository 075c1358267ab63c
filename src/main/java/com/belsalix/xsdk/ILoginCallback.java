/*
 * Success and failure outcomes of a login, each with a code and text.
 */
package com.belsalix.xsdk;

public interface ILoginCallback {

    void onSuccessed(int ret, String info);

    void onFailed(int ret, String info);
}
