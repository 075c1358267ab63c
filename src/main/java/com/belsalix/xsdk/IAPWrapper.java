/*
 * Moves a payment plug-in's result onto the GL thread, then hands it to every ActionCallback.
 */
package com.belsalix.xsdk;

public class IAPWrapper {

    public static void onPayResult(final InterfaceIAP curObj, final int curCode, final String curMsg) {
        PluginWrapper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                PluginWrapper.callback(curObj, curCode, curMsg);
            }
        });
    }
}
