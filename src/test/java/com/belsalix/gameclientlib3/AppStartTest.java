package com.belsalix.gameclientlib3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belsalix.xsdk.AgentManger;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.rentatro.kms.compliance.ComplianceActivity;
import com.rentatro.kms.compliance.ComplianceService;
import com.rentatro.kms.compliance.module.ComplianceReactJavaModule;
import com.rentatro.kms.component.ComponentService;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * The program's start, as the game plays it: Android launches the manifest's launcher activity, the
 * game asks for compliance, the compliance view passes, then the game starts the plug-ins.
 * `mvn test -Dtest=AppStartTest` is also the README's start command: it prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startRunsComplianceThenComponentAndPlugins() {
        Application app = RuntimeEnvironment.getApplication();
        AppBaseActivity game = GameStart.launch();

        GameStart.passCompliance();
        assertTrue(Cocos2dxEngine.CALLS.contains("KmsHelper.nativeComplianceResultCallback(true)"));
        assertTrue(app.getSharedPreferences("KMS_SHARED_PROPERTIES", 0).getBoolean("ComplianceSuccessed", false));
        // prelaunchFinish started the component module on the game activity
        assertEquals(game, ComponentService.getInstance().getActivity());
        assertNotNull(ComponentService.getInstance().getCurrentReactContext());

        // the game then starts the plug-ins through the engine
        game.initPlugin();
        GameStart.idle();
        assertTrue(Cocos2dxEngine.CALLS.contains("AppBaseActivity.nativeInitPlugins()"));
        assertEquals(3, AgentManger.getInstance().checkValidPlugins());
        assertNotNull(AgentManger.getInstance().getIAPPlugin("xiaomi"));
        assertNotNull(AgentManger.getInstance().getSharePlugins().get("wechat"));

        report();
    }

    @Test
    public void again() {
        startRunsComplianceThenComponentAndPlugins();
    }

    private static void report() {
        System.out.println("== what the app did ==");
        System.out.println("native calls to the game engine:");
        for (String call : Cocos2dxEngine.CALLS) {
            System.out.println("  " + call);
        }
        System.out.println("strings sent to Lua functions:");
        for (Map.Entry<Integer, java.util.List<String>> e : Cocos2dxLuaJavaBridge.SENT.entrySet()) {
            System.out.println("  " + e.getKey() + " <- " + e.getValue());
        }
        System.out.println("events sent to the React Native views:");
        for (Map.Entry<String, Object> e : DeviceEventManagerModule.EMITTED) {
            System.out.println("  " + e.getKey() + " " + e.getValue());
        }
        System.out.println("plug-ins: " + AgentManger.getInstance().getIAPPlugins().keySet() + " "
                + AgentManger.getInstance().getSharePlugins().keySet());
    }
}
