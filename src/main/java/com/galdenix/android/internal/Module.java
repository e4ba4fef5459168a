package com.galdenix.android.internal;

import android.content.Context;

/**
 * GaldeNixController calls attachContext on every module, then start on every module.
 */
interface Module {
    void attachContext(Context context);

    void start();
}
