/*
 * Runs each XSDK plug-in through the game's start and watches the results through static
 * recorders: engine calls, Lua bridge messages, React events, Xiaomi orders and the analytics log.
 * It also uses local MockWebServer endpoints that receive Sentry envelopes and ThinkingData
 * events. clearRecords empties the recorders before every test, but the callback list, the
 * AgentManger singleton and the developer info persist across tests. Tests that change developer
 * info therefore put the old value back in finally. The private helpers at the end turn recorded
 * traffic into sorted strings, so the assertions do not depend on arrival order.
 */
package com.belsalix.xsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.belsalix.gameclientlib3.AnalyticsHelper;
import com.belsalix.gameclientlib3.AppBaseActivity;
import com.belsalix.gameclientlib3.GameStart;
import com.belsalix.gameclientlib3.KmsHelper;
import com.belsalix.xsdk.testpush.PushAdapter;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.module.ComponentReactJavaModule;
import com.rentatro.kms.component.module.XsdkActionCallback;
import com.rentatro.kms.component.web.WebViewLandscape;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import io.sentry.Sentry;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * XSDK plug-ins, each through the game's start (GameStart: compliance pass, then
 * AppBaseActivity.initPlugin -> engine stand-in -> AgentManger.initAllPlugins). The methods share one
 * process, where the component registers its XsdkActionCallback once and never resets its count: they
 * run in name order, so test 1 is the process's first start.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XsdkTest {

    /**
     * The recorders are static and outlive each test in the shared process; without clearing, a
     * test would also see calls from earlier starts.
     */
    @Before
    public void clearRecords() {
        Cocos2dxEngine.CALLS.clear();
        Cocos2dxLuaJavaBridge.SENT.clear();
        DeviceEventManagerModule.EMITTED.clear();
        RecordingAnalytics.LOG.clear();
        MiCommplatform.ORDERS.clear();
    }

    @Test
    public void test1StartLoadsConfiguredPluginsAndFinishesWhenAllReported() throws Exception {
        // This is the process's first start, so the last four detail entries are exactly this
        // init's reports.
        GameStart.start();
        AgentManger agent = AgentManger.getInstance();
        // Four plug-ins load from the shipped config: the three adapters checked below plus
        // thinkingdata analytics.
        assertEquals(4, agent.checkValidPlugins());
        assertTrue(agent.getIAPPlugin("xiaomi") instanceof com.belsalix.xsdk.xiaomi.IAPAdapter);
        assertTrue(agent.getCrashPlugin("sentry") instanceof com.belsalix.xsdk.sentry.CrashAdapter);
        assertTrue(agent.getSharePlugin("wechat") instanceof com.belsalix.xsdk.wechat_onlyshare.ShareAdapter);
        // the shipped config has no Sentry DSN: code 1
        assertEquals(new TreeSet<>(Arrays.asList("sentry/Crash false SentryDSN is empty", "thinkingdata/Analytics true",
                "wechat/Share true", "xiaomi/IAP true")), lastDetails(4));
        // Exactly one finish log: it is written once all four plug-ins have reported, the failed
        // sentry one included.
        assertEquals(1, finishLogs());
    }

    @Test
    public void test2XiaomiPaymentMapsEachPayModeAndAnswersUnpaidUntilTold() {
        GameStart.start();
        // Drops the React events emitted so far, so iapResults below holds only these recharges.
        componentViewReady();
        // Three request shapes: CamelCase keys with PayMode, snake_case keys with pay_mode, and a
        // product_id/product_price shape with no pay mode.
        String[] products = {
                "{\"PayMode\":\"payCodeNoRepeated\",\"CpOrderId\":\"o1\",\"CpUserInfo\":\"u1\",\"ProductCode\":\"gold\","
                        + "\"ProductCount\":5,\"PayFee\":6}",
                "{\"pay_mode\":\"payCodeRepeated\",\"cp_order_id\":\"o2\",\"product_code\":\"gold\",\"product_count\":5,"
                        + "\"pay_fee\":6}",
                "{\"product_id\":\"o3\",\"product_count\":2,\"product_price\":3.5}"};
        for (String product : products) {
            KmsHelper.recharge(product);
            GameStart.idle();
        }
        List<String> orders = new ArrayList<>();
        for (MiBuyInfo order : MiCommplatform.ORDERS) {
            orders.add(order.getCpOrderId() + " " + order.getCpUserInfo() + " " + order.getProductCode() + " "
                    + order.getCount() + " " + order.getAmount());
        }
        String uid = com.belsalix.xsdk.xiaomi.SDKWrapper.getInstance().getUserId();
        assertFalse(uid.isEmpty());
        // The mapping per shape: payCodeNoRepeated sends count 1 and amount 0 despite ProductCount
        // 5, and payCodeRepeated keeps count 5 without user info. The priced shape sends amount 2
        // * 3.5 = 7, count 0, no product code, and the logged-in uid as user info.
        assertEquals(Arrays.asList("o1 u1 gold 1 0", "o2 null gold 5 0", "o3 " + uid + " null 0 7"), orders);
        // MiCommplatform answers cancel by default, so every recharge reports code 2.
        assertEquals(Arrays.asList("2 支付取消", "2 支付取消", "2 支付取消"), iapResults());

        // Success is answered for one recharge only; finally restores cancel so later tests keep
        // the default.
        MiCommplatform.setPayResultCode(0);
        try {
            KmsHelper.recharge(products[2]);
            GameStart.idle();
        } finally {
            MiCommplatform.setPayResultCode(MiCommplatform.CODE_PAY_CANCEL);
        }
        assertEquals("0 支付成功", iapResults().get(3));

        // no product info, then no network
        AgentManger.getInstance().getIAPPlugin("xiaomi").payForProduct(null);
        // payForProduct(null) answers 1 without placing an order.
        GameStart.idle();
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, the next recharge answers 3 with an empty message and places no
        // order. ORDERS therefore stays at 4: the first three plus the successful one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        KmsHelper.recharge(products[2]);
        GameStart.idle();
        assertEquals(Arrays.asList("1 支付失败", "3 "), iapResults().subList(4, 6));
        assertEquals(4, MiCommplatform.ORDERS.size());
    }

    @Test
    public void test2XiaomiPaymentWhenInitFailedAnswersCode6() throws Exception {
        // Launch and compliance run as separate steps, so MiAppKey can be emptied before
        // initPlugin reads it.
        AppBaseActivity game = GameStart.launch();
        GameStart.passCompliance();
        Hashtable<String, String> devInfo = PluginWrapper.getDeveloperInfo();
        // put returns the previous value, which finally writes back after the init.
        String key = devInfo.put("MiAppKey", "");
        try {
            game.initPlugin();
            GameStart.idle();
        } finally {
            devInfo.put("MiAppKey", key);
        }
        // The empty key makes the xiaomi init report failure among this start's four entries.
        assertTrue(lastDetails(4).contains("xiaomi/IAP false"));
        componentViewReady();
        KmsHelper.recharge("{\"product_id\":\"o4\",\"product_count\":1,\"product_price\":1}");
        GameStart.idle();
        // A payment through the failed plug-in answers 6 and creates no order.
        assertEquals(Collections.singletonList("6 "), iapResults());
        assertTrue(MiCommplatform.ORDERS.isEmpty());
    }

    @Test
    public void test3SentryReportsToTheDsnWithLevelsAndDropsDebug() throws Exception {
        MockWebServer server = new MockWebServer();
        // Every request gets an empty default response, so the Sentry transport keeps sending; the
        // bodies are read later with takeRequest.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse();
            }
        });
        server.start();
        Hashtable<String, String> devInfo = null;
        try {
            AppBaseActivity game = GameStart.launch();
            GameStart.passCompliance();
            devInfo = PluginWrapper.getDeveloperInfo();
            // Project 7 in the DSN path makes the SDK post to /api/7/envelope/, which sentryEvents
            // checks on every request.
            devInfo.put("SentryDSN", "http://key@" + server.getHostName() + ":" + server.getPort() + "/7");
            game.initPlugin();
            GameStart.idle();
            assertTrue(lastDetails(4).contains("sentry/Crash true"));

            InterfaceCrash crash = AgentManger.getInstance().getCrashPlugin("sentry");
            // User, tags, extras and breadcrumb are set before the reports, so they are attached
            // to the events sent afterwards.
            crash.setUserIdentifier("42");
            crash.setTags(new Hashtable<>(Collections.singletonMap("server", "s1")));
            crash.setCustomKey(new Hashtable<>(Collections.singletonMap("room", "r9")));
            crash.setCustomKeys(new Hashtable<>(Collections.singletonMap("gold", (Object) 120)));
            crash.addBreadcrumb("opened shop", "ui", "warn");
            // the game's reports: level 0 is debug, 1..5 info, warning, error, error, fatal
            for (int level = 0; level <= 5; level++) {
                KmsHelper.reportException(level, "E" + level, "report" + level, "msg" + level, "");
            }
            crash.reportMessage("hello sentry");
            Hashtable<String, String> user = new Hashtable<>();
            user.put("email", "a@b.c");
            user.put("vip", "1");
            crash.setUserInfo(user);
            crash.reportException(new IllegalStateException("bad state"));

            // Seven events: levels 1 to 5 (debug sends nothing), the message, and the exception.
            // The exception event has no message, which gives none -.
            List<JSONObject> events = sentryEvents(server, 7);
            List<String> seen = new ArrayList<>();
            for (JSONObject event : events) {
                JSONObject message = event.optJSONObject("message");
                seen.add(event.optString("level", "none") + " " + (message == null ? "-"
                        : message.optString("formatted", message.optString("message"))));
            }
            assertEquals(Arrays.asList("info report1", "warning report2", "error report3", "error report4",
                    "fatal report5", "info hello sentry", "none -"), seen);

            // Index 2 is the level-3 report: level 0 sent nothing, so index 0 is level 1.
            JSONObject report = events.get(2);
            JSONObject tags = report.getJSONObject("tags");
            // error.code comes from the report's first argument, server from setTags, and module,
            // channel and spm from the shipped config.
            assertEquals("E3 WolfClientLib s1 xiaomi shengji.xiaomi.1", tags.getString("error.code") + " "
                    + tags.getString("module.name") + " " + tags.getString("server") + " "
                    + tags.getString("app.channel") + " " + tags.getString("app.spm"));
            assertEquals("msg3", report.getJSONObject("extra").getString("error.message"));
            assertEquals("r9 120", report.getJSONObject("extra").getString("room") + " "
                    + report.getJSONObject("extra").getString("gold"));
            assertEquals("42", report.getJSONObject("user").getString("id"));
            JSONObject crumb = report.getJSONArray("breadcrumbs").getJSONObject(0);
            // The breadcrumb level given as warn is stored as warning.
            assertEquals("opened shop ui warning", crumb.getString("message") + " " + crumb.getString("category") + " "
                    + crumb.getString("level"));

            // Index 6 is the exception event, sent after setUserInfo: email becomes the user's
            // email and the other keys, such as vip, go under data.
            JSONObject thrown = events.get(6);
            JSONObject exception = thrown.getJSONObject("exception").getJSONArray("values").getJSONObject(0);
            assertEquals("IllegalStateException bad state", exception.getString("type") + " " + exception.getString("value"));
            assertEquals("[\"report_exception\",\"bad state\"]", thrown.getJSONArray("fingerprint").toString());
            assertEquals("a@b.c", thrown.getJSONObject("user").getString("email"));
            assertEquals("1", thrown.getJSONObject("user").getJSONObject("data").getString("vip"));
        } finally {
            // Closing Sentry keeps later tests' reports off this server. The DSN goes back to
            // empty, as in the shipped config, so later inits fail as test 1 expects.
            Sentry.close();
            if (devInfo != null) {
                devInfo.put("SentryDSN", "");
            }
            server.shutdown();
        }
    }

    @Test
    public void test3SentryStartsWhenTheHostDeclaresNoMetaData() throws Exception {
        AppBaseActivity game = GameStart.launch();
        GameStart.passCompliance();
        Hashtable<String, String> devInfo = PluginWrapper.getDeveloperInfo();
        devInfo.put("SentryDSN", "http://key@localhost:9/7");
        // The application's meta-data bundle is removed, so the init has to run with a null
        // bundle.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = null;
        // getInstance then builds a fresh manager, so the crash adapter is constructed under the
        // null meta-data instead of being reused.
        ReflectionHelpers.setStaticField(AgentManger.class, "mInstance", null); // no plug-in built yet
        try {
            game.initPlugin();
            GameStart.idle();
            assertTrue(AgentManger.getInstance().getCrashPlugin("sentry") instanceof com.belsalix.xsdk.sentry.CrashAdapter);
            assertTrue(lastDetails(4).contains("sentry/Crash true"));
        } finally {
            Sentry.close();
            devInfo.put("SentryDSN", "");
        }
    }

    @Test
    public void test4WeChatShareSendsRequestAndAnswersReachGame() throws Exception {
        GameStart.start();
        // 5 is the Lua handle the share results go to; they are read back as SENT.get(5).
        KmsHelper.setKmsShareListener(5);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();

        // The JSON fields reappear in the request extras checked below: scene 1, the text and the
        // title, with command type 2.
        KmsHelper.share("wechat", "{\"media_type\":0,\"scene\":1,\"text\":\"hello\",\"title\":\"t\"}");
        GameStart.idle();
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", request.getComponent().getClassName());
        assertEquals("2 1 hello t " + pkg, request.getIntExtra("_wxapi_command_type", 0) + " "
                + request.getIntExtra("_wxapi_sendmessagetowx_req_scene", 0) + " "
                + request.getStringExtra("_wxtextobject_text") + " " + request.getStringExtra("_wxobject_title") + " "
                + request.getStringExtra("_mmessage_appPackage"));
        // The request's SDK build is reused for the checksum check and for the answers, because
        // wxChecksum mixes it in.
        int build = request.getIntExtra("_mmessage_sdkVersion", 0);
        // Compared as strings because assertEquals on two byte arrays compares identity, not
        // contents.
        assertEquals(new String(wxChecksum(request.getStringExtra("_mmessage_content"), pkg, build)),
                new String(request.getByteArrayExtra("_mmessage_checksum")));

        // the WeChat app answers at the entry activity: success, denial, cancel; a forged answer is ignored
        wechatAnswers(build, 0, null, true);
        wechatAnswers(build, -4, "denied", true);
        wechatAnswers(build, -2, null, true);
        // The fourth answer's checksum is computed over other content, so it yields no fourth
        // message.
        wechatAnswers(build, 0, null, false);
        // Success gives code 0 with an empty msg; denial and cancel both give 10807001, denial
        // with [errCode]errStr and cancel with share cancel.
        assertEquals(Arrays.asList("{\"code\":0,\"msg\":\"\"}", "{\"code\":10807001,\"msg\":\"[-4]denied\"}",
                "{\"code\":10807001,\"msg\":\"share cancel\"}"), Cocos2dxLuaJavaBridge.SENT.get(5));
    }

    @Test
    public void test5PushMessageReachesGameAndGetPushMsgClearsIt() {
        AppBaseActivity game = GameStart.start();
        // 9 is the Lua handle for universal messages, read back as SENT.get(9).
        KmsHelper.setKmsUniversalListener(9);
        // Loading testpush adds a push plug-in, whose receive hands the message on for delivery.
        AgentManger.getInstance().loadPlugin("testpush/PushAdapter");
        ((PushAdapter) AgentManger.getInstance().getPushPlugin()).receive("daily gift");
        // Still null before idle: the delivery to Lua is posted to the looper.
        assertNull(Cocos2dxLuaJavaBridge.SENT.get(9));
        GameStart.idle();
        // every start of the game activity adds a push callback, so the earlier starts of this process repeat it
        assertEquals(Collections.singleton("{\"opcode\":\"push\",\"data\":{\"msg\":\"daily gift\"}}"),
                new HashSet<>(Cocos2dxLuaJavaBridge.SENT.get(9)));
        assertEquals("daily gift", game.getPushMsg());
        // getPushMsg hands out the stored message once, then an empty string.
        assertEquals("", game.getPushMsg());
    }

    @Test
    public void test6AnalyticsFromLuaReachTheRightPlugins() throws Exception {
        // ABIs and locale are set before start, because they feed the super properties checked in
        // received: abi, system_digits 64 and app_language zh-CN.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        Locale.setDefault(Locale.CHINA);
        MockWebServer receiver = new MockWebServer();
        receiver.start();
        Hashtable<String, String> devInfo = PluginWrapper.getDeveloperInfo();
        // ThinkingData is pointed at the local receiver; finally restores the old URL, or an empty
        // one if there was none.
        String url = devInfo.put("TDServerUrl", receiver.url("/td").toString());
        try {
            GameStart.start();
            for (String name : new String[]{"adjust", "umeng"}) {
                // The adjust and umeng adapters record into RecordingAnalytics.LOG under their
                // package names.
                AgentManger.getInstance().loadPlugin(name + "/AnalyticsAdapter");
            }
            GameStart.idle();
            // Cleared after idle, so the plug-ins' init traffic is gone and the set below holds
            // only the Lua calls.
            RecordingAnalytics.LOG.clear();

            AnalyticsHelper.login("u7");
            AnalyticsHelper.setDefaultProperties("{\"server\":\"s2\"}");
            AnalyticsHelper.logEvent("level_up", "{\"lvl\":3}");
            AnalyticsHelper.updateEventWithJsonString("bag", "b1", "{\"gold\":\"9\"}");
            AnalyticsHelper.logEventAdjust("purchase", "");
            // Calls reach only some plug-ins: umeng gets login, logEvent and the update event with
            // track_update added, while adjust gets only logEventAdjust. setDefaultProperties
            // shows in no plug-in log; it appears as default_properties in the ThinkingData
            // bodies.
            assertEquals(new TreeSet<>(Arrays.asList("umeng.login(u7)", "umeng.logEvent(level_up,{lvl=3})",
                    "umeng.logEvent(bag,{gold=9, track_update=b1})", "adjust.logEvent(purchase,{})")),
                    new TreeSet<>(RecordingAnalytics.LOG));

            // a share to an unknown platform: KMS events keep to analyticsSDK (thinkingdata, adjust); then a web page
            RecordingAnalytics.LOG.clear();
            // An unknown platform fails the share at once. The send and complete events reach
            // adjust as JSON strings, and umeng gets none.
            KmsHelper.share("nowhere", "{\"media_type\":0}");
            assertEquals(new TreeSet<>(Arrays.asList(
                    "adjust.logEventWithJsonString(kms_send_sharing," + SHARE_SENT + ")",
                    "adjust.logEventWithJsonString(kms_complete_sharing," + SHARE_DONE + ")")),
                    new TreeSet<>(RecordingAnalytics.LOG));
            KmsHelper.openUrlInApp2("http://localhost/page", 0);
            // openUrlInApp2 starts WebViewLandscape; setting it up from that intent runs the page
            // open, which accounts for both kms_open_webview events below.
            Robolectric.buildActivity(WebViewLandscape.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();

            // page is the common tail of both webview events. It includes the closing brace
            // because one event has category=KMS before it and the other nothing.
            String page = "kms_module_name=原生模块, kms_web_orientation=landscape, kms_web_script_language=java, "
                    + "kms_web_url=http://localhost/page}";
            // Six events in all: two Lua events, two share events and two webview events, each
            // carrying the login's user id u7.
            assertEquals(new TreeSet<>(Arrays.asList("level_up u7 {lvl=3}", "bag u7 {gold=9, track_update=b1}",
                    "kms_send_sharing u7 {kms_share_content_type=TEXT, kms_share_object=FRIENDS, kms_share_platform=nowhere}",
                    "kms_complete_sharing u7 {kms_error_reason=分享平台不存在, kms_is_success=false, "
                            + "kms_result_code=10807005, kms_share_platform=nowhere}",
                    "kms_open_webview u7 {" + page, "kms_open_webview u7 {category=KMS, " + page)),
                    received(receiver, 6));
        } finally {
            devInfo.put("TDServerUrl", url == null ? "" : url);
            receiver.shutdown();
        }
    }

    /**
     * The exact JSON strings adjust logs for the failed share, in the key order they are written
     * in, since LOG records them unchanged.
     */
    private static final String SHARE_SENT = "{\"kms_share_platform\":\"nowhere\",\"kms_share_object\":\"FRIENDS\","
            + "\"kms_share_content_type\":\"TEXT\"}";
    private static final String SHARE_DONE = "{\"kms_share_platform\":\"nowhere\",\"kms_is_success\":false,"
            + "\"kms_result_code\":10807005,\"kms_error_reason\":\"分享平台不存在\"}";

    @Test
    public void test7AdAndLinkingResultsReachGameAndCallbacksOnGLThread() {
        GameStart.start();
        AgentManger agent = AgentManger.getInstance();
        agent.loadPlugin("testads/AdsAdapter");
        agent.loadPlugin("testlinking/LinkingAdapter");
        // Engine calls made while loading are dropped, so only the two results below are counted.
        Cocos2dxEngine.CALLS.clear();
        final List<String> results = new ArrayList<>();
        // Plug-in callbacks are routed into results, tagged with the plug-in's class name.
        PluginWrapper.setCallback((plugin, code, result) -> results.add(plugin.getClass().getSimpleName() + " " + code + " " + result));

        AdsWrapper.onAdsResult(agent.getAdsPlugin("testads"), AdsWrapper.RESULT_CODE_AdsShown, "shown");
        LinkingWrapper.onLinkingResult(agent.getLinkingPlugin("testlinking"),
                LinkingWrapper.ACTION_ENTER_APPLICATION_SUCCESS, "entered");
        // Nothing happens synchronously: both results are posted and arrive only on the next idle.
        assertTrue(results.isEmpty() && Cocos2dxEngine.CALLS.isEmpty());
        GameStart.idle();
        // Only the ad result reaches the engine, as a native call with the adapter's class path,
        // code 2 and message. The linking result reaches only the callback.
        assertEquals(Collections.singletonList("AdsWrapper.nativeOnAdsResult(com/belsalix/xsdk/testads/AdsAdapter,2,shown)"),
                Cocos2dxEngine.CALLS);
        assertEquals(Arrays.asList("AdsAdapter 2 shown", "LinkingAdapter 3 entered"), results);
    }

    @Test
    public void test8SqliteRunsQueuedStatementsAtCreationAndLaterOnesAtOnce() {
        AppBaseActivity game = GameStart.start();
        XSDKSQLiteOpenHelper helper = XSDKSQLiteOpenHelper.getInstance(game, game.getFilesDir().getPath());
        // Before any open, createDb only queues statements; the missing file below shows nothing
        // has been written yet.
        helper.createDb("CREATE TABLE orders (id TEXT)");
        helper.createDb("CREATE TABLE skus (id TEXT)");
        assertFalse(new File(game.getFilesDir(), XSDKSQLiteOpenHelper.DATABASE_NAME).exists());

        // Opening creates the file and runs the queued statements; tables lists them
        // alphabetically.
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(Arrays.asList("orders", "skus"), tables(db));
        // Once the database is open, createDb runs at once against it.
        helper.createDb("CREATE TABLE users (id TEXT)");
        assertEquals(Arrays.asList("orders", "skus", "users"), tables(db));

        // the next launch (a new process) finds the file: statements queued before the open still run
        helper.close();
        // Close, then clear the singleton: getInstance builds a new helper over the existing file,
        // as a new process would.
        ReflectionHelpers.setStaticField(XSDKSQLiteOpenHelper.class, "instance", null);
        helper = XSDKSQLiteOpenHelper.getInstance(game, game.getFilesDir().getPath());
        // Queued before the reopen and still run when it opens, although the file already exists;
        // the tables from the first session remain.
        helper.createDb("CREATE TABLE IF NOT EXISTS scores (id TEXT)");
        db = helper.getWritableDatabase();
        assertEquals(Arrays.asList("orders", "scores", "skus", "users"), tables(db));
        helper.createDb("CREATE TABLE friends (id TEXT)");
        assertTrue(tables(db).contains("friends"));
    }

    // ---------------------------------------------------------------------------------------------

    /** The XsdkActionCallback the component registered (PluginWrapper keeps the callbacks). */
    private static XsdkActionCallback xsdk() throws Exception {
        // Reads PluginWrapper's private static mCallbacks by reflection and returns the first
        // XsdkActionCallback. Because it is registered once per process, it holds the details of
        // every start so far.
        Field field = PluginWrapper.class.getDeclaredField("mCallbacks");
        field.setAccessible(true);
        for (Object callback : (List<?>) field.get(null)) {
            if (callback instanceof XsdkActionCallback) {
                return (XsdkActionCallback) callback;
            }
        }
        throw new AssertionError("no XsdkActionCallback registered");
    }

    /** The last count xsdk_detail entries, as "name success [reason]". */
    private static TreeSet<String> lastDetails(int count) throws Exception {
        // xsdk_detail grows with every init in the process, so only the last count entries belong
        // to this start. For example, length 12 with count 4 reads indices 8 to 11. The TreeSet
        // removes report order, and trim drops the trailing space when there is no reason.
        JSONArray detail = xsdk().getXSDKInfos().getJSONArray("xsdk_detail");
        TreeSet<String> entries = new TreeSet<>();
        for (int i = detail.length() - count; i < detail.length(); i++) {
            JSONObject entry = detail.getJSONObject(i);
            entries.add((entry.getString("xsdk_detail.xsdk_name") + " " + entry.getBoolean("xsdk_detail.xsdk_is_success")
                    + " " + entry.optString("xsdk_detail.xsdk_error_reason")).trim());
        }
        return entries;
    }

    /**
     * The events that reached the ThinkingData receiver, as "event user_id {properties}"; each carries
     * the app id, the default properties set from Lua and the super properties of the plug-in's init.
     */
    private static TreeSet<String> received(MockWebServer receiver, int count) throws Exception {
        TreeSet<String> events = new TreeSet<>();
        for (int i = 0; i < count; i++) {
            // Waits up to 10 seconds per event; a null means fewer than count events arrived, and
            // the message says how many did.
            RecordedRequest request = receiver.takeRequest(10, TimeUnit.SECONDS);
            assertNotNull("only " + i + " events arrived", request);
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            // Every body must carry the same app id, the default properties set from Lua, and the
            // super properties from init and test6's ABI and locale setup.
            assertEquals("shengji {server=s2} {abi=arm64-v8a,armeabi-v7a, app_environment=production, "
                    + "app_host=http://localhost:8765, app_id=shengji, app_language=zh-CN, channel_name=xiaomi, "
                    + "spm=shengji.xiaomi.1, system_digits=64}", body.getString("app_id") + " "
                    + sorted(body.getJSONObject("default_properties")) + " " + sorted(body.getJSONObject("super_properties")));
            events.add(body.getString("event") + " " + body.getString("user_id") + " " + sorted(body.getJSONObject("properties")));
        }
        return events;
    }

    /**
     * Copies the object into a TreeMap so its toString lists keys alphabetically, e.g. {lvl=3};
     * values are kept as JSON returns them.
     */
    private static TreeMap<String, Object> sorted(JSONObject json) throws Exception {
        TreeMap<String, Object> map = new TreeMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }

    /**
     * Counts the entries under the PluginWrapper tag whose message is exactly the finish text.
     */
    private static int finishLogs() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PluginWrapper")) {
            count += item.msg.equals("XSDK init finish") ? 1 : 0;
        }
        return count;
    }

    /** The component view answers that it has started; the events it got so far are dropped. */
    private static void componentViewReady() {
        // The component module reports init success first; EMITTED is cleared afterwards, so
        // earlier events never mix into iapResults.
        ComponentService.getInstance().getCurrentReactContext().getNativeModule(ComponentReactJavaModule.class)
                .onViewInitSuccess(true);
        DeviceEventManagerModule.EMITTED.clear();
    }

    /** The IAP results the component view received, as "Ret Message". */
    private static List<String> iapResults() {
        List<String> results = new ArrayList<>();
        // Only XSDK_HANDLE_IAP_CALLBACK events count, each read as its Ret and Message fields.
        for (Map.Entry<String, Object> event : DeviceEventManagerModule.EMITTED) {
            if (event.getKey().equals("XSDK_HANDLE_IAP_CALLBACK")) {
                JavaOnlyMap args = (JavaOnlyMap) event.getValue();
                results.add(args.getInt("Ret") + " " + args.getString("Message"));
            }
        }
        return results;
    }

    /** Reads the envelopes sent to Sentry's endpoint until count events have arrived. */
    private static List<JSONObject> sentryEvents(MockWebServer server, int count) throws Exception {
        // Requests are read until count event payloads are collected. One envelope may hold
        // several items or none of type event, so the list can end up longer than count.
        List<JSONObject> events = new ArrayList<>();
        while (events.size() < count) {
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertNotNull("only " + events.size() + " events arrived", request);
            assertEquals("/api/7/envelope/", request.getPath());
            InputStream body = request.getBody().inputStream();
            // Gzip bodies are unpacked before the text is split into lines.
            if ("gzip".equals(request.getHeader("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = body.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // envelope header, then per item a header line and a payload line
            String[] lines = out.toString("UTF-8").split("\n");
            for (int i = 1; i + 1 < lines.length; i += 2) {
                if ("event".equals(new JSONObject(lines[i]).getString("type"))) {
                    events.add(new JSONObject(lines[i + 1]));
                }
            }
        }
        return events;
    }

    /** The WeChat app's answer to a share, sent to the manifest's entry activity alias. */
    @SuppressWarnings("unchecked")
    private static void wechatAnswers(int build, int errCode, String errStr, boolean goodChecksum) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The answer carries its own content and the WeChat package, and its checksum is built
        // over them, or over other content when goodChecksum is false.
        String content = "weixin://sendresp?appid=wx0000000000000000";
        Intent answer = new Intent().setComponent(new ComponentName(app, app.getPackageName() + ".wxapi.WXEntryActivity"))
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", build)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", wxChecksum(goodChecksum ? content : "forged", "com.tencent.mm", build))
                .putExtra("_wxapi_command_type", 2)
                .putExtra("_wxapi_baseresp_errcode", errCode)
                .putExtra("_wxapi_baseresp_errstr", errStr);
        // The answer targets the alias; its targetActivity names the class actually set up with
        // the intent.
        String target = app.getPackageManager().getActivityInfo(answer.getComponent(), 0).targetActivity;
        Robolectric.buildActivity((Class<? extends Activity>) Class.forName(target), answer).setup();
        GameStart.idle();
    }

    /** The checksum WeChat and the app put on their intents. */
    private static byte[] wxChecksum(String content, String pkg, int build) throws Exception {
        // Joins content, build and package with a fixed suffix and keeps characters 1 to 8. The
        // suffix alone is nine characters long, so the substring fits even for empty content.
        String source = (content + build + pkg + "mMcShCsTr").substring(1, 9);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8))) {
            // Masking with 0xff formats negative bytes as two lowercase hex digits instead of
            // sign-extending them.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static List<String> tables(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        // sqlite_master lists the tables; the android_% filter leaves out Android's metadata
        // table, and ORDER BY name gives the alphabetic lists the tests compare.
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ? ORDER BY name",
                new String[]{"table", "android_%"})) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }
}
