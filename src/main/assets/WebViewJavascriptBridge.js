// Belongs to the JS-bridge stand-in (stubs/java/com/github/lzyzsd/jsbridge): injected into the page when it has loaded.
// window.WebViewJavascriptBridge.registerHandler(name, fn(data, respond)) / callHandler(name, data, callback) talk to the
// app through its JavaScript interface NativeBridge (postMessage, postResponse).
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var handlers = {};
    var callbacks = {};
    var nextId = 0;

    function text(data) {
        return typeof data === 'string' ? data : JSON.stringify(data);
    }

    window.WebViewJavascriptBridge = {
        registerHandler: function (name, handler) {
            handlers[name] = handler;
        },
        callHandler: function (name, data, callback) {
            var id = '';
            if (callback) {
                id = 'js_cb_' + (++nextId);
                callbacks[id] = callback;
            }
            NativeBridge.postMessage(name, text(data), id);
        },
        _handleResponse: function (id, data) {
            var callback = callbacks[id];
            delete callbacks[id];
            if (callback) {
                callback(data);
            }
        },
        _handleMessageFromNative: function (name, data, id) {
            var handler = handlers[name];
            if (handler) {
                handler(data, function (response) {
                    NativeBridge.postResponse(id, text(response));
                });
            }
        }
    };
    document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));
})();
