/*
 * Talks to the installed WeChat app (package com.tencent.mm) through intents. registerApp
 * broadcasts a registration message, sendReq starts WeChat's entry activity with a serialized
 * request, and handleIntent checks intents coming back and passes share responses to an
 * IWXAPIEventHandler. Every outgoing and incoming message carries the same three extras (SDK
 * build, app package and a content token) plus an MD5 checksum that checkSum builds from them. The
 * context and the detached flag are shared state: after detach the context is dropped, and every
 * public entry point then returns false or fails. Activity starts go through an immutable
 * PendingIntent, with a direct startActivity as the fallback.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk.api;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.belsalix.xsdk.wechat_onlyshare.sdk.SendMessageToWX;
import com.belsalix.xsdk.wechat_onlyshare.sdk.request.BaseReq;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class WXApiImpl implements IWXAPI {
    protected Context context;
    protected String appId;
    protected boolean checkSignature;
    /**
     * Set only by detach and never cleared. handleIntent and isWXAppInstalled check it, while
     * registerApp and sendReq rely on the context being null instead.
     */
    protected boolean detached;
    private int launchMode = 0;

    WXApiImpl(Context context,
              String appId,
              boolean checkSignature,
              int launchMode) {
        detached = false;
        this.context = context;
        this.appId = appId;
        this.checkSignature = checkSignature;
        this.launchMode = launchMode;
    }

    @Override
    public boolean registerApp() {
        // This is also the path taken after detach, which nulls the context.
        if (this.context == null) {
            return false;
        }

        String registerUrl = "weixin://registerapp?appid=" + this.appId;
        String appPkg = context.getPackageName();
        int build = getVersion();
        Intent intent = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER");
        intent.putExtra("_mmessage_sdkVersion", build);
        intent.putExtra("_mmessage_appPackage", appPkg);
        intent.putExtra("_mmessage_content", registerUrl);
        intent.putExtra("_mmessage_support_content_type", 0L);
        // The checksum covers the same url, package and build that go into the extras, so the
        // receiver can recompute it from those three values.
        intent.putExtra("_mmessage_checksum", checkSum(registerUrl, appPkg, build));
        // Only receivers holding the MM_MESSAGE permission get the broadcast. Returning true means
        // the broadcast was sent, not that WeChat accepted the registration.
        context.sendBroadcast(intent, "com.tencent.mm.permission.MM_MESSAGE");
        return true;
    }

    @Override
    public void unregisterApp() {

    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {

        try {
            // Intents not recognised as coming from WeChat return false before the detached check,
            // so a detached instance still quietly ignores foreign intents.
            if (!WXApiImplComm.isIntentFromWx(intent, "com.tencent.mm.openapi.token")) {
                return false;
            } else if (detached) {
                // This is thrown inside the try, so the catch below handles it and the caller gets
                // false plus a log line, not an exception.
                throw new IllegalStateException("handleIntent fail, WXMsgImpl has been detached");
            } else {
                String token = intent.getStringExtra("_mmessage_content");
                int build = intent.getIntExtra("_mmessage_sdkVersion", 0);
                String pkg = intent.getStringExtra("_mmessage_appPackage");
                // A missing or empty package is rejected before any checksum work.
                if (pkg != null && pkg.length() != 0) {
                    byte[] checkSumBA = intent.getByteArrayExtra("_mmessage_checksum");
                    // The checksum is recomputed from the received token, package and build, and
                    // it must match the sender's bytes exactly.
                    byte[] newCheckSum = checkSum(token, pkg, build);
                    if (checkSumConsistent(checkSumBA, newCheckSum)) {
                        int wxapiCmd = intent.getIntExtra("_wxapi_command_type", 0);
                        Log.i("WXApiImplV10", "handleIntent, cmd = " + wxapiCmd);
                        switch (wxapiCmd) {
                            case 2:
                                // Only command 2 reaches the handler, wrapped as a
                                // SendMessageToWX.Resp built from all the intent extras. A null
                                // handler throws here and ends in the catch.
                                handler.onResp(new SendMessageToWX.Resp(intent.getExtras()));
                                return true;
                            case 3:
                            case 4:
                            case 6:
                            case 9:
                            case 17:
                            case 25:
                            case 26:
                            case 30:
                            case 33:
                            case 34:
                            case 35:
                            case 36:
                            case 37:
                            case 39:
                            case 41:
                            case 42:
                                // These commands count as handled but trigger no callback to the
                                // handler.
                                return true;
                            default:
                                // Any other command, including the default 0 when the extra is
                                // absent, is reported as not handled.
                                Log.e("WXApiImplV10", "unknown cmd = " + wxapiCmd);
                                return false;
                        }
                    } else {
                        Log.e("WXApiImplV10", "checksum fail");
                        return false;
                    }
                } else {
                    Log.e("WXApiImplV10", "invalid argument");
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("WXApiImplV10", "handleIntent fail, ex = " + e.getMessage());
            return false;
        }
    }

    /**
     * Compares byte by byte and treats null or empty on either side as a mismatch, so a missing
     * checksum extra or a failed hash never passes.
     */
    private boolean checkSumConsistent(byte[] a, byte[] b) {
        if (a != null && a.length != 0 && b != null && b.length != 0) {
            if (a.length != b.length) {
                return false;
            } else {
                for (int i = 0; i < a.length; ++i) {
                    if (a[i] != b[i]) {
                        return false;
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean isWXAppInstalled() {
        if (detached) {
            return false;
        }

        try {
            PackageManager packageManager = this.context.getPackageManager();
            // getPackageInfo throws when the package is absent, and the catch turns that into
            // false. When the package is present, its signatures go to
            // WXApiImplComm.validateAppSignature together with checkSignature.
            PackageInfo packageInfo = packageManager.getPackageInfo("com.tencent.mm", PackageManager.GET_SIGNATURES);
            return packageInfo == null ? false : WXApiImplComm.validateAppSignature(this.context, packageInfo.signatures, this.checkSignature);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (context == null) {
            return false;
        }
        int build = getVersion();
        String appPkg = context.getPackageName();
        String versionCheckUrl = "weixin://sendreq?appid=" + appId;
        Intent intent = new Intent();
        intent.setClassName("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXEntryActivity");
        Bundle bundle = new Bundle();
        // The request writes its fields first and the _mmessage_* extras are added afterwards, so
        // they overwrite any keys of the same name that the request wrote.
        req.toBundle(bundle);
        intent.putExtras(bundle);
        intent.putExtra("_mmessage_sdkVersion", build);
        intent.putExtra("_mmessage_appPackage", appPkg);
        intent.putExtra("_mmessage_content", versionCheckUrl);
        intent.putExtra("_mmessage_checksum", checkSum(versionCheckUrl, appPkg, build));
        // Only requests of type 2 carry a token, fetched from WeChat's content provider. It is
        // null if that lookup fails.
        if (req.getType() == 2) {
            intent.putExtra("_message_token", getTokenFromWX(context));
        }

        // NEW_TASK is needed because the context may not be an Activity. Combined with
        // MULTIPLE_TASK, each send opens a separate task instead of reusing an existing one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        sendUsingPendingIntent(context, intent);
        // Returns true once the launch has been attempted. Delivery failures are only logged,
        // inside sendUsingPendingIntent.
        return true;
    }

    @Override
    public int getWXAppSupportAPI() {
        // A constant, not read from the installed app.
        return 0;
    }

    @Override
    public boolean openWXApp() {
        return false;
    }

    @Override
    public void detach() {
        // Dropping the context makes registerApp and sendReq return false from their null checks.
        detached = true;
        context = null;
    }

    private int getVersion() {
        return 638058496;
    }

    /**
     * Concatenates token, build, appPkg and a fixed suffix, keeps characters 1 to 8, and
     * MD5-hashes them. It returns the 32-character lowercase hex string as UTF-8 bytes, or null if
     * hashing throws.
     */
    private byte[] checkSum(String token, String appPkg, int build) {
        StringBuilder builder = new StringBuilder();
        if (token != null) {
            builder.append(token);
        }
        String source =
                builder.append(build)
                        .append(appPkg)
                        .append("mMcShCsTr")
                        .toString()
                        .substring(1, 9);
        byte[] sourceBytes = source.getBytes(StandardCharsets.UTF_8);
        char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f'};
        String hex = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(sourceBytes);
            byte[] hash = digest.digest();
            char[] hexChars = new char[hash.length * 2];
            int pos = 0;
            int length = hash.length;
            for (int i = 0; i < length; ++i) {
                byte value = hash[i];
                // value is sign-extended to int, yet >>> 4 & 0xf still yields the high nibble. For
                // example, byte 0xAB (-85) gives 0xA and then 0xB, written as "ab".
                hexChars[pos++] = hexDigits[value >>> 4 & 0xf];
                hexChars[pos++] = hexDigits[value & 0xf];
            }
            hex = new String(hexChars);
        } catch (Throwable error) {
            // no checksum is returned when hashing fails
        }
        return hex != null ? hex.getBytes(StandardCharsets.UTF_8) : null;
    }

    /**
     * Queries the provider with appId and a fixed second argument and returns the first column of
     * the first row. A null cursor, an empty result or any Throwable yields null, and
     * try-with-resources closes the cursor on every path.
     */
    private String getTokenFromWX(Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Uri.parse("content://com.tencent.mm.sdk.comm.provider/genTokenForOpenSdk");
            String[] selectionArgs = new String[]{appId, "638066176"};
            try (Cursor cursor = resolver.query(uri, null, null, selectionArgs, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }

        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Fires the intent through a PendingIntent (request code 3, send code 4, no-op finish
     * callback). If creating or sending it throws, it starts the intent directly instead, and only
     * logs if that fails too.
     */
    private static void sendUsingPendingIntent(Context context, Intent intent) {
        try {
            // With FLAG_UPDATE_CURRENT, an existing PendingIntent for an equal intent with the
            // same request code takes on this intent's extras, so each send carries the latest
            // request.
            PendingIntent pending = getPendingIntent(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            pending.send(context, 4, null, (pendingIntent, firedIntent, resultCode, finishedData, finishedExtras) -> {
            }, null);
        } catch (Exception sendError) {
            try {
                context.startActivity(intent);
            } catch (Exception startError) {
                Log.e("WXApiImpl", "Failed to start activity: " + startError.getMessage(), startError);
            }

        }

    }

    private static void launchUsingPendingIntent(Context context, Intent intent) {
        try {
            PendingIntent pending = getPendingIntent(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            pending.send(context, 2, null, (pendingIntent, firedIntent, resultCode, finishedData, finishedExtras) -> {
            }, null);
        } catch (Exception sendError) {
            try {
                context.startActivity(intent);
            } catch (Exception startError) {
                Log.e("WXApiImpl", "Failed to start activity: " + startError.getMessage(), startError);
            }

        }

    }

    private static PendingIntent getPendingIntent(Context context, int requestCode, Intent intent, int flag) {
        // FLAG_IMMUTABLE is always ORed in, because recent Android releases make getActivity throw
        // for a PendingIntent that does not declare its mutability.
        return PendingIntent.getActivity(context, requestCode, intent, flag | PendingIntent.FLAG_IMMUTABLE);
    }
}
