/*
 * Lifecycle hooks that mirror the Activity callbacks of the same names. Only
 * onConfigurationChanged has an empty default, so an implementer must supply every other method.
 */
package com.rentatro.kms.core;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Host-activity lifecycle calls that CoreWrapper hands on to every registered listener.
 */
public interface ActivityListener {

    void onResume();

    void onPause();

    void onDestroy();

    void onRestart();

    void onStop();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    default void onConfigurationChanged(Configuration newConfig) {
    }
}
