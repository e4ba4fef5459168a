/*
 * Adds a two-way JavaScript bridge to a WebView: a native object exposed under INTERFACE_NAME
 * receives page messages, and a script injected after each page load defines the page-side API.
 * Page-to-native messages go through JsInterface.send to the default handler on the main thread,
 * and its answer returns through _answer to the callback stored under the message's id.
 * Native-to-page calls go through callHandler, which runs a page handler via _call and reads its
 * return value.
 */
package com.galdenix.android.hybrid.jsbridge.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdenix.android.util.JsonUtils;

import org.json.JSONObject;

/**
 * A WebView with a JavaScript bridge. Once a page has finished, it has {@code window.GaldenixBridge}:
 * {@code registerHandler(name, fn)} makes fn answer native calls of that name, and
 * {@code send(data, callback)} hands data to the default handler, whose answer reaches callback.
 */
public class BridgeWebView extends WebView {

    /** The name under which the page sees {@link JsInterface}. */
    public static final String INTERFACE_NAME = "GaldenixJsBridge";
    /**
     * Returns early when the bridge already exists, so running it again on the same page keeps
     * registered handlers and pending callbacks; it fires GaldenixBridgeReady so that page code
     * can wait for the API.
     */
    private static final String BOOTSTRAP = "(function(){if(window.GaldenixBridge)return;var h={},c={},n=0;"
            + "window.GaldenixBridge={registerHandler:function(k,f){h[k]=f},"
            + "send:function(d,f){var i=String(++n);if(f)c[i]=f;" + INTERFACE_NAME + ".send(typeof d==='string'?d:JSON.stringify(d),i)},"
            + "_answer:function(i,d){var f=c[i];delete c[i];if(f)f(d)},"
            + "_call:function(k,d){var r=h[k]?h[k](d):null;return r==null||typeof r==='string'?r:JSON.stringify(r)}};"
            + "document.dispatchEvent(new Event('GaldenixBridgeReady'))})()";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BridgeHandler defaultHandler;

    public BridgeWebView(Context context) {
        super(context);
        addJavascriptInterface(new JsInterface(), INTERFACE_NAME);
        setWebViewClient(new BridgeClient());
    }

    public void setDefaultHandler(BridgeHandler handler) {
        this.defaultHandler = handler;
    }

    /**
     * Runs the page's handler registered as handlerName with data; its answer (null when it has
     * none) goes to callback on the main thread.
     */
    public void callHandler(String handlerName, String data, final CallBackFunction callback) {
        // Both arguments are JSON-quoted so that any text reaches the page as a string literal,
        // and the window guard keeps pages without the bridge from raising an error.
        evaluateJavascript("window.GaldenixBridge&&GaldenixBridge._call(" + JSONObject.quote(handlerName) + ","
                + JSONObject.quote(data) + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // evaluateJavascript delivers the result JSON-encoded, so it is parsed back into a
                // plain string.
                callback.onCallBack(JsonUtils.fromJson(value, String.class));
            }
        });
    }

    /**
     * What the page calls: {@code send(data, callbackId)} hands data to the default handler on the
     * main thread, and its answer back to the page's callback of that id.
     */
    public class JsInterface {

        @JavascriptInterface
        public void send(final String data, final String callbackId) {
            // Methods exposed to JavaScript run on a WebView background thread, so the work is
            // posted to the main thread, where handlers and evaluateJavascript run.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // With no default handler the message is dropped, and the page's callback
                    // stays pending under its id.
                    if (defaultHandler != null) {
                        defaultHandler.handler(data, new CallBackFunction() {
                            @Override
                            public void onCallBack(String answer) {
                                evaluateJavascript("GaldenixBridge._answer(" + JSONObject.quote(callbackId) + ","
                                        + JSONObject.quote(answer) + ")", null);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Injects the bridge's script when a page finishes; clients set on this view extend it.
     */
    public static class BridgeClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // A subclass that overrides this must call super, or its pages get no bridge.
            view.evaluateJavascript(BOOTSTRAP, null);
        }
    }
}
