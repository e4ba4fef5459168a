/*
 * Module that starts the Alchemy push client once the controller has attached a context. start()
 * reads the already fetched push config and initialises AlchemyApp with its app id and host plus
 * the channel given at construction; it does nothing when push is disabled or no app id is set.
 */
package com.galdenix.android.internal;

import android.content.Context;
import android.text.TextUtils;

import com.mbs.alchemy.common.AlchemyApp;
import com.mbs.alchemy.common.AlchemyOptions;
import com.galdenix.android.internal.config.ConfigController;
import com.galdenix.android.internal.config.PushConfig;

public class AlchemyInitializer implements Module{

    private final String channel;
    private Context context;

    public AlchemyInitializer(String channel) {
        this.channel = channel;
    }

    @Override
    public void attachContext(Context context) {
        this.context = context;
    }

    @Override
    public void start() {
        PushConfig pushConfig = ConfigController.getInstance().getPushConfig();
        if (!pushConfig.isPushEnabled()) {
            return;
        }

        // A null or empty app id skips setup rather than building options with it.
        if (TextUtils.isEmpty(pushConfig.getAppId())) {
            return;
        }
        // The channel is whatever the constructor received; GaldeNixController passes the SDK app
        // key.
        AlchemyApp.initializeApp(context, AlchemyOptions.newBuilder(pushConfig.getAppId())
                .channel(channel)
                .serverUrl(pushConfig.getHost())
                .build());
    }
}
