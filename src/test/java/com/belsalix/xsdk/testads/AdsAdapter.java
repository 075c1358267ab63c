/*
 * Minimal test ad plug-in that reports only its name "testads" and version "1.0"; it has no ad
 * behavior of its own.
 */
package com.belsalix.xsdk.testads;

import android.content.Context;

import com.belsalix.xsdk.InterfaceAds;

/** Test plug-in: an ad SDK that reports through AdsWrapper. */
public class AdsAdapter implements InterfaceAds {
    public AdsAdapter(Context context) {
    }

    @Override
    public String getPluginName() {
        return "testads";
    }

    @Override
    public String getPluginVersion() {
        return "1.0";
    }
}
