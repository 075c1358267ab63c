/*
 * Logging contract that LogdogService hands out: one enable switch plus log overloads that each
 * take a level and a payload.
 */
package com.rentatro.kms.logdog;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface LogdogInterface {

	void setEnableLogdog(boolean isEnable);

	void log(LogdogLevel level, JSONObject jsonObject);

	void log(LogdogLevel level, JSONArray jsonArray);

	void log(LogdogLevel level, String string);

	void log(LogdogLevel level, HashMap<String, Object> hashMap);

	void log(LogdogLevel level, List<Object> list);

	void log(LogdogLevel level, Hashtable<String, Object> hashtable);
}
