/*
 * Process-wide entry point that sets up logging and crash reporting and hands out one Logdog per
 * module name. initLogdogService wires LastWords, LogdogFile and the crash hooks to the Activity.
 * It takes the enable flag from the debuggable bit or from a VIEW intent's query parameters and
 * pushes it to every logger created so far. Loggers created later get the flag in createLogdog, so
 * a logger made before init stays off until init runs. Crash messages, exceptions and breadcrumbs
 * are forwarded to plugins obtained from AgentManger.
 */
package com.rentatro.kms.logdog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceCrash;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class LogdogService {
	private static LogdogService logdogService;
	private Hashtable<String, Logdog> logs = new Hashtable<>();
	private Activity activity;
	private boolean enableLogdog = false;
	private LogcatDialog logcatDialog;
	private GlobalCrashHandler globalCrashHandler = new GlobalCrashHandler();
	private NativeLib nativeLib = new NativeLib();

	public static LogdogService getInstance() {
		if (logdogService == null) {
			logdogService = new LogdogService();
		}
		return logdogService;
	}
	public LogdogInterface createLogdog(String module) {
		Logdog logdog;
		// Repeated calls for one name return the same instance and re-apply the current flag to
		// it.
		if (logs.containsKey(module)) {
			logdog = logs.get(module);
		} else {
			logdog = new Logdog(module);
			logs.put(module, logdog);
		}
		if (logdog != null) {
			logdog.setEnableLogdog(enableLogdog);
		}
		return logdog;
	}

	public void showLogcatDialog() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A dialog still on screen is reused; a dismissed or missing one is replaced.
				if (logcatDialog == null || !logcatDialog.isShowing()) {
					logcatDialog = new LogcatDialog(activity);
				}
				logcatDialog.show();
			}
		});
	}

	public void showLogcatDialog(String tag) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Unlike the untagged variant, this always replaces any open dialog, so the new
				// tag takes effect.
				if (logcatDialog != null && logcatDialog.isShowing()) {
					logcatDialog.dismiss();
				}
				logcatDialog = new LogcatDialog(activity, tag);
				logcatDialog.show();
			}
		});
	}

	public LogdogInterface getLogdogByModuleName(String module) {
		// Returns null for a name never passed to createLogdog.
		return logs.get(module);
	}
	/**
	 * Returns the text with each line ending in a newline, or an empty string if the asset cannot
	 * be read.
	 */
	private String readAssetFile(String fileName){
		StringBuilder stringBuilder = new StringBuilder();
		try {
			AssetManager assetManager = activity.getAssets();
			try(InputStream inputStream = assetManager.open(fileName);
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
				String line;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
			}
		} catch (Exception e) {
			Log.w(getClass().getName(), "An error occurred: " + e.getMessage());
		}
		return stringBuilder.toString();
	}

	private boolean isDebuggable() {
		try {
			ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),0);
			return (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception e) {
			Log.w(getClass().getName(), "An error occurred: " + e.getMessage());
		}
		return false;
	}
	public void initLogdogService(Activity act) {
		activity = act;
		// 初始化自己的东西
		LastWords.getInstance().init(activity);
		// LogdogFile is initialised here, before any export below, so lastFile already holds the
		// previous session.
		LogdogFile.getInstance().init(activity);
		nativeLib.initCrashListener();
		globalCrashHandler.init();
		// 检测是否是开发包，如果不是开发包，默认不显示Logdog日志
		if (isDebuggable()) {
			enableLogdog = true;
		}
		Intent intent = act.getIntent();
		String action = intent.getAction();
		// 获取数据
		Uri data = intent.getData();
		boolean isExport = false;
		// A VIEW intent carrying data overrides the default: enableLogdog falls back to the
		// debuggable bit when absent, and exportLastFile requests an export.
		if (Intent.ACTION_VIEW.equals(action) && data != null) {
			enableLogdog = data.getBooleanQueryParameter("enableLogdog", isDebuggable());
			isExport = data.getBooleanQueryParameter("exportLastFile", false);
		}
		if (isExport) {
			LogdogFile.getInstance().exportLastFile();
		}
		if (enableLogdog) {
			String logo = readAssetFile("kms/logo.txt");
			Log.i("Rentatro_LOG", logo);
		}
		// Loggers made before this call were created with the flag off and are brought in line
		// here.
		for (Logdog logdog : logs.values()) {
			logdog.setEnableLogdog(enableLogdog);
		}
		createLogdog("component");
	}
	public void reportMessage(String message) {
		// Messages fan out to every registered crash plugin; with none registered, nothing
		// happens.
		Hashtable<String, InterfaceCrash> crashPlugins = AgentManger.getInstance().getCrashPlugins();
		if (crashPlugins == null || crashPlugins.isEmpty()) {
			return;
		}
		for (InterfaceCrash crash : crashPlugins.values()) {
			if (crash != null) {
				crash.reportMessage(message);
			}
		}
	}

	public void reportException(Exception exception) {
		// Exceptions and breadcrumbs go only to the plugin registered under the key "sentry", and
		// are dropped when none is registered.
		InterfaceCrash crash = AgentManger.getInstance().getCrashPlugin("sentry");
		if (crash != null) {
			crash.reportException(exception);
		}
	}
	public void setCrashHandler(CrashHandler handler) {
		NativeLib.setCrashHandler(handler);
	}

	public void addBreadcrumb(String message, String level, String extra) {
		InterfaceCrash crash = AgentManger.getInstance().getCrashPlugin("sentry");
		if (crash != null) {
			try {
				crash.addBreadcrumb(message, level, extra);
			} catch (Exception e) {
				Log.w(getClass().getName(), "An error occurred: " + e.getMessage());
			}
		}
	}
}
