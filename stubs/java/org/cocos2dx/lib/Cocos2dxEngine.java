// Stand-in for the Cocos2d-x game engine's C++ side (no such class in the engine): the stand-in library
// stubs/c/cocos2dlua.c records every native call it receives here, one line each, e.g.
// "KmsHelper.nativeComplianceResultCallback(true)".
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxEngine {
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    public static void record(String call) {
        CALLS.add(call);
    }
}
