/*
 * Holds one table that the analytics adapter copies into every event; setDefaultProperties
 * replaces the whole table rather than merging it, and the new table applies from the next event.
 */
package com.belsalix.xsdk.thinkingdata;

import java.util.Hashtable;

/**
 * Default event properties for the ThinkingData analytics plug-in, which reads them from this
 * package.
 */
public class DefaultProperties {
    private static Hashtable<String, String> mDefaultProperties = new Hashtable<String, String>();

    public static void setDefaultProperties(Hashtable<String, String> properties) {
        mDefaultProperties = properties;
    }

    static Hashtable<String, String> getDefaultProperties() {
        return mDefaultProperties;
    }
}
