/*
 * Drives the component service end to end in Robolectric, from each KmsHelper call the game makes
 * to what comes back to Lua or the engine. Recording stubs capture the results:
 * DeviceEventManagerModule.EMITTED holds events sent to the component view,
 * Cocos2dxLuaJavaBridge.SENT holds strings per Lua function id, Cocos2dxEngine.CALLS holds engine
 * calls, and MiCommplatform.ORDERS holds orders. The test answers as the view through
 * ComponentReactJavaModule, as WeChat through a signed intent, and as the app-content and Sentry
 * servers through MockWebServer. Most tests start with startGame(), which registers the Lua
 * listeners and then answers the view's init. The records are static, so each test clears them
 * first.
 */
package com.rentatro.kms.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belsalix.gameclientlib3.AppBaseActivity;
import com.belsalix.gameclientlib3.GameStart;
import com.belsalix.gameclientlib3.KmsHelper;
import com.belsalix.gameclientlib3.KmsUtil;
import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceUser;
import com.belsalix.xsdk.PluginWrapper;
import com.belsalix.xsdk.wechat_onlyshare.wxapi.WXEntryBaseActivity;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.rentatro.kms.component.appmanager.AppManagerController;
import com.rentatro.kms.component.appmanager.applinks.AppLinks;
import com.rentatro.kms.component.appmanager.remote.config.RemoteConfig;
import com.rentatro.kms.component.module.ComponentReactJavaModule;
import com.rentatro.kms.component.web.WebViewLandscape;
import com.rentatro.kms.component.web.WebViewPortrait;
import com.rentatro.kms.core.CoreWrapper;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import io.sentry.Sentry;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The component's jobs as the game uses them: each from the Lua call (KmsHelper) to what reaches
 * Lua or the engine. The test plays the component view (its events in EMITTED, its answers through
 * ComponentReactJavaModule), WeChat, and the app-content and Sentry servers.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentServiceTest {
    // Lua function ids the game registers
    private static final int AUTH = 11;
    private static final int IAP = 12;
    private static final int SHARE = 13;
    private static final int UNIVERSAL = 14;
    /**
     * One order shared by the recharge steps; its cp_order_id and product_price are what the
     * Xiaomi order record is later checked against.
     */
    private static final String ORDER = "{\"product_id\":\"coins_60\",\"cp_order_id\":\"order-1\","
            + "\"product_price\":6,\"product_count\":1}";

    /**
     * The recording collections are static and outlive a test, so they are emptied before each
     * one; otherwise lastSent and event would return a previous test's data.
     */
    @Before
    public void clearRecords() {
        DeviceEventManagerModule.EMITTED.clear();
        Cocos2dxEngine.CALLS.clear();
        Cocos2dxLuaJavaBridge.SENT.clear();
        MiCommplatform.ORDERS.clear();
    }

    /**
     * Login shows the React root view, forwards the view's success and failure answers to the AUTH
     * function, and closing the login view removes it again.
     */
    @Test
    public void loginShowsTheViewAndItsAnswersReachTheAuthListener() throws Exception {
        AppBaseActivity game = startGame();
        KmsHelper.login(false);
        assertTrue(shown(game));
        assertEquals("false", event("AUTH_NATIVE_LOGIN").get("EnableAccountCenter"));

        // map() stores every value as a string, but the JSON that reaches Lua carries user_id as
        // the number 1024 while oauth_token_expire stays the string "7200".
        view().onLoginSuccessed(map("user_id", "1024", "oauth_token", "tok-1", "oauth_token_expire", "7200",
                "nick_name", "Ann"));
        // Answers to Lua are delivered on the main looper here, so it must run before SENT is
        // read.
        GameStart.idle();
        JSONObject success = lastSent(AUTH);
        assertEquals("loginSuccess", success.getString("opcode"));
        assertEquals("{\"user_id\":1024,\"oauth_token\":\"tok-1\",\"oauth_token_expire\":\"7200\",\"nick_name\":\"Ann\"}",
                success.getJSONObject("data").toString());

        view().onLoginFailed(10300001, "code expired");
        GameStart.idle();
        assertEquals("{\"opcode\":\"loginFailed\",\"data\":{\"code\":10300001,\"msg\":\"code expired\"}}",
                lastSent(AUTH).toString());

        KmsHelper.tryCloseLoginView();
        assertFalse(shown(game));
    }

    /**
     * Three view answers each produce a loginOut for Lua: logout success and user logout give
     * isSwitch true, and account deletion gives false.
     */
    @Test
    public void logoutAndUserCentreAnswersGiveLoginOut() throws Exception {
        startGame();
        login();
        KmsHelper.logout();
        assertNotNull(event("AUTH_NATIVE_LOGOUT"));
        view().onLogoutSuccessed();

        KmsHelper.openUserCenter("http://localhost/user-centre", "account");
        assertEquals("http://localhost/user-centre", event("USER_NATIVE_USER_CENTER").get("Url"));
        view().onUserLogout();
        view().onUserDeletion("account deleted");
        GameStart.idle();

        // Index 0 is the loginSuccess from login(), so only the entries after it are the loginOut
        // messages checked here.
        List<String> sent = Cocos2dxLuaJavaBridge.SENT.get(AUTH);
        List<String> switches = new ArrayList<>();
        for (String s : sent.subList(1, sent.size())) {
            JSONObject json = new JSONObject(s);
            assertEquals("loginOut", json.getString("opcode"));
            switches.add(json.getJSONObject("data").get("isSwitch").toString());
        }
        assertEquals("[true, true, false]", switches.toString());
    }

    @Test
    public void realNameAnswersReachTheAuthListener() throws Exception {
        startGame();
        login();
        KmsHelper.tryOpenRealNameView();
        assertNotNull(event("AUTH_NATIVE_REALNAME"));

        // The success payload is merged into data next to isSuccess, with the strings "20" and
        // "true" becoming a number and booleans; the failure keeps msg as a string.
        view().onRealNameChecked(true, map("age", "20", "is_can_play", "true", "is_had_auth", "true"));
        view().onRealNameChecked(false, map("msg", "id mismatch"));
        GameStart.idle();
        // Entry 0 is the login success, so the two realname answers are entries 1 and 2 in the
        // order they were given.
        List<String> sent = Cocos2dxLuaJavaBridge.SENT.get(AUTH);
        assertEquals("{\"opcode\":\"realname\",\"data\":{\"isSuccess\":true,\"age\":20,\"is_can_play\":true,"
                + "\"is_had_auth\":true}}", sent.get(1));
        assertEquals("{\"opcode\":\"realname\",\"data\":{\"isSuccess\":false,\"msg\":\"id mismatch\"}}", sent.get(2));
    }

    @Test
    public void refreshTokenAsksTheViewWithTheToken() {
        startGame();
        KmsHelper.refreshOAuthToken("tok-1");
        assertEquals("tok-1", event("AUTH_NATIVE_REFRESH_TOKEN").get("OAuthToken"));
    }

    /**
     * Covers three recharge outcomes in order: no plug-in, a cancelled Xiaomi payment, and a paid
     * one. Each view answer reaches IAP about 700 ms later.
     */
    @Test
    public void rechargeGoesThroughXiaomiAndTheViewThenLua700msLater() throws Exception {
        // a process whose game has not started the plug-ins yet
        ReflectionHelpers.setStaticField(AgentManger.class, "mInstance", null);
        // Nulling AgentManger's instance above means no payment plug-in exists until initPlugin,
        // so this first recharge fails at once with PAY_ERROR_NO_PLUGIN.
        AppBaseActivity game = GameStart.launch();
        GameStart.passCompliance();
        KmsHelper.setKmsIapListener(IAP);
        KmsHelper.recharge(ORDER);
        assertEquals("{\"code\":" + ErrorCode.PAY_ERROR_NO_PLUGIN + ",\"msg\":\"支付插件不存在\"}", awaitSent(IAP, 1));

        game.initPlugin();
        GameStart.idle();
        // The view must report its init before payThroughView can see the XSDK_HANDLE_IAP_CALLBACK
        // event it asserts on.
        view().onViewInitSuccess(true);
        // unpaid by default: the view hears the cancel and answers a failure
        assertEquals(2, payThroughView());
        view().onPayFailed(ErrorCode.PAY_IAP_XSDK_PAY_FAILED, "支付取消");
        // The time is taken as soon as onPayFailed returns; right after, IAP still holds only the
        // no-plugin answer, which shows the failure is delayed.
        long answered = System.nanoTime();
        assertEquals(1, Cocos2dxLuaJavaBridge.SENT.get(IAP).size());
        assertEquals("{\"code\":" + ErrorCode.PAY_IAP_XSDK_PAY_FAILED + ",\"msg\":\"支付取消\"}", awaitSent(IAP, 2));
        // 650 ms rather than 700 leaves slack for clock granularity while still showing the delay
        // is not skipped.
        assertTrue(System.nanoTime() - answered >= TimeUnit.MILLISECONDS.toNanos(650));

        // The success code is put back in finally, because the stub's result is static and later
        // tests expect the cancel default.
        MiCommplatform.setPayResultCode(MiCommplatform.CODE_SUCCESS);
        try {
            assertEquals(0, payThroughView());
        } finally {
            MiCommplatform.setPayResultCode(MiCommplatform.CODE_PAY_CANCEL);
        }
        view().onPaySuccessed();
        assertEquals("{\"code\":0,\"msg\":\"\"}", awaitSent(IAP, 3));
        // Both recharges through the view reached Xiaomi, and the second carries cp_order_id
        // order-1 and the amount 6 from ORDER's product_price.
        assertEquals(2, MiCommplatform.ORDERS.size());
        assertEquals("order-1", MiCommplatform.ORDERS.get(1).getCpOrderId());
        assertEquals(6, MiCommplatform.ORDERS.get(1).getAmount());
    }

    /**
     * A wechat share with media_type 2 becomes a web-page share. Its URL is the configured webLink
     * plus appId, channel and the caller's query, e.g.
     * webLink?appId=shengji&channel=xiaomi&room=42, and scene 1 is passed through.
     */
    @Test
    public void shareReachesWeChatAndItsAnswerReachesLua() throws Exception {
        startGame();
        KmsHelper.share("wechat", "{\"media_type\":2,\"scene\":1,\"title\":\"Join\",\"query\":\"room=42\"}");
        Intent toWeChat = started("com.tencent.mm.plugin.base.stub.WXEntryActivity");
        String webLink = CoreWrapper.getModuleParams("share").getString("webLink");
        assertEquals(webLink + "?appId=shengji&channel=xiaomi&room=42",
                toWeChat.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals(1, toWeChat.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));

        // WeChat's errCode 0 gives code 0 with an empty msg; errCode -4 with "denied" gives
        // USER_SHARE_FAILED with msg "[-4]denied", the code in brackets before the text.
        weChatAnswers(0, null);
        KmsHelper.share("wechat", "{\"media_type\":0,\"text\":\"hi\"}");
        weChatAnswers(-4, "denied");
        assertEquals("[{\"code\":0,\"msg\":\"\"}, {\"code\":" + ErrorCode.USER_SHARE_FAILED
                + ",\"msg\":\"[-4]denied\"}]", Cocos2dxLuaJavaBridge.SENT.get(SHARE).toString());
    }

    /**
     * Four share requests rejected before WeChat, in order: no media_type, an unknown platform, a
     * web-page share with an empty webLink, and a channel on the blackChannels list.
     */
    @Test
    public void shareRejectionsGiveTheirCodes() throws Exception {
        startGame();
        JSONObject params = CoreWrapper.getModuleParams("share");
        Object black = params.get("blackChannels");
        Object webLink = params.get("webLink");
        // The share params object is changed in place for the last two cases and put back in
        // finally, so later tests see the original webLink and blackChannels.
        try {
            KmsHelper.share("wechat", "{\"text\":\"hi\"}");
            KmsHelper.share("facebook", "{\"media_type\":0,\"text\":\"hi\"}");
            params.put("webLink", "");
            KmsHelper.share("wechat", "{\"media_type\":2}");
            params.put("blackChannels", new JSONArray().put("xiaomi"));
            KmsHelper.share("wechat", "{\"media_type\":0,\"text\":\"hi\"}");
        } finally {
            params.put("blackChannels", black);
            params.put("webLink", webLink);
        }
        // Rejections are queued for the GL thread rather than sent at once, so nothing reaches
        // SHARE before the looper runs.
        assertNull(Cocos2dxLuaJavaBridge.SENT.get(SHARE)); // the GL thread (the main looper here) has not run
        GameStart.idle();
        List<Integer> codes = new ArrayList<>();
        for (String s : Cocos2dxLuaJavaBridge.SENT.get(SHARE)) {
            codes.add(new JSONObject(s).getInt("code"));
        }
        assertEquals("[" + ErrorCode.USER_SHARE_PARAMS_ERROR + ", " + ErrorCode.USER_SHARE_PLATFORM_IS_NULL + ", "
                + ErrorCode.USER_SHARE_PARAMS_ERROR + ", " + ErrorCode.USER_SHARE_CHANNEL_NOT_SUPPORT + "]",
                codes.toString());
        // No started activity remains, so none of the rejected shares launched WeChat.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * The A/B test answer goes through four gates, traced with the Lua ids 21 to 24 so each answer
     * is recorded apart: no data yet, not logged in, unknown key, then a real lookup that asks the
     * view for the variant.
     */
    @Test
    public void abTestAsksTheViewForTheVariant() throws Exception {
        // The latch holds every app-content response until released, which keeps the first abTest
        // call before any config is loaded.
        CountDownLatch serve = new CountDownLatch(1);
        MockWebServer server = appContentServer(serve);
        try {
            startWithContent(server);

            assertEquals(ErrorCode.APP_MANAGER_ABTEST_CHECK_FAILED, abTest("store_banner_style", 21).getInt("code")); // no data yet
            serve.countDown();
            // Waits until both the remote config value and the experiment list are loaded, so the
            // next checks fail for login and key reasons rather than missing data.
            await(() -> !AppManagerController.instance().getRemoteConfigString("store_banner_style").isEmpty()
                    && ReflectionHelpers.<JSONArray>getField(RemoteConfig.getInstance(), "abTestExperiments").length() > 0);
            view().onLogoutSuccessed();
            assertEquals(ErrorCode.APP_MANAGER_ABTEST_USER_NOT_LOGIN, abTest("store_banner_style", 22).getInt("code")); // not logged in
            login();
            assertEquals(ErrorCode.APP_MANAGER_ABTEST_KEY_NOT_FOUND, abTest("no_such_key", 23).getInt("code"));

            // A valid key with a login sends nothing yet: the answer waits for the view, which is
            // asked with experimentId 1001 from abtest_experiments.json.
            assertNull(abTest("store_banner_style", 24));
            assertEquals(1001, event("APPMANAGER_GET_ABTEST_VARIANT_INFO").get("experimentId"));
            // Variant 2 picks "compact" from the experiment_values of store_banner_style, instead
            // of the default "classic".
            view().onGetVariantInfoSuccess(map("variant_id", "2"));
            GameStart.idle();
            assertEquals("{\"key\":\"store_banner_style\",\"value\":\"compact\",\"code\":0}", lastSent(24).toString());
        } finally {
            server.shutdown();
        }
    }

    /**
     * The installed version is 1.0.0. Serving 1.0.1, then 1.0.0, then 0.9.9 must call the engine
     * callback only for the first. CALLS is cumulative, so the count stays [1, 1, 1].
     */
    @Test
    public void checkAppUpdateCallsTheEngineOnlyForAHigherServedVersion() throws Exception {
        // The dispatcher reads version[0] on each request, so the loop changes what the server
        // reports without restarting it.
        String[] version = {"1.0.1"}; // the app is 1.0.0; the server has only version.manifest
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getRequestUrl().encodedPath().endsWith("/version.manifest") ? new MockResponse().setBody(
                        "{\"version\":\"" + version[0] + "\",\"remoteManifestUrl\":\"" + request.getRequestUrl().resolve("project.manifest") + "\"}")
                        : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        List<Integer> heard = new ArrayList<>();
        try {
            startWithContent(server);
            for (String served : new String[]{"1.0.1", "1.0.0", "0.9.9"}) {
                version[0] = served;
                AppManagerController.instance().fetchRemoteFile();
                // Waiting for the fetched version keeps checkAppUpdate from comparing against the
                // previous round's value.
                await(() -> AppManagerController.instance().getRemoteVersion().equals(served));
                KmsHelper.checkAppUpdate();
                heard.add(Collections.frequency(Cocos2dxEngine.CALLS, "KmsHelper.nativeAppUpdateCallback()"));
            }
        } finally {
            server.shutdown();
        }
        assertEquals("[1, 1, 1]", heard.toString());
    }

    /**
     * One URL opens in the component view, two in the portrait and landscape web activities chosen
     * by the second argument (1 and 0), and one in the browser through ACTION_VIEW.
     */
    @Test
    public void webPagesOpenInTheViewInWebActivitiesAndInTheBrowser() {
        AppBaseActivity game = startGame();
        KmsHelper.openUrlInApp("http://localhost/notice");
        assertTrue(shown(game));
        assertEquals("http://localhost/notice", event("AUTH_NATIVE_WEB_SCENE").get("Url"));
        KmsHelper.tryCloseWebView();
        assertFalse(shown(game));

        KmsHelper.openUrlInApp2("http://localhost/portrait", 1);
        // The started intent is fed to a real activity build, so the test checks the URL the
        // activity's WebView actually loads.
        Activity portrait = Robolectric.buildActivity(WebViewPortrait.class,
                started(WebViewPortrait.class.getName())).setup().get();
        assertEquals("http://localhost/portrait", loadedUrl(portrait, R.id.webview_portrait));
        KmsHelper.openUrlInApp2("http://localhost/landscape", 0);
        Activity landscape = Robolectric.buildActivity(WebViewLandscape.class,
                started(WebViewLandscape.class.getName())).setup().get();
        assertEquals("http://localhost/landscape", loadedUrl(landscape, R.id.webview_landscape));

        KmsHelper.openUrlInBrowse("http://localhost/page");
        assertEquals(Uri.parse("http://localhost/page"), started(Intent.ACTION_VIEW).getData());
    }

    /**
     * A link that arrives before compliance passes is held and then exposed as params; a link
     * after the listener is set goes to the UNIVERSAL function as an applinks opcode.
     */
    @Test
    public void appLinksBeforeInitAreReplayedAndLaterOnesReachTheUniversalListener() throws Exception {
        // a new process, whose game has registered no universal listener yet
        ReflectionHelpers.setStaticField(AppLinks.class, "mAppLinks", null);
        // The AppLinks singleton and the universal listener are cleared as a fresh process would
        // have them, since both persist across tests.
        KmsUtil.getInstance().setKmsUniversalListener(null);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("shengji://open?room=42"));
        AppBaseActivity game = Robolectric.buildActivity(AppBaseActivity.class, link).setup().get();
        // Before compliance passes, the launching link's query is not yet available.
        assertNull(KmsHelper.getAppLinksParams());
        GameStart.passCompliance();
        assertEquals("{\"room\":\"42\"}", KmsHelper.getAppLinksParams());

        KmsHelper.setKmsUniversalListener(UNIVERSAL);
        // A second link through onNewIntent is parsed the same way, with room=7 turned into
        // {"room":"7"}.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(game,
                new Intent(Intent.ACTION_VIEW, Uri.parse("shengji://open?room=7")));
        GameStart.idle();
        assertEquals("{\"opcode\":\"applinks\",\"data\":{\"room\":\"7\"}}", lastSent(UNIVERSAL).toString());
    }

    /**
     * Checks the device id read from ANDROID_ID, the SPM stored in CoreWrapper, and that an
     * exception reported at level 5 reaches Sentry as a fatal event.
     */
    @Test
    public void deviceIdSpmAndFatalReportReachingSentry() throws Exception {
        MockWebServer sentry = new MockWebServer();
        sentry.start();
        Hashtable<String, String> developerInfo = PluginWrapper.getDeveloperInfo();
        String dsn = developerInfo.get("SentryDSN");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f3a9c21e07b4d18");
        try {
            AppBaseActivity game = GameStart.launch();
            // The DSN is pointed at the local server after launch but before compliance and
            // initPlugin, so Sentry is set up against it; finally restores the DSN and closes
            // Sentry so later tests send nothing.
            developerInfo.put("SentryDSN", "http://key@localhost:" + sentry.getPort() + "/1");
            GameStart.passCompliance();
            game.initPlugin();
            GameStart.idle();

            assertEquals("5f3a9c21e07b4d18", KmsHelper.getDeviceId());
            KmsHelper.setSpm("shengji.xiaomi.2");
            assertEquals("shengji.xiaomi.2", CoreWrapper.getSPM());

            KmsHelper.reportException(5, "K10001", "lua_error", "attempt to index a nil value", "");
            String envelope = sentryEnvelope(sentry, "lua_error");
            assertTrue(envelope, envelope.contains("\"level\":\"fatal\""));
        } finally {
            Sentry.close();
            // The Hashtable rejects null values, so a missing DSN is put back as an empty string.
            developerInfo.put("SentryDSN", dsn == null ? "" : dsn);
            sentry.shutdown();
        }
    }

    /**
     * Events sent before the view reports its init are held and then emitted, and pausing and
     * resuming the game sets and clears the anti-addiction flag.
     */
    @Test
    public void componentViewQueuesEventsUntilItsInitAndFollowsTheGameLifecycle() {
        // GameStart.start without onViewInitSuccess leaves the view uninitialised, unlike
        // startGame.
        AppBaseActivity game = GameStart.start();
        KmsHelper.login(true);
        assertTrue(shown(game));
        assertNull(event("AUTH_NATIVE_LOGIN"));
        view().onViewInitSuccess(true);
        assertEquals("true", event("AUTH_NATIVE_LOGIN").get("EnableAccountCenter"));

        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The anti-addiction answer comes while the game is paused; resuming clears the flag, as
        // the last assertion shows.
        instrumentation.callActivityOnPause(game);
        view().onAntiAddiction();
        assertTrue(ComponentService.getInstance().isNeedAntiAddiction());
        instrumentation.callActivityOnResume(game);
        assertFalse(ComponentService.getInstance().isNeedAntiAddiction());
    }

    // ---- the game, the view, WeChat, the servers ----

    /** The whole start, the game's Lua listeners, and the view's init answer. */
    private static AppBaseActivity startGame() {
        AppBaseActivity game = GameStart.start();
        KmsHelper.setKmsAuthListener(AUTH);
        KmsHelper.setKmsIapListener(IAP);
        KmsHelper.setKmsShareListener(SHARE);
        view().onViewInitSuccess(true);
        return game;
    }

    /**
     * The view is reached through the current React context, so this needs startGame or
     * GameStart.start to have built it first.
     */
    private static ComponentReactJavaModule view() {
        return ComponentService.getInstance().getCurrentReactContext().getNativeModule(ComponentReactJavaModule.class);
    }

    /**
     * Logs in without asserting anything, leaving one loginSuccess at index 0 of SENT for AUTH.
     */
    private static void login() {
        KmsHelper.login(false);
        view().onLoginSuccessed(map("user_id", "1024", "oauth_token", "tok-1", "oauth_token_expire", "7200"));
        GameStart.idle();
    }

    /** Recharges and returns the XSDK result code the view is told. */
    private static int payThroughView() {
        DeviceEventManagerModule.EMITTED.clear();
        KmsHelper.recharge(ORDER);
        GameStart.idle();
        return (Integer) event("XSDK_HANDLE_IAP_CALLBACK").get("Ret");
    }

    /** The answer sent to the Lua function, or null when none came (yet). */
    private static JSONObject abTest(String key, int luaFunction) throws Exception {
        KmsHelper.getRemoteABTestValue(key, luaFunction);
        GameStart.idle();
        return Cocos2dxLuaJavaBridge.SENT.containsKey(luaFunction) ? lastSent(luaFunction) : null;
    }

    /** WeChat's response: back to the app's entry activity, signed the way the SDK checks it. */
    private static void weChatAnswers(int errCode, String errStr) throws Exception {
        String content = "weixin://sendresp";
        int sdkVersion = 638058496;
        String source = (content + sdkVersion + "com.tencent.mm" + "mMcShCsTr").substring(1, 9);
        StringBuilder checksum = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8))) {
            checksum.append(String.format("%02x", b & 0xff));
        }
        Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXEntryBaseActivity.class)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", checksum.toString().getBytes(StandardCharsets.UTF_8))
                .putExtra("_wxapi_command_type", 2)
                .putExtra("_wxapi_baseresp_errcode", errCode)
                .putExtra("_wxapi_baseresp_errstr", errStr);
        // Building the entry activity with this intent lets it read the response, and idle
        // delivers the resulting share answer to Lua.
        Robolectric.buildActivity(WXEntryBaseActivity.class, answer).setup();
        GameStart.idle();
    }

    /** The start, with the app manager reading the server's app content. */
    private static void startWithContent(MockWebServer server) throws Exception {
        GameStart.launch();
        GameStart.openCompliance();
        JSONObject appManager = CoreWrapper.getModuleParams("appManager");
        Object contentUrl = appManager.get("appContentUrl");
        appManager.put("appContentUrl", "http://localhost:" + server.getPort() + "/app-content");
        try {
            GameStart.complianceView().onViewInitSuccess(true);
            GameStart.complianceView().preLaunchSuccessed();
            GameStart.idle();
        } finally {
            // The original URL is restored even if pre-launch throws, because the params object
            // persists across tests.
            appManager.put("appContentUrl", contentUrl);
        }
        view().onViewInitSuccess(true);
    }

    /** The app-content server: its first answer waits for the test to let it go. */
    private static MockWebServer appContentServer(CountDownLatch serve) throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        String base = "http://localhost:" + server.getPort() + "/app-content/shengji";
        String[][] files = {
                {"version.manifest", "{\"version\":\"1.0.0\",\"remoteManifestUrl\":\"" + base + "/project.manifest\"}"},
                {"project.manifest", "{\"version\":\"1.0.0\",\"packageUrl\":\"" + base + "\",\"assets\":"
                        + "{\"remote_config.json\":{},\"abtest_experiments.json\":{}}}"},
                {"remote_config.json", "[{\"parameter_name\":\"store_banner_style\",\"default_value\":\"classic\","
                        + "\"condition_values\":[],\"experiment_values\":[{\"experiment_id\":1001,\"variant_id\":1,"
                        + "\"value\":\"classic\"},{\"experiment_id\":1001,\"variant_id\":2,\"value\":\"compact\"}]}]"},
                {"abtest_experiments.json", "[{\"experiment_id\":1001,\"target_condition\":"
                        + "\"[{\\\"condition_expr\\\":\\\"'os'=='android'and'appChannel'=='xiaomi'\\\"}]\"}]"}};
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Every request waits up to 5 s on the latch; once released, later requests pass
                // straight through.
                serve.await(5, TimeUnit.SECONDS);
                for (String[] file : files) {
                    if (request.getRequestUrl().encodedPath().equals("/app-content/shengji/" + file[0])) {
                        return new MockResponse().setBody(file[1]);
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        return server;
    }

    /** The body of the first envelope Sentry receives that carries the text. */
    private static String sentryEnvelope(MockWebServer sentry, String text) throws Exception {
        RecordedRequest request;
        while ((request = sentry.takeRequest(10, TimeUnit.SECONDS)) != null) {
            InputStream in = new ByteArrayInputStream(request.getBody().readByteArray());
            if ("gzip".equals(request.getHeader("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (body.contains(text)) {
                return body;
            }
        }
        fail("no envelope with " + text + " reached Sentry");
        return null;
    }

    // ---- what reached the game and the view ----

    private static boolean shown(Activity game) {
        // Shown means a ReactRootView is a direct child of the activity's content frame.
        ViewGroup content = game.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ReactRootView) {
                return true;
            }
        }
        return false;
    }

    /** The data of the last event of that name sent to the component view, or null. */
    private static Map<String, Object> event(String name) {
        Map<String, Object> data = null;
        synchronized (DeviceEventManagerModule.EMITTED) {
            for (Map.Entry<String, Object> e : DeviceEventManagerModule.EMITTED) {
                if (e.getKey().equals(name)) {
                    data = ((ReadableMap) e.getValue()).toHashMap();
                }
            }
        }
        return data;
    }

    /**
     * Throws if the function has no entries at all; abTest checks containsKey before calling it.
     */
    private static JSONObject lastSent(int luaFunction) throws Exception {
        List<String> sent = Cocos2dxLuaJavaBridge.SENT.get(luaFunction);
        return new JSONObject(sent.get(sent.size() - 1));
    }

    /** Waits (at most 5 s, the main looper running) for the n-th string sent to the Lua function. */
    private static String awaitSent(int luaFunction, int n) {
        await(() -> Cocos2dxLuaJavaBridge.SENT.containsKey(luaFunction)
                && Cocos2dxLuaJavaBridge.SENT.get(luaFunction).size() >= n);
        return Cocos2dxLuaJavaBridge.SENT.get(luaFunction).get(n - 1);
    }

    /**
     * Polls every 20 ms, running the main looper on each pass so queued answers can land, and
     * fails once 5 s have passed.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            GameStart.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next started activity with that class name or action. */
    private static Intent started(String what) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (what.equals(intent.getAction())
                    || (intent.getComponent() != null && what.equals(intent.getComponent().getClassName()))) {
                return intent;
            }
        }
        fail("not started: " + what);
        return null;
    }

    private static String loadedUrl(Activity page, int webView) {
        return shadowOf((WebView) page.findViewById(webView)).getLastLoadedUrl();
    }

    /**
     * Takes key-value pairs in turn and stores every value as a string; an odd count throws on the
     * last key.
     */
    private static JavaOnlyMap map(String... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    // the view moved to another activity, and rebuilt by a later run of the game, is shown there
    // and the earlier React instance is destroyed
    @Test
    public void componentViewRebuiltForANewActivityIsShownAndTheOldInstanceDestroyed() {
        // Moving the view to another activity destroys the first React instance. A later launch
        // and initCompliance build a new view and destroy the second instance too.
        AppBaseActivity game = startGame();
        KmsHelper.login(false);
        assertTrue(shown(game));
        ReactInstanceManager first = componentManager();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // The login shown in another activity moves the view there, leaving the first manager
        // without a context.
        ComponentService.getInstance().doLogin(other, null, false);
        assertTrue(shown(other));
        assertNull(first.getCurrentReactContext());

        ReactInstanceManager second = componentManager();
        GameStart.launch();
        // initCompliance uses the pass stored by the earlier run, which starts the component and
        // replaces the view.
        KmsHelper.initCompliance(); // a later run: the stored pass starts the component again
        GameStart.idle();
        assertNull(second.getCurrentReactContext());
    }

    // a user plug-in's login result reaches the view on a device that writes decimals with a comma
    @Test
    public void loginResultReachesTheViewUnderACommaDecimalLocale() {
        startGame();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            PluginWrapper.callback(new InterfaceUser() {
                public String getPluginName() { return "vivo"; }
                public String getPluginVersion() { return "1.0"; }
                public String getUserId() { return "u-1"; }
                public String getAccessToken() { return "t-1"; }
            }, 2, "");
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("u-1", event("XSDK_HANDLE_USER_CALLBACK").get("UserId"));
    }

    /**
     * Reads the view's ReactInstanceManager by reflection, so a renamed field breaks this helper.
     */
    private static ReactInstanceManager componentManager() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ComponentService.getInstance(), "mComponentView"),
                "mReactInstanceManager");
    }
}
