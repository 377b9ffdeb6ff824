// Stand-in for the Swrve analytics SDK: sends nothing; events are kept in memory and logged.
package com.swrve.sdk;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.swrve.sdk.config.SwrveConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SwrveSDK {
    public static final List<String> events = new ArrayList<>();

    /**
     * Only the API key is checked here; appId and config are ignored and no instance is created,
     * unlike the real SDK.
     */
    public static void createInstance(Application application, int appId, String apiKey, SwrveConfig config) {
        if (apiKey == null || apiKey.isEmpty()) throw new IllegalArgumentException("Api key not specified");
    }
    public static void onResume(Activity activity) {}
    public static void onPause() {}
    public static void onDestroy(Activity activity) {}
    public static void event(String name) { record(name); }
    public static void event(String name, Map<String, String> payload) { record(name + " " + payload); }
    public static void iap(int quantity, String productId, double price, String currency) {
        record("iap " + quantity + " " + productId + " " + price + " " + currency);
    }
    private static void record(String event) {
        events.add(event);
        Log.i("SwrveSDK", event);
    }
}
