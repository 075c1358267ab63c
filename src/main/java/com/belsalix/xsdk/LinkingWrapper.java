/*
 * Result codes for linking plugins, plus a relay that delivers each result to
 * PluginWrapper.callback on the GL thread.
 */
package com.belsalix.xsdk;

/**
 * Action result code define
 */
public class LinkingWrapper {
    public static final int ACTION_RET_INIT_SUCCESS = 0;
    public static final int ACTION_RET_INIT_FAIL = 1;
    public static final int ACTION_JUMP_APPLICATION_FAIL = 2;
    public static final int ACTION_ENTER_APPLICATION_SUCCESS = 3;

    /**
     * Unlike the ads relay, this makes no native call; only PluginWrapper.callback receives the
     * result.
     */
    public static void onLinkingResult(final InterfaceLinking curObj, final int curCode, final String curMsg) {
        PluginWrapper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                PluginWrapper.callback(curObj, curCode, curMsg);
            }
        });
    }
}
