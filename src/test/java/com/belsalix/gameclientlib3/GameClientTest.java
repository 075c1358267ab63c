/*
 * Robolectric tests that launch AppBaseActivity and drive its features the way the game's Lua
 * does. Results are checked in three places: calls recorded in Cocos2dxEngine.CALLS, JSON strings
 * recorded per Lua function id in Cocos2dxLuaJavaBridge.SENT, and Android effects seen through
 * shadows, such as started intents, toasts, dialogs, broadcasts and files. setUp clears the
 * records before each test. await handles asynchronous work by polling and idling until a
 * condition holds or about ten seconds pass. answer feeds a permission result back the way the
 * system does, and local MockWebServer instances serve downloads.
 */
package com.belsalix.gameclientlib3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageDecoder;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.KeyEvent;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.belsalix.module.paymentcomponent.PaymentWrapper;
import com.belsalix.webviewactivity.R;
import com.belsalix.webviewactivity.WebViewActivity;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.soundcloud.android.crop.CropImageActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The game client's jobs, played through the launched AppBaseActivity as the game's Lua calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameClientTest.ShadowFileImageDecoder.class)
public class GameClientTest {
    /**
     * Function id registered as the universal listener, so SENT.get(LUA) holds what the game was
     * sent; LUA + 1 serves as the payment listener.
     */
    private static final int LUA = 17;
    /**
     * The avatar flow asks for all three permissions together; the screenshot flow asks only for
     * the first two, which the tests take from this array.
     */
    private static final String[] PHOTO = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private Application app;

    @Before
    public void setUp() {
        // Both records are static, so they are cleared here; otherwise an assertEquals on a whole
        // list would also see the previous test's calls.
        Cocos2dxEngine.CALLS.clear();
        Cocos2dxLuaJavaBridge.SENT.clear();
        app = RuntimeEnvironment.getApplication();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Robolectric's legacy ImageDecoder lacks Android 14's file entry, which MediaStore.insertImage takes. */
    @Implements(value = ImageDecoder.class, minSdk = 34)
    public static class ShadowFileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src) {
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[4096], src);
        }
    }

    /** Android starts the game from a link: the manifest sends the VIEW intent to AppBaseActivity. */
    private ActivityController<AppBaseActivity> launch(Intent intent) {
        // Fails first if the manifest does not route the intent to AppBaseActivity, so the
        // manifest entry is tested along with the activity.
        assertEquals(AppBaseActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // setup drives create, start and resume and makes the window visible, so the decor view,
        // view root and insets controller exist for the tests that use them.
        return Robolectric.buildActivity(AppBaseActivity.class, intent).setup();
    }

    /** The game: launch, then Lua registers its universal listener. */
    private AppBaseActivity game() {
        AppBaseActivity game = GameStart.launch();
        KmsHelper.setKmsUniversalListener(LUA);
        return game;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds; the condition is tested before each
        // sleep. The last idle runs work posted after the condition turned true. A timeout fails
        // nothing here, so the caller's assertions report it.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            GameStart.idle();
        }
        GameStart.idle();
    }

    private static List<String> lua() {
        return Cocos2dxLuaJavaBridge.SENT.get(LUA);
    }

    /**
     * n counts from 1: awaitLua(2) waits for two strings and parses the second as JSON.
     */
    private static JSONObject awaitLua(int n) throws Exception {
        await(() -> lua() != null && lua().size() >= n);
        return new JSONObject(lua().get(n - 1));
    }

    /** The system answers the last permission request (the permission dialog's result). */
    private static ShadowActivity.PermissionsRequest answer(Activity a, int... results) {
        // Reads back what the activity last asked for, so the answer carries its request code and
        // permission names.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Results line up with the requested names; -1 is PackageManager.PERMISSION_DENIED and 0
        // is PERMISSION_GRANTED.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // This who string is the one Activity uses for its own permission requests, so the result
        // reaches onRequestPermissionsResult rather than onActivityResult.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
                Activity.RESULT_OK, data);
        return asked;
    }

    private Intent nextStarted() {
        // Takes the next intent the application started; null means none is left, which tests use
        // to prove that nothing was launched.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startKeepsSchemeAndGoesImmersiveAndAsksTheGameOnBack() {
        // The link's whole uri, query included, is kept as the scheme info.
        ActivityController<AppBaseActivity> c = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("shengji://room?id=42")));
        AppBaseActivity game = c.get();
        assertEquals("shengji://room?id=42", game.getUrlSchemeInfo());
        // Launch registers the battery, connection and client receivers on the application;
        // destroy at the end must remove all of them.
        assertTrue(receiverTypes().containsAll(List.of(BatteryReceiver.class, ConnectionChangeReceiver.class, ClientReceiver.class)));

        // The window draws into short-edge cutouts, and hidden system bars reappear only briefly
        // when the player swipes.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                game.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                game.getWindow().getInsetsController().getSystemBarsBehavior());

        // A MAIN intent carries no data, so it neither replaces the scheme nor tells the engine;
        // only a VIEW link does both.
        c.newIntent(new Intent(Intent.ACTION_MAIN));
        assertFalse(Cocos2dxEngine.CALLS.contains("AppBaseActivity.nativeNewScheme()"));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("shengji://invite?code=7")));
        assertEquals("shengji://invite?code=7", game.getUrlSchemeInfo());
        assertTrue(Cocos2dxEngine.CALLS.contains("AppBaseActivity.nativeNewScheme()"));

        // a player's back press goes to the engine's view, which takes it for the game
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Both halves of the key press go through the decor view as a real press would. The
            // engine view records onKeyDown with keycode 4, KEYCODE_BACK, and the activity keeps
            // running.
            game.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        assertTrue(Cocos2dxEngine.CALLS.contains("Cocos2dxGLSurfaceView.onKeyDown(4)"));
        assertFalse(game.isFinishing());

        // goBackground moves the task to the back instead of finishing the activity.
        game.goBackground();
        assertTrue(shadowOf(game).isTaskMovedToBack());
        c.destroy();
        // An empty list proves that destroy removed every receiver, not only the three checked
        // above.
        assertTrue(receiverTypes().isEmpty());
    }

    private List<Class<?>> receiverTypes() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .<Class<?>>map(w -> w.broadcastReceiver.getClass()).toList();
    }

    @Test
    public void batterySafeAreaAndInstalledAppLaunch() {
        AppBaseActivity game = game();
        // Level 21 on a scale of 50 must read as 21 * 100 / 50 = 42 percent.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        GameStart.idle();
        assertEquals(42, game.getBattayLevel());
        assertTrue(Cocos2dxEngine.CALLS.isEmpty()); // the shared filter's battery action is no activity callback

        // Before any inset report, the offset is zero on both axes.
        assertEquals("ver=1&x=0&y=0", game.getSafeOffset());
        InsetsState cutout = new InsetsState(); // the window manager reports a 80+40 px side cutout
        cutout.setDisplayFrame(new Rect(0, 0, 320, 470));
        // Insets.of takes left, top, right and bottom: 80 px on the left and 40 on the right, 120
        // in all, with none on top or bottom.
        cutout.setDisplayCutout(new DisplayCutout(Insets.of(80, 0, 40, 0), null, null, null, null));
        // Delivers the new state through the view root, as the window manager would.
        game.getWindow().getDecorView().getViewRootImpl().getInsetsController().onStateChanged(cutout);
        GameStart.idle();
        // The expected x is the 120 px cutout times 768 over 470, the frame's height: 92160 / 470,
        // which integer division makes 196; y stays 0.
        assertEquals("ver=1&x=" + 768 * 120 / 470 + "&y=0", game.getSafeOffset());

        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        PackageInfo info = new PackageInfo();
        info.packageName = wechat.getPackageName();
        // The package is installed with a launcher activity and a MAIN/LAUNCHER filter, so the
        // package manager can resolve its launch intent.
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wechat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wechat, launcher);
        // An absent package returns false and starts nothing; an installed one returns true and
        // also launches its launcher activity.
        assertFalse(game.isAppInstall(game, "com.example.absent"));
        assertNull(nextStarted());
        assertTrue(game.isAppInstall(game, "com.tencent.mm"));
        assertEquals(wechat, nextStarted().getComponent());
    }

    @Test
    public void emulatorCheckReadsBuildDialerAndOperator() {
        AppBaseActivity game = game();
        // A fingerprint starting with generic is enough for true.
        ShadowBuild.setFingerprint("generic/sdk_gphone/generic:13/TKQ1/1:userdebug/dev-keys");
        assertTrue(game.readSysProperty(game));
        // With a device-like fingerprint the result stays true while no activity answers a tel:
        // DIAL intent.
        ShadowBuild.setFingerprint("Xiaomi/haydn/haydn:13/TKQ1/V14:user/release-keys");
        assertTrue(game.readSysProperty(game)); // no dialer
        ReflectionHelpers.setStaticField(android.os.Build.class, "SERIAL", "8a3f11c2"); // as before Android 8
        assertTrue(game.readSysProperty(game)); // no dialer
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.Dial");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        // Once a dialer answers DIAL for tel: with the default category, the same device reads as
        // real.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, dial);
        assertFalse(game.readSysProperty(game));
        ReflectionHelpers.setStaticField(android.os.Build.class, "SERIAL", "unknown"); // what apps read since Android 8
        assertFalse(game.readSysProperty(game));
        // An operator name of Android turns the result back to true, even with the dialer present.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Android");
        assertTrue(game.readSysProperty(game));
    }

    @Test
    public void rechargeAnswerReachesLuaOnTheGlThread700msLater() throws Exception {
        game();
        // A separate function id keeps payment answers apart from the universal listener's
        // strings.
        KmsHelper.setKmsIapListener(LUA + 1);
        KmsHelper.recharge("{\"product_id\":\"o1\",\"product_count\":1,\"product_price\":1}");
        GameStart.idle(); // the UI thread pays: no plug-in yet, answered at once
        // Waiting past the 700 ms delay shows that the delay alone does not deliver the answer;
        // the queue it was posted to must also run.
        Thread.sleep(900);
        assertNull(Cocos2dxLuaJavaBridge.SENT.get(LUA + 1)); // the GL thread (the main looper here) has not run
        GameStart.idle();
        // Only the start of the JSON is checked; the code value itself is not pinned.
        assertTrue(Cocos2dxLuaJavaBridge.SENT.get(LUA + 1).get(0).startsWith("{\"code\":"));
    }

    @Test
    public void clipboardCopyAndReadBack() {
        AppBaseActivity game = game();
        // Copy and read back go through the system clipboard; true means the copy was accepted.
        assertTrue(game.copyToClipboard(game, "room 4242"));
        assertEquals("room 4242", game.getStringFromClipboard(game));
    }

    @Test
    public void avatarFromAlbumIsCroppedAndSentToTheGame() {
        AppBaseActivity game = game();
        // All three permissions are granted first, which skips the permission dialog, so the
        // chooser appears at once.
        shadowOf(app).grantPermissions(PHOTO);
        AppBaseActivity.uploadCustomFace();
        // Item 0 of the chooser is the album; item 1 is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult album = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        assertEquals("image/*", album.intent.getType());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Returning the album result with the picked uri makes the activity start the crop screen
        // on that same uri.
        shadowOf(game).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(picked, crop.intent.getData());
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop output is photoZoom.png in the app's files directory, shared through the
        // FileProvider authority.
        assertEquals("content://com.belsalix.app.shengji.fileprovider/files/photoZoom.png", out.toString());

        shadowOf(game).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        // The crop result ends in one engine call carrying the file path, not the content uri;
        // comparing the whole list also proves that nothing else reached the engine.
        assertEquals(List.of("AppBaseActivity.nativeUploadFace(" + game.getFilesDir() + "/photoZoom.png)"),
                Cocos2dxEngine.CALLS);
    }

    @Test
    public void avatarFromCameraGoesToCropAndACancelledCropUploadsNothing() {
        AppBaseActivity game = game();
        shadowOf(app).grantPermissions(PHOTO);
        AppBaseActivity.uploadCustomFace();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult camera = shadowOf(game).getNextStartedActivityForResult();
        // The action is the value of MediaStore.ACTION_IMAGE_CAPTURE.
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo target is K7GameDownload/temp.png on external storage, and the file already
        // exists when the camera starts.
        assertEquals("content://com.belsalix.app.shengji.fileprovider/external/K7GameDownload/temp.png", photo.toString());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "K7GameDownload/temp.png").exists());

        // The camera result carries no data, yet the flow still goes on to the crop, which reads
        // the uri the camera was given.
        shadowOf(game).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(photo, crop.intent.getData());
        // A cancelled crop ends the flow without telling the engine.
        shadowOf(game).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertTrue(Cocos2dxEngine.CALLS.isEmpty());
    }

    @Test
    public void refusedPhotoOrStoragePermissionShowsAToast() {
        AppBaseActivity game = game();
        AppBaseActivity.uploadCustomFace();
        // All three are refused: a toast appears and no chooser dialog follows.
        assertArrayEquals(PHOTO, answer(game, -1, -1, -1).requestedPermissions);
        assertEquals("没有授予相机/相册权限", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Without storage permission, captureScreen asks only for the read and write pair and
        // copies nothing once they are refused.
        game.captureScreen(game, game.getFilesDir() + "/shot.png");
        assertArrayEquals(new String[]{PHOTO[0], PHOTO[1]}, answer(game, -1, -1).requestedPermissions);
        assertEquals("没有授予读取/储存权限", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/saveBelsalix.jpg").exists());
    }

    @Test
    public void screenshotIsCopiedToTheCameraFolderAndTheMediaStore() throws Exception {
        AppBaseActivity game = game();
        // Only storage is granted; the camera permission plays no part in saving a screenshot.
        shadowOf(app).grantPermissions(PHOTO[0], PHOTO[1]);
        File shot = new File(game.getFilesDir(), "shot.png"); // the game's screenshot
        // An 8x8 PNG written with ImageIO gives a real image file that MediaStore.insertImage can
        // decode.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", shot);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        assertTrue(camera.mkdirs()); // the device's camera folder

        assertTrue(game.captureScreen(game, shot.getPath()));
        File copy = new File(camera, "saveBelsalix.jpg");
        // The copy matches the source byte for byte although it is named .jpg, so no re-encoding
        // takes place.
        assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(copy.toPath()));
        // The image is also inserted into the MediaStore under this display name, and a scan
        // broadcast points at the copied file.
        assertEquals("k7saveiamge", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(copy), scan.getData());
        // The success toast is posted, so it appears only after the looper runs.
        GameStart.idle();
        assertEquals("截图成功保存到相册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportAndImportFoldersReportToTheGame() throws Exception {
        AppBaseActivity game = game();
        ShadowEnvironment.addExternalDir("sdcard"); // the storage volume
        File save = new File(game.getFilesDir(), "save");
        // A nested folder holding one 3-byte file shows that the copy is recursive.
        new File(save, "slot1").mkdirs();
        Files.write(new File(save, "slot1/game.dat").toPath(), new byte[]{1, 2, 3});
        File root = new File(Environment.getExternalStorageDirectory(), "BelsaLixData");

        // exportFolder returns the destination, BelsaLixData/<name> under external storage, and
        // copies the tree there.
        assertEquals(root + "/backup", game.exportFolder(save.getPath(), "backup"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(root, "backup/slot1/game.dat").toPath()));
        // The report to Lua arrives asynchronously, so it is awaited: opcode exportFiles with
        // data.destPath.
        JSONObject exported = awaitLua(1);
        assertEquals("exportFiles", exported.getString("opcode"));
        assertEquals(root + "/backup", exported.getJSONObject("data").getString("destPath"));

        File restored = new File(game.getFilesDir(), "restored");
        // importFolder takes the folder name under the same root and copies it into the given
        // path; both the return value and the report give the BelsaLixData path.
        assertEquals(root + "/backup", game.importFolder("backup", restored.getPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(restored, "slot1/game.dat").toPath()));
        JSONObject imported = awaitLua(2);
        assertEquals("importFolder", imported.getString("opcode"));
        assertEquals(root + "/backup", imported.getJSONObject("data").getString("destPath")); // the source
    }

    @Test
    public void exportWithoutFileAccessOpensSettingsAndAMissingFolderSendsNothing() throws Exception {
        AppBaseActivity game = game();
        ShadowEnvironment.addExternalDir("sdcard");
        // A missing source is skipped quietly: nothing is created and nothing is sent to Lua.
        game.exportFolder(game.getFilesDir() + "/none", "backup"); // granted, but nothing to copy
        // MODE_ERRORED for MANAGE_EXTERNAL_STORAGE withdraws all-files access, so the next export
        // opens the settings screen instead of copying.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        game.exportFolder(game.getFilesDir().getPath(), "backup");
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, nextStarted().getAction());
        // Waiting 700 ms and idling gives any delayed report time to arrive; none may arrive.
        Thread.sleep(700);
        GameStart.idle();
        assertNull(lua());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "BelsaLixData/backup").exists());
    }

    @Test
    public void apkUpdateDownloadsWithProgressAndInstallsAfterPermission() throws Exception {
        AppBaseActivity game = game();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // else the app exits
        // A 10 KiB body whose first byte is P, compared byte for byte after the download.
        byte[] apk = new byte[10 * 1024];
        apk[0] = 'P';
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        // The download runs in the background while a progress dialog shows at once.
        game.StartDownloadApk(game, server.url("/pkg/shengji-2.apk").toString());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The download is done once the dialog has closed and the install permission has been
        // requested.
        await(() -> shadowOf(game).getLastRequestedPermission() != null && !progress.isShowing());
        server.shutdown();
        assertEquals("100%", ((TextView) progress.findViewById(
                com.belsalix.GameClientLib3.R.id.dp_textViewPercent)).getText().toString());
        // Even with storage mounted, the APK lands in the cache dir's K7GameDownload/apks, named
        // after the url's last path segment, and it is the only file there.
        File apks = new File(game.getCacheDir(), "K7GameDownload/apks");
        assertArrayEquals(new String[]{"shengji-2.apk"}, apks.list());
        assertArrayEquals(apk, Files.readAllBytes(new File(apks, "shengji-2.apk").toPath()));

        // Refusing REQUEST_INSTALL_PACKAGES sends the player to the unknown-sources settings,
        // started for a result.
        assertArrayEquals(new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, answer(game, -1).requestedPermissions);
        ShadowActivity.IntentForResult settings = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true); // the player allows it there
        // Coming back from settings with installs allowed leads straight to the installer.
        shadowOf(game).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertInstallerStarted("shengji-2.apk");
    }

    @Test
    public void apkUpdateDownloadsToTheCacheWithoutAnSdCard() throws Exception {
        AppBaseActivity game = game();
        // With storage removed the download still goes to the cache, and because installs are
        // already allowed no permission step comes before the installer.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("PK"));
        game.StartDownloadApk(game, server.url("/pkg/shengji-4.apk").toString());
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        server.shutdown();
        assertInstallerStarted("shengji-4.apk");
    }

    private void assertInstallerStarted(String apk) {
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // A FileProvider uri for the cache path, with the package-archive type and a read grant:
        // the same intent shape Installer.installApp builds.
        assertEquals("content://com.belsalix.app.shengji.fileprovider/cache/K7GameDownload/apks/" + apk,
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void existingApkDownloadIsInstalledAtOnce() throws Exception {
        AppBaseActivity game = game();
        // A file already at the target path skips the network: the installer starts at once, no
        // dialog appears, and the server gets zero requests.
        File apk = new File(game.getCacheDir(), "K7GameDownload/apks/shengji-3.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MockWebServer server = new MockWebServer();
        server.start();
        game.StartDownloadApk(game, server.url("/pkg/shengji-3.apk").toString());
        assertInstallerStarted("shengji-3.apk");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, server.getRequestCount());
        server.shutdown();
    }

    @Test
    public void loginAsksPhoneStateOnceAndNotificationSettingIsChecked() throws Exception {
        // Launching through the package's launcher intent checks the manifest's MAIN entry as
        // well.
        ActivityController<AppBaseActivity> c = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        AppBaseActivity game = c.get();
        KmsHelper.setKmsUniversalListener(LUA);
        // false means the permission is not held and a request has been made.
        assertFalse(game.checkPhoneStatePermiss(true));
        ShadowActivity.PermissionsRequest asked = answer(game, -1);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, asked.requestedPermissions);
        // The refusal is reported to Lua with opcode permissions and scene login.
        JSONObject json = awaitLua(1);
        assertEquals("permissions", json.getString("opcode"));
        assertEquals("login", json.getJSONObject("data").getString("scene"));
        // The second call returns true without asking again, since the last request is still the
        // same object.
        assertTrue(game.checkPhoneStatePermiss(true));
        assertTrue(asked == shadowOf(game).getLastRequestedPermission());

        game.checkNotificationState(); // enabled: at once
        assertEquals("已开启通知权限", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // With notifications off no toast appears; instead the notification settings page opens
        // for this package.
        shadowOf(nm).setNotificationsEnabled(false);
        game.checkNotificationState();
        assertEquals(1, ShadowToast.shownToastCount());
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        shadowOf(nm).setNotificationsEnabled(true); // the player turns them on and comes back
        // On resume the state is checked again, and the enabled toast appears, a second toast in
        // all.
        c.pause().resume();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    private BridgeWebView openWebPage(AppBaseActivity game, String url) {
        // openWebView starts WebViewActivity with an intent; building the activity from that same
        // intent gives the page whose BridgeWebView is returned.
        game.openWebView(game, url);
        Intent open = nextStarted();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        return page.findViewById(R.id.webview);
    }

    @Test
    public void webPagePaysThroughIapAndGoesBackToTheGame() {
        AppBaseActivity game = game();
        String url = "http://localhost/h5/shop.html";
        BridgeWebView web = openWebPage(game, url);
        // The page loads the url exactly as given.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // The page calls the bridge handler k7.startPayInIAP with productId and price, which
        // PaymentWrapper receives as an open_iap url carrying both as query parameters.
        web.postMessage("k7.startPayInIAP", "{\"productId\":\"gold_60\",\"price\":\"6\"}", "cb_1");
        GameStart.idle();
        assertEquals("belsalix://open_iap?productId=gold_60&price=6", PaymentWrapper.getInstance().getLastUrl());
        String js = shadowOf(web).getLastEvaluatedJavascript(); // the unpaid answer handed to the page
        // The answer returns through the bridge's k7.iapCallback with ret 1 and msg unpaid, quoted
        // as a JSON string.
        assertTrue(js, js.startsWith("WebViewJavascriptBridge._handleMessageFromNative(\"k7.iapCallback\","));
        assertTrue(js, js.contains(JSONObject.quote("{\"ret\":\"1\",\"msg\":\"unpaid\"}")));

        // k7.backToClient finishes the web activity, which brings the player back to the game.
        web.postMessage("k7.backToClient", "", "cb_2");
        GameStart.idle();
        assertTrue(WebViewActivity.getInstance().isFinishing());
    }

    @Test
    public void payAppUrlsOpenTheirApps() {
        BridgeWebView web = openWebPage(game(), "http://localhost/h5/shop.html");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Pay and chat app schemes are taken over and opened as VIEW intents; the https chat link
        // is rewritten to its app scheme with the same uin.
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=wx1"));
        assertEquals("weixin://wap/pay?prepayid=wx1", nextStarted().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?appId=20000067"));
        Intent alipay = nextStarted();
        assertEquals("alipays://platformapi/startapp?appId=20000067", alipay.getDataString());
        // This scheme's intent also carries CATEGORY_BROWSABLE.
        assertTrue(alipay.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://wpa.qq.com/msgrd?v=3&uin=10000"));
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10000", nextStarted().getDataString());
        // Ordinary http pages return false and load in the web view.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://localhost/h5/next.html"));
        assertNull(nextStarted());

        shadowOf(app).checkActivities(true); // neither QQ nor WeChat installed: the page stays
        // With activity checks on, an intent that no installed app resolves is not started, yet
        // the client still takes the url.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://wpa.qq.com/msgrd?v=3&uin=10000"));
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=wx2"));
        assertNull(nextStarted());
    }

    @Test
    public void webViewAndPaymentBroadcastsReachTheGame() {
        AppBaseActivity game = game();
        // Broadcasts are scoped to this package; the web view action hands its param to the engine
        // and starts nothing.
        app.sendBroadcast(new Intent("com.belsalix.webviewactivity").setPackage(app.getPackageName())
                .putExtra("param", "web_closed"));
        GameStart.idle();
        assertEquals(List.of("AppBaseActivity.nativeActivityCallback(web_closed)"), Cocos2dxEngine.CALLS);
        assertNull(nextStarted());

        // A payment broadcast also hands its param on and, with result true, starts the game
        // activity again.
        app.sendBroadcast(new Intent("com.belsalix.paymentactivity").setPackage(app.getPackageName())
                .putExtra("param", "pay_done").putExtra("result", true));
        GameStart.idle();
        assertTrue(Cocos2dxEngine.CALLS.contains("AppBaseActivity.nativeActivityCallback(pay_done)"));
        assertEquals(game.getComponentName(), nextStarted().getComponent());
    }
}
