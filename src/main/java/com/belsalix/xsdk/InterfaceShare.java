/*
 * Contract for share plug-ins; doShare takes the share parameters as a key-value table.
 */
package com.belsalix.xsdk;

import java.util.Hashtable;

public interface InterfaceShare {

    String getPluginName();

    String getPluginVersion();

    void doShare(Hashtable<String, Object> shareInfo);
}
