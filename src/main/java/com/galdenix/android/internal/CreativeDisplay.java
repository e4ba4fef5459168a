/*
 * Thin entry point for showing a creative: it validates arguments, reports bad ones through the
 * callback, and hands valid requests to a CreativeManager built on the shared ConfigRepository.
 */
package com.galdenix.android.internal;

import android.content.Context;
import android.support.annotation.NonNull;

import com.galdenix.android.DataActionCallback;
import com.galdenix.android.GaldeNixException;
import com.galdenix.android.creative.CreativeManager;
import com.galdenix.android.creative.CreativeView;
import com.galdenix.android.internal.config.ConfigRepository;
import com.galdenix.android.internal.data.model.PlacementResponse;

public class CreativeDisplay {

    private CreativeManager creativeManager;

    public CreativeDisplay(ConfigRepository repository) {
        // The manager is bound to the repository passed in, which GaldeNixController creates on
        // each SDK start in initSdk.
        creativeManager = new CreativeManager(repository);
    }

    /**
     * A null callback throws straight to the caller, because there is nowhere else to report it. A
     * null context is passed to the callback as a GaldeNixException instead.
     */
    public void loadCreative(Context context, PlacementResponse response, @NonNull DataActionCallback<CreativeView> callback) {
        Validate.notNull(callback, "CreativeViewListener");
        try {
            Validate.notNull(context, "context");
        } catch (Exception e) {
            callback.onFailed(new GaldeNixException(e));
            return;
        }
        // Argument order differs from this method's: the manager takes the response before the
        // context.
        creativeManager.loadCreative(response, context, callback);
    }

    @Deprecated
    public void loadCreativeByType(String dspType, Context context, @NonNull DataActionCallback<CreativeView> callback) {
        // Same checks as loadCreative, plus a non-empty dspType; a failure in either goes to the
        // callback.
        Validate.notNull(callback, "CreativeViewListener");
        try {
            Validate.notNull(context, "context");
            Validate.notEmpty(dspType, "type");
        } catch (Exception e) {
            callback.onFailed(new GaldeNixException(e));
            return;
        }

    }
}
