/*
 * Moves a crash plug-in's result onto the game's GL thread, then hands it to every ActionCallback.
 */
package com.belsalix.xsdk;

public class CrashWrapper {

    public static void onAdsResult(final InterfaceCrash curObj, final int curCode, final String curMsg) {
        PluginWrapper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                PluginWrapper.callback(curObj, curCode, curMsg);
            }
        });
    }
}
