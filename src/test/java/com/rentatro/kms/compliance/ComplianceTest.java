/*
 * Robolectric tests that drive the compliance screen through the game start helpers and the React
 * module the view calls. They assert on side effects recorded by static test doubles: native calls
 * in Cocos2dxEngine.CALLS, React events in DeviceEventManagerModule.EMITTED, and started
 * activities, dialogs and shared preferences. Because the service singleton and those lists are
 * static, each test resets them first. Each test also restores the "auto" flag afterwards, since
 * the module params object is changed in place. Work that crosses threads is waited for by polling
 * with a bounded loop that idles the main looper on each step.
 */
package com.rentatro.kms.compliance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.belsalix.gameclientlib3.AppBaseActivity;
import com.belsalix.gameclientlib3.GameStart;
import com.belsalix.gameclientlib3.KmsHelper;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.rentatro.kms.compliance.module.ComplianceReactJavaModule;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.core.CoreWrapper;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The compliance area as the game and the compliance view use it: the screen at start (beyond the
 * start test), the agreement and privacy pages, and the native services the view calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ComplianceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshService() {
        // each test starts the compliance service as a new process would
        ComplianceService.mComplianceService = null;
        // Static recorders outlive a single test in the same JVM; clearing them keeps one test's
        // calls and events from satisfying another's asserts.
        DeviceEventManagerModule.EMITTED.clear();
        Cocos2dxEngine.CALLS.clear();
        Cocos2dxLuaJavaBridge.SENT.clear();
    }

    /**
     * autoOffSkipsScreen sets auto to false on the object returned by getModuleParams, and that
     * object is shared. Without resetting it here, every later test would skip the compliance
     * screen.
     */
    @After
    public void restoreParams() throws Exception {
        JSONObject params = CoreWrapper.getModuleParams("compliance");
        if (params != null) {
            params.put("auto", true);
        }
    }

    // a stored pass is reported at once; a debug=true app link brings the screen back
    @Test
    public void restartUsesStoredPassUntilDebugLink() {
        GameStart.launch();
        GameStart.passCompliance();
        // Clearing here means the callback asserted below can only come from the second launch,
        // not from the pass itself.
        Cocos2dxEngine.CALLS.clear();

        AppBaseActivity game = GameStart.launch();
        KmsHelper.initCompliance();
        GameStart.idle();
        // No next started activity means the compliance screen was not opened again, because the
        // stored pass was used instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(Cocos2dxEngine.CALLS.contains("KmsHelper.nativeComplianceResultCallback(true)"));
        assertSame(game, ComponentService.getInstance().getActivity());

        // The debug=true query on the app link is what sets isDebug in KMS_SHARED_PROPERTIES;
        // after that, the next launch must start the screen again despite the stored pass.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("shengji://open?debug=true"));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(game, link);
        assertTrue(prefs().getBoolean("isDebug", false));

        GameStart.launch();
        GameStart.openCompliance(); // asserts that the screen is started again
    }

    // auto off in the compliance params skips the screen, and the modules are not started
    @Test
    public void autoOffSkipsScreen() throws Exception {
        GameStart.launch();
        GameStart.openCompliance();
        // The screen must have been opened once so that the compliance module params exist to be
        // edited; restoreParams puts auto back afterwards.
        CoreWrapper.getModuleParams("compliance").put("auto", false);

        AppBaseActivity game = GameStart.launch();
        KmsHelper.initCompliance();
        GameStart.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(Cocos2dxEngine.CALLS.contains("KmsHelper.nativeComplianceResultCallback(true)"));
        assertTrue(prefs().getBoolean("ComplianceSuccessed", false));
        // The component service still holds a different activity, not this game, which is how the
        // test tells that the modules were not started.
        assertNotSame(game, ComponentService.getInstance().getActivity());
    }

    // once a fresh pass has closed the screen, the pages open over the game and the answers reach it
    @Test
    public void agreementAndPrivacyAnswersReachGame() throws Exception {
        AppBaseActivity game = GameStart.launch();
        ComplianceActivity screen = GameStart.openCompliance();
        ComplianceReactJavaModule view = GameStart.complianceView();
        view.onViewInitSuccess(true);
        view.preLaunchSuccessed();
        view.tryCloseView();
        // Polls for at most 200 x 10 ms, about 2 s, idling the main looper each time, because
        // closing the view finishes the screen asynchronously.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            Thread.sleep(10);
            GameStart.idle();
        }
        // Destroying the screen leaves no page open, so a button click must reach no native
        // callback at all.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
        Cocos2dxEngine.CALLS.clear();
        view.onViewButtonClicked("btn_agree", "");
        assertTrue("no page is open", Cocos2dxEngine.CALLS.isEmpty());

        KmsHelper.tryOpenAgreement();
        Map<String, Object> buttons = buttons(awaitEvent("COMPLIANCE_NATIVE_OPEN_USERAGREEMENT_VIEW"));
        assertEquals("同意", ((Map) buttons.get("btn_agree")).get("text"));
        assertEquals("拒绝", ((Map) buttons.get("btn_reject")).get("text"));
        // The agreement page is now shown on the game activity itself, because the compliance
        // screen is gone.
        assertTrue(showsPage(game));
        view.onViewButtonClicked("btn_agree", "");
        // This is index 0 because CALLS was cleared after the screen closed and the earlier
        // btn_agree click added nothing.
        assertEquals("KmsHelper.nativeComplianceAgreementCallback(true)", Cocos2dxEngine.CALLS.get(0));

        KmsHelper.tryOpenPrivacyPolicy();
        assertEquals(2, buttons(awaitEvent("COMPLIANCE_NATIVE_OPEN_PRIVACYPOLICY_VIEW")).size());
        view.onViewButtonClicked("btn_reject", "");
        assertEquals("KmsHelper.nativeCompliancePrivacyCallback(false)", Cocos2dxEngine.CALLS.get(1));

        assertFalse(view.getSharedProperties("Privacy_Checked"));
        // One call from the game sets both Privacy_Checked and Agreement_Checked, as the two
        // asserts below show.
        KmsHelper.setKmsPrivacyAgreed(true);
        assertTrue(view.getSharedProperties("Privacy_Checked"));
        assertTrue(view.getSharedProperties("Agreement_Checked"));
    }

    // screen size in dp and folding state, resent on layout and configuration change
    @Test
    public void screenInfoFollowsLayoutAndConfiguration() throws Exception {
        GameStart.launch();
        ComplianceActivity screen = GameStart.openCompliance();
        ComplianceReactJavaModule view = GameStart.complianceView();
        view.onViewInitSuccess(true);
        assertEquals(360, view.getScreenWidth());
        assertEquals(640, view.getScreenHeight());

        DeviceEventManagerModule.EMITTED.clear();
        View decor = screen.getWindow().getDecorView();
        // At density 2.0, 1281x720 px gives 640.5 dp, which is expected to be rounded up to width
        // 641, with height 360. The wide shape is expected as foldingState 2, the CLOSED ordinal.
        // A square 720x720 px gives 360x360 dp and foldingState 0.
        decor.layout(0, 0, 1281, 720);
        assertEquals("{width=641, height=360, foldingState=2}", emitted("UPDATE_SCREEN_INFO").toString());
        assertEquals(FoldingState.CLOSED.ordinal(), view.getFoldingState());
        decor.layout(0, 0, 720, 720);
        assertEquals("{width=360, height=360, foldingState=0}", emitted("UPDATE_SCREEN_INFO").toString());
        assertEquals(360, view.getScreenHeight());

        // A configuration change sends the 360x640 dp screen swapped to 640x360, and this message
        // carries no foldingState.
        RuntimeEnvironment.setQualifiers("+land");
        screen.onConfigurationChanged(screen.getResources().getConfiguration());
        assertEquals("{width=640, height=360}", emitted("UPDATE_SCREEN_INFO").toString());
    }

    // events wait in a queue (one per name, the last kept) until the view reports its init
    @Test
    public void eventsWaitForViewInit() {
        GameStart.launch();
        ComplianceActivity screen = GameStart.openCompliance();
        ComplianceReactJavaModule view = GameStart.complianceView();
        View decor = screen.getWindow().getDecorView();
        // Two layouts are queued before init, but only the last, 720x1280 px, should be sent, as
        // 360x640 dp.
        decor.layout(0, 0, 1280, 720);
        decor.layout(0, 0, 720, 1280);
        // An init reporting false must drain nothing; only true flushes the queue.
        view.onViewInitSuccess(false);
        assertTrue(DeviceEventManagerModule.EMITTED.isEmpty());

        view.onViewInitSuccess(true);
        Map<String, Object> sent = new HashMap<>();
        for (Map.Entry<String, Object> e : DeviceEventManagerModule.EMITTED) {
            // Each name must appear only once in what was emitted, which shows the queue keeps one
            // entry per name.
            assertNull(e.getKey(), sent.put(e.getKey(), e.getValue()));
        }
        assertEquals(2, sent.size());
        assertEquals("{}", sent.get("COMPLIANCE_NATIVE_OPEN_COMPLIANCE_VIEW").toString());
        assertEquals("{width=360, height=640, foldingState=0}", sent.get("UPDATE_SCREEN_INFO").toString());

        DeviceEventManagerModule.EMITTED.clear();
        // A second successful init must send nothing again, because the queue was emptied by the
        // first.
        view.onViewInitSuccess(true);
        assertTrue(DeviceEventManagerModule.EMITTED.isEmpty());
    }

    // module params and KMS config as strings, adaptive info, orientation, shared properties, close
    @Test
    public void viewReadsParamsConfigPropertiesAndCloses() throws Exception {
        GameStart.launch();
        ComplianceActivity screen = GameStart.openCompliance();
        ComplianceReactJavaModule view = GameStart.complianceView();

        Map<String, Object> params = view.getModuleParams().toHashMap();
        // Module params reach the view as strings: the boolean becomes "true" and the permission
        // list becomes its JSON array text.
        assertEquals("true", params.get("auto"));
        assertEquals("[\"android.permission.READ_PHONE_STATE\",\"android.permission.WRITE_EXTERNAL_STORAGE\"]",
                params.get("permissionList"));
        ReadableMap config = view.getKmsConfig();
        assertEquals("shengji", config.getString("AppId"));
        assertEquals("production", config.getString("Stage"));

        JSONObject adaptive = new JSONObject(view.getAdapterInfo());
        assertEquals(0, adaptive.getDouble("top"), 0);
        assertEquals(0, adaptive.getDouble("left"), 0);
        // sp comes back as the string "2.0", the xhdpi density, while top, left and angle are
        // numbers and are 0 in portrait.
        assertEquals("2.0", adaptive.getString("sp"));
        assertEquals(0, adaptive.getInt("angle"));

        screen.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, view.getOrientation());

        assertFalse(view.getSharedProperties("Privacy_Checked"));
        view.setSharedProperties("Privacy_Checked", true);
        assertTrue(view.getSharedProperties("Privacy_Checked"));
        // Shared properties are backed by the KMS_SHARED_PROPERTIES preferences, so the value the
        // view set is visible through prefs().
        assertTrue(prefs().getBoolean("Privacy_Checked", false));

        assertTrue(showsPage(screen));
        view.tryCloseView();
        // Removal of the React root from the content view is asynchronous, so this polls up to
        // about 2 s before asserting.
        for (int i = 0; i < 200 && showsPage(screen); i++) {
            Thread.sleep(10);
            GameStart.idle();
        }
        assertFalse(showsPage(screen));
        assertTrue(screen.isFinishing());
    }

    // permission requests, the alert dialog with its button callback; back leaves the screen
    @Test
    public void permissionsAndAlertDialog() throws Exception {
        GameStart.launch();
        ComplianceActivity screen = GameStart.openCompliance();
        ComplianceReactJavaModule view = GameStart.complianceView();

        view.tryRequestPermissions(JavaOnlyArray.of("android.permission.READ_PHONE_STATE", "android.permission.CAMERA"));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Permission requests are expected to use request code 0 and to pass the list in its given
        // order.
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[]{"android.permission.READ_PHONE_STATE", "android.permission.CAMERA"},
                request.requestedPermissions);
        view.tryRequestPermissions(JavaOnlyArray.of());
        // An empty list must not issue a new request, so the last recorded request is still the
        // same object.
        assertSame("an empty list asks nothing", request, shadowOf(screen).getLastRequestedPermission());

        JavaOnlyMap dialogParams = new JavaOnlyMap();
        dialogParams.putString("title", "Permissions");
        dialogParams.putString("msg", "Allow?");
        dialogParams.putString("buttonPositive", "OK");
        dialogParams.putString("buttonNegative", "Cancel");
        // An empty button label is expected to hide that button rather than show a blank one.
        dialogParams.putString("buttonNeutral", "");
        final List<Object[]> answers = new ArrayList<>();
        view.showAlertDialog(dialogParams, args -> answers.add(args));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        GameStart.idle();
        // The callback receives "buttonClicked" and the Android button constant, here
        // BUTTON_NEGATIVE.
        assertArrayEquals(new Object[]{"buttonClicked", DialogInterface.BUTTON_NEGATIVE}, answers.get(0));
        assertFalse(dialog.isShowing());

        // back on the dialog leaves the compliance screen
        view.showAlertDialog(dialogParams, args -> answers.add(args));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        assertFalse(dialog.isShowing());
        assertEquals(1, answers.size());
    }

    // lifecycle calls from the game reach the compliance view's listener through KmsUtil and CoreWrapper
    @Test
    public void gameLifecycleReachesComplianceView() {
        AppBaseActivity game = GameStart.launch();
        GameStart.openCompliance();
        game.initPlugin();
        GameStart.idle();
        // The React instance manager sits in a private field of the main view, so it is read
        // through reflection.
        ReactInstanceManager manager =
                ReflectionHelpers.getField(ComplianceService.getInstance().mMainView, "mReactInstanceManager");
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(game);
        // Pausing the game moves the view's React instance to BEFORE_RESUME, and resuming moves it
        // to RESUMED, which proves the lifecycle is forwarded.
        assertEquals(LifecycleState.BEFORE_RESUME, manager.getLifecycleState());
        instrumentation.callActivityOnResume(game);
        assertEquals(LifecycleState.RESUMED, manager.getLifecycleState());
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; this is the same file the KMS code writes isDebug,
        // ComplianceSuccessed and the Checked flags to.
        return app.getSharedPreferences("KMS_SHARED_PROPERTIES", 0);
    }

    /**
     * A page counts as shown when a ReactRootView is a direct child of the activity's content
     * view; deeper descendants are not searched.
     */
    private static boolean showsPage(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ReactRootView) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> buttons(Object event) {
        // Open-page events carry their buttons under "Buttons" as a map keyed by button id, each
        // with a "text" entry.
        return (Map<String, Object>) ((ReadableMap) event).toHashMap().get("Buttons");
    }

    /** The last event of that name, or null. */
    private static Object emitted(String name) {
        Object data = null;
        // The whole list is scanned so that the last event of the name wins, which matters after
        // repeated layouts emit the same name several times.
        for (Map.Entry<String, Object> e : DeviceEventManagerModule.EMITTED) {
            if (e.getKey().equals(name)) {
                data = e.getValue();
            }
        }
        return data;
    }

    /** The agreement and privacy pages open from a worker thread through the main looper. */
    private static Object awaitEvent(String name) throws InterruptedException {
        // Waits at most 200 x 10 ms, about 2 s, idling the main looper each step, then fails with
        // the event name if nothing arrived.
        for (int i = 0; i < 200 && emitted(name) == null; i++) {
            Thread.sleep(10);
            GameStart.idle();
        }
        assertTrue("no " + name, emitted(name) != null);
        return emitted(name);
    }

    // the screen opened again before a pass shows the view there, on a new React instance, with
    // the old one destroyed and the view's lifecycle listener registered once
    @Test
    public void screenOpenedAgainShowsTheViewOnOneInstanceAndListener() {
        GameStart.launch();
        GameStart.openCompliance();
        ReactInstanceManager first =
                ReflectionHelpers.getField(ComplianceService.getInstance().mMainView, "mReactInstanceManager");
        int listeners = mainViewListeners();
        ComplianceActivity again = GameStart.openCompliance();
        assertTrue(showsPage(again));
        // A null current context on the first manager shows that its instance was destroyed when
        // the screen was opened again.
        assertNull(first.getCurrentReactContext());
        // An unchanged count shows that reopening did not register a second lifecycle listener
        // from the main view.
        assertEquals(listeners, mainViewListeners());
    }

    private static int mainViewListeners() {
        int n = 0;
        // mListeners is a private static list in CoreWrapper. Listeners are matched by class-name
        // prefix because they are inner or anonymous classes of MainView.
        for (Object listener : (List<?>) ReflectionHelpers.getStaticField(CoreWrapper.class, "mListeners")) {
            n += listener.getClass().getName().startsWith("com.rentatro.kms.compliance.view.MainView$") ? 1 : 0;
        }
        return n;
    }
}
