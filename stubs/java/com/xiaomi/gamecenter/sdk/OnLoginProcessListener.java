// Stand-in for the Xiaomi game-centre SDK's login listener (com.xiaomi.gamecenter.sdk, not served): code 0 and the
// user id on success.
package com.xiaomi.gamecenter.sdk;

public interface OnLoginProcessListener {

    void finishLoginProcess(int code, String uid);
}
