/*
 * Contract for a push plug-in: name, version and a stored push message.
 */
package com.belsalix.xsdk;

public interface InterfacePush {

    String getPluginName();

    String getPluginVersion();

    String getPushMsg();

    void setPushMsg(String msg);
}
