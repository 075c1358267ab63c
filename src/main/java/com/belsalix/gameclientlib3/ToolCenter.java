/*
 * Shared singleton that keeps the game activity and its latest intent, plus a recursive folder
 * copy. init must run before the stored activity or intent is used; onNewIntent then replaces the
 * intent while the activity stays.
 */
package com.belsalix.gameclientlib3;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ToolCenter {
    private static ToolCenter mInstance;

    private Activity mActivity;
    private Intent mIntent;

    public static ToolCenter getInstance() {
        if (mInstance == null) {
            mInstance = new ToolCenter();
        }
        return mInstance;
    }

    public void init(Activity activity) {
        mActivity = activity;
        mIntent = activity.getIntent();
    }

    public void onNewIntent(Intent intent) {
        mIntent = intent;
    }

    /**
     * Copies the folder src into dest (created if needed), sub-folders included; files already
     * in dest are overwritten.
     */
    public void copyFolder(String src, String dest) throws IOException {
        File srcDir = new File(src);
        File[] files = srcDir.listFiles();
        // listFiles returns null when src is not a directory or cannot be read, which ends the
        // copy before dest is created.
        if (files == null) {
            throw new IOException("not a folder: " + src);
        }
        File destDir = new File(dest);
        if (!destDir.isDirectory() && !destDir.mkdirs()) {
            throw new IOException("cannot create folder: " + dest);
        }
        // Example: src holding a.txt and sub/b.txt yields dest/a.txt and dest/sub/b.txt. A failure
        // midway leaves the files copied so far in place.
        for (File file : files) {
            File target = new File(destDir, file.getName());
            if (file.isDirectory()) {
                copyFolder(file.getPath(), target.getPath());
            } else {
                copyFile(file, target);
            }
        }
    }

    private void copyFile(File src, File dest) throws IOException {
        // FileOutputStream truncates an existing dest file, and try-with-resources closes both
        // streams even when a read or write throws.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }
}
