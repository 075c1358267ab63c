/*
 * Runs the logging library end to end under Robolectric by driving the game's own start sequence,
 * then checking what comes out: log files in the app's files directory, calls seen by the crash
 * plug-ins and the engine, broadcasts, Sentry envelopes and the logcat dialog's list. Tests start
 * the game through start, startGame or restart, write records through KmsHelper or a LogdogService
 * logger, and call drainLogs before reading any file, because records are written on the async log
 * processor. The static helpers and LINK_ON are also used by NativeCrashChild in a separate JVM.
 * The only state reset per test is the two CALLS lists, in clear.
 */
package com.rentatro.kms.logdog;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalix.gameclientlib3.AppBaseActivity;
import com.belsalix.gameclientlib3.GameStart;
import com.belsalix.gameclientlib3.KmsHelper;
import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.PluginWrapper;
import com.belsalix.xsdk.logdogtest.CrashRecorder;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.rentatro.kms.compliance.logdog.ComplianceAttribute;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.logdog.ComponentAttribute;
import com.rentatro.kms.component.module.ComponentReactJavaModule;

import io.sentry.Sentry;
import okhttp3.mockwebserver.MockWebServer;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

/**
 * Logdog: logging, export, native and Java crash capture, the logcat viewer and
 * statistics, each through the game's start (CoreWrapper.initKMSModules runs
 * LogdogService.initLogdogService). The methods share the logdog singletons of one process, as
 * the runs of one game process do. Crash plug-ins: the test ones of CrashRecorder ("sentry" and
 * "other") are handed to the program after the game has started its own, except in the Java crash
 * test, which runs the shipped Sentry plug-in against a MockWebServer DSN.
 */
@RunWith(RobolectricTestRunner.class)
public class LogdogTest {
    /**
     * The link that switches logging on; launch turns it into an ACTION_VIEW intent for the
     * activity.
     */
    static final String LINK_ON = "shengji://logdog?enableLogdog=true";
    /**
     * The single element is never set, so every read of sNone[0].length() throws
     * NullPointerException.
     */
    private static String[] sNone = new String[1]; // read in a hot loop: the VM's implicit null checks

    /**
     * Runs before each test; tests compare whole CALLS lists, so calls left over from an earlier
     * test would break those comparisons.
     */
    @Before
    public void clear() {
        Cocos2dxEngine.CALLS.clear();
        CrashRecorder.CALLS.clear();
    }

    /** The game's start, then the test crash plug-ins. */
    static void start(String link) {
        // The game starts first, so the CrashRecorder plug-ins are added after the ones it loads
        // itself.
        startGame(link);
        // Loaded by a path-like name; the nested class is named with the binary "$Other" form.
        AgentManger.getInstance().loadPlugin("logdogtest/CrashRecorder");
        AgentManger.getInstance().loadPlugin("logdogtest/CrashRecorder$Other");
    }

    /** The game's start; with a link, Android starts the game through that app link. */
    private static void startGame(String link) {
        // Order is launch, passCompliance, initPlugin, then idle; restart skips both
        // passCompliance and initPlugin.
        AppBaseActivity game = launch(link);
        GameStart.passCompliance();
        game.initPlugin();
        GameStart.idle();
    }

    /** A later run of the game in this process: compliance was passed before. */
    static void restart(String link) {
        // No initPlugin here, so the plug-ins loaded by the first start are the ones that keep
        // receiving calls.
        launch(link);
        KmsHelper.initCompliance();
        GameStart.idle();
    }

    private static AppBaseActivity launch(String link) {
        // Without a link the game's own launch is used; with one, Robolectric runs the full
        // create-to-resume setup on an activity whose intent carries the parsed link.
        return link == null ? GameStart.launch() : Robolectric.buildActivity(AppBaseActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    /** Waits until the log tasks queued so far have run. */
    static void drainLogs() throws InterruptedException {
        // The countdown task is queued behind every earlier log task, so its run means they have
        // run, as long as the processor takes tasks in queue order; the 60 second limit turns a
        // stuck writer into a failed assertion instead of a hang.
        CountDownLatch done = new CountDownLatch(1);
        AsyncLogProcessor.getInstance().addLogTask(done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    private static String file(String name) {
        // Reads the named file from the application's files directory, where the log files are
        // kept.
        return FileUtils.readFromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), name));
    }

    /** The records of the log file of module, without their time (checked here), the last count. */
    private static List<String> records(String module, int count) throws Exception {
        // Records are separated by CRLF, each one JSON; the time is checked against the yyyy-MM-dd
        // HH:mm:ss shape and then removed, so the strings can be compared exactly.
        List<String> out = new ArrayList<>();
        for (String text : file("KMS_logdog").split("\r\n")) {
            JSONObject record = new JSONObject(text);
            assertTrue(text, record.getString("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            record.remove("time");
            if (module.equals(record.getString("module"))) {
                out.add(record.toString());
            }
        }
        // Keeps only the last count matches, for example 8 matches with count 6 give entries 2 to
        // 7; with fewer matches than count, max(0, ...) returns all of them.
        return out.subList(Math.max(0, out.size() - count), out.size());
    }

    @Test
    public void debuggableAppLogsJsonRecordsOfEveryFormToItsFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Marks the installed package debuggable through the shadow package manager before start,
        // so the start reads the flag.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The link first switches logging off, so the debuggable plain restart that follows is
        // what turns it back on.
        start("shengji://logdog?enableLogdog=false");
        restart(null); // a plain start of the debuggable app turns logging on
        // Levels 0 to 5 come out as debug, info, warning, error, verbose and fault, in that order;
        // level 4, for example, gives "verbose".
        for (int level = 0; level <= 5; level++) {
            KmsHelper.logdog(level, "lua " + level);
        }
        // Each call below uses a different argument form; the expected list at the end shows how
        // each form becomes record keys.
        LogdogInterface shop = LogdogService.getInstance().createLogdog("shop");
        shop.log(LogdogLevel.LEVELDEBUG, new JSONObject().put("form", "json"));
        // A JSONArray is spread into numbered keys, message0 and message1.
        shop.log(LogdogLevel.LEVELINFO, new JSONArray().put("array").put(2));
        // A plain string goes under the key "message".
        shop.log(LogdogLevel.LEVELWARNING, "string");
        HashMap<String, Object> map = new HashMap<>();
        map.put("form", Arrays.asList("map", 1));
        shop.log(LogdogLevel.LEVELERROR, map);
        // A List goes under the key "list"; the nested map inside it stays a JSON object.
        shop.log(LogdogLevel.LEVELVERBOSE, Arrays.<Object>asList("list", Collections.singletonMap("k", "v")));
        Hashtable<String, Object> table = new Hashtable<>();
        // A String array inside a Hashtable comes out as a JSON array.
        table.put("form", new String[]{"table"});
        shop.log(LogdogLevel.LEVELFAULT, table);
        drainLogs();

        // lua.size() equals the loop index, so the third pass builds "lua 2" at level "warning",
        // matching the level numbers logged above.
        List<String> lua = new ArrayList<>();
        for (String level : new String[]{"debug", "info", "warning", "error", "verbose", "fault"}) {
            lua.add("{\"message\":\"lua " + lua.size() + "\",\"module\":\"WolfClientLib\",\"level\":\"" + level + "\"}");
        }
        // Lua logs from KmsHelper are filed under the module WolfClientLib.
        assertEquals(lua, records("WolfClientLib", 6));
        assertEquals(Arrays.asList(
                "{\"form\":\"json\",\"module\":\"shop\",\"level\":\"debug\"}",
                "{\"message0\":\"array\",\"message1\":2,\"module\":\"shop\",\"level\":\"info\"}",
                "{\"message\":\"string\",\"module\":\"shop\",\"level\":\"warning\"}",
                "{\"form\":[\"map\",1],\"module\":\"shop\",\"level\":\"error\"}",
                "{\"list\":[\"list\",{\"k\":\"v\"}],\"module\":\"shop\",\"level\":\"verbose\"}",
                "{\"form\":[\"table\"],\"module\":\"shop\",\"level\":\"fault\"}"), records("shop", 6));
    }

    @Test
    public void appLinkTurnsLoggingOnAndOff() throws Exception {
        // The switch state carries over across restarts: logging that was off stays off on a plain
        // restart and is only turned on by LINK_ON.
        start("shengji://logdog?enableLogdog=false");
        KmsHelper.logdog(1, "off by link");
        restart(null);
        KmsHelper.logdog(1, "plain run");
        restart(LINK_ON);
        KmsHelper.logdog(1, "on by link");
        WritableMap viewLog = Arguments.createMap();
        viewLog.putString("operation", "view on by link");
        // Goes through the compliance view logger that the game created at the first start, not
        // through KmsHelper.
        GameStart.complianceView().log(viewLog);
        drainLogs();
        String log = file("KMS_logdog");
        assertTrue(log.contains("\"on by link\""));
        // the compliance logger, made before the first start's switch, follows it too
        assertTrue(log.contains("\"initComplianceService\"") && log.contains("\"view on by link\""));
        assertFalse(log.contains("\"off by link\""));
        assertFalse(log.contains("\"plain run\""));
    }

    @Test
    public void exportLinkWritesPreviousRunsLogToDownloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        start(LINK_ON);
        KmsHelper.logdog(1, "before export");
        drainLogs();
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // ShadowContentResolver gives the first insert row id 1, so the export's output stream for
        // that row is captured in exported.
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), exported);

        // Only one insert into Downloads is expected, with a relative path, a text MIME type and a
        // display name built from the date and time.
        restart("shengji://logdog?exportLastFile=true");
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals("Download/Rentatro", values.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals("text/plain", values.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertTrue(values.getAsString(MediaStore.Downloads.DISPLAY_NAME)
                .matches("logdog\\(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\)\\.txt"));
        assertTrue(exported.toString("UTF-8").contains("\"before export\""));
        // the toast names the folder the file is in
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Download/Rentatro查看"));
    }

    @Test
    public void fullLogRollsOverToTempFileAndNextRunKeepsBoth() throws Exception {
        // Logging is switched on by link, so every record below is written.
        start(LINK_ON);
        KmsHelper.logdog(1, "before full");
        // over the log file's 50 MB at once
        List<Object> big = new ArrayList<>(Collections.nCopies(540, "x".repeat(100_000)));
        LogdogService.getInstance().createLogdog("big").log(LogdogLevel.LEVELINFO, big);
        KmsHelper.logdog(1, "after full");
        drainLogs();
        // The full file moves to KMS_tempLogdog along with the large record, and KMS_logdog starts
        // empty, so "after full" is the first record in it. The large record is checked with ": "
        // spacing, unlike the compact records elsewhere.
        String temp = file("KMS_tempLogdog");
        assertTrue(temp.contains("\"before full\"") && temp.contains("\"module\": \"big\""));
        String log = file("KMS_logdog");
        assertTrue(log.contains("\"after full\"") && !log.contains("\"before full\""));

        // After the restart, KMS_lastLogdog holds both files, the temp one first, so "before full"
        // comes before "after full".
        restart(null);
        String last = file("KMS_lastLogdog");
        assertTrue(last.indexOf("\"before full\"") >= 0
                && last.indexOf("\"before full\"") < last.indexOf("\"after full\""));
    }

    @Test
    public void nativeSignalReportsLastWordsToPluginsAndEndsProcessWithSignalNumber() throws Exception {
        start(LINK_ON);
        // this process runs on with the handlers installed: the VM's own SIGSEGV use and GC
        int caught = 0;
        // Every pass throws NullPointerException, so caught reaching 200,000 shows each fault came
        // back as a Java exception and the process kept running.
        for (int i = 0; i < 200_000; i++) {
            try {
                caught += sNone[0].length();
            } catch (NullPointerException e) {
                caught++;
            }
        }
        System.gc();
        assertEquals(200_000, caught);

        List<String> cmd = new ArrayList<>();
        // The child uses the same java binary, JVM arguments and classpath, and runs
        // NativeCrashChild through JUnitCore's main.
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"),
                JUnitCore.class.getName(), NativeCrashChild.class.getName()));
        File out = File.createTempFile("logdog-child", ".txt");
        out.deleteOnExit();
        // stderr is merged into the temp file, so everything the child printed can be read back
        // and shown in failure messages.
        Process child = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        assertTrue(child.waitFor(180, TimeUnit.SECONDS));
        String printed = new String(Files.readAllBytes(out.toPath()), UTF_8);
        // Exit status 11 is SIGSEGV's signal number; the child's output is the assertion message.
        assertEquals(printed, 11, child.exitValue());
        // Each search starts where the previous one matched, so the four markers must appear in
        // order: the last-words breadcrumb, the logged message inside it, the fatal nativeCrash
        // breadcrumb, then the report.
        int lastWords = printed.indexOf("plugin sentry.addBreadcrumb({");
        int lastWord = printed.indexOf("\"message\": \"last words\"", lastWords);
        int crashed = printed.indexOf("plugin sentry.addBreadcrumb(|nativeCrash|fatal)", lastWord);
        int reported = printed.indexOf("plugin sentry.reportException(java.lang.Exception: SIGSEGV)", crashed);
        assertTrue(printed, lastWords >= 0 && lastWord > 0 && crashed > 0 && reported > 0);
        assertTrue(printed, printed.contains("plugin other.reportException(java.lang.Exception: SIGSEGV)"));
        assertTrue(printed, printed.contains("engine AppBaseActivity.nativeAppCrashed(,,)"));
        assertTrue(printed, printed.contains("broadcast " + LastWords.CRASH_BROADCAST));
    }

    @Test
    public void uncaughtExceptionReachesSentryOnceWithItsLastWordsThenPreviousHandler() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        Hashtable<String, String> developerInfo = PluginWrapper.getDeveloperInfo();
        // The DSN points Sentry at the mock server on its port, with key "key" and project 1.
        developerInfo.put("SentryDSN", "http://key@localhost:" + server.getPort() + "/1");
        // a fresh process: the handler there before logdog starts is the previous one
        ReflectionHelpers.setField(LogdogService.getInstance(), "globalCrashHandler", new GlobalCrashHandler());
        List<String> previous = new ArrayList<>();
        // Records the thread name, the message and Sentry's last event id when it runs, so the
        // test can check that the event was captured before this handler was called.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.add(thread.getName() + " "
                + e.getMessage() + " " + Sentry.getLastEventId()));
        List<JSONObject> events = new ArrayList<>();
        try {
            // startGame, not start, so only the shipped Sentry plug-in is loaded and no
            // CrashRecorder plug-in.
            startGame(LINK_ON);
            // 25 records are logged and the event is expected to carry only the last 20, words 5
            // to 24.
            for (int i = 0; i < 25; i++) {
                KmsHelper.logdog(1, "word " + i);
            }
            drainLogs();
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "worker");
            worker.start();
            // The uncaught exception goes through the default handler on the worker thread; join
            // waits until that handling has finished.
            worker.join();
            Sentry.close(); // sends what is queued
            // Takes every request the server received; each body is gzip-compressed and parsed as
            // an envelope.
            for (int n = server.getRequestCount(); n > 0; n--) {
                // envelope header, then per item a header line and a payload line
                String[] lines = new String(new GZIPInputStream(server.takeRequest().getBody().inputStream())
                        .readAllBytes(), UTF_8).split("\n");
                // i walks the item headers at odd lines; the payload after a header of type event
                // is the event JSON.
                for (int i = 1; i + 1 < lines.length; i += 2) {
                    if ("event".equals(new JSONObject(lines[i]).getString("type"))) {
                        events.add(new JSONObject(lines[i + 1]));
                    }
                }
            }
        } finally {
            // Runs even if something inside fails: puts the DSN back to empty and stops the server
            // before later tests.
            developerInfo.put("SentryDSN", "");
            server.shutdown();
        }
        assertEquals(1, events.size());
        JSONObject event = events.get(0);
        JSONObject exception = event.getJSONObject("exception").getJSONArray("values").getJSONObject(0);
        assertEquals("IllegalStateException boom", exception.getString("type") + " " + exception.getString("value"));
        List<String> lastWords = new ArrayList<>();
        JSONArray crumbs = event.getJSONArray("breadcrumbs");
        for (int i = 0; i < crumbs.length(); i++) {
            JSONObject crumb = crumbs.getJSONObject(i);
            if ("logdog".equals(crumb.getString("category"))) {
                // Each logdog breadcrumb's message is itself a JSON record; its "message" field is
                // the logged word.
                lastWords.add(new JSONObject(crumb.getString("message")).getString("message"));
            }
        }
        assertEquals(20, lastWords.size());
        // 25 words minus the 20 kept gives "word 5" as the first one.
        assertEquals("word 5 word 24", lastWords.get(0) + " " + lastWords.get(19));
        // the previous handler runs after the event was captured
        assertEquals(Collections.singletonList("worker boom " + event.getString("event_id")), previous);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> LastWords.CRASH_BROADCAST.equals(i.getAction())));
    }

    @Test
    public void logcatDialogListsFiltersClearsAndCloses() throws Exception {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 13; i++) {
            // Per i there are three lines: Shop error "sold", Shop info "browse" (pid 100), and
            // Bank info "count" (pid 200), 13 of each.
            lines.append(String.format("01-02 03:04:05.%03d   100   101 E Shop: sold %d\n", i, i))
                    .append(String.format("01-02 03:04:05.%03d   100   101 I Shop: browse %d\n", i, i))
                    .append(String.format("01-02 03:04:05.%03d   200   201 I Bank: count %d\n", i, i));
        }
        // Written to the path in the LOGCAT_FILE environment variable before the game starts.
        Files.write(Paths.get(System.getenv("LOGCAT_FILE")), lines.toString().getBytes(UTF_8));
        start(null);

        // The tag given here fills the tag filter field, as the assertion on tag shows.
        LogdogService.getInstance().showLogcatDialog("Shop");
        GameStart.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LogcatDialog && dialog.isShowing());
        RecyclerView list = dialog.findViewById(R.id.logcat_recycler_view);
        EditText tag = dialog.findViewById(R.id.filter_edit_text);
        EditText content = dialog.findViewById(R.id.content_filter_edit_text);
        Spinner level = dialog.findViewById(R.id.level_spinner);
        assertEquals("Shop", tag.getText().toString());
        // 26 is the 13 "sold" and 13 "browse" Shop lines; lines are shown in file order, with the
        // tag padded before the colon.
        List<String> shown = awaitShown(list, 26);
        assertEquals(26, shown.size());
        assertTrue(shown.stream().allMatch(s -> s.contains(" Shop ")));
        assertTrue(shown.get(0).endsWith(" E Shop    : sold 0") && shown.get(1).endsWith(" I Shop    : browse 0"));

        tag.setText("Bank");
        dialog.findViewById(R.id.apply_filter_button).performClick();
        // A new tag only takes effect when the apply button is clicked.
        assertEquals(13, awaitShown(list, 13).stream().filter(s -> s.contains(" I Bank ")).count());

        tag.setText("Shop");
        level.setSelection(4); // Error
        // Runs the main looper long enough for the spinner's posted selection to reach the dialog
        // before apply is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        dialog.findViewById(R.id.apply_filter_button).performClick();
        assertEquals(13, awaitShown(list, 13).stream().filter(s -> s.contains(" E Shop ")).count());

        tag.setText("");
        content.setText("sold 7");
        dialog.findViewById(R.id.apply_filter_button).performClick();
        // Read straight away, with no wait, so the content filter has to take effect within the
        // click.
        assertEquals(1, shown(list).size());
        assertTrue(shown(list).get(0).endsWith(" E Shop    : sold 7"));

        dialog.findViewById(R.id.clear_button).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        dialog.findViewById(R.id.close_button).performClick();
        assertFalse(dialog.isShowing());
        // the filter restarts above leave no batch loop running once the viewer is closed
        for (int i = 0; i < 100 && batchLoops() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, batchLoops());

        // opened again, with another tag: logcat runs again for it
        LogdogService.getInstance().showLogcatDialog("Bank");
        GameStart.idle();
        Dialog reopened = ShadowDialog.getLatestDialog();
        assertTrue(reopened.isShowing());
        assertEquals("Bank", ((EditText) reopened.findViewById(R.id.filter_edit_text)).getText().toString());
        RecyclerView bank = reopened.findViewById(R.id.logcat_recycler_view);
        assertEquals(13, awaitShown(bank, 13).stream().filter(s -> s.contains(" I Bank ")).count());
        reopened.findViewById(R.id.close_button).performClick();
    }

    private static long batchLoops() {
        // Counts live threads with a stack frame from a lambda inside startBatchUpdateTask; javac
        // names such lambdas lambda$startBatchUpdateTask$N.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getMethodName().startsWith("lambda$startBatchUpdateTask"))).count();
    }

    /** Waits for count lines, then returns them as the list shows them. */
    private static List<String> awaitShown(RecyclerView list, int count) throws InterruptedException {
        // Polls for up to 200 × 50 ms = 10 seconds and idles the game each pass so posted adapter
        // updates are applied. Whatever is shown is returned even if count was not reached, so the
        // caller's assertion reports the shortfall.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() < count; i++) {
            Thread.sleep(50);
            GameStart.idle();
        }
        return shown(list);
    }

    @SuppressWarnings("unchecked")
    private static List<String> shown(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Makes and binds a fresh holder for each position, so the text is read without
            // needing the RecyclerView's layout; item views are expected to be TextViews.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            out.add(((TextView) holder.itemView).getText().toString());
        }
        return out;
    }

    @Test
    public void luaReportedExceptionsReachSentryAsEventsWithTagsAndErrorCode() {
        start(null);
        // Level 5 gives fatal and level 3 gives error. A missing name becomes "error.code:" plus
        // the code, and the message goes under error.message. The third call, at level 1 with no
        // code, sends no event.
        KmsHelper.reportException(5, "E42", "pay failed", "timeout", "extra");
        KmsHelper.reportException(3, "E7", "", "no name", "");
        KmsHelper.reportException(1, "", "dropped", "no code", "");
        String tags = "error.code=%s, module.name=WolfClientLib, module.version=3.11.2";
        assertEquals(Arrays.asList(
                "sentry.sendEvent(pay failed|fatal|{error.message=timeout}|{" + String.format(tags, "E42") + "})",
                "sentry.sendEvent(error.code:E7|error|{error.message=no name}|{" + String.format(tags, "E7") + "})"),
                CrashRecorder.CALLS.stream().filter(c -> c.contains("WolfClientLib")).collect(Collectors.toList()));
    }

    @Test
    public void messagesExceptionsBreadcrumbsAndUserInfoReachThePlugins() {
        start(null);
        LogdogService logdog = LogdogService.getInstance();
        logdog.reportMessage("hello");
        logdog.reportException(new Exception("bad"));
        logdog.addBreadcrumb("step", "ui", "warning");
        // Of the calls below, the message and the Hashtable user info reach both plug-ins. The
        // exception, the breadcrumb and the single key/value go only to sentry, and the key/value
        // is merged into the id already set there.
        StatisticsClient client = new StatisticsClient();
        Hashtable<String, String> user = new Hashtable<>();
        user.put("id", "7");
        client.setUserInfo(user);
        client.setUserInfo("name", "Ann");
        // the game's login, answered by the component view: KmsUtil sets the user id
        KmsHelper.login(false);
        GameStart.idle();
        WritableMap login = Arguments.createMap();
        login.putString("user_id", "42");
        login.putString("oauth_token", "token");
        login.putString("oauth_token_expire", "3600");
        ComponentService.getInstance().getCurrentReactContext().getNativeModule(ComponentReactJavaModule.class)
                .onLoginSuccessed(login);

        // Sorted, because the assertion checks which calls each plug-in got, not their order
        // across plug-ins.
        List<String> calls = CrashRecorder.CALLS.stream().sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList(
                "other.reportMessage(hello)",
                "other.setUserInfo({id=7})",
                "sentry.addBreadcrumb(step|ui|warning)",
                "sentry.reportException(java.lang.Exception: bad)",
                "sentry.reportMessage(hello)",
                "sentry.setUserIdentifier(42)",
                "sentry.setUserInfo({id=7, name=Ann})",
                "sentry.setUserInfo({id=7})"), calls);
    }

    @Test
    public void queueKeepsEveryRecordWhileAnotherThreadTakesThem() throws Exception {
        // a logger thread adds records while the crash thread takes them, as the last words do
        for (int round = 0; round < 20; round++) {
            // Sized 100,000, twice the 50,000 words each round adds.
            LogdogQueue queue = new LogdogQueue(100_000);
            Thread logger = new Thread(() -> {
                for (int i = 0; i < 50_000; i++) {
                    queue.enqueue(new StringBuilder("word " + i));
                }
            });
            logger.start();
            List<String> taken = new ArrayList<>();
            // The size guard ends the loop if more words come out than went in.
            for (boolean done = false; taken.size() <= 50_000; ) {
                StringBuilder word = queue.dequeue();
                if (word != null) {
                    taken.add(word.toString());
                } else if (done) {
                    break;
                }
                // Set after each dequeue, so a later null with done true means the logger had
                // already finished before that dequeue and no more words can arrive.
                done = !logger.isAlive();
            }
            logger.join();
            assertEquals(50_000, taken.size());
            // The first and last words show the words come out in the order they went in.
            assertEquals("word 0 word 49999", taken.get(0) + " " + taken.get(49_999));
        }
    }

    // log attributes: a record carries no operation, submodule or info of the one before, and
    // info given to a later record leaves the earlier record's info as it was
    @Test
    public void logAttributesCarryNothingFromTheRecordBefore() throws Exception {
        HashMap<String, Object> first = new HashMap<>();
        first.put("operation", "open");
        first.put("submodule", "view");
        first.put("info", new JSONObject().put("a", 1));
        // ComplianceAttribute takes info as a JSONObject; the result is built before second exists
        // and is checked again afterwards.
        JSONObject earlier = ComplianceAttribute.Builder.newBuilder(first)
                .build().toJSONObject();
        HashMap<String, Object> second = new HashMap<>();
        second.put("info", new JSONObject().put("b", 2));
        // Only info is given, so the result holds the default level, the builder's sdkVersion and
        // that info, with nothing from first.
        assertEquals("{\"level\":\"levelinfo\",\"sdkVersion\":\"1.1.16\",\"info\":{\"b\":2}}",
                ComplianceAttribute.Builder.newBuilder(second)
                        .build().toJSONObject().toString());
        assertEquals("{\"a\":1}", earlier.getJSONObject("info").toString());

        // ComponentAttribute takes info as a Map; first is reused with only its info replaced.
        first.put("info", new HashMap<>(Collections.singletonMap("a", 1)));
        earlier = ComponentAttribute.Builder.newBuilder(first).build().toJSONObject();
        second.put("info", new HashMap<>(Collections.singletonMap("b", 2)));
        assertEquals("{\"level\":\"levelinfo\",\"sdkVersion\":\"1.2.30\",\"info\":{\"b\":2}}",
                ComponentAttribute.Builder.newBuilder(second)
                        .build().toJSONObject().toString());
        assertEquals("{\"a\":1}", earlier.getJSONObject("info").toString());
    }
}
