/*
 * Keeps the app's log text on internal storage in three files and can export the previous
 * session's copy to the shared Download folder. writeToFile appends each entry to an in-memory
 * cache and stores it in the main file while that stays within 50 MiB. Beyond that, the cache
 * spills into a temp file capped at 100 MiB that keeps only its newest bytes. An isFull flag in
 * SharedPreferences tells the next launch that the temp file holds data, and init uses it to merge
 * the temp and main files into lastFile before this session writes. init must run first, since the
 * files, the preferences and the Activity all come from it.
 */
package com.rentatro.kms.logdog;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belsalix.xsdk.PluginListener;
import com.belsalix.xsdk.PluginWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogdogFile {
    private static LogdogFile instance;
    private Activity activity;
    /**
     * Accumulates entries between spills and is emptied only by writeToTempFile, so in the
     * main-file path every call passes the whole text gathered so far to FileUtils.writeToFile.
     */
    private StringBuilder cacheData = new StringBuilder();
    /**
     * Guards cacheData and the three files across the write methods; writeToFile can call
     * writeToTempFile while holding it because Java monitors are reentrant.
     */
    private final Object lock = new Object();
    private File file;
    private File tempFile;
    private int maxFileSize = 1024 * 1024 * 50;
    private int maxTempFileSize = 1024 * 1024 * 100;
    private File lastFile;
    private SharedPreferences sharedPreferences;
    /**
     * Matched in onRequestPermissionsResult to recognise the permission request made by
     * exportLastFile.
     */
    private int requestCode = 10096;
    public static LogdogFile getInstance() {
        if (instance == null) {
            instance = new LogdogFile();
        }
        return instance;
    }
    /**
     * Loaded from preferences in init; true means the previous session spilled into tempFile.
     */
    private boolean isFull = false;
    // 检查文件剩余容量
    private boolean canWriteToFile(byte[] data) {
        if (file == null) {
            return false;
        }
        // Measures the whole cache, not just the new entry: with a 49 MiB file and a 2 MiB cache
        // this returns false and the cache goes to the temp file.
        return file.length() + data.length <= maxFileSize;
    }
    private boolean canWriteToTempFile(byte[] data) {
        if (tempFile == null) {
            return false;
        }
        return tempFile.length() + data.length <= maxTempFileSize;
    }
    public void writeToFile(String data) {
        synchronized (lock) {
            cacheData.append(data);
            // CRLF separates entries in the stored text.
            cacheData.append("\r\n");
            try {
                FileUtils.clearFile(file);
                if (canWriteToFile(cacheData.toString().getBytes(StandardCharsets.UTF_8))) {
                    FileUtils.writeToFile(file, cacheData.toString());
                } else {
                    // On the first spill of a session that started with a full temp file, the
                    // older temp content is cleared once and the flag reset, so later spills in
                    // this session add to it.
                    if (isFull) {
                        isFull = false;
                        FileUtils.clearFile(tempFile);
                    }
                    // Recorded on every spill so that the next launch's init keeps the temp file
                    // and merges it into lastFile.
                    sharedPreferences.edit().putBoolean("isFull", true).apply();

                    writeToTempFile();
                }
            } catch (Exception e) {
                Log.w(getClass().getName(), "An error occurred: " + e.getMessage());
            }
        }
    }

    private void writeToTempFile() {
        synchronized (lock) {
            try {
                if (canWriteToTempFile(cacheData.toString().getBytes(StandardCharsets.UTF_8))) {
                    FileUtils.writeToFile(tempFile, cacheData.toString());

                } else {
                    try {
                        // Allocates the full 100 MiB up front. An OutOfMemoryError here is caught
                        // below, the temp file is left as it was, and the cache is still emptied.
                        byte[] writeArr = new byte[maxTempFileSize];
                        byte[] oldArr = FileUtils.readFromFile(tempFile).getBytes(StandardCharsets.UTF_8);
                        byte[] newArr = cacheData.toString().getBytes(StandardCharsets.UTF_8);
                        int offset = 0;
                        if (newArr.length + oldArr.length > maxTempFileSize) {
                            // The oldest bytes are dropped to fit the cap: old 90 MiB plus new 20
                            // MiB gives offset 10 MiB, so the old bytes from 10 MiB onward are
                            // kept and the 20 MiB follow them, filling exactly 100 MiB.
                            offset = (newArr.length + oldArr.length) - maxTempFileSize;
                        }
                        for (int i = 0; i < oldArr.length - offset; ++i) {
                            writeArr[i] = oldArr[i + offset];
                        }

                        for (int i = 0; i < newArr.length; ++i) {
                            writeArr[(oldArr.length - offset) + i] = newArr[i];
                        }
                        FileUtils.clearFile(tempFile);
                        FileUtils.writeToFile(tempFile,new String(writeArr, StandardCharsets.UTF_8));
                    } catch (Exception | OutOfMemoryError e) {
                        Log.w("FileUtils", "An error occurred: " + e.getMessage());
                    }
                }
                // Runs whether or not the trim succeeded, so entries that failed to spill are not
                // retried.
                cacheData.setLength(0);
            } catch (Exception e) {
                Log.w(getClass().getName(), "An error occurred: " + e.getMessage());
            }
        }
    }

    /**
     * Called from init before this session writes anything. Temp content is placed first, then the
     * main file, and nothing is written when both are empty.
     */
    private void writeToLastFile() {
        synchronized (lock) {
            StringBuilder sb = new StringBuilder();
            if (isFull) {
                sb.append(FileUtils.readFromFile(tempFile));
            }
            sb.append(FileUtils.readFromFile(file));
            if (sb.length() > 0) {
                FileUtils.writeToFile(lastFile, sb.toString());
            }
        }
    }

    private byte[] getLastFile() {
        // Both export paths use this, reading lastFile as text and encoding it back to UTF-8
        // bytes.
        return FileUtils.readFromFile(lastFile).getBytes(StandardCharsets.UTF_8);
    }

    public boolean hasWriteExternalStoragePermission() {
        // Needs the Activity from init.
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED;
    }
    public void exportLastFile() {
        // Below API 29 the legacy storage permission and a direct path are used; from 29 on, the
        // file is inserted through MediaStore Downloads, which needs no storage permission for the
        // app's own file.
        if (Build.VERSION.SDK_INT < 29) {
            try {
                if (!hasWriteExternalStoragePermission()) {
                    // Registered before the request so that its result callback can finish the
                    // export once the user answers.
                    PluginWrapper.addListener(new PluginListener() {
                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void onNewIntent(Intent intent) {

                        }

                        @Override
                        public void onDestroy() {

                        }

                        @Override
                        public void onPause() {

                        }

                        @Override
                        public void onResume() {

                        }

                        @Override
                        public void onRestart() {

                        }

                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {

                        }

                        @Override
                        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                            if (requestCode == LogdogFile.this.requestCode) {
                                // An empty result array counts as a denial.
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    writeFileToExternalStorage();
                                } else {
                                    Toast.makeText(activity, "导出日志文本失败，无权限", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                    //申请权限
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                } else {
                    writeFileToExternalStorage();
                }
            } catch (Exception e) {
                Log.w(getClass().getName(), "An error occurred: " + e.getMessage());
            }
        } else {
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String text = sdf.format(date);
            ContentValues values = new ContentValues();
            // The timestamp in the name makes each export a new file instead of overwriting an
            // earlier one.
            values.put(MediaStore.Downloads.DISPLAY_NAME, "logdog(" + text + ").txt");
            values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
            // Places the file in the same folder the legacy path in writeFileToExternalStorage
            // writes to.
            values.put(MediaStore.Downloads.RELATIVE_PATH, "Download/Rentatro");
            Uri uri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            try (OutputStream os = activity.getContentResolver().openOutputStream(uri);
                 BufferedOutputStream bos = new BufferedOutputStream(os)) {
                bos.write(getLastFile());
                bos.flush();
                Toast.makeText(activity, "导出日志文本成功，请在手机存储的Download/Rentatro查看", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.w(getClass().getName(), "An error occurred: " + e.getMessage());
            }
        }
    }

    private void writeFileToExternalStorage() {
        File store = Environment.getExternalStorageDirectory();
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String text = sdf.format(date);
        File dir = new File(store + "/Download/Rentatro");
        // Creates the folder and any missing parents before the first export.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(store + "/Download/Rentatro" , "logdog(" + text + ").txt");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(getLastFile());
            Toast.makeText(activity, "导出日志文本成功，请在手机存储的Download/Rentatro查看", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.w(getClass().getName(), "An error occurred: " + e.getMessage());
        }
    }
    /**
     * Order matters. lastFile is emptied, and the temp file is kept only when the previous session
     * spilled. The stored flag is then reset while the in-memory isFull stays true for
     * writeToLastFile and this session's first spill. Only then is lastFile rebuilt.
     */
    public void init(Activity activity) {
        this.activity = activity;
        sharedPreferences = activity.getSharedPreferences("KMS_LOGDOG", Context.MODE_PRIVATE);
        isFull = sharedPreferences.getBoolean("isFull", false);
        file = new File(activity.getFilesDir(), "KMS_logdog");
        tempFile = new File(activity.getFilesDir(), "KMS_tempLogdog");
        lastFile = new File(activity.getFilesDir(), "KMS_lastLogdog");
        // 清空上次运行生成的lastFile
        FileUtils.clearFile(lastFile);
        if (!isFull) {
            FileUtils.clearFile(tempFile);
        } else {
            sharedPreferences.edit().putBoolean("isFull", false).apply();
        }
        writeToLastFile();
    }
}
