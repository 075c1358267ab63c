/*
 * Reports the device's supported ABIs as one comma-separated string, most preferred first.
 */
package com.belsalix.module.util;

import android.os.Build;
import android.text.TextUtils;

public class deviceinfo {

    /**
     * The device ABIs, comma separated, e.g. "arm64-v8a,armeabi-v7a,armeabi".
     */
    public static String getCPUAbi() {
        return TextUtils.join(",", Build.SUPPORTED_ABIS);
    }
}
