// Stand-in for the Xiaomi game-centre SDK's payment listener (com.xiaomi.gamecenter.sdk, not served).
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {

    void finishPayProcess(int code);
}
