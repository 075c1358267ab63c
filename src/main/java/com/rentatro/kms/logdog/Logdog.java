/*
 * Turns log calls from one named module into JSON entries and hands them to a background task that
 * stamps them, saves them and echoes them to logcat. Every log overload first reshapes its input
 * into a JSONObject carrying a "module" key, converting nested values with toJsonCompatible, then
 * calls printLog. printLog snapshots the object and queues a task on AsyncLogProcessor. That task
 * adds "level" and "time", pretty-prints the entry, passes the text to LogdogFile and LastWords,
 * and finally prints it between arrow borders. The enableLogdog flag gates the whole path, so a
 * disabled instance neither prints nor persists anything.
 */
package com.rentatro.kms.logdog;

import android.util.Log;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Logdog implements LogdogInterface {
    private static final String TAG = "Rentatro_LOG";
    /**
     * PADDING * 3 gives the six extra border characters added to the longest line in
     * printWithBorder.
     */
    private static final int PADDING = 2;
    /**
     * Written as the "module" value of every entry; in the JSONObject overload only when the
     * caller's object has none.
     */
    private String module;
    private static final int INDENT_SPACES = 4;

    /**
     * Off by default and set through setEnableLogdog by LogdogService; while false, printLog
     * queues nothing, so entries are neither written to file nor printed.
     */
    boolean enableLogdog = false;

    Logdog(String module) {
        this.module = module;
    }
    /**
     * Maps each level to the matching android.util.Log method under one fixed tag; the module
     * never appears in the tag, only inside the JSON text.
     */
    private void logger(LogdogLevel level, String message) {
        if (!enableLogdog) {
            return;
        }
        switch (level) {
            case LEVELINFO:
                Log.i(TAG, message);
                break;
            case LEVELDEBUG:
                Log.d(TAG, message);
                break;
            case LEVELWARNING:
                Log.w(TAG, message);
                break;
            case LEVELERROR:
                Log.e(TAG, message);
                break;
            case LEVELVERBOSE:
                Log.v(TAG, message);
                break;
            case LEVELFAULT:
                Log.wtf(TAG, message);
                break;
        }
    }
    // 生成边框
    private static String generateLine(int length, char borderChar) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            stringBuilder.append(borderChar);
        }
        return stringBuilder.toString();
    }

    // 打印带有边框的内容
    private void printWithBorder(LogdogLevel level, String content) {
        if (!enableLogdog) {
            return;
        }
        // A null content becomes one space so that split and the length scan below still work.
        if (content == null) {
            content = " ";
        }

        String[] lines = content.split("\n");

        // 计算最长行的长度
        int maxLength = 0;
        for (String line : lines) {
            if (line.length() > maxLength) {
                maxLength = line.length();
            }
        }

        logger(level, "\n");
        // The border is as wide as the longest line plus six: for an entry whose longest
        // pretty-printed line is 40 characters, each border is 46 arrows.
        maxLength = maxLength + PADDING * 3; // 添加额外填充
        logger(level, generateLine(maxLength, '↓'));
        // 输出内容
        logger(level, content);
        logger(level, generateLine(maxLength, '↑'));
    }
    @Override
    public void setEnableLogdog(boolean isEnable) {
        this.enableLogdog = isEnable;
    }
    private void printLog(LogdogLevel level, JSONObject jsonObject) throws JSONException {
        // 创建副本供异步任务使用
        final JSONObject jsonObjectCopy = new JSONObject(jsonObject.toString());

        if (!enableLogdog) {
            return;
        }

        // 创建日志处理任务
        AsyncLogProcessor.getInstance().addLogTask(() -> {
            try {
                // 写入日志级别
                JSONObject levelCheckedObject = checkLevel(level, jsonObjectCopy);
                // 添加时间戳
                Date date = new Date();
                // The stamp is taken inside the task, so it records when the entry was processed,
                // not when log was called.
                String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                levelCheckedObject.put("time", timestamp);
                // 转换为字符串
                String outString = levelCheckedObject.toString(INDENT_SPACES);

                // 写入文件
                LogdogFile.getInstance().writeToFile(outString);
                LastWords.getInstance().enqueueLastWords(new StringBuilder(outString));
                // 在控制台输出带边框的日志（如果允许）
                printWithBorder(level, outString);
            } catch (Exception e) {
                Log.w(getClass().getName(), "异步日志处理错误: " + e.getMessage());
            }
        });
    }


    /**
     * Writes the level name into the object it was given and returns that same object, replacing
     * any "level" key the caller supplied; if the put fails, the failure is logged and the object
     * comes back without the key.
     */
    private JSONObject checkLevel(LogdogLevel level, JSONObject jsonObject) {
        JSONObject outLog = jsonObject;
        try {
            switch (level) {
                case LEVELDEBUG:
                    outLog.put("level", "debug");
                    break;
                case LEVELERROR:
                    outLog.put("level", "error");
                    break;
                case LEVELFAULT:
                    outLog.put("level", "fault");
                    break;
                case LEVELINFO:
                    outLog.put("level", "info");
                    break;
                case LEVELVERBOSE:
                    outLog.put("level", "verbose");
                    break;
                case LEVELWARNING:
                    outLog.put("level", "warning");
                    break;
                default:
                    outLog.put("level", "unknown");
                    break;
            }
        } catch (Exception e) {
            Log.w(getClass().getName(), "An error occurred: " + e.getMessage());
        }
        return outLog;
    }

    @Override
    public void log(LogdogLevel level, JSONObject jsonObject) {
        try {
            // Only this overload keeps a caller's own "module", and the caller's object itself
            // gains the key when it lacks one. A null object throws inside the try and ends as a
            // logcat warning.
            if (!jsonObject.has("module")) {
                jsonObject.put("module", this.module);
            }
            printLog(level, jsonObject);
        } catch (Exception e) {
            Log.w(getClass().getName(), "An error occurred: " + e.getMessage());
        }
    }

    @Override
    public void log(LogdogLevel level, JSONArray jsonArray) {
        try {
            JSONObject arr = new JSONObject();
            for (int i = 0; i < jsonArray.length(); ++i) {
                Object value = jsonArray.get(i);
                // Elements become keys message0, message1 and so on in index order; an empty array
                // yields an entry holding only the module.
                String key = "message" + i;
                arr.put(key, value);
            }
            // Put after the elements, so this overload always sets the module, unlike the
            // JSONObject overload.
            arr.put("module", this.module);
            printLog(level, arr);
        } catch (Exception e) {
            Log.w(getClass().getName(), "An error occurred: " + e.getMessage());
        }
    }

    @Override
    public void log(LogdogLevel level, String string) {
        try {
            JSONObject arr = new JSONObject();
            arr.put("message", string);
            arr.put("module", this.module);
            printLog(level, arr);
        } catch (Exception e) {
            Log.w(getClass().getName(), "An error occurred: " + e.getMessage());
        }
    }

    @Override
    public void log(LogdogLevel level, HashMap<String, Object> hashMap) {
        try {
            JSONObject arr = new JSONObject();
            for (String k : hashMap.keySet()) {
                Object v = hashMap.get(k);
                arr.put(k, toJsonCompatible(v));
            }
            // Put after the map's entries, so a map key named "module" is overwritten; if any put
            // throws, the whole entry is dropped with only a warning.
            arr.put("module", this.module);
            printLog(level, arr);
        } catch (Exception e) {
            Log.w(getClass().getName(), "An error occurred: " + e.getMessage());
        }
    }

    @Override
    public void log(LogdogLevel level, List<Object> list) {
        try {
            // 创建一个JSONArray来包含列表中的所有元素
            JSONArray arr = new JSONArray();
            for (Object item : list) {
                // 添加每个元素，使用toJsonCompatible进行类型转换
                arr.put(toJsonCompatible(item));
            }
            // 创建一个JSONObject来包含这个数组
            JSONObject wrap = new JSONObject();
            // The list is nested under "list" so its element order is kept in the entry.
            wrap.put("list", arr);
            wrap.put("module", this.module);

            printLog(level, wrap);
        } catch (Exception e) {
            // 捕获并记录异常
            Log.w(getClass().getName(), "An error occurred: " + e.getMessage());
        }
    }

    @Override
    public void log(LogdogLevel level, Hashtable<String, Object> hashtable) {
        try {
            JSONObject wrap = new JSONObject();
            // 遍历Hashtable的所有键值对
            for (String key : hashtable.keySet()) {
                Object obj = hashtable.get(key);
                wrap.put(key, toJsonCompatible(obj));
            }
            // As with the HashMap overload, a key named "module" is overwritten by this logger's
            // module.
            wrap.put("module", this.module);
            printLog(level, wrap);
        } catch (Exception e) {
            Log.w(getClass().getName(), "An error occurred: " + e.getMessage());
        }
    }

    /**
     * Recursively converts a value into something JSONObject and JSONArray accept. null becomes
     * JSONObject.NULL, strings, numbers, booleans and JSON containers pass through, and Java
     * arrays (primitive ones too, via reflection) and Lists become JSONArrays. Maps become
     * JSONObjects with keys taken from toString(), and anything else becomes its toString() text.
     * For example, int[]{1, 2} gives [1,2].
     */
    private Object toJsonCompatible(Object obj) {
        if (obj == null) {
            return JSONObject.NULL;
        } else if (obj instanceof String || obj instanceof Number || obj instanceof Boolean || obj instanceof JSONObject || obj instanceof JSONArray) {
            return obj;
        } else if (obj.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(obj); i++) {
                array.put(toJsonCompatible(Array.get(obj, i)));
            }
            return array;
        } else if (obj instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) obj) {
                array.put(toJsonCompatible(item));
            }
            return array;
        } else if (obj instanceof Map) {
            JSONObject mapObject = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                try {
                    // A rejected entry is skipped and reported through this logger's own String
                    // overload, which queues a separate warning entry.
                    mapObject.put(entry.getKey().toString(), toJsonCompatible(entry.getValue())); // key转换为String
                } catch (JSONException e) {
                    // 记录无法转换的条目
                    log(LogdogLevel.LEVELWARNING, "Error converting map entry: " + e.getMessage());
                }
            }
            return mapObject;
        } else {
            // 其他类型转换为字符串
            return obj.toString();
        }
    }
}
