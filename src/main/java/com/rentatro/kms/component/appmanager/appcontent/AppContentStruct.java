/*
 * Process-wide store of each content file's latest JSON text, keyed by the enum of the three known
 * files. The helper fills it, and readers get "" for a file with no stored entry. Hashtable's
 * synchronized methods let downloads and readers on different threads use it without extra
 * locking.
 */
package com.rentatro.kms.component.appmanager.appcontent;

import java.util.Hashtable;

public class AppContentStruct {

    Hashtable<ManifestFileName,String> appContentInfo = new Hashtable<>();
    private static AppContentStruct instance;

    public static synchronized AppContentStruct getInstance() {
        if (instance == null) {
            instance = new AppContentStruct();
        }
        return instance;
    }

    /**
     * A later write for the same file replaces the earlier text. Hashtable rejects a null content
     * with NullPointerException.
     */
    public void setManifestFile(ManifestFileName fileName, String content) {
        appContentInfo.put(fileName, content);
    }

    public String getManifestFile(ManifestFileName fileName) {
        if(appContentInfo.isEmpty() || !appContentInfo.containsKey(fileName)) {
            return "";
        }else {
            return appContentInfo.get(fileName);
        }
    }

    /**
     * Each constant's file name is used both as the download path under packageUrl and as the name
     * of its copy on disk.
     */
    public enum ManifestFileName {
        REMOTE_CONFIG_FILE_NAME("remote_config.json"),
        MAINTENANCE_FILE_NAME("maintenance.json"),
        AB_TEST_EXPERIMENTS_FILE_NAME("abtest_experiments.json");

        private final String fileName;

        ManifestFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }
}
