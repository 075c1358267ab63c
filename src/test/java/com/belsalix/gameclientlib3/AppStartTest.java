/*
 * Runs the whole start under Robolectric and checks its effects through the recorded lists
 * Cocos2dxEngine.CALLS, Cocos2dxLuaJavaBridge.SENT and DeviceEventManagerModule.EMITTED and
 * through AgentManger's plug-in tables. It then prints those records. The order is fixed:
 * ComponentService gets its activity only after compliance passes, and initPlugin is called only
 * after that.
 */
package com.belsalix.gameclientlib3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.belsalix.xsdk.AgentManger;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.rentatro.kms.compliance.module.ComplianceReactJavaModule;
import com.rentatro.kms.component.ComponentService;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The program's start, as the game plays it: Android launches the manifest's launcher activity, the
 * game asks for compliance, the compliance view passes, then the game starts the plug-ins.
 * `mvn -q test -Dtest=AppStartTest` is also the README's start command: it prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startRunsComplianceThenComponentAndPlugins() {
        Application app = RuntimeEnvironment.getApplication();
        AppBaseActivity game = GameStart.launch();
        Activity screen = GameStart.openCompliance();

        // the compliance view answers: initialised, then pre-launch passed
        ComplianceReactJavaModule view = GameStart.complianceView();
        view.onViewInitSuccess(true);
        view.preLaunchSuccessed();
        // The native callback and the saved pass are checked only after GameStart.idle(), once the
        // compliance answers have been processed.
        GameStart.idle();
        assertTrue(Cocos2dxEngine.CALLS.contains("KmsHelper.nativeComplianceResultCallback(true)"));
        // Reads the same preferences file that CoreWrapper.setDebug writes; mode 0 is
        // Context.MODE_PRIVATE.
        assertTrue(app.getSharedPreferences("KMS_SHARED_PROPERTIES", 0).getBoolean("ComplianceSuccessed", false));
        // prelaunchFinish started the component module on the game activity
        assertEquals(game, ComponentService.getInstance().getActivity());
        assertNotNull(ComponentService.getInstance().getCurrentReactContext());

        // the game then starts the plug-ins through the engine
        game.initPlugin();
        GameStart.idle();
        assertTrue(Cocos2dxEngine.CALLS.contains("AppBaseActivity.nativeInitPlugins()"));
        assertEquals(4, AgentManger.getInstance().checkValidPlugins());
        assertNotNull(AgentManger.getInstance().getIAPPlugin("xiaomi"));
        assertNotNull(AgentManger.getInstance().getSharePlugins().get("wechat"));

        // What follows is output only; nothing below asserts, so the test passes whatever these
        // lines show.
        System.out.println("== what the app did ==");
        System.out.println("activities started: " + game.getLocalClassName() + ", " + screen.getLocalClassName());
        System.out.println("calls into the game engine (native):");
        for (String call : Cocos2dxEngine.CALLS) {
            System.out.println("  " + call);
        }
        System.out.println("strings sent to the game's Lua functions:");
        // Keys are the Lua function ids that the strings were sent to, and each list holds those
        // strings in the order they were sent.
        for (Map.Entry<Integer, List<String>> e : Cocos2dxLuaJavaBridge.SENT.entrySet()) {
            System.out.println("  " + e.getKey() + " <- " + e.getValue());
        }
        System.out.println("events sent to the React Native views:");
        for (Map.Entry<String, Object> e : DeviceEventManagerModule.EMITTED) {
            System.out.println("  " + e.getKey() + " " + e.getValue());
        }
        System.out.println("plug-ins: IAP " + AgentManger.getInstance().getIAPPlugins().keySet()
                + ", share " + AgentManger.getInstance().getSharePlugins().keySet()
                + ", crash " + AgentManger.getInstance().getCrashPlugins().keySet()
                + ", analytics " + AgentManger.getInstance().getAnalyticsPlugins().keySet());
    }
}
