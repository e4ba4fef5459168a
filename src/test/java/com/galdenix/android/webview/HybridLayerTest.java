/*
 * Covers the hybrid web layer: the view pool, page client callbacks, intercepted resource
 * requests, preloading into memory and history navigation. setUp fixes http.agent, stores a
 * preload blacklist holding blocked.js and initialises HybridManager. It also installs a proxy
 * listener that records callback names into events and takes a pooled view, whose inner WebView
 * and shadow the tests drive. file() writes content under the test root's static folder and
 * returns its server URL. request() feeds the view's own client a proxied GET, so real server
 * paths pass through the same interception the page uses. Several tests call manager.destroy()
 * first to start from an empty pool and cache.
 */
package com.galdenix.android.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdenix.android.TestSupport;
import com.galdenix.android.prefs.AppPrefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class HybridLayerTest {
    private final HybridManager manager = HybridManager.getInstance();
    private final HybridViewPool pool = HybridViewPool.getInstance();
    private final List<String> events = new ArrayList<>();
    private Context context;
    private Activity activity;
    private HybridWebView view;
    private WebView inner;
    private ShadowWebView web;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A fixed http.agent lets the forwarded User-Agent header be checked as "TestAgent".
        System.setProperty("http.agent", "TestAgent");
        // The blacklist is saved before manager.init, so it is already stored when preloading
        // later meets blocked.js.
        AppPrefs.getInstance(context).savePreloadBlacklist(Collections.singletonList(url("p/blocked.js")));
        manager.init(context);
        manager.setClient((HybridWebViewListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{HybridWebViewListener.class}, (p, m, a) -> events.add(m.getName())));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = pool.obtainView(activity);
        inner = (WebView) view.getChildAt(0);
        web = shadowOf(inner);
    }

    private static String url(String path) throws Exception {
        return TestSupport.server().getUrl() + "/static/" + path;
    }

    private static String file(String path, String content) throws Exception {
        File file = new File(TestSupport.root(), "static/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return url(path);
    }

    /**
     * Reads the whole body stream as UTF-8; the stream is consumed, so a response can be read only
     * once.
     */
    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The proxy answers getUrl with the parsed URL and getMethod with "GET", and every other
     * method, such as getRequestHeaders, with an empty map.
     */
    private WebResourceResponse request(String url) {
        return web.getWebViewClient().shouldInterceptRequest(inner, (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{WebResourceRequest.class}, (p, m, a) ->
                        m.getName().equals("getUrl") ? Uri.parse(url) : m.getName().equals("getMethod") ? "GET" : Map.of()));
    }

    @Test
    public void poolHandsOutBoundViewsAndRecyclesThem() throws Exception {
        // idleViews is private, so it is read by reflection to follow the pool's size.
        Field field = HybridViewPool.class.getDeclaredField("idleViews");
        field.setAccessible(true);
        Queue<?> idle = (Queue<?>) field.get(pool);
        // destroy empties the pool, as the last check shows, so the idle counts below start from
        // zero.
        manager.destroy();
        assertTrue(view.isReady());
        view.loadUrl("https://shop.example/");
        assertEquals("https://shop.example/", web.getLastLoadedUrl());

        // Releasing a view destroys its inner WebView, marks the view not ready, rebinds it to a
        // non-Activity context and parks it in the idle queue.
        pool.releaseView(view);
        assertTrue(web.wasDestroyCalled());
        assertFalse(view.isReady());
        assertFalse(((ContextWrapper) view.getContext()).getBaseContext() instanceof Activity);
        assertEquals(1, idle.size());
        // prefill tops the queue up to the given total rather than adding that many: 3 takes one
        // idle view to 3, and 2 afterwards adds nothing.
        pool.prefill(context, 3);
        pool.prefill(context, 2);
        assertEquals(3, idle.size());
        // obtainView takes one idle view and makes it ready again, leaving 2 in the queue.
        assertTrue(pool.obtainView(activity).isReady());
        assertEquals(2, idle.size());
        manager.destroy();
        assertEquals(0, idle.size());
    }

    @Test
    public void pageMessagesAndEventsReachTheirHandlers() {
        WebViewClient client = web.getWebViewClient();
        // Custom galdenix URLs are consumed: ui/toast/show shows its msg parameter as a toast.
        assertTrue(client.shouldOverrideUrlLoading(inner, "galdenix://ui/toast/show?msg=Hi"));
        assertEquals("Hi", ShadowToast.getTextOfLatestToast());
        // share/show decodes its url parameter and starts an activity on that URI; by now the
        // listener has recorded only onPageClosed.
        assertTrue(client.shouldOverrideUrlLoading(inner, "galdenix://ui/share/show?url=https%3A%2F%2Fshop.example%2Fa"));
        assertEquals(Uri.parse("https://shop.example/a"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(List.of("onPageClosed"), events);

        // A market link opens an activity only when the package manager resolves the intent, so a
        // ResolveInfo is registered for it first.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(market, store);
        assertTrue(client.shouldOverrideUrlLoading(inner, "market://details?id=x"));
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
        // An unresolvable scheme and a galdenix URL with an unknown host are both consumed without
        // starting any activity.
        assertTrue(client.shouldOverrideUrlLoading(inner, "nowhere://x"));
        assertTrue(client.shouldOverrideUrlLoading(inner, "galdenix://no_host/toast/show"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A plain https link returns false and is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(inner, "https://shop.example/b"));

        WebChromeClient chrome = web.getWebChromeClient();
        // events is cleared, so the next list holds only the lifecycle callbacks.
        events.clear();
        client.onPageStarted(inner, "https://shop.example/", null);
        chrome.onReceivedTitle(inner, "Shop");
        chrome.onProgressChanged(inner, 50);
        client.onReceivedError(inner, -2, "down", "https://shop.example/");
        // A window request that is not a dialog but comes from a user gesture must be accepted
        // with true.
        assertTrue(chrome.onCreateWindow(inner, false, true, null));
        chrome.onCloseWindow(inner);
        client.onPageFinished(inner, "https://shop.example/");
        // Each client and chrome callback reaches the listener in call order; onCloseWindow is
        // reported as onPageClosed.
        assertEquals(Arrays.asList("onPageStarted", "onReceivedTitle", "onProgressChanged", "onReceivedError",
                "onCreateWindow", "onPageClosed", "onPageFinished"), events);
        // With no client set, callbacks are dropped without error and the count stays at 7.
        manager.setClient(null);
        client.onPageStarted(inner, "https://shop.example/", null);
        assertEquals(7, events.size());
    }

    @Test
    public void requestsAreFetchedWithThePageHeaders() throws Exception {
        List<String> seen = new ArrayList<>();
        // A loopback server on a free port records the Origin, Referer and User-Agent headers of
        // the forwarded request.
        HttpServer recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        recorder.createContext("/", x -> {
            seen.addAll(Arrays.asList(x.getRequestHeaders().getFirst("Origin"), x.getRequestHeaders().getFirst("Referer"),
                    x.getRequestHeaders().getFirst("User-Agent")));
            // Status 200 with length -1 sends no body, which is enough for the header check.
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        recorder.start();
        String page = file("shop.html", "<title>Shop</title>");
        // The page is loaded and its title received before the request, so the expected Referer is
        // that page URL and the expected Origin is its server.
        view.loadUrl(page);
        web.getWebChromeClient().onReceivedTitle(inner, "Shop");
        // The recorder is stopped in finally, so a failing request does not leave its port bound.
        try {
            request("http://localhost:" + recorder.getAddress().getPort() + "/r.js");
        } finally {
            recorder.stop(0);
        }
        assertEquals(Arrays.asList(TestSupport.server().getUrl(), page, "TestAgent"), seen);

        // A .css file comes back with MIME type text/css, encoding utf-8 and its exact body.
        WebResourceResponse css = request(file("shop.css", "b{}"));
        assertEquals("text/css", css.getMimeType());
        assertEquals("utf-8", css.getEncoding());
        assertEquals("b{}", body(css));
        // A path the server lacks yields null, and a null from shouldInterceptRequest leaves the
        // request to the WebView.
        assertNull(request(url("missing.js")));
        // The HTTP client's cache directory must be the runtime's hybrid cache directory.
        assertEquals(manager.getRuntime().getHybridCacheDir(), manager.getRuntime().getHttpClient().cache().directory());
    }

    @Test
    public void preloadServesResourcesFromMemory() throws Exception {
        String a = file("p/a.js", "var a;");
        String b = file("p/b.css", "b{}");
        String blocked = file("p/blocked.js", "var c;");
        boolean[] told = new boolean[1];
        // Starting from a destroyed manager, the resource listener is added before the preload so
        // that its call can be observed.
        manager.destroy();
        manager.addResourceListener(() -> told[0] = true);
        // The list mixes two existing files, one missing file and one relative path, and the
        // manager must still become ready.
        manager.registerPlugins(new PreLoadRequest(url("p/page.html"), Arrays.asList(a, b, url("p/none.js"), "p/relative.js")));
        TestSupport.await(manager::isReady);
        assertTrue(told[0]);
        // Deleting a.js after the preload proves the first request is served from memory; the
        // second returns null, so each preloaded entry is handed out once.
        new File(TestSupport.root(), "static/p/a.js").delete();
        assertEquals("var a;", body(request(a)));
        assertNull(request(a));
        // reset must not refetch b.css, so the request count stays the same.
        int fetched = TestSupport.server().getRequestCount("/static/p/b.css");
        manager.reset();
        assertEquals(fetched, TestSupport.server().getRequestCount("/static/p/b.css"));

        // Registering a new preload makes the manager not ready until that preload completes.
        manager.registerPlugins(new PreLoadRequest(url("p/other.html"), List.of(blocked)));
        assertFalse(manager.isReady());
        TestSupport.await(manager::isReady);
        // blocked.js is on the blacklist saved in setUp, so it is not held in memory.
        assertNull(manager.loadResource(blocked));
        // destroy clears readiness and the held resources, so even b.css is gone.
        manager.destroy();
        assertFalse(manager.isReady());
        assertNull(manager.loadResource(b));
        // Waits until every thread whose name starts with pool-hybrid-download has ended, so none
        // carries over into later tests.
        TestSupport.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("pool-hybrid-download")));
    }

    @Test
    public void cancelStopsThePreloadUnderWay() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        boolean[] stopped = new boolean[1];
        List<Map<String, WebResourceResponse>> delivered = new ArrayList<>();
        // The overridden fetch signals start and then sleeps for a minute, so cancel(true) arrives
        // mid-fetch and its interrupt sets stopped.
        PreLoadTask task = new PreLoadTask() {
            @Override
            protected WebResourceResponse loadResource(String url) {
                started.countDown();
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    stopped[0] = true;
                }
                // Returning null after the interrupt lets the task go on to deliver what it
                // gathered.
                return null;
            }

            @Override
            protected void setBaseUrl(String baseUrl) {
            }

            @Override
            protected void onResourcesLoaded(Map<String, WebResourceResponse> resources) {
                delivered.add(resources);
            }
        };
        // The task runs on AsyncTask's thread pool, leaving the test thread free to wait and
        // cancel.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PreLoadRequest(url("p/page.html"), List.of(url("p/slow.js"))));
        started.await();
        task.cancel(true);
        // The interrupt must be seen, and onResourcesLoaded must still be called exactly once
        // after cancelling.
        TestSupport.await(() -> stopped[0] && delivered.size() == 1);
    }

    @Test
    public void navigationWalksTheHistory() {
        for (String url : new String[]{"https://a.example/", "https://x.example/", "https://b.example/", "https://b.example/", "https://a.example/"}) {
            web.pushEntryToHistory(url);
        }
        assertEquals(-2, view.getBackSteps("https://a.example/"));
        assertEquals(-1, view.getBackSteps("https://b.example/"));
        // Each goBack steps back one entry, so three calls from the last a reach x.
        view.goBack();
        view.goBack();
        view.goBack();
        assertEquals("https://x.example/", view.getUrl());
        assertEquals(3, view.getForwardSteps("https://b.example/"));
        assertEquals(1, view.getForwardSteps("https://x.example/"));
        // reload, onPause and onResume must each reach the inner WebView.
        view.reload();
        view.onPause();
        view.onResume();
        assertTrue(web.getReloadInvocations() == 1 && web.wasOnPauseCalled() && web.wasOnResumeCalled());

        List<Message> sent = new ArrayList<>();
        WebView.WebViewTransport transport = inner.new WebViewTransport();
        // setWebViewMessage puts the inner WebView into the transport carried by the
        // window-creation message.
        view.setWebViewMessage(Message.obtain(new Handler(Looper.getMainLooper(), sent::add), 1, transport));
        assertSame(inner, transport.getWebView());
        // The message is sent only after the view is attached and the main looper has run.
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent.size());
        // Detaching and reattaching the view does not send the message again, so the count stays
        // at 1.
        activity.setContentView(new View(activity));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent.size());
        // destroyWebView leaves the view not ready.
        view.destroyWebView();
        assertFalse(view.isReady());
    }
}
