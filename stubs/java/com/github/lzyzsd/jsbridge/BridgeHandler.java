// Stand-in for the JS bridge's BridgeHandler (com.github.lzyzsd.jsbridge, not served): a Java handler the page calls by name.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
