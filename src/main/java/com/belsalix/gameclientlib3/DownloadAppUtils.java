/*
 * Downloads an APK into the app's cache directory while a progress dialog is shown, and hands the
 * finished file to a caller-supplied callback. startDownloadApk first derives the final and
 * temporary file paths from the URL. If the final file already exists, it skips the download.
 * Otherwise it wipes the cache folder, shows the dialog on the UI thread and streams the file on a
 * worker thread. The worker posts each progress step back to the UI thread and renames the
 * temporary file when the download is done. The derived paths and the callback are kept in fields
 * of one shared instance.
 */
package com.belsalix.gameclientlib3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Environment;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsalix.GameClientLib3.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class DownloadAppUtils {
    private String mApkDownTmpPath;
    private String mApkDownPath;
    private DownloadAppUtilsCallback mCallback;
    private static DownloadAppUtils singleUtils;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so every
     * caller shares the path fields and the callback.
     */
    public static DownloadAppUtils getUtils() {
        if (singleUtils == null) { singleUtils = new DownloadAppUtils(); }
        return singleUtils;
    }

    /**
     * The context must be an Activity: it is cast for runOnUiThread here and again in the dialog
     * and progress code.
     */
    public void startDownloadApk(Context context, String url, DownloadAppUtilsCallback callback) {
        mCallback = callback;
        prepareDownload(context, url);
        // A file at the final path exists only after a complete temporary file has been renamed to
        // it, so finding one means a finished download. In that case the callback runs at once on
        // the caller's thread and no dialog is shown.
        boolean exist = checkApkFileExist(context, mApkDownPath);
        // 已经有下载好的包则直接回调
        if (exist) {
            File file = new File(mApkDownPath);
            mCallback.apkDownloaded(file);
            return;
        }
        //清除已经存在的包
        clearExistApks(context);

        //用于通知主线程
        Runnable showDialogTask = new Runnable() {
            // The dialog has to be built on the UI thread, while the network transfer is moved to
            // its own thread so the UI thread is not blocked.
            @Override
            public void run() {
                // 弹出对话框
                AlertDialog progressDialog = createDownloadDialog(context);
                // 新建一个新的线程开始下载
                Thread downLoadThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The worker reads the path fields when it runs, not when
                            // startDownloadApk was called.
                            DownloadAppUtils.downloadFile(url, context, progressDialog, mApkDownTmpPath);
                            sleep(1000);
                            // 回调下载完成
                            File file = renameDownloadFile(mApkDownTmpPath, mApkDownPath);
                            // The callback is invoked on the worker thread, before the dialog is
                            // dismissed.
                            mCallback.apkDownloaded(file);
                            // 取消对话框
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            // 下载失败则关闭对话框并退出应用
                            progressDialog.dismiss();
                            // Any exception ends the process after closing the dialog, so the
                            // callback is never called on failure. This includes a connection or
                            // write error and a non-numeric Content-Length.
                            System.exit(0);
                        }
                    }
                };
                downLoadThread.start();
            }
        };
        ((Activity) context).runOnUiThread(showDialogTask);
    }
    /**
     * The boolean result of renameTo is ignored, and the destination File is returned whether or
     * not the source existed or the rename succeeded.
     */
    private File renameDownloadFile(String srcPath, String dstPath) {
        File src = new File(srcPath);
        File dst = new File(dstPath);
        if (src.exists()) {
            src.renameTo(dst);
        }
        return dst;
    }
    private void clearExistApks(Context context) {
        String desDirectory = getApkDir(context);
        File belsaLixDirF = new File(desDirectory);
        deleteDirWihtFile(belsaLixDirF);
    }
    /**
     * Deletes depth-first, because File.delete does not remove a directory that still has entries.
     * A null, missing or non-directory argument returns without doing anything.
     */
    public static void deleteDirWihtFile (File dir){
        if (dir == null || !dir.exists() || !dir.isDirectory()) { return; }
        for (File file : dir.listFiles()) {
            if (file.isFile()) { file.delete(); }
            else if (file.isDirectory()) { deleteDirWihtFile(file); }
        }
        dir.delete();
    }
    private boolean checkApkFileExist(Context context, String apkPath) {
        File result = new File(apkPath);
        return result.exists();
    }
    private String getApkDir(Context context) {
        return context.getCacheDir().getPath() + "/K7GameDownload/apks/";
    }
    private void prepareDownload(Context context, String url) {
        String apkName = "k7gameapp";
        // Example: for a URL whose last segment is game.apk, the name becomes game and the paths
        // end in apks/game.apk and apks/game.apk.tmp. Without ".apk" in the URL, the default name
        // k7gameapp is used.
        int apkNameBegin = url.lastIndexOf("/");
        int apkNameEnd = url.lastIndexOf(".apk");
        if (apkNameEnd >= 0) {
            // 如果url中包含了.apk，则从url中截取包名
            apkName = url.substring(apkNameBegin + 1, apkNameEnd);
        }
        String apkDirectory = getApkDir(context);
        mApkDownPath = apkDirectory + apkName + ".apk";
        mApkDownTmpPath = mApkDownPath + ".tmp";
    }
    private AlertDialog createDownloadDialog(Context context){
        AlertDialog progressDialog;
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(context, R.style.GameClientTransparentDialog);
        progressDialog = downloadDialog.create();
        progressDialog.show();
        Window window = progressDialog.getWindow();
        // The content view is set on the window only after show(), once the dialog's window has
        // been created.
        window.setContentView(R.layout.download_progress);

        // 改变尺寸
        WindowManager.LayoutParams params = window.getAttributes();
        Display defaultDisplay = ((Activity)context).getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        // The dialog takes 80% of the display width; for example, a 1080-pixel-wide screen gives
        // 864.
        params.width = (int) (point.x * 0.8);
        window.setAttributes(params);

        // 配置进度条
        ProgressBar progressBar = progressDialog.findViewById(R.id.dp_progressBar);
        TextView textViewPercent = progressDialog.findViewById(R.id.dp_textViewPercent);
        TextView textViewPrgress = progressDialog.findViewById(R.id.dp_textViewPrgress);
        ImageView imageTip = progressDialog.findViewById(R.id.dp_imageTip1);
        progressBar.setProgress(0);
        // 设置中途不可取消
        progressDialog.setCancelable(false);
        return progressDialog;
    }
    /**
     * Streams the URL into downloadPath in 1024-byte chunks and reports progress in whole
     * kilobytes.
     */
    private static File downloadFile(String url, Context context, AlertDialog dialog, String downloadPath) throws Exception{
        String sdCardState = Environment.getExternalStorageState();
        // The SD card matters only for a download path on external storage; the cache directory is internal.
        if (downloadPath.startsWith(Environment.getExternalStorageDirectory().getPath())
                && !Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            throw new IOException("未发现有SD卡");
        }
        HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
        // 设置超时时间为5000毫秒
        conn.setConnectTimeout(5*1000);
        // 建立连接
        conn.connect();
        // getDownloadFileSize never returns less than 3000, so max is at least 2 and the percent
        // division never divides by zero.
        long max = getDownloadFileSize(conn) / 1024;
        // 设置当前进度
        setDownloadProgress(context, dialog, 0, max);
        // 获得输入流
        InputStream is = conn.getInputStream();
        File file = new File(downloadPath);
        // 判断文件目录是否存在
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream fos = new FileOutputStream(file);
        BufferedInputStream bis = new BufferedInputStream(is);
        byte[] buffer = new byte[1024];
        int len;
        int totalLength = 0;
        int well = 0;
        while ((len = bis.read(buffer)) != -1) {
            fos.write(buffer, 0, len);
            totalLength += len;
            well = totalLength / 1024;
            // 计算进度条的当前位置
            setDownloadProgress(context, dialog, well, max);
        }
        fos.close();
        bis.close();
        is.close();
        return file;
    }
    /**
     * Tries the int Content-Length, then the long Content-Length, then the raw header. Any value
     * of 3000 or less counts as unknown, and 3000 is returned in that case.
     */
    private static long getDownloadFileSize(HttpURLConnection conn) {
        long contentLength = conn.getContentLength();
        if (contentLength > 3000) {
            return contentLength;
        }
        contentLength = conn.getContentLengthLong();
        if (contentLength > 3000) {
            return contentLength;
        }
        Map<String,List<String>> map = conn.getHeaderFields();
        List<String> li = map.get("Content-Length");
        if (li != null && !li.isEmpty()) {
            String contentLengthValue = li.get(0);
            if (contentLengthValue != null) {
                // A non-numeric header value makes parseLong throw NumberFormatException, which
                // propagates out through downloadFile.
                contentLength = Long.parseLong(contentLengthValue, 10);
            }
        }
        if (contentLength > 3000) {
            return contentLength;
        }
        return 3000; // 拿不到filesize时返回一个默认文件大小
    }
    /**
     * Dialog views may only be touched on the UI thread, so every update is posted there.
     */
    private static void setDownloadProgress(Context context, AlertDialog dialog, long well, long max) {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                float floatWell = (float)well;
                float floatMax = (float)max;

                ProgressBar progressBar = dialog.findViewById(R.id.dp_progressBar);
                TextView textViewPercent = dialog.findViewById(R.id.dp_textViewPercent);
                TextView textViewPrgress = dialog.findViewById(R.id.dp_textViewPrgress);
                // Example: well 512 and max 2048 give 25, shown as "25%" next to "512.0/2048.0".
                int percent = (int)(floatWell * 100f / floatMax);
                progressBar.setProgress(percent, true);
                progressBar.setProgress(percent);
                textViewPercent.setText(percent + "%");
                String text = floatWell + "/" + floatMax;
                textViewPrgress.setText(text);
            }
        });
    }

    /**
     * apkDownloaded receives the file at the final .apk path.
     */
    public interface DownloadAppUtilsCallback {
        void apkDownloaded(File apkFile);
    }
}
