/*
 * Static helpers that append UTF-8 text to a file, truncate a file to empty, and read a whole file
 * back as UTF-8. On IOException each one logs a warning and does not throw.
 */
package com.rentatro.kms.logdog;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

class FileUtils {
    protected static void writeToFile(File file, String content) {
        // The true flag opens the file in append mode, so content goes after any existing bytes.
        try (FileOutputStream fos = new FileOutputStream(file, true)) {
            fos.write(content.getBytes(StandardCharsets.UTF_8));
            fos.flush();
        } catch (IOException e) {
            Log.w(FileUtils.class.getSimpleName(), "An error occurred: " + e.getMessage());
        }
    }

    protected static void clearFile(File file) {
        // Opening without append truncates the file to zero bytes; the empty write adds nothing.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(new byte[]{});
            fos.flush();
        } catch (IOException e) {
            Log.w(FileUtils.class.getSimpleName(), "An error occurred: " + e.getMessage());
        }
    }

    protected static String readFromFile(File file) {
        String content = "";
        try (FileInputStream fis = new FileInputStream(file)) {
            // The buffer is sized from the current file length. On IOException the initial empty
            // string is returned.
            byte[] buffer = new byte[(int) file.length()];
            fis.read(buffer);
            content = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(FileUtils.class.getSimpleName(), "An error occurred: " + e.getMessage());
        }
        return content;
    }
}
