/*
 * Collects page-load timings when debug is on. enableDebug stores one static flag for the whole
 * process and registers an instance under the JavaScript name galdenix. injectPerformanceScript
 * runs a script in the page that computes durations from the navigation timing API and calls back
 * into logTime. There, Gson turns the JSON into a PerformanceData object, which is logged and
 * handed to the single static listener.
 */
package com.galdenix.android.webview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.galdenix.android.TDLog;

/**
 * performance statistics
 */

public class JsPerformanceBridge {


    /**
     * Static, so the latest enableDebug call from any web view switches injection and listener
     * delivery on or off for all of them.
     */
    private static boolean debugEnabled = false;
    /**
     * One listener for the whole process, replaced on each injection; logTime delivers to
     * whichever was stored last.
     */
    private static PerformanceListener listener;

    /**
     * Does nothing unless debug is on. The listener is kept statically and replaced by each call.
     * The script reads window.performance.timing and posts durations in milliseconds to
     * window.galdenix.logTime, for example dns = domainLookupEnd - domainLookupStart.
     */
    public static void injectPerformanceScript(WebView view, PerformanceListener listener) {
        if (debugEnabled) {
            JsPerformanceBridge.listener = listener;
            String js = "javascript:(function(){"
                    + "      console.log('test');\n"
                    + "      var performance = window.performance.timing;\n"
                    + "      var json = {\"dns\":performance.domainLookupEnd - performance.domainLookupStart,\n"
                    + "      \"tcp\":performance.connectEnd-performance.connectStart,\n"
                    + "      \"request\":performance.responseEnd-performance.responseStart,\n"
                    + "      \"processing\":performance.loadEventStart-performance.domLoading,\n"
                    + "         \"dom\":performance.domComplete-performance.domInteractive,\n"
                    + "         \"domInteractive\":performance.domContentLoadedEventStart-performance.domInteractive,\n"
                    + "         \"domContent\":performance.domContentLoadedEventEnd-performance.domContentLoadedEventStart,\n"
                    + "         \"domLoading\":performance.domInteractive-performance.domLoading,\n"
                    + "         \"domEnd\":performance.domComplete-performance.domContentLoadedEventEnd,\n"
                    + "      \"white\":performance.responseStart-performance.navigationStart,\n"
                    + "      \"domReady\":performance.responseStart-performance.navigationStart,\n"
                    + "      \"onLoad\":performance.loadEventEnd-performance.navigationStart,\n"
                    + "      \"firstObjectShown\":performance.domInteractive-performance.navigationStart};\n"
                    + "console.log(JSON.stringify(json));"
                    + "      window.galdenix.logTime(JSON.stringify(json));"
                    + "})()";
            // A javascript: URL makes the WebView run the script in the page currently loaded,
            // without navigating away.
            view.loadUrl(js);
        }
    }

    /**
     * Passing false only clears the flag; it does not remove an interface that an earlier call
     * registered on a view.
     */
    public static void enableDebug(WebView view, boolean debug) {
        debugEnabled = debug;
        if (debug) {
            // Registered only when debug is true. The name must match the window.galdenix object the
            // script calls.
            view.addJavascriptInterface(new JsPerformanceBridge(), "galdenix");
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void logTime(String time) {
        // Called from page script, which the WebView runs off the UI thread, so the listener is
        // invoked on that thread as well.
        Gson gson = new Gson();
        // JSON keys map to fields through their SerializedName values; keys the script leaves out
        // stay 0.
        PerformanceData data = gson.fromJson(time, PerformanceData.class);
        // The JSON is parsed and logged even with debug off; only delivery to the listener depends
        // on the flag.
        if (debugEnabled && listener != null) {
            listener.onPerformance(data);
        }
        TDLog.i("performance = %s", data);
    }

    public interface PerformanceListener {
        void onPerformance(PerformanceData performance);
    }

    @SuppressWarnings("unused")
    public class PerformanceData {
        @SerializedName("dns")
        private long dnsTime;

        @SerializedName("tcp")
        private long tcpTime;
        @SerializedName("request")
        private long requestTime;
        /** 页面载入/解析时间 */
        @SerializedName("processing")
        private long processingTime;
        @SerializedName("domLoading")
        private long domLoadingTime;
        @SerializedName("domInteractive")
        private long domInteractiveTime;

        @SerializedName("domContent")
        private long domContentTime;
        @SerializedName("domEnd")
        private long domEndTime;

        @SerializedName("dom")
        private long domTime;
        /**
         * From the script's white key: responseStart minus navigationStart.
         */
        @SerializedName("white")
        private long whiteTime;
        @SerializedName("domReady")
        private long domReadyTime;
        /**
         * From the script's onLoad key: loadEventEnd minus navigationStart, the whole load.
         */
        @SerializedName("onLoad")
        private long totalTime;
        /**
         * domInteractive minus navigationStart.
         */
        @SerializedName("firstObjectShown")
        private long firstObjectShownTime;

        @Override
        public String toString() {
            // Multi-line text used by the info log in logTime.
            return "\nPerformance{" +
                    "\ndns=" + dnsTime +
                    "\ntcp=" + tcpTime +
                    "\nrequest=" + requestTime +
                    "\nprocessing=" + processingTime +
                    "\n  domLoading -> domInteractive = " + domLoadingTime +
                    "\n  domInteractive -> domContentLoadedEventStart = " + domInteractiveTime +
                    "\n  domContentLoadedEventStart -> domContentLoadedEventEnd = " + domContentTime +
                    "\n  domContentLoadedEventEnd -> domComplete = " + domEndTime +
                    "\n  dom=" + domTime +
                    "\nwhite=" + whiteTime +
                    "\ndomready=" + domReadyTime +
                    "\nfirstObjectShown=" + firstObjectShownTime +
                    "\ntotal=" + totalTime +
                    "\n}";
        }
    }

}
