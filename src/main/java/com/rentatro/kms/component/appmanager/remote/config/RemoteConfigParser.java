/*
 * Evaluates a condition string such as 'appVersion'>='1.0.9'and'lang'=='en' against property
 * values supplied by the caller. The constructor strips spaces and splits the text on quotes.
 * initData then records three things: the comparison operator for each lowercased key, the
 * right-hand text for that key, and the and/or connectors in order. Callers add values with
 * setProperty and then call checkCondition. It walks the keys in text order, compares each key
 * that has a property through checkKeyword and executeOperation, and folds the results left to
 * right with the recorded connectors. Keys containing "appversion" are compared as dotted
 * versions.
 */
package com.rentatro.kms.component.appmanager.remote.config;

import android.util.Log;

import com.rentatro.kms.component.ComponentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * The conditions are fixed at construction and properties accumulate through setProperty.
 * checkCondition only reads this state, so it can be called again after more properties are set.
 */
public class RemoteConfigParser {

    private static final String TAG = "RemoteConfigParser";

    /**
     * Holds the runtime values, keyed by lowercased name; each one is the left operand of its
     * comparison.
     */
    private final HashMap<String, Object> mProperties = new HashMap<>();
    /**
     * Insertion order keeps the keys in the order they appear in the text, which checkCondition
     * relies on to pair each key with its connector. A repeated key overwrites its value but keeps
     * its first position.
     */
    private final Map<String, Object> mData = new LinkedHashMap<>();
    /**
     * Holds the connectors in text order; entry n joins the key at position n with the results
     * before it.
     */
    private final ArrayList<String> mBinaryGroup = new ArrayList<>();
    /**
     * Only a token in this set is accepted as an operator, so a key followed by anything else is
     * dropped from the condition.
     */
    private final HashSet<String> mDefaultKeywords = new HashSet<>(Arrays.asList("!=", ">", "<", "==", ">=", "<="));
    private final HashSet<String> mBinaryKeywords = new HashSet<>(Arrays.asList("and", "or"));
    private final Map<String, String> mOperations = new LinkedHashMap<>();

    private static final int HEX_BASE = 16;

    private static final int AB_TEST_PERCENTAGE_DIVISOR = 100;
    /**
     * nextInt excludes its bound, so the random fallback draws from 0 to 100 inclusive, while the
     * device hash modulo 100 gives 0 to 99.
     */
    private static final int AB_TEST_RANDOM_UPPER_BOUND = 101;

    /**
     * These masks and shifts place each byte of a four-byte array into its own eight bits of an
     * int; byte2int uses them.
     */
    private static final int BYTE_MASK = 0xff;
    private static final int BYTE2_MASK = 0xff00;
    private static final int BYTE2_SHIFT = 8;
    private static final int BYTE3_SHIFT = 24;

    RemoteConfigParser(String str) {
        // Removing every space lets an operator or connector sit alone between a closing and an
        // opening quote. For example, "'a' == '1' and 'b' > '2'" splits into ["", "a", "==", "1",
        // "and", "b", ">", "2", ""].
        str = str.replace(" ", "");
        // Splitting on the quote gives [text before first quote, key, operator, value, connector,
        // key, ...]. The limit -1 keeps trailing empty elements, so an empty last value is kept.
        String[] data = str.split("'", -1);
        initData(data);
    }

    public void setProperty(String str, Object object) {
        // Keys from the condition text are lowercased in initData, so lowercasing here is what
        // lets the two match.
        str = str.toLowerCase();
        this.mProperties.put(str, object);
    }

    private void initData(String[] data) {
        int size = data.length;
        // Each condition takes four slots (key, operator, value, connector), starting after the
        // text before the first quote. In the example above, i is 1 and then 5, and the loop ends
        // at 9.
        for (int i = 1; i < size; i = i + 4) {
            String key = data[i].toLowerCase();
            if (this.mDefaultKeywords.contains(data[i + 1])) {
                this.mOperations.put(key, data[i + 1]);
                this.mData.put(key, data[i + 2]);
                // The last condition has no connector slot, or only an empty trailing element, so
                // the bound check and the set test keep a missing or unknown connector out of the
                // group.
                if (i + 3 < size && this.mBinaryKeywords.contains(data[i + 3])) {
                    this.mBinaryGroup.add(data[i + 3]);
                }
            }
        }
    }

    /**
     * Reads each pair of hex digits as one byte, with the first digit as the high nibble, so
     * "3aff" gives {0x3a, (byte) 0xff}. An odd length throws StringIndexOutOfBoundsException at
     * charAt(i + 1).
     */
    private static byte[] hexStringToByteArray(String hexStr) {
        hexStr = hexStr.replaceAll(" ", "");
        int len = hexStr.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexStr.charAt(i), HEX_BASE) << 4)
                    + Character.digit(hexStr.charAt(i + 1), HEX_BASE));
        }
        return data;
    }

    /**
     * Reads the first four bytes as a little-endian int, so {0x01, 0x02, 0x03, 0x04} gives
     * 0x04030201. The >>> after the shift puts byte 2 in bits 16 to 23 without carrying its sign
     * into the top byte.
     */
    public static int byte2int(byte[] res) {
        return (res[0] & BYTE_MASK) |
                ((res[1] << BYTE2_SHIFT) & BYTE2_MASK) |
                ((res[2] << BYTE3_SHIFT) >>> BYTE2_SHIFT) |
                (res[3] << BYTE3_SHIFT);
    }

    private boolean checkVersionOperation(String compare, String keyword, String data) {
        String[] split1 = keyword.split("\\.");
        String[] split2 = data.split("\\.");
        int split1Size = split1.length;
        int split2Size = split2.length;
        // Only as many segments as the shorter version has are compared. So "1.0" against "1.0.5"
        // compares 1 with 1 and 0 with 0, and == is true.
        int index = split1Size;
        if (split2Size < split1Size) {
            index = split2Size;
        }
        // Segments are compared as numbers from the first on, and the first pair that differs
        // decides, so "1.0.16" > "1.0.9". A non-numeric segment that is read throws
        // NumberFormatException, which is not caught here.
        long keywordLong = 0;
        long dataLong = 0;
        for (int i = 0; i < index && keywordLong == dataLong; i++) {
            keywordLong = Integer.parseInt(split1[i]);
            dataLong = Integer.parseInt(split2[i]);
        }
        // The longs are boxed to Long, so executeOperation takes its Long branches, with the
        // property version on the left.
        return executeOperation(compare, keywordLong, dataLong);
    }

    private boolean checkOperation(String compare, Object value, Object data) {
        return executeOperation(compare, value, data);
    }

    /**
     * Puts a device into a bucket from 0 to 99 by summing its device id's chars modulo 100, and
     * compares that bucket with the percentage in data. For example, "AB" gives 65 + 66 = 131, so
     * the bucket is 31, and ">=" with 30 is true. With no device id, a fresh random value is used,
     * so the result can differ between calls.
     */
    private boolean inspectionPercentage(String compare, Object data) {
        int percentage = Integer.parseInt(data.toString());
        String deviceId = ComponentService.getInstance().getDeviceId();
        if (null == deviceId) {
            deviceId = "";
        }
        long deviceIdHash = 0;
        int randomPercent = new Random().nextInt(AB_TEST_RANDOM_UPPER_BOUND);
        if ("==".equals(compare)) {
            if (deviceId.isEmpty()) {
                return randomPercent == percentage;
            } else {
                for (int i = 0; i < deviceId.length(); i++) {
                    deviceIdHash += deviceId.charAt(i);
                }
                if (deviceIdHash % AB_TEST_PERCENTAGE_DIVISOR == percentage) {
                    return true;
                }
            }
        } else if (">=".equals(compare)) {
            if (deviceId.isEmpty()) {
                if (randomPercent == 0) {
                    return true;
                } else if (randomPercent >= percentage) {
                    return true;
                }
            } else {
                for (int i = 0; i < deviceId.length(); i++) {
                    deviceIdHash += deviceId.charAt(i);
                }
                deviceIdHash = deviceIdHash % AB_TEST_PERCENTAGE_DIVISOR;
                // Bucket 0 always passes for ">=" and ">", and always fails for "<=" and "<". The
                // "==" branch has no such rule.
                if (deviceIdHash == 0) {
                    return true;
                } else if (deviceIdHash >= percentage) {
                    return true;
                }
            }
        } else if (">".equals(compare)) {
            if (deviceId.isEmpty()) {
                if (randomPercent == 0) {
                    return true;
                } else if (randomPercent > percentage) {
                    return true;
                }
            } else {
                for (int i = 0; i < deviceId.length(); i++) {
                    deviceIdHash += deviceId.charAt(i);
                }
                deviceIdHash = deviceIdHash % AB_TEST_PERCENTAGE_DIVISOR;
                if (deviceIdHash == 0) {
                    return true;
                } else if (deviceIdHash > percentage) {
                    return true;
                }
            }
        } else if ("<=".equals(compare)) {
            if (deviceId.isEmpty()) {
                if (randomPercent == 0) {
                    return false;
                } else if (randomPercent <= percentage) {
                    return true;
                }
            } else {
                for (int i = 0; i < deviceId.length(); i++) {
                    deviceIdHash += deviceId.charAt(i);
                }
                deviceIdHash = deviceIdHash % AB_TEST_PERCENTAGE_DIVISOR;
                if (deviceIdHash == 0) {
                    return false;
                } else if (deviceIdHash <= percentage) {
                    return true;
                }
            }
        } else if ("<".equals(compare)) {
            if (deviceId.isEmpty()) {
                if (randomPercent == 0) {
                    return false;
                } else if (randomPercent < percentage) {
                    return true;
                }
            } else {
                for (int i = 0; i < deviceId.length(); i++) {
                    deviceIdHash += deviceId.charAt(i);
                }
                deviceIdHash = deviceIdHash % AB_TEST_PERCENTAGE_DIVISOR;
                if (deviceIdHash == 0) {
                    return false;
                } else if (deviceIdHash < percentage) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * checkCondition calls this only for keys that have a property. Any key that contains
     * "appversion" as a substring takes the version path, which compares the toString forms of
     * both values.
     */
    private boolean checkKeyword(String key) {
        boolean flag = false;

        if (key.contains("appversion")) {
            flag = checkVersionOperation(this.mOperations.get(key),
                    this.mProperties.get(key).toString(), this.mData.get(key).toString());
        } else {
            flag = checkOperation(this.mOperations.get(key),
                    this.mProperties.get(key), this.mData.get(key));
        }

        return flag;
    }

    /**
     * The runtime type of object1 chooses how object2's text is parsed. Only == and != handle
     * String and Boolean, and Boolean is matched by case-insensitive text, so "TRUE" equals true.
     * An unhandled type, or a parse failure that is caught and logged, falls through to false, and
     * this happens even for !=.
     */
    private boolean executeOperation(String operation, Object object1, Object object2) {
        switch (operation) {
            case "==":
                try {
                    if (object1 instanceof Integer) {
                        return (int) object1 == Integer.parseInt(object2.toString());
                    } else if (object1 instanceof String) {
                        // The right side is trimmed only here, so a value with surrounding tabs or
                        // newlines can still equal a String property.
                        return object1.equals(object2.toString().trim());
                    } else if (object1 instanceof Double) {
                        return (double) object1 == Double.parseDouble(object2.toString());
                    } else if (object1 instanceof Boolean) {
                        return object1.toString().equalsIgnoreCase(object2.toString());
                    } else if (object1 instanceof Long) {
                        return (Long) object1 == Long.parseLong(object2.toString());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "等于比较时类型转换失败", e);
                }
                break;
            case "!=":
                try {
                    if (object1 instanceof Integer) {
                        return (int) object1 != Integer.parseInt(object2.toString());
                    } else if (object1 instanceof String) {
                        return !object1.equals(object2.toString());
                    } else if (object1 instanceof Double) {
                        return (double) object1 != Double.parseDouble(object2.toString());
                    } else if (object1 instanceof Long) {
                        return (Long) object1 != Long.parseLong(object2.toString());
                    } else if (object1 instanceof Boolean) {
                        return !object1.toString().equalsIgnoreCase(object2.toString());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "不等于比较时类型转换失败", e);
                }
                break;
            case ">":
                try {
                    if (object1 instanceof Integer) {
                        return (int) object1 > Integer.parseInt(object2.toString());
                    } else if (object1 instanceof Double) {
                        return (double) object1 > Double.parseDouble(object2.toString());
                    } else if (object1 instanceof Long) {
                        return (Long) object1 > Long.parseLong(object2.toString());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "大于比较时类型转换失败", e);
                }
                break;
            case "<":
                try {
                    if (object1 instanceof Integer) {
                        return (int) object1 < Integer.parseInt(object2.toString());
                    } else if (object1 instanceof Double) {
                        return (double) object1 < Double.parseDouble(object2.toString());
                    } else if (object1 instanceof Long) {
                        return (Long) object1 < Long.parseLong(object2.toString());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "小于比较时类型转换失败", e);
                }
                break;
            case ">=":
                try {
                    if (object1 instanceof Integer) {
                        return (int) object1 >= Integer.parseInt(object2.toString());
                    } else if (object1 instanceof Double) {
                        return (double) object1 >= Double.parseDouble(object2.toString());
                    } else if (object1 instanceof Long) {
                        return (Long) object1 >= Long.parseLong(object2.toString());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "大于等于比较时类型转换失败", e);
                }
                break;
            case "<=":
                try {
                    if (object1 instanceof Integer) {
                        return (int) object1 <= Integer.parseInt(object2.toString());
                    } else if (object1 instanceof Double) {
                        return (double) object1 <= Double.parseDouble(object2.toString());
                    } else if (object1 instanceof Long) {
                        return (Long) object1 <= Long.parseLong(object2.toString());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "小于等于比较时类型转换失败", e);
                }
                break;
            // Connector results arrive as autoboxed booleans from checkCondition, so both
            // instanceof tests pass on that path.
            case "and":
                if (object1 instanceof Boolean && object2 instanceof Boolean) {
                    return (boolean) object1 && (boolean) object2;
                }
                break;
            case "or":
                if (object1 instanceof Boolean && object2 instanceof Boolean) {
                    return (boolean) object1 || (boolean) object2;
                }
                break;
            default:
        }
        return false;
    }

    /**
     * Combines results strictly left to right with no precedence, so "a and b or c" evaluates as
     * (a and b) or c. With no properties set, the result is false.
     */
    public boolean checkCondition() {
        if (this.mProperties.isEmpty()) {
            return false;
        }
        int keywordId = 0;
        boolean tempStatus = false;
        int binaryCount = 0;
        Iterator<String> iterator = this.mData.keySet().iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            String key = iterator.next();
            // A key without a property is skipped, but binaryCount still advances below. The next
            // key that is checked therefore uses the connector that comes just before it in the
            // text.
            if (this.mProperties.containsKey(key)) {
                if (keywordId == 0) {
                    keywordId = 1;
                    tempStatus = checkKeyword(key);
                } else {
                    boolean tempElse = checkKeyword(key);
                    // binaryCount is at least 1 here, because an earlier key set keywordId. If
                    // there are fewer connectors than checked keys, this key's result is ignored
                    // and tempStatus is left as it was.
                    if (binaryCount <= this.mBinaryGroup.size()) {
                        tempStatus = executeOperation(this.mBinaryGroup.get(binaryCount - 1),
                                tempStatus, tempElse);
                    }
                }
            }
            // binaryCount counts every key visited, checked or not, so it stays aligned with the
            // positions of the connectors in mBinaryGroup.
            binaryCount++;
        } while (true);
        return tempStatus;
    }
}
