/*
 * Plug-ins added with PluginWrapper.addListener receive each forwarded lifecycle call in the order
 * they were added; each PluginWrapper lifecycle method calls its namesake here.
 */
package com.belsalix.xsdk;

import android.content.Intent;

/**
 * Activity lifecycle and permission results, fanned out by PluginWrapper.
 */
public interface PluginListener {

    void onResume();

    void onPause();

    void onRestart();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
