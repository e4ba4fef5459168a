/*
 * Drives the SDK from one screen. It points every server type at the URL passed in the intent,
 * initialises the controller, and on success both fetches offers for one placement and opens a
 * pooled hybrid page on that server. Offers flow from loadCreative into loadCreativeWithResponse,
 * whose view is added to the vertical layout. The done flag turns true on a failed init or on
 * whichever outcome ends the creative path, so a caller polling isDone knows when to stop; the
 * page load never touches it.
 */
package com.galdenix.android.example;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.galdenix.android.ActionCallback;
import com.galdenix.android.DataActionCallback;
import com.galdenix.android.creative.CreativeRequest;
import com.galdenix.android.creative.CreativeView;
import com.galdenix.android.internal.GaldeNixController;
import com.galdenix.android.internal.data.model.PlacementResponse;
import com.galdenix.android.util.JsonUtils;
import com.galdenix.android.webview.HybridManager;
import com.galdenix.android.webview.HybridViewPool;
import com.galdenix.android.webview.HybridWebView;

/**
 * What an app does with the SDK: start it, load a creative and show it, open a hybrid page from
 * the pool. The server's base URL comes in the intent.
 */
public class ExampleActivity extends Activity {
    public static final String EXTRA_SERVER = "server";
    private LinearLayout layout;
    /**
     * Volatile so that a poll of isDone from another thread sees the write made in a callback.
     */
    private volatile boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);
        final String server = getIntent().getStringExtra(EXTRA_SERVER);
        // The host setting points the SDK at the server.
        getSharedPreferences("galdenix_hosts", Context.MODE_PRIVATE).edit()
                .putString("config", server).putString("offer", server).putString("statistic", server).apply();
        // The hosts are written before init, so the SDK's first requests already read them; one
        // URL serves config, offers and statistics.
        GaldeNixController.getInstance().init(getApplicationContext(), "example-app-key", new ActionCallback() {
            @Override
            public void onSucceed() {
                System.out.println("SDK ready: " + GaldeNixController.getInstance().isReady());
                // Both steps start only after init succeeds; a failed init ends the run with done
                // set and nothing loaded.
                loadCreative();
                openPage(server + "/static/index.html");
            }

            @Override
            public void onFailed(Exception e) {
                System.out.println("SDK failed: " + e);
                done = true;
            }
        });
    }

    private void loadCreative() {
        GaldeNixController.getInstance().loadCreative(new CreativeRequest("home_banner"), new DataActionCallback<PlacementResponse>() {
            @Override
            public void onSucceed(PlacementResponse response) {
                System.out.println("Offers: " + JsonUtils.toJson(response.getOffers()));
                // The offers fetched in the first step become a view in a second call, and a
                // failure at either step ends the run.
                GaldeNixController.getInstance().loadCreativeWithResponse(ExampleActivity.this, response, new DataActionCallback<CreativeView>() {
                    @Override
                    public void onSucceed(CreativeView view) {
                        // The width of 320 is in pixels; the height is left to the view's own
                        // measuring.
                        layout.addView(view, new LinearLayout.LayoutParams(320, LinearLayout.LayoutParams.WRAP_CONTENT));
                        System.out.println("Creative view shown: " + view);
                        done = true;
                    }

                    @Override
                    public void onFailed(Exception e) {
                        System.out.println("Creative failed: " + e);
                        done = true;
                    }
                });
            }

            @Override
            public void onFailed(Exception e) {
                System.out.println("Offers failed: " + e);
                done = true;
            }
        });
    }

    private void openPage(String url) {
        // The manager is initialised before the pool hands out a view, and the view is in the
        // layout before its URL loads.
        HybridManager.getInstance().init(getApplicationContext());
        HybridWebView page = HybridViewPool.getInstance().obtainView(this);
        layout.addView(page);
        page.loadUrl(url);
        System.out.println("Page opened: " + page.getUrl());
    }

    public boolean isDone() {
        return done;
    }
}
