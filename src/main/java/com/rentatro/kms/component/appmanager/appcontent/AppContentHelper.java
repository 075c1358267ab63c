/*
 * Keeps the app's content manifests in step with a remote server and notifies one listener per
 * content file. An update first records a timestamp, then on a worker thread compares the
 * "version" of the remote version.manifest with the cached or on-disk copy. If it changed, or no
 * cached copy exists, it moves on to project.manifest at the URL named in remoteManifestUrl,
 * compares that the same way, and then downloads each content file listed under "assets" from
 * packageUrl. Downloaded files are written to disk and into AppContentStruct. mVersionJson and
 * mProjectJson are shared across these steps, and an empty object means "not loaded yet".
 * initAppContentHelper must run before any update, because update needs the preferences it opens.
 */
package com.rentatro.kms.component.appmanager.appcontent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.rentatro.kms.component.DataUtility;
import com.rentatro.kms.component.appmanager.timer.TimerHelper;
import com.rentatro.kms.component.appmanager.timer.TimerRunType;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppContentHelper {

    private static final String TAG = "AppContentHelper";
    public static final String APP_CONTENT_DIR = "app-content";

    /**
     * Starting value for mFetchTimeoutInSeconds, which is handed to the repeating timer in
     * initAppContentHelper.
     */
    private final static long DEFAULT_FETCH_TIMEOUT_SECONDS = 3600;

    /**
     * The pool keeps 2 threads, grows to 4 only once the 10-slot queue is full, and beyond that
     * runs the task on the submitting thread, so execute never rejects work.
     */
    private static final int THREAD_POOL_CORE_SIZE = 2;
    private static final int THREAD_POOL_MAX_SIZE = 4;
    private static final long THREAD_KEEP_ALIVE_SECONDS = 60L;
    private static final int TASK_QUEUE_CAPACITY = 10;



    private final static long LAST_TIMESTAMP = 0;
    private final TimerHelper mTimerHelper = new TimerHelper();

    /**
     * Keyed by file, so each file has at most one listener.
     */
    private final Map<AppContentStruct.ManifestFileName, AppContentListener> listeners;
    private Activity mActivity;
    private SharedPreferences mPreferences;
    /**
     * Created by getInstance. The private constructor ensures the inner callbacks that use this
     * field reach the same object as this.
     */
    private static AppContentHelper instance;
    private long mFetchTimeoutInSeconds = DEFAULT_FETCH_TIMEOUT_SECONDS;
    /**
     * Both manifests start empty, and the fetch steps treat an empty object as "read the copy on
     * disk instead of using memory".
     */
    private JSONObject mVersionJson = new JSONObject();
    private JSONObject mProjectJson = new JSONObject();

    private final ExecutorService executorService;

    /**
     * Files skipped when an update comes from the timer, so a poll leaves their stored content and
     * disk copy unchanged.
     */
    private String[] excludePollingFileArray = {
            AppContentStruct.ManifestFileName.MAINTENANCE_FILE_NAME.getFileName()
    };


    public static AppContentHelper getInstance() {
        if (instance == null) {
            instance = new AppContentHelper();
        }
        return instance;
    }

    private AppContentHelper() {
        listeners = new ConcurrentHashMap<>();
        executorService = new ThreadPoolExecutor(
                THREAD_POOL_CORE_SIZE,
                THREAD_POOL_MAX_SIZE,
                THREAD_KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(TASK_QUEUE_CAPACITY),
                new ThreadFactory() {
                    private final AtomicInteger threadNumber = new AtomicInteger(1);

                    @Override
                    public Thread newThread(Runnable r) {
                        // Threads are numbered from 1, as "AppContent-Worker-1", and are
                        // non-daemon, so a running task can keep the process alive.
                        Thread t = new Thread(r, "AppContent-Worker-" + threadNumber.getAndIncrement());
                        t.setDaemon(false);
                        t.setPriority(Thread.NORM_PRIORITY);
                        return t;
                    }
                },
                new ThreadPoolExecutor.CallerRunsPolicy()
        );
    }

    /**
     * A null activity returns without opening preferences, and any later update then fails on the
     * null mPreferences.
     */
    public void initAppContentHelper(Activity activity) {
        if (null == activity) {
            return;
        }
        mActivity = activity;
        mPreferences = mActivity.getSharedPreferences("AppContentPre", Context.MODE_PRIVATE);
        // The timer invokes the private update() reflectively on each repeat
        HashMap<Object, Object> executeMap = new HashMap<>();
        executeMap.put("object", this);
        try {
            // Resolves the no-argument private update(), which makes timer-driven runs polling
            // runs. If the lookup fails, the map is left without a "method" entry.
            Method method = this.getClass().getDeclaredMethod("update");
            executeMap.put("method", method);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, e.toString());
        }
        AppContentTimerSettings.Builder timerSettingsBuilder = new AppContentTimerSettings
                .Builder()
                .setFetchTimeoutInSeconds(mFetchTimeoutInSeconds)
                .setExecuteFunction(executeMap)
                .setTimerRunType(TimerRunType.repeated);
        // The first, non-polling update is queued before the timer is configured, so the initial
        // load does not wait for the first repeat.
        update(false);
        mTimerHelper.setConfigSettings(timerSettingsBuilder.build());
    }

    /**
     * Registering a second listener for the same file replaces the first.
     */
    public void addListener(AppContentStruct.ManifestFileName manifestFileName, AppContentListener listener) {
        listeners.put(manifestFileName, listener);
    }

    public void removeListener(AppContentStruct.ManifestFileName manifestFileName) {
        listeners.remove(manifestFileName);
    }

    /**
     * Returns "0" until a version manifest has been adopted or when its "version" cannot be read.
     */
    public String getVersion() {
        String version = "0";
        try {
            if(mVersionJson.has("version")) {
                version = mVersionJson.getString("version");
            }
        } catch (Exception e) {
            Log.w(TAG, "获取版本信息失败,使用默认值" + version, e);
        }
        return version;
    }

    public void onFinish() {
        // The concurrent map allows iterating while other threads add or remove listeners. A key
        // removed in between yields null from get, hence the check.
        for (AppContentStruct.ManifestFileName manifestFileName : listeners.keySet()) {
            AppContentListener listener = listeners.get(manifestFileName);
            if (listener != null) {
                listener.onAppContentFinish();
            }
        }
    }

    /**
     * Unlike onFinish and onFailed, success reaches only the listener registered for that one
     * file.
     */
    public void onSuccess(AppContentStruct.ManifestFileName manifestFileName, boolean isSilent) {
        AppContentListener listener = listeners.get(manifestFileName);
        if (listener != null) {
            listener.onAppContentSuccess(isSilent);
        }
    }

    public void onFailed(AppContentListener.AppContentFailedType failedType, String errorMsg) {
        for (AppContentStruct.ManifestFileName manifestFileName : listeners.keySet()) {
            AppContentListener listener = listeners.get(manifestFileName);
            if (listener != null) {
                listener.onAppContentFailed(failedType, errorMsg);
            }
        }
    }

    public long getFetchTimeoutInSeconds() {
        return mFetchTimeoutInSeconds;
    }

    /**
     * Only assigns the field. The timer reads the value once in initAppContentHelper, so a change
     * after init does not reach the already configured timer.
     */
    public void setFetchTimeoutInSeconds(long fetchTimeoutInSeconds) {
        mFetchTimeoutInSeconds = fetchTimeoutInSeconds;
    }

    public void updateAppContent() {
        update(false);
    }

    /**
     * Limits downloads to one file. That path notifies only that file's listener and never calls
     * onFinish.
     */
    public void updateAppContent(AppContentStruct.ManifestFileName manifestFileName){
        update(manifestFileName,false);
    }

    /**
     * Called by the timer, so every repeat is a polling run.
     */
    private void update() {
        update(true);
    }

    private void update(boolean isPolling) {
        update(null,isPolling);
    }

    private void update(AppContentStruct.ManifestFileName targetManifestFileName, boolean isPolling) {
        // The timestamp marks the start of an attempt, not its success. apply() writes it to disk
        // in the background.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong("lastTimestamp", System.currentTimeMillis());
        editor.apply();
        fetchVersion(targetManifestFileName, isPolling);
    }

    private void fetchVersion(AppContentStruct.ManifestFileName targetManifestFileName, boolean isPolling) {
        // Runs on the pool because the latch below blocks until the network callback fires.
        executorService.execute(new Runnable() {
            @Override
            public void run() {

                // One count for the remote manifest and one for the local copy. Each path counts
                // down exactly once, on success, failure or shortcut.
                CountDownLatch countDownLatch = new CountDownLatch(2);
                final JSONObject[] remoteJson = {new JSONObject()};
                final JSONObject[] localJson = {new JSONObject()};
                AppContentFetcher.fetchRemoteFile("", "version.manifest", new AppContentFetcherCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            if (json.has("data")) {
                                remoteJson[0] = new JSONObject(json.getString("data"));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                        countDownLatch.countDown();
                    }

                    @Override
                    public void onFailed(String errorMsg) {
                        Log.e(TAG, errorMsg);
                        countDownLatch.countDown();
                    }
                });

                // Once a version manifest is in memory, the disk copy is not read again and the
                // in-memory one serves as the local version.
                if (mVersionJson.length() > 0) {
                    countDownLatch.countDown();
                    localJson[0] = mVersionJson;
                }else {
                    // The local read finishes before this call returns, so only the remote fetch
                    // is still pending at the await.
                    AppContentFetcher.fetchLocalFile("version.manifest", new AppContentFetcherCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            try {
                                if (json.has("data")) {
                                    localJson[0] = new JSONObject(json.getString("data"));
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }
                            countDownLatch.countDown();
                        }

                        @Override
                        public void onFailed(String errorMsg) {
                            Log.e(TAG, errorMsg);
                            countDownLatch.countDown();
                        }
                    });
                }

                try {
                    countDownLatch.await();
                    if (remoteJson[0].length() > 0) {
                        if(localJson[0].length()>0) {
                            // A manifest without "version" throws here and is reported as
                            // CHECK_VERSION_MANIFEST_FAILED.
                            String remoteVersion = remoteJson[0].getString("version");
                            String localVersion = localJson[0].getString("version");
                            if (remoteVersion.equals(localVersion)) {
                                // With equal versions a polling run returns without any
                                // notification, while a manual run reports what is already
                                // available.
                                if(!isPolling) {
                                    // First load: adopt the disk copy and read the content files
                                    // from disk instead of downloading them.
                                    if (mVersionJson.length() == 0) {
                                        mVersionJson = localJson[0];
                                        loadLocalAppContentInfo();
                                    } else if (mProjectJson.length() == 0) {
                                        for (AppContentStruct.ManifestFileName manifestFileName : AppContentStruct.ManifestFileName.values()) {
                                            onSuccess(manifestFileName, true);
                                        }
                                    }
                                    if (mProjectJson.length() != 0) {
                                        for (AppContentStruct.ManifestFileName manifestFileName : AppContentStruct.ManifestFileName.values()) {
                                            onSuccess(manifestFileName, true);
                                        }
                                        onFinish();
                                    }

                                }
                                return;
                            }
                        }
                        // Versions differ or no local copy exists: the remote manifest is saved,
                        // adopted and drives the project step.
                        DataUtility.writeAssetFile(APP_CONTENT_DIR, "version.manifest", remoteJson[0].toString());
                        mVersionJson = remoteJson[0];
                        fetchProject(mVersionJson.getString("remoteManifestUrl"), targetManifestFileName, isPolling);
                    } else {
                        // Remote fetch failed or returned nothing. The local copy starts the
                        // project step only if nothing was adopted yet, otherwise listeners just
                        // get onFinish.
                        if (localJson[0].length() > 0) {
                            if(mVersionJson.length() == 0) {
                                mVersionJson = localJson[0];
                                fetchProject(mVersionJson.getString("remoteManifestUrl"), targetManifestFileName, isPolling);
                            } else {
                                onFinish();
                            }
                        }else {
                            // Neither copy is available, so every listener is told the version
                            // check failed.
                            onFailed(AppContentListener.AppContentFailedType.CHECK_VERSION_MANIFEST_FAILED,"Network error");
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    onFailed(AppContentListener.AppContentFailedType.CHECK_VERSION_MANIFEST_FAILED,e.toString());
                }
            }
        });
    }

    private void fetchProject(String manifestUrl,AppContentStruct.ManifestFileName targetManifestFileName, boolean isPolling) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Same two-count scheme as the version step, here for project.manifest.
                // manifestUrl is used as a complete URL, without the appId path or timestamp
                // query.
                CountDownLatch countDownLatch = new CountDownLatch( 2);
                final JSONObject[] remoteJson = {new JSONObject()};
                final JSONObject[] localJson = {new JSONObject()};
                AppContentFetcher.fetchRemoteFile(manifestUrl, new AppContentFetcherCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            if (json.has("data")) {
                                remoteJson[0] = new JSONObject(json.getString("data"));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                        countDownLatch.countDown();
                    }

                    @Override
                    public void onFailed(String errorMsg) {
                        Log.e(TAG, errorMsg);
                        countDownLatch.countDown();
                    }
                });

                // As in fetchVersion, a project already in memory stands in for the disk copy.
                if (mProjectJson.length() > 0) {
                    countDownLatch.countDown();
                    localJson[0] = mProjectJson;
                } else {
                    AppContentFetcher.fetchLocalFile("project.manifest", new AppContentFetcherCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            try {
                                if (json.has("data")) {
                                    localJson[0] = new JSONObject(json.getString("data"));
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }
                            countDownLatch.countDown();
                        }

                        @Override
                        public void onFailed(String errorMsg) {
                            Log.e(TAG, errorMsg);
                            countDownLatch.countDown();
                        }
                    });
                }

                try {
                    countDownLatch.await();

                    if(remoteJson[0].length() > 0) {
                        boolean needUpdateProject = false;
                        if(localJson[0].length()>0) {
                            String remoteVersion = remoteJson[0].getString("version");
                            String localVersion = localJson[0].getString("version");
                            // On a version mismatch the remote manifest replaces the in-memory
                            // one and the copy on disk.
                            if(!remoteVersion.equals(localVersion)) {
                                DataUtility.writeAssetFile(APP_CONTENT_DIR, "project.manifest", remoteJson[0].toString());
                                needUpdateProject = true;
                            } else if (mProjectJson.length() != 0) {
                                onFinish();
                                return;
                            } else {
                                mProjectJson = localJson[0];
                            }
                        }else {
                            DataUtility.writeAssetFile(APP_CONTENT_DIR, "project.manifest", remoteJson[0].toString());
                            needUpdateProject = true;
                        }

                        if(needUpdateProject) {
                            mProjectJson = remoteJson[0];
                        }

                    } else {
                        // Remote failed: fall back to the disk copy if nothing is loaded. If a
                        // project is already in memory, it is kept and its files are downloaded
                        // again.
                        if(localJson[0].length()>0) {
                            if(mProjectJson.length() == 0) {
                                mProjectJson = localJson[0];
                            }
                        }else {
                            // instance is this same singleton, used to reach the outer onFailed
                            // from inside the Runnable.
                            instance.onFailed(AppContentListener.AppContentFailedType.CHECK_PROJECT_MANIFEST_FAILED,"Network error");
                            return;
                        }
                    }

                    analysisProjectJson(targetManifestFileName, isPolling);

                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    onFailed(AppContentListener.AppContentFailedType.CHECK_PROJECT_MANIFEST_FAILED,e.toString());
                }
            }
        });
    }

    private void analysisProjectJson(final AppContentStruct.ManifestFileName targetManifestFileName, boolean isPolling) {
        // Reached only with a non-empty project from fetchProject. The guard reports a missing one
        // as a network failure.
        if (mProjectJson.length() == 0) {
            onFailed(AppContentListener.AppContentFailedType.CHECK_PROJECT_MANIFEST_FAILED,"Network error");
            return;
        }
        try {
            // Without an "assets" object the method returns and no listener is notified.
            if (mProjectJson.has("assets")) {
                final JSONObject assetsJson = mProjectJson.getJSONObject("assets");
                if (mProjectJson.has("packageUrl")) {

                    // A single-file update downloads that file even if "assets" does not list it.
                    if(targetManifestFileName != null) {
                        AppContentFetcher.fetchRemoteFile(mProjectJson.getString("packageUrl") + "/" + targetManifestFileName.getFileName(), new AppContentFetcherCallback() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                try {
                                    if (json.has("data")) {
                                        // The body must be a JSON array. Anything else throws and
                                        // is reported as a failed download without touching the
                                        // stored content.
                                        JSONArray array = new JSONArray(json.getString("data"));
                                        DataUtility.writeAssetFile(APP_CONTENT_DIR, targetManifestFileName.getFileName(), array.toString());
                                        saveAppContentInfo(targetManifestFileName, array, false);
                                    }
                                } catch (Exception e) {
                                    instance.onFailed(AppContentListener.AppContentFailedType.CHECK_PROJECT_MANIFEST_FAILED,"download " + targetManifestFileName.getFileName() + " failed");
                                    Log.e(TAG, e.toString());
                                }
                            }

                            // On a network failure the listeners hear the error, and then the file
                            // is stored as an empty array and reported as a success.
                            @Override
                            public void onFailed(String errorMsg) {
                                instance.onFailed(AppContentListener.AppContentFailedType.CHECK_PROJECT_MANIFEST_FAILED,errorMsg);
                                Log.e(TAG, errorMsg);
                                JSONArray array = new JSONArray();
                                DataUtility.writeAssetFile(APP_CONTENT_DIR, targetManifestFileName.getFileName(), array.toString());
                                saveAppContentInfo(targetManifestFileName, array, false);
                            }
                        });
                    }else {
                        // One count per content file, three here. Each file counts down exactly
                        // once: skipped on a poll, after its download callback, or at once when
                        // "assets" does not list it.
                        final CountDownLatch countDownLatch = new CountDownLatch( AppContentStruct.ManifestFileName.values().length);

                        for (AppContentStruct.ManifestFileName manifestFileName : AppContentStruct.ManifestFileName.values()) {
                            // For example, a polling run counts maintenance.json down at once and
                            // fetches only the other two files.
                            if (isPolling && Arrays.asList(excludePollingFileArray).contains(manifestFileName.getFileName())) {
                                countDownLatch.countDown();
                                continue;
                            }
                            if (assetsJson.has(manifestFileName.getFileName())) {
                                AppContentFetcher.fetchRemoteFile(mProjectJson.getString("packageUrl") + "/" + manifestFileName.getFileName(), new AppContentFetcherCallback() {
                                    @Override
                                    public void onSuccess(JSONObject json) {
                                        try {
                                            if (json.has("data")) {
                                                JSONArray array = new JSONArray(json.getString("data"));
                                                DataUtility.writeAssetFile(APP_CONTENT_DIR, manifestFileName.getFileName(), array.toString());
                                                saveAppContentInfo(manifestFileName, array, false);
                                            }
                                        } catch (Exception e) {
                                            instance.onFailed(AppContentListener.AppContentFailedType.CHECK_PROJECT_MANIFEST_FAILED,"download " + manifestFileName.getFileName() + " failed");
                                            Log.e(TAG, e.toString());
                                        }
                                        countDownLatch.countDown();
                                    }

                                    @Override
                                    public void onFailed(String errorMsg) {
                                        instance.onFailed(AppContentListener.AppContentFailedType.CHECK_PROJECT_MANIFEST_FAILED,errorMsg);
                                        Log.e(TAG, errorMsg);
                                        JSONArray array = new JSONArray();
                                        DataUtility.writeAssetFile(APP_CONTENT_DIR, manifestFileName.getFileName(), array.toString());
                                        saveAppContentInfo(manifestFileName, array, false);
                                        countDownLatch.countDown();
                                    }
                                });
                            } else {
                                // A file missing from "assets" is cleared to an empty array on
                                // disk and in memory, so stale content does not remain.
                                JSONArray array = new JSONArray();
                                DataUtility.writeAssetFile(APP_CONTENT_DIR, manifestFileName.getFileName(), array.toString());
                                saveAppContentInfo(manifestFileName, array, false);
                                countDownLatch.countDown();
                            }
                        }
                        // Blocks this pool thread until every download callback has run, so
                        // onFinish follows all per-file notifications.
                        countDownLatch.await();
                        onFinish();
                    }
                }else {
                    onFailed(AppContentListener.AppContentFailedType.CHECK_PROJECT_MANIFEST_FAILED,"Project.manifest has no  packageUrl");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            onFailed(AppContentListener.AppContentFailedType.CHECK_PROJECT_MANIFEST_FAILED,e.toString());
        }

    }

    /**
     * Reads content files from disk and reports them silently, with no network access.
     */
    private void loadLocalAppContentInfo(){
        for (AppContentStruct.ManifestFileName manifestFileName : AppContentStruct.ManifestFileName.values()) {
            String content = DataUtility.readAssetFile(APP_CONTENT_DIR + "/" + manifestFileName.getFileName());
            // A file that parses is stored and reported. One that fails to parse is only logged,
            // and its listener gets no success.
            if (content != null) {
                try {
                    JSONArray array = new JSONArray(content);
                    saveAppContentInfo(manifestFileName, array, true);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
            else {
                // An unreadable file still gets a silent success, so its listener is not left
                // waiting, while AppContentStruct keeps returning "" for it.
                onSuccess(manifestFileName, true);
            }
        }
        onFinish();
    }

    /**
     * Stores the array as its JSON text, and then notifies only that file's listener.
     */
    private void saveAppContentInfo(AppContentStruct.ManifestFileName manifestFileName, JSONArray array, boolean isSilent) {
        AppContentStruct.getInstance().setManifestFile(manifestFileName, array.toString());
        onSuccess(manifestFileName, isSilent);
    }
}
