/*
 * Hosts the compliance UI full screen. On creation it hides the system bars, then hands itself to
 * the ComplianceService singleton, which builds and shows the view. Configuration changes and
 * destruction are forwarded to that same service. The back key is swallowed, so this screen can
 * only be closed through the service.
 */
package com.rentatro.kms.compliance;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class ComplianceActivity extends Activity {

    Activity mActivity;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ComplianceService.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ComplianceService.getInstance().onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.compliance_activity);
        getWindow().getDecorView().setSystemUiVisibility(0);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |//核心属性
                View.SYSTEM_UI_FLAG_FULLSCREEN |   //隐藏状态栏
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |  //全沉浸模式
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  //隐藏导航栏
        );
        mActivity = this;
        // onCreate already runs on the UI thread, so this runnable runs at once.
        // setComplianceActivity must come first because it creates the view that init shows.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ComplianceService.getInstance().setComplianceActivity(mActivity);
                ComplianceService.getInstance().init(mActivity);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consuming both the down and up back events keeps the user from leaving without a result.
        if (event.getKeyCode()== KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
