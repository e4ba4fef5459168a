/*
 * Drives GaldeNixController's creative loading against the test server and records each answer in
 * a small callback object. Each test calls load or show. These hand a fresh Result to the
 * controller and return once its done flag is set, keeping either the data or the error and
 * whether delivery ran on the main looper. setUp must run first, because it readies the SDK and
 * points its hosts at the server. Per-path request counts on that server then tell fresh fetches
 * from cached answers. The view tests build on a successful load, since show needs a loaded
 * PlacementResponse.
 */
package com.galdenix.android.creative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View.MeasureSpec;

import com.galdenix.android.DataActionCallback;
import com.galdenix.android.GaldeNixException;
import com.galdenix.android.TestSupport;
import com.galdenix.android.internal.GaldeNixController;
import com.galdenix.android.internal.data.model.PlacementResponse;
import com.galdenix.android.stub.StandInServer;
import com.galdenix.android.util.JsonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 4: placements from the stand-in server through GaldeNixController, and their views. */
@RunWith(RobolectricTestRunner.class)
public class CreativeTest {
    private Context context;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The context returned here is the one later repointed at other hosts and whose
        // preferences are inspected, so the tests keep it.
        context = TestSupport.readySdk();
        server = TestSupport.server();
        TestSupport.pointAt(context, server.getUrl());
    }

    @Test
    public void placementComesFromServerThenFromCache() throws Exception {
        // The count is read first so that only the increase caused by this test is asserted.
        int before = server.getRequestCount("/api/offers");
        Result<PlacementResponse> first = load(new CreativeRequest("home"));
        assertTrue(first.onMain);
        assertEquals("home", first.data.getPid());
        assertEquals(1, first.data.getOffers().size());
        String image = first.data.getOffers().get(0).getImageUrl();
        // Only the prefix is compared, so text after the path is allowed; the message argument
        // prints the actual URL when the check fails.
        assertTrue(image, image.startsWith(server.getUrl() + "/images/home.png"));

        // The second load of the same pid must give the same image while the offers count rises by
        // exactly one, so its answer came without a request.
        assertEquals(image, load(new CreativeRequest("home")).data.getOffers().get(0).getImageUrl());
        assertEquals(before + 1, server.getRequestCount("/api/offers"));
    }

    @Test
    public void failedRequestAnswersFromCacheAndDropsOfferHost() throws Exception {
        // "once..." placements may not be reused, so the second load asks the (closed) server
        String image = load(new CreativeRequest("once-news")).data.getOffers().get(0).getImageUrl();
        // Repointing at a closed URL makes the next fetch fail at connection level, the case that
        // has to fall back to the earlier answer.
        TestSupport.pointAt(context, TestSupport.closedUrl());

        Result<PlacementResponse> fallback = load(new CreativeRequest("once-news"));
        assertEquals(image, fallback.data.getOffers().get(0).getImageUrl());
        // The failed fetch must also remove the stored "offer" host entry from the galdenix_hosts
        // preferences.
        assertFalse(context.getSharedPreferences("galdenix_hosts", Context.MODE_PRIVATE).contains("offer"));
    }

    @Test
    public void emptyPidAndPlacementWithoutOffersFail() throws Exception {
        // An empty pid must be rejected through onFailed, and the exception must be a
        // GaldeNixException.
        assertTrue(load(new CreativeRequest("")).error instanceof GaldeNixException);

        int before = server.getRequestCount("/api/offers");
        // Both loads of "empty-slot" must end in onFailed, and they are counted against the
        // baseline taken just before.
        assertNotNull(load(new CreativeRequest("empty-slot")).error);
        assertNotNull(load(new CreativeRequest("empty-slot")).error);
        // not cached: both loads asked the server
        assertEquals(before + 2, server.getRequestCount("/api/offers"));
    }

    @Test
    public void tagsAskOneOfferEachInOneUncachedRequest() throws Exception {
        int before = server.getRequestCount("/api/offers/multi");
        // Tags switch the request to the multi path, and the offers come back in tag order: sports
        // first, music second.
        Result<PlacementResponse> result = load(new CreativeRequest("feed", new String[]{"sports", "music"}));
        assertTrue(result.onMain);
        assertEquals("feed", result.data.getPid());
        assertEquals(2, result.data.getOffers().size());
        assertTrue(result.data.getOffers().get(0).getImageUrl().contains("/images/sports.png"));
        assertTrue(result.data.getOffers().get(1).getImageUrl().contains("/images/music.png"));
        assertEquals(before + 1, server.getRequestCount("/api/offers/multi"));

        // Repeating the identical tagged request moves the count from before + 1 to before + 2, so
        // the tagged answer is not served from cache.
        load(new CreativeRequest("feed", new String[]{"sports", "music"}));
        assertEquals(before + 2, server.getRequestCount("/api/offers/multi"));
    }

    @Test
    public void responseBecomesSizedViewThatOpensClickUrl() throws Exception {
        PlacementResponse response = load(new CreativeRequest("banner")).data;
        Context app = RuntimeEnvironment.getApplication();
        int images = server.getRequestCount("/images/");
        // The image count is taken before the first show, so the final check can prove that the
        // second show downloaded nothing.
        Result<CreativeView> result = show(app, response);
        assertTrue(result.onMain);
        CreativeView view = result.data;
        assertNotNull(view.getDrawable());

        // With an exact width of 320 and an unspecified height, the view must compute its own
        // height: 180, a 16:9 proportion of the width.
        view.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(180, view.getMeasuredHeight());

        // The click must start an ACTION_VIEW activity whose data string is the offer's click URL;
        // it is read from the application's shadow.
        view.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(response.getOffers().get(0).getClickUrl(), intent.getDataString());

        // the second load takes the image from the storage folder
        assertNotNull(show(app, response).data);
        assertEquals(images + 1, server.getRequestCount("/images/"));
    }

    @Test
    public void nullContextMissingOfferAndBrokenImageFail() throws Exception {
        PlacementResponse response = load(new CreativeRequest("promo")).data;
        // A null context must be reported through onFailed as a GaldeNixException rather than
        // thrown.
        assertTrue(show(null, response).error instanceof GaldeNixException);

        Context app = RuntimeEnvironment.getApplication();
        // A response parsed from JSON with an empty offers array has no offer to show and must
        // fail.
        assertNotNull(show(app, JsonUtils.fromJson("{\"offers\":[]}", PlacementResponse.class)).error);
        // The image URL points at a file the server does not hold, so loading the image fails and
        // show must report an error.
        String broken = "{\"offers\":[{\"imageUrl\":\"" + server.getUrl() + "/static/none.png\",\"width\":1,\"height\":1}]}";
        assertNotNull(show(app, JsonUtils.fromJson(broken, PlacementResponse.class)).error);
    }

    /**
     * Hands a new Result to loadCreative and returns it once TestSupport.await sees done; a
     * separate Result per call keeps the answers of different loads apart.
     */
    private static Result<PlacementResponse> load(CreativeRequest request) throws Exception {
        Result<PlacementResponse> result = new Result<>();
        GaldeNixController.getInstance().loadCreative(request, result);
        return result.await();
    }

    /**
     * Same pattern for loadCreativeWithResponse, which turns an already loaded response into a
     * CreativeView for the given context.
     */
    private static Result<CreativeView> show(Context context, PlacementResponse response) throws Exception {
        Result<CreativeView> result = new Result<>();
        GaldeNixController.getInstance().loadCreativeWithResponse(context, response, result);
        return result.await();
    }

    /** Keeps one answer and whether it came on the main thread. */
    private static class Result<T> implements DataActionCallback<T> {
        T data;
        Exception error;
        boolean onMain;
        /**
         * done is volatile and written last in finish, so a thread that sees it true also sees the
         * data, error and onMain written before it.
         */
        volatile boolean done;

        @Override
        public void onSucceed(T data) {
            this.data = data;
            finish();
        }

        @Override
        public void onFailed(Exception e) {
            this.error = e;
            finish();
        }

        private void finish() {
            // The looper is compared at delivery time, so onMain tells whether the controller
            // posted the answer to the main thread.
            onMain = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }

        Result<T> await() throws InterruptedException {
            TestSupport.await(() -> done);
            return this;
        }
    }
}
