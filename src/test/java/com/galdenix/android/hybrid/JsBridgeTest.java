/*
 * Exercises the JavaScript bridge of a pooled HybridWebView through Robolectric's ShadowWebView.
 * setUp initialises HybridManager with the application and takes a view from HybridViewPool for a
 * fresh Activity. It keeps the first child WebView and that child's shadow, and every test reads
 * scripts and callbacks back through the shadow. Page-to-native commands enter through the
 * registered JsInterface, and their answers leave as evaluated script, which answer() parses.
 * Native-to-page calls go out through callHandler and return through the shadow's stored value
 * callback. The last test covers JsPerformanceBridge, which installs its interface only when debug
 * is on.
 */
package com.galdenix.android.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.galdenix.android.hybrid.jsbridge.core.BridgeWebView;
import com.galdenix.android.hybrid.jsbridge.model.Code;
import com.galdenix.android.webview.HybridManager;
import com.galdenix.android.webview.HybridViewPool;
import com.galdenix.android.webview.HybridWebView;
import com.galdenix.android.webview.HybridWebViewListener;
import com.galdenix.android.webview.JsPerformanceBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    private static final String STORE = "https://www.storefront.example/";
    private HybridWebView view;
    private WebView inner;
    private ShadowWebView page;

    @Before
    public void setUp() {
        HybridManager.getInstance().init(RuntimeEnvironment.getApplication());
        view = HybridViewPool.getInstance().obtainView(Robolectric.buildActivity(Activity.class).setup().get());
        // The bridge WebView is the first child of the HybridWebView; the later casts to
        // BridgeWebView depend on that.
        inner = (WebView) view.getChildAt(0);
        page = shadowOf(inner);
    }

    @Test
    public void pageCommandsReachTheClientAndGetAnAnswer() throws Exception {
        List<String> calls = new ArrayList<>();
        // A dynamic proxy implements HybridWebViewListener and records the name of every invoked
        // method, so the test sees which listener call a command triggered.
        HybridManager.getInstance().setClient((HybridWebViewListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{HybridWebViewListener.class}, (p, m, a) -> calls.add(m.getName())));
        BridgeWebView.JsInterface bridge = (BridgeWebView.JsInterface) page.getJavascriptInterface(BridgeWebView.INTERFACE_NAME);

        bridge.send("{\"command\":\"close\"}", "1");
        // Command handling goes through the main looper, so it is idled before the call list and
        // the answer are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The "close" command must map to exactly one listener call, onBackPressed.
        assertEquals(List.of("onBackPressed"), calls);
        assertEquals(Code.SUCCESS.getCode(), answer("1").getInt("code"));

        bridge.send("{\"command\":\"fly\"}", "2");
        shadowOf(Looper.getMainLooper()).idle();
        // The unknown "fly" command must not reach the listener, leaving one call, and it must
        // answer UNKNOWN_COMMAND under callback id 2.
        assertEquals(1, calls.size());
        assertEquals(Code.UNKNOWN_COMMAND.getCode(), answer("2").getInt("code"));
    }

    /** The ResponseBody JSON the last script hands to the page's callback of that id. */
    private JSONObject answer(String callbackId) throws Exception {
        String script = page.getLastEvaluatedJavascript();
        // The last script is a single call whose arguments lie between the first "(" and the last
        // ")"; wrapping them in brackets parses them as a JSON array. For example, fn("1","{...}")
        // gives ["1","{...}"], and the second element is itself a JSON string holding the body.
        JSONArray args = new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')) + "]");
        assertEquals(callbackId, args.getString(0));
        return new JSONObject(args.getString(1));
    }

    @Test
    public void nativeCallsRunThePageHandler() {
        // Finishing a page load must inject the script that sets up registerHandler.
        page.getWebViewClient().onPageFinished(inner, STORE);
        assertTrue(page.getLastEvaluatedJavascript().contains("registerHandler"));
        String[] got = new String[1];
        ((BridgeWebView) inner).callHandler("greet", "hi", data -> got[0] = data);
        // callHandler must emit a _call script that carries the handler name and the data as JSON
        // strings.
        assertTrue(page.getLastEvaluatedJavascript().contains("_call(\"greet\",\"hi\")"));
        // The shadow keeps the value callback of the last evaluation; feeding it the JSON string
        // "hello" must reach the Java callback unquoted.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"hello\"");
        assertEquals("hello", got[0]);

        // goBack on a storefront page goes back only when the page's onBackPressed answers
        page.pushEntryToHistory(STORE + "a");
        page.pushEntryToHistory(STORE + "b");
        view.goBack();
        // An empty JSON string counts as no answer, so the view stays on entry b.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        assertEquals(STORE + "b", inner.getUrl());
        view.goBack();
        // A non-empty answer such as "done" lets goBack step from b to a.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"done\"");
        assertEquals(STORE + "a", inner.getUrl());
    }

    @Test
    public void performanceReachesTheListenerOnlyInDebug() {
        List<JsPerformanceBridge.PerformanceData> got = new ArrayList<>();
        // With debug off, injecting must neither add the galdenix interface nor load anything.
        JsPerformanceBridge.enableDebug(inner, false);
        JsPerformanceBridge.injectPerformanceScript(inner, got::add);
        assertNull(page.getJavascriptInterface("galdenix"));
        assertNull(page.getLastLoadedUrl());

        JsPerformanceBridge.enableDebug(inner, true);
        JsPerformanceBridge.injectPerformanceScript(inner, got::add);
        // With debug on, the injection is loaded as a URL whose script reports to
        // window.galdenix.logTime.
        assertTrue(page.getLastLoadedUrl().contains("window.galdenix.logTime"));
        ((JsPerformanceBridge) page.getJavascriptInterface("galdenix")).logTime("{\"dns\":12,\"tcp\":34,\"onLoad\":560}");
        String data = got.get(0).toString();
        // Calling logTime directly with dns 12, tcp 34 and onLoad 560 must pass one
        // PerformanceData to the listener, and its text shows onLoad as total=560.
        assertTrue(data, data.contains("dns=12") && data.contains("tcp=34") && data.contains("total=560"));
    }
}
