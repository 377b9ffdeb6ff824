/*
 * Sets up third-party services when the app process starts, on top of the engine's own startup.
 * After the base onCreate, it enables immersive mode, starts Adjust attribution, and creates the
 * Swrve instance. On Android O and later it also registers the high-importance notification
 * channel that NotificationService refers to. A Swrve setup failure that raises
 * IllegalArgumentException is logged, and startup continues.
 */
package com.evrevel.client;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.evrevel.igl.Helper;
import com.evrevel.igl.NotificationService;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;

public class Application extends com.evrevel.igl.Application {

    @Override public void onCreate() {
        boolean isDebug = !isFinal && !isStaging && !isQA;

        super.onCreate();
        setPlatformFeatures(Feature.Immersive);

        {
            String appToken_adjust = "YOUR_ADJUST_APP_TOKEN";
            // Only final builds report to the Adjust production environment; staging, QA and debug
            // builds all go to the sandbox.
            String environment_adjust = isFinal ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
            AdjustConfig config = new AdjustConfig(this, appToken_adjust, environment_adjust);
            Adjust.onCreate(config);
        }

        try {
            SwrveConfig config = new SwrveConfig();
            final int appId = isFinal ? 0 : 0;
            final String appKey = isFinal ? "YOUR_SWRVE_API_KEY" : "YOUR_SWRVE_SANDBOX_API_KEY";
            SwrveSDK.createInstance(this, appId, appKey, config);
        } catch (IllegalArgumentException ex) {
            Helper.Log("Swrve", "Could not initialize the Swrve SDK");
        }

        // Notification channels exist only from API 26, so older devices skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same constant serves as both the channel id and its visible name.
            NotificationChannel channel = new NotificationChannel(
                    NotificationService.IUGO_NOTIFICATION_CHANNEL,
                    NotificationService.IUGO_NOTIFICATION_CHANNEL,
                    NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

}
