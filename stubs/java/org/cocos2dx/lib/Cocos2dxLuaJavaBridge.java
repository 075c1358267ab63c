// Stand-in for the Cocos2d-x engine's Lua bridge (org.cocos2dx.lib.Cocos2dxLuaJavaBridge, not served): there is no Lua VM,
// so the strings sent to each Lua function id are recorded in SENT (id -> strings, in order) and the retains of each id
// are counted in RETAINED (id -> retain count; an id released to 0 is removed).
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cocos2dxLuaJavaBridge {
    public static final Map<Integer, List<String>> SENT = Collections.synchronizedMap(new HashMap<Integer, List<String>>());
    public static final Map<Integer, Integer> RETAINED = Collections.synchronizedMap(new HashMap<Integer, Integer>());

    /**
     * In the engine this is a native call into the Lua VM that returns an int; here the value is
     * only appended and nothing is returned.
     */
    public static synchronized void callLuaFunctionWithString(int luaFunctionId, String value) {
        List<String> sent = SENT.get(luaFunctionId);
        if (sent == null) {
            sent = Collections.synchronizedList(new ArrayList<String>());
            SENT.put(luaFunctionId, sent);
        }
        sent.add(value);
    }

    public static synchronized void retainLuaFunction(int luaFunctionId) {
        Integer count = RETAINED.get(luaFunctionId);
        RETAINED.put(luaFunctionId, count == null ? 1 : count + 1);
    }

    public static synchronized void releaseLuaFunction(int luaFunctionId) {
        Integer count = RETAINED.get(luaFunctionId);
        if (count == null || count <= 1) {
            RETAINED.remove(luaFunctionId);
        } else {
            RETAINED.put(luaFunctionId, count - 1);
        }
    }
}
