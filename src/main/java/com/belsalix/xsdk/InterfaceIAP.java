/*
 * Contract for payment plug-ins; IAPWrapper.onPayResult takes an implementation as the source of a
 * pay result and forwards it on the GL thread. Order calls come in two shapes: string-valued maps
 * (getOrderList, getOrderInfoByOrderNo, replaceOrder) and object-valued maps (getOrderLists,
 * getOrderInfoByOrderId, repairOrder).
 */
package com.belsalix.xsdk;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public interface InterfaceIAP {

    void configDeveloperInfo(Hashtable<String, String> cpInfo);

    void payForProduct(Hashtable<String, String> productInfo);

    Vector<HashMap<String, String>> getOrderList(String paramStr);

    HashMap<String, String> getOrderInfoByOrderNo(String orderNo);

    String getSDKVersion();

    String getPluginVersion();

    String getPluginName();

    String getOrderInfo();

    String getPlatform();

    void doPayForProduct(Hashtable<String, Object> productInfo);

    Vector<HashMap<String, Object>> getOrderLists(String paramList);

    HashMap<String, Object> getOrderInfoByOrderId(String orderId);

    void getSkuInfo(List skuList);

    void repairOrder(HashMap<String, Object> orderInfo);

    void replaceOrder(HashMap<String, String> orderInfo);

    void setDebugMode(boolean debugMode);

    boolean isSupportFunction(String funcName);
}
