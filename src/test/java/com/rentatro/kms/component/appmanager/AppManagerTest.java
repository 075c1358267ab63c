/*
 * Drives the app manager end to end under Robolectric. Each test serves JSON files from a
 * MockWebServer, launches the game through GameStart and the compliance view, then waits for one
 * of three things: calls recorded by a proxy around the game's app-manager callback, events the
 * React views emitted, or Sentry envelopes posted to the same server. The dispatcher serves files
 * by the last path segment from the files map and logs each name in requested. newProcess nulls
 * the app manager's singleton fields and the FileProvider cache, so restart acts as a new process
 * over the same files directory. watchGameCallback must run after each launch, since it wraps
 * whichever callback is registered at that moment.
 */
package com.rentatro.kms.component.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.belsalix.gameclientlib3.AppBaseActivity;
import com.belsalix.gameclientlib3.GameStart;
import com.belsalix.gameclientlib3.KmsHelper;
import com.belsalix.xsdk.PluginWrapper;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.rentatro.kms.compliance.module.ComplianceReactJavaModule;
import com.rentatro.kms.component.AppManagerCallback;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.ErrorCode;
import com.rentatro.kms.component.NetSpeed;
import com.rentatro.kms.component.appmanager.DownloaderAndInstaller.Downloader;
import com.rentatro.kms.component.appmanager.appcontent.AppContentHelper;
import com.rentatro.kms.component.appmanager.appcontent.AppContentStruct;
import com.rentatro.kms.component.appmanager.applinks.AppLinks;
import com.rentatro.kms.component.appmanager.notice.NoticeService;
import com.rentatro.kms.component.appmanager.appcontent.AppContentTimerSettings;
import com.rentatro.kms.component.appmanager.remote.config.ABTestCallBack;
import com.rentatro.kms.component.appmanager.remote.config.RemoteConfig;
import com.rentatro.kms.component.appmanager.timer.TimerHelper;
import com.rentatro.kms.component.appmanager.timer.TimerRunType;
import com.rentatro.kms.component.module.ComponentReactJavaModule;
import com.rentatro.kms.core.CoreWrapper;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The app manager as ComponentService starts it (GameStart's chain). MockWebServer plays the
 * app-content server and Sentry; the game's app-manager callback (registered by KmsUtil.onCreate)
 * is watched through a proxy that hands every call on to it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    private MockWebServer server;
    /**
     * URL of /app-content on the server; serve builds the manifest URLs under it, and
     * startComponent hands it to the app manager as appContentUrl.
     */
    private String base;
    /**
     * File name to body. The dispatcher reads it on server threads, so a concurrent map lets a
     * test change content between fetches.
     */
    private final Map<String, String> files = new ConcurrentHashMap<>();
    /**
     * Names asked for, in arrival order, not counting Sentry posts; copy-on-write so the test
     * thread can read while server threads add.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    /**
     * Decoded bodies of posts under /api/, searched by awaitSentry.
     */
    private final List<String> sentry = new CopyOnWriteArrayList<>();
    /**
     * One entry per callback call: the method name at index 0, then the arguments in order, so
     * call[1] is the first argument; seen and await filter it by name.
     */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // These logs are static lists shared by every test in the JVM, so they are emptied before
        // each test.
        DeviceEventManagerModule.EMITTED.clear();
        Cocos2dxEngine.CALLS.clear();
        Cocos2dxLuaJavaBridge.SENT.clear();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                // The Sentry client derives its /api/ path from the DSN startComponent sets, so
                // these posts are events; each gets an empty 200 reply.
                if (path.startsWith("/api/")) {
                    sentry.add(body(request));
                    return new MockResponse();
                }
                // Lookup uses only the last segment, and the encoded path holds no query:
                // /app-content/shengji/project.manifest is looked up as project.manifest.
                String name = path.substring(path.lastIndexOf('/') + 1);
                requested.add(name);
                String file = files.get(name);
                // A name the test has not served gets a 404.
                return file == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(file);
            }
        });
        server.start();
        base = server.url("/app-content").toString();
        // Every test begins from fresh singletons, so no controller, downloader or cached config
        // carries over from the previous test.
        newProcess();
    }

    @After
    public void tearDown() throws Exception {
        // a download a test left unfinished is still watched; end it so it cannot reach the next test
        if (Downloader.getInstance().isDownloading) {
            Downloader.getInstance().stopWatchDownload();
        }
        // Net-speed watching runs on its own schedule, so it is stopped as well to keep it from
        // calling the callback after the test.
        NetSpeed.getInstance().stopWatchNetSpeed();
        server.shutdown();
    }

    @Test
    public void remoteConfigIsFetchedSavedReloadedFromDiskAndRefetched() throws Exception {
        // Version 1 with four keys: an int, a numeric string, a boolean whose default is false but
        // whose one condition holds for this app's channel, and a JSON object value.
        serve("1", new JSONArray().put(param("coins", 100)).put(param("ratio", "0.5"))
                .put(param("event_on", "false", "'appChannel'=='xiaomi'", "true"))
                .put(param("theme", new JSONObject().put("color", "red"))).toString(), "[]");
        AppBaseActivity game = start();
        await("onRemoteConfigSuccess", 1);
        AppManagerController c = AppManagerController.instance();
        assertEquals("100", c.getRemoteConfigString("coins"));
        assertEquals(100, c.getRemoteConfigInt("coins"));
        assertEquals(100L, c.getRemoteConfigLong("coins"));
        assertEquals(0.5, c.getRemoteConfigDouble("ratio"), 0);
        assertEquals(0.5f, c.getRemoteConfigFloat("ratio"), 0);
        // The condition matches, so its value true replaces the default false.
        assertTrue(c.getRemoteConfigBoolean("event_on"));
        assertEquals("red", ((JSONObject) c.getRemoteConfigObject("theme")).getString("color"));
        // Absent keys give typed empties (empty string, false, null) rather than throwing.
        assertEquals("", c.getRemoteConfigString("absent"));
        assertFalse(c.getRemoteConfigBoolean("absent"));
        assertNull(c.getRemoteConfigObject("absent"));
        // The fetched config is kept at app-content/remote_config.json under the files dir, and
        // the restart below reads it from there.
        String saved = new String(Files.readAllBytes(new File(game.getFilesDir(), "app-content/remote_config.json").toPath()));
        assertTrue(saved.contains("coins"));
        // Five requests in all: version.manifest, project.manifest and the three assets that serve
        // lists.
        waitFor("the other files", () -> requested.size() == 5);

        // the next start: the content version is unchanged, so only version.manifest is asked for
        requested.clear();
        restart();
        // The count is 2 because calls still holds the first start's success; the config reloaded
        // from disk reports success again.
        await("onRemoteConfigSuccess", 2);
        // Version 1 is unchanged, so the stored assets are used and only the manifest is fetched.
        assertEquals(Collections.singletonList("version.manifest"), requested);
        assertEquals(100, AppManagerController.instance().getRemoteConfigInt("coins"));

        // Serving version 2 and fetching again pulls the new config, so coins moves from 100 to
        // 200.
        serve("2", new JSONArray().put(param("coins", 200)).toString(), "[]");
        AppManagerController.instance().fetchRemoteFile();
        await("onRemoteConfigSuccess", 3);
        assertEquals(200, AppManagerController.instance().getRemoteConfigInt("coins"));
    }

    @Test
    public void remoteConfigConditionsFollowTheParserRules() throws Exception {
        // properties: appVersion 1.0.0, appChannel xiaomi, appId shengji, appSpm shengji.xiaomi.1, os android
        String[][] cases = {
                {"'appVersion'<'1.0.0'", "no"},
                {"'appVersion'=='1.0'", "yes"},            // only the segments both have are compared
                {"'appVersion'>='0.9.12'", "yes"},
                {"'appVersion'<'1.0.10'", "yes"},
                {"'appSpm' == 'shengji.xiaomi.1'", "yes"},  // spaces are dropped
                {"'appId'>'a'", "no"},                      // order operators don't compare text
                {"'country'=='cn'", "no"},                  // no such property
                {"'os'=='ios'or'appChannel'=='xiaomi'", "yes"},
                {"'os'=='android'and'appChannel'=='huawei'", "no"},
                {"'os'=='android'or'appId'=='x'and'appChannel'=='huawei'", "no"},  // left to right
                {"'country'=='cn'and'os'=='android'", "yes"},                      // skipped clause drops its connector
                {"'appVersion'>'0.31.0'", "yes"},           // segments are numbers, 31 as much as 1f
                {"'appId'=='shengji'or'appSpm'==''", "yes"},  // an empty last value
        };
        // Each case becomes key p<i> with default no and one condition giving yes, so reading the
        // key shows whether the parser judged that condition true.
        JSONArray config = new JSONArray();
        for (int i = 0; i < cases.length; i++) {
            config.put(param("p" + i, "no", cases[i][0], "yes"));
        }
        // Two conditions on one key: the first is false for this app and the second true, so the
        // result eq shows that a later match is used when an earlier one fails.
        config.put(param("channel", "none", "'appChannel'!='xiaomi'", "ne", "'appChannel'=='xiaomi'", "eq"));
        serve("1", config.toString(), "[]");
        start();
        await("onRemoteConfigSuccess", 1);
        for (int i = 0; i < cases.length; i++) {
            // The expression is the assertion message, so a failure names the case.
            assertEquals(cases[i][0], cases[i][1], AppManagerController.instance().getRemoteConfigString("p" + i));
        }
        assertEquals("eq", AppManagerController.instance().getRemoteConfigString("channel"));
    }

    @Test
    public void remoteConfigFailuresReachTheGameCallback() throws Exception {
        // The one entry is a string, not an object, so parsing fails with the analysis error.
        serve("1", "[\"not an entry\"]", "[]");
        AppBaseActivity game = start();
        assertEquals(ErrorCode.APP_MANAGER_REMOTE_CONFIG_ANALYSIS_ERROR, await("onRemoteConfigFailed", 1).get(0)[1]);

        // the next start finds the same content version but no saved remote config
        assertTrue(new File(game.getFilesDir(), "app-content/remote_config.json").delete());
        restart();
        // The second failure sits at index 1. The version is unchanged, so nothing is fetched, and
        // with the saved file gone the config is reported empty.
        assertEquals(ErrorCode.APP_MANAGER_REMOTE_CONFIG_EMPTY, await("onRemoteConfigFailed", 2).get(1)[1]);
        // Neither start may have reported success.
        assertTrue(seen("onRemoteConfigSuccess").isEmpty());
    }

    @Test
    public void noticesReportTheLatestActiveShowInTheViewAndConfirm() throws Exception {
        // Seconds. The latest notice is written in milliseconds, so the code must accept both
        // units.
        long now = System.currentTimeMillis() / 1000;
        // Four entries: an active one, one with no maintenance times, the active one that began an
        // hour after the first, and one that ended an hour ago; only latest is expected.
        serve("1", "[]", new JSONArray().put(notice("older", now - 7200, now + 3600))
                .put(new JSONObject().put("notice_id", "no maintenance").put("notice_begin_time", now - 7200)
                        .put("notice_end_time", now + 3600))
                .put(notice("latest", (now - 3600) * 1000, (now + 3600) * 1000))
                .put(notice("ended", now - 7200, now - 3600)).toString());
        start();
        // The callback's first argument is a map describing the notice that was chosen.
        Map<?, ?> info = (Map<?, ?>) await("onNoticeInfoCallBack", 1).get(0)[1];
        assertEquals("latest", info.get("notice_id"));
        assertEquals(true, info.get("is_success"));

        ComponentReactJavaModule view = componentView();
        // Once the view reports it is ready, the pending notice is emitted as a tip event.
        view.onViewInitSuccess(true);
        waitFor("NOTICE_NATIVE_TIP_SHOW", () -> !emitted("NOTICE_NATIVE_TIP_SHOW").isEmpty());
        assertEquals("latest", ((JavaOnlyMap) emitted("NOTICE_NATIVE_TIP_SHOW").get(0)).getString("notice_id"));
        view.noticeConfirm();
        assertEquals(1, seen("onNoticeConfirmCallback").size());

        // Version 2 holds only an ended notice, so the refetch reports a map holding just
        // is_success false.
        serve("2", "[]", new JSONArray().put(notice("ended", now - 7200, now - 3600)).toString());
        NoticeService.instance().fetch();
        assertEquals(Collections.singletonMap("is_success", false), await("onNoticeInfoCallBack", 2).get(1)[1]);
    }

    @Test
    public void downloadsReportProgressAndSuccessAndInstallThroughTheFileProvider() throws Exception {
        AppBaseActivity game = start();
        // Install permission is granted so the apk install below can start an activity.
        shadowOf(game.getPackageManager()).setCanRequestPackageInstalls(true);
        while (shadowOf(game).getNextStartedActivity() != null) {
            // only the install below counts
        }
        // The query and fragment are dropped when naming the file, so the destination is
        // table-1.2.zip.
        AppManagerController.instance().download(server.url("/apk/table-1.2.zip?sign=x#top").toString());
        ShadowDownloadManager.ShadowRequest zip = lastRequest(game);
        assertEquals("table-1.2.zip", new File(zip.getDestination().getPath()).getName());
        // 1024 of 2048 bytes gives 0.5, which the progress callback reports as the string 0.500.
        zip.setTotalSize(2048);
        zip.setBytesSoFar(1024);
        // The pending status is what the watch reports as the start.
        zip.setStatus(DownloadManager.STATUS_PENDING);
        await("onDownloadStart", 1);
        zip.setStatus(DownloadManager.STATUS_RUNNING);
        Map<?, ?> progress = (Map<?, ?>) await("onDownloadProgress", 1).get(0)[1];
        assertEquals(String.format("%.3f", 0.5), progress.get("progress"));
        zip.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(zip.getDestination().toString(), ((Map<?, ?>) await("onDownloadSuccess", 1).get(0)[1]).get("fileName"));
        // A zip is not installed, so no activity starts.
        assertNull(shadowOf(game).getNextStartedActivity());

        // the view opens the download view for an apk: it is downloaded and installed
        int progressed = seen("onDownloadProgress").size();
        ComponentReactJavaModule view = componentView();
        view.onViewInitSuccess(true);
        view.openDownloadView(server.url("/apk/shengji-2.0.apk").toString());
        GameStart.idle();
        assertFalse(emitted("APPMANAGER_OPEN_DOWNLOAD_VIEW").isEmpty());
        ShadowDownloadManager.ShadowRequest apk = lastRequest(game);
        apk.setStatus(DownloadManager.STATUS_RUNNING);
        await("onDownloadProgress", progressed + 1);
        List<Object> shown = emitted("APPMANAGER_DOWNLOAD_PROGRESS");
        // The view's latest progress event carries status 2 for the running apk.
        assertEquals(2, ((JavaOnlyMap) shown.get(shown.size() - 1)).getInt("status"));
        // The shadow download manager writes no file, so one is written at the destination for the
        // install to use.
        Files.write(new File(apk.getDestination().getPath()).toPath(), "apk".getBytes());
        apk.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        await("onDownloadSuccess", 2);
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install uses a FileProvider content URI under the external_files path rather than a
        // file URI.
        assertEquals("content://com.belsalix.app.shengji.fileprovider/external_files/shengji-2.0.apk",
                install.getData().toString());
    }

    @Test
    public void downloadErrorsReachTheGameAndTheStatistics() throws Exception {
        AppBaseActivity game = start();
        // Three bad requests: a URL ending in a slash, an install call with an empty second
        // argument, and an ftp URL opened from the view. Each is refused at once with the
        // resolve-URL code.
        AppManagerController.instance().download("https://localhost/files/");
        AppManagerController.instance().downloadWithInstall(server.url("/apk/a.apk").toString(), "");
        componentView().openDownloadView("ftp://localhost/a.apk");
        List<Object[]> failed = seen("onDownloadFailed");
        assertEquals(3, failed.size());
        for (Object[] call : failed) {
            assertEquals(ErrorCode.APP_MANAGER_RESOLVE_URL_FAILED, call[1]);
        }
        // At least two Sentry events carrying K10709003 must arrive.
        awaitSentry("K10709003", 2);

        AppManagerController.instance().download(server.url("/apk/b.apk").toString());
        // Marking the request failed makes the watch report a download failure as the fourth
        // failed call, and a Sentry event carrying K10709001.
        lastRequest(game).setStatus(DownloadManager.STATUS_FAILED);
        assertEquals(ErrorCode.APP_MANAGER_DOWNLOAD_FAILED, await("onDownloadFailed", 4).get(3)[1]);
        awaitSentry("K10709001", 1);
        Thread.sleep(500);  // the watch has stopped: one report; the next download runs
        assertEquals(4, seen("onDownloadFailed").size());
        AppManagerController.instance().download(server.url("/apk/c.apk").toString());
        ShadowDownloadManager.ShadowRequest next = lastRequest(game);
        // The new request is named c.apk, so the failed download did not hold the downloader back.
        assertEquals("c.apk", new File(next.getDestination().getPath()).getName());
        next.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // This test has had no success before, so one is enough.
        await("onDownloadSuccess", 1);
    }

    @Test
    public void installWithoutPermissionReportsInstallFailed() throws Exception {
        AppBaseActivity game = start();
        // Without install permission, the finished apk gives an install failure, and the download
        // success is still reported.
        shadowOf(game.getPackageManager()).setCanRequestPackageInstalls(false);
        AppManagerController.instance().downloadWithInstall(server.url("/apk/shengji-2.0.apk").toString());
        ShadowDownloadManager.ShadowRequest apk = lastRequest(game);
        Files.write(new File(apk.getDestination().getPath()).toPath(), "apk".getBytes());
        apk.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(ErrorCode.APP_MANAGER_INSTALL_FAILED, await("onInstallFailed", 1).get(0)[1]);
        await("onDownloadSuccess", 1);
    }

    @Test
    public void netSpeedReportsANumberAndAUnitUntilStopped() throws Exception {
        AppBaseActivity game = start();
        NetSpeed.getInstance().startWatchNetSpeed(game, ComponentService.getInstance().getAppManagerCallback(), 0, 20);
        // The second reading is awaited, so at least one reading follows the first.
        Object[] reading = await("onNetSpeedCallback", 2).get(1);
        assertEquals(0, reading[1]);     // Robolectric counts no traffic
        assertEquals("B/s", reading[2]);
        NetSpeed.getInstance().stopWatchNetSpeed();
        // The 100 ms pause lets any reading already in flight land; after that, the count must
        // stay the same for another 200 ms.
        Thread.sleep(100);
        int readings = seen("onNetSpeedCallback").size();
        Thread.sleep(200);
        assertEquals(readings, seen("onNetSpeedCallback").size());
    }

    @Test
    public void appLinksQueuedBeforeInitAreReplayedByInitAppManager() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("shengji://open?room=42"));
        Context app = RuntimeEnvironment.getApplication();
        // The link must resolve to AppBaseActivity, the activity built with it below.
        assertEquals(AppBaseActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        AppBaseActivity game = Robolectric.buildActivity(AppBaseActivity.class, link).setup().get();
        // Registers Lua listener 7; nothing has been sent to it before the component starts.
        KmsHelper.setKmsUniversalListener(7);
        assertNull(Cocos2dxLuaJavaBridge.SENT.get(7));
        startComponent(game);
        // The queued link's query becomes the data of one applinks message, sent only once the
        // component starts.
        assertEquals(Collections.singletonList("{\"opcode\":\"applinks\",\"data\":{\"room\":\"42\"}}"),
                Cocos2dxLuaJavaBridge.SENT.get(7));
    }

    @Test
    public void abTestLookupsEachGetTheirOwnVariantOrTheDefault() throws Exception {
        // Three keys, each tied to its own experiment with variants 1 and 2.
        serve("1", new JSONArray().put(abParam("banner", "classic", 1001, "wide", "compact"))
                .put(abParam("music", "on", 1002, "on", "off"))
                .put(abParam("speed", "slow", 1003, "slow", "fast")).toString(), "[]");
        JSONArray experiments = new JSONArray();
        // Experiments 1001 and 1002 target android and match; 1003 targets a channel this app does
        // not have.
        for (Object[] e : new Object[][]{{1001, "'os'=='android'"}, {1002, "'os'=='android'"}, {1003, "'appChannel'=='huawei'"}}) {
            experiments.put(new JSONObject().put("experiment_id", e[0])
                    .put("target_condition", new JSONArray().put(new JSONObject().put("condition_expr", e[1])).toString()));
        }
        files.put("abtest_experiments.json", experiments.toString());
        start();
        // The experiments file loads in the background; the private field that holds them shows
        // when all three are in.
        waitFor("the experiments", () -> ReflectionHelpers.<JSONArray>getField(RemoteConfig.getInstance(), "abTestExperiments").length() == 3);
        KmsHelper.login(false);
        JavaOnlyMap user = new JavaOnlyMap();
        for (String[] field : new String[][]{{"user_id", "1024"}, {"oauth_token", "tok-1"}, {"oauth_token_expire", "7200"}}) {
            user.putString(field[0], field[1]);
        }
        // The view reports a login with a user id, token and expiry.
        componentView().onLoginSuccessed(user);
        GameStart.idle();

        List<String> answers = new CopyOnWriteArrayList<>();
        AppManagerController.instance().getRemoteABTestObject("banner", abAnswer("banner", answers));
        AppManagerController.instance().getRemoteABTestObject("music", abAnswer("music", answers));
        // Reply 2 goes to banner (compact) and reply 1 to music (on).
        for (String variant : new String[]{"2", "1"}) {  // the view answers each lookup in turn
            JavaOnlyMap reply = new JavaOnlyMap();
            reply.putString("variant_id", variant);
            componentView().onGetVariantInfoSuccess(reply);
        }
        // No experiment of speed matches, so the default slow comes back with no variant reply.
        AppManagerController.instance().getRemoteABTestObject("speed", abAnswer("speed", answers)); // no experiment matches
        assertEquals(Arrays.asList("banner=compact", "music=on", "speed=slow"), answers);
    }

    @Test
    public void aMissingAppManagerConfigLeavesGetParamEmpty() throws Exception {
        start();
        // moduleParams is a shared object, so removing appManager must be undone in finally or
        // later tests lose their config.
        JSONObject moduleParams = ReflectionHelpers.<JSONObject>callStaticMethod(CoreWrapper.class, "getKmsPkgs")
                .getJSONObject("moduleParams");
        Object appManager = moduleParams.remove("appManager");
        try {
            ReflectionHelpers.setStaticField(AppManagerController.class, "paramMap", new JSONObject()); // as a new process has it
            restart();
            // With no appManager entry, a lookup yields an empty string instead of failing.
            assertEquals("", AppManagerController.getParam("appScheme"));
        } finally {
            moduleParams.put("appManager", appManager);
        }
    }

    @Test
    public void repeatedTimerTakesTheOffsetOutlivesAFailedRunAndKeepsOneChain() throws Exception {
        TimerHelper failing = new TimerHelper();
        TimerHelper replaced = new TimerHelper();
        try {
            AtomicInteger runs = new AtomicInteger();
            // The first run throws, and the test still needs a second run, which the one-second
            // offset schedules.
            failing.setConfigSettings(timerSettings(() -> {
                if (runs.incrementAndGet() == 1) {
                    throw new IllegalStateException("the first run fails");
                }
            }));
            waitFor("a second run one second after the first", () -> runs.get() >= 2);

            CountDownLatch running = new CountDownLatch(1);
            CountDownLatch returned = new CountDownLatch(1);
            // This run sleeps, so the reschedule below arrives while it is still running.
            replaced.setConfigSettings(timerSettings(() -> {
                running.countDown();
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException stopped) {
                    // the run ends early, as a run told to stop does
                } finally {
                    returned.countDown();
                }
            }));
            running.await();
            // Changing the timeout while a run is in progress reschedules the timer; the run then
            // ends early through the catch.
            replaced.setTempFetchTimeoutInSeconds(60);
            returned.await();
            Thread.sleep(300);
            // Once the run has returned and 300 ms have passed, exactly one run may be queued: the
            // old chain and the new one must not both be waiting.
            assertEquals("runs waiting", 1, ReflectionHelpers.<ScheduledThreadPoolExecutor>getField(replaced, "scheduledExecutor").getQueue().size());
        } finally {
            // Both executors are shut down even when an assertion fails, so their threads do not
            // outlive the test.
            failing.shutdown();
            replaced.shutdown();
        }
    }

    // ------------------------------ the game's start ------------------------------

    private AppBaseActivity start() throws Exception {
        AppBaseActivity game = GameStart.launch();
        startComponent(game);
        return game;
    }

    /**
     * Compliance, with appContentUrl pointed at the server once the config is read and before the
     * component starts, then the plug-ins (Sentry reports to the server).
     */
    private void startComponent(AppBaseActivity game) throws Exception {
        // Wrapped before compliance, so the component's first calls are recorded.
        watchGameCallback();
        // The DSN names the mock server's host and port, so Sentry events come back to the
        // dispatcher under /api/.
        PluginWrapper.getDeveloperInfo().put("SentryDSN", "http://key@" + server.url("/").host() + ":" + server.getPort() + "/1");
        GameStart.openCompliance();
        // The app manager then asks this server for version.manifest under base.
        CoreWrapper.getModuleParams("appManager").put("appContentUrl", base);
        ComplianceReactJavaModule compliance = GameStart.complianceView();
        compliance.onViewInitSuccess(true);
        // Passing compliance through the view is what lets the component start.
        compliance.preLaunchSuccessed();
        GameStart.idle();
        // Starting the plug-ins is what starts Sentry with the DSN set above.
        game.initPlugin();
        GameStart.idle();
    }

    /** A new process on the same device: the compliance pass is stored, files stay. */
    private void restart() throws Exception {
        newProcess();
        GameStart.launch();
        watchGameCallback();
        // The compliance pass is already stored, so initCompliance restarts the component without
        // the view.
        KmsHelper.initCompliance();
        GameStart.idle();
    }

    /** The app manager's singletons as a new process has them (the tests of a class share one JVM). */
    private static void newProcess() throws Exception {
        // Each class keeps its instance in a static field of its own type; nulling it means no
        // instance from the last test survives.
        Class<?>[] singletons = {AppManagerController.class, AppContentHelper.class, AppContentStruct.class,
                RemoteConfig.class, NoticeService.class, AppLinks.class, Downloader.class, NetSpeed.class};
        for (Class<?> type : singletons) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // FileProvider caches its path setup per authority; clearing the cache drops the entry
        // built for the previous activity.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Wraps the game's app-manager callback: each call is recorded, then handed on to it. */
    private void watchGameCallback() {
        // Captured once, so the proxy always hands calls to the callback that was registered at
        // this moment.
        final AppManagerCallback game = ComponentService.getInstance().getAppManagerCallback();
        ComponentService.getInstance().setAppManagerCallback((AppManagerCallback) Proxy.newProxyInstance(
                AppManagerCallback.class.getClassLoader(), new Class<?>[]{AppManagerCallback.class},
                (proxy, method, args) -> {
                    // Object methods such as hashCode are passed on but not recorded.
                    if (method.getDeclaringClass() != Object.class) {
                        Object[] call = new Object[1 + (args == null ? 0 : args.length)];
                        call[0] = method.getName();
                        if (args != null) {
                            System.arraycopy(args, 0, call, 1, args.length);
                        }
                        calls.add(call);
                    }
                    // The real callback's result is returned, so the game runs as it would without
                    // the proxy; Method.invoke wraps anything the callback throws.
                    return method.invoke(game, args);
                }));
    }

    // ------------------------------ the server's files ------------------------------

    private void serve(String version, String remoteConfig, String maintenance) throws Exception {
        // version.manifest points at project.manifest, which lists the three assets and the
        // package URL they are fetched from.
        files.put("version.manifest", new JSONObject().put("version", version)
                .put("remoteManifestUrl", base + "/shengji/project.manifest").toString());
        JSONObject assets = new JSONObject().put("remote_config.json", new JSONObject())
                .put("maintenance.json", new JSONObject()).put("abtest_experiments.json", new JSONObject());
        files.put("project.manifest", new JSONObject().put("version", version)
                .put("packageUrl", base + "/shengji").put("assets", assets).toString());
        files.put("remote_config.json", remoteConfig);
        files.put("maintenance.json", maintenance);
        // The experiments file is reset to an empty list; a test that needs experiments overwrites
        // it after serve.
        files.put("abtest_experiments.json", "[]");
    }

    /**
     * Conditions come as expression and value pairs: param("k", "no", "c", "yes") gives one
     * condition c with value yes. An odd count throws on the missing value.
     */
    private static JSONObject param(String name, Object defaultValue, String... conditions) throws Exception {
        JSONArray values = new JSONArray();
        for (int i = 0; i < conditions.length; i += 2) {
            values.put(new JSONObject().put("condition_expr", conditions[i]).put("value", conditions[i + 1]));
        }
        return new JSONObject().put("parameter_name", name).put("default_value", defaultValue)
                .put("condition_values", values).put("experiment_values", new JSONArray());
    }

    /** A key with one experiment of two variants (variant_id 1 and 2). */
    private static JSONObject abParam(String name, String defaultValue, int experiment, String one, String two) throws Exception {
        JSONArray variants = new JSONArray();
        for (Object[] v : new Object[][]{{1, one}, {2, two}}) {
            variants.put(new JSONObject().put("experiment_id", experiment).put("variant_id", v[0]).put("value", v[1]));
        }
        // Replaces the empty experiment list that param sets.
        return param(name, defaultValue).put("experiment_values", variants);
    }

    private static ABTestCallBack abAnswer(String key, List<String> answers) {
        // Adds key=value on success or key:code on failure, in the order answers arrive.
        return new ABTestCallBack() {
            @Override
            public void onSuccess(Object value) {
                answers.add(key + "=" + value);
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                answers.add(key + ":" + errCode);
            }
        };
    }

    /** Repeats every hour, offset by one second, so each run comes one second after the last. */
    private static AppContentTimerSettings timerSettings(Runnable run) throws Exception {
        HashMap<Object, Object> function = new HashMap<>();
        // The execute function is a target object and a method to invoke on it reflectively, here
        // Runnable.run.
        function.put("object", run);
        function.put("method", Runnable.class.getMethod("run"));
        AppContentTimerSettings.Builder builder = new AppContentTimerSettings.Builder().setFetchTimeoutInSeconds(3600)
                .setExecuteFunction(function).setTimerRunType(TimerRunType.repeated);
        builder.setFetchTimeoutDiff(1);
        return builder.build();
    }

    private static JSONObject notice(String id, long begin, long end) throws Exception {
        // Every notice built here has maintenance times; the one without them is built by hand in
        // the test.
        return new JSONObject().put("notice_id", id).put("notice_begin_time", begin).put("notice_end_time", end)
                .put("maintain_begin_time", 1).put("maintain_end_time", 2);
    }

    private static String body(RecordedRequest request) {
        try {
            InputStream in = request.getBody().inputStream();
            // Sentry may compress envelopes, as Content-Encoding shows; anything unreadable counts
            // as empty, so it never matches.
            if ("gzip".equals(request.getHeader("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    // ------------------------------ what the app did ------------------------------

    private ComponentReactJavaModule componentView() {
        // The component's current React context must exist, so this works only once the component
        // has started.
        return ComponentService.getInstance().getCurrentReactContext().getNativeModule(ComponentReactJavaModule.class);
    }

    private static ShadowDownloadManager.ShadowRequest lastRequest(AppBaseActivity game) {
        // The newest request is the last in the shadow's list, so this lookup must follow the
        // download call before another one is made.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE));
        return shadowOf(downloads.getRequest(downloads.getRequestCount() - 1));
    }

    private List<Object[]> seen(String name) {
        List<Object[]> seen = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                seen.add(call);
            }
        }
        return seen;
    }

    private static List<Object> emitted(String name) {
        List<Object> data = new ArrayList<>();
        // The static list is copied first because other threads may add to it while it is read.
        for (Map.Entry<String, Object> event : new ArrayList<>(DeviceEventManagerModule.EMITTED)) {
            if (event.getKey().equals(name)) {
                data.add(event.getValue());
            }
        }
        return data;
    }

    /** Bounded waits: the app works on OkHttp, executor and timer threads. */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds and runs GameStart.idle on each pass, so work
        // posted to the main looper happens. On timeout it fails with the given text.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            GameStart.idle();
        }
    }

    private List<Object[]> await(String name, int count) throws InterruptedException {
        // The count is a running total for the test, since earlier calls with the same name stay
        // in calls.
        waitFor(name, () -> seen(name).size() >= count);
        return seen(name);
    }

    private void awaitSentry(String code, int count) throws InterruptedException {
        waitFor("Sentry event " + code, () -> {
            int found = 0;
            for (String envelope : sentry) {
                // An envelope counts only if it holds both the code and UpdateAppFailed.
                found += envelope.contains(code) && envelope.contains("UpdateAppFailed") ? 1 : 0;
            }
            return found >= count;
        });
    }
}
