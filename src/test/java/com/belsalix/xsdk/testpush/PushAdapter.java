/*
 * Test push plug-in: receive simulates an incoming push by storing the text and reporting it
 * through PluginWrapper.callback with result code 3. getPushMsg and setPushMsg read and overwrite
 * that same stored message.
 */
package com.belsalix.xsdk.testpush;

import android.content.Context;

import com.belsalix.xsdk.InterfacePush;
import com.belsalix.xsdk.PluginWrapper;

/** Test plug-in: a push SDK; receive() is a push message arriving (result code 3). */
public class PushAdapter implements InterfacePush {
    /**
     * Starts as an empty string rather than null, so getPushMsg returns "" before any push
     * arrives.
     */
    private String mPushMsg = "";

    public PushAdapter(Context context) {
    }

    public void receive(String msg) {
        // The message is already stored when the callback is made, so a listener that reads
        // getPushMsg during the callback sees the new text.
        mPushMsg = msg;
        PluginWrapper.callback(this, 3, msg);
    }

    @Override
    public String getPluginName() {
        return "testpush";
    }

    @Override
    public String getPluginVersion() {
        return "1.0";
    }

    @Override
    public String getPushMsg() {
        return mPushMsg;
    }

    @Override
    public void setPushMsg(String msg) {
        mPushMsg = msg;
    }
}
