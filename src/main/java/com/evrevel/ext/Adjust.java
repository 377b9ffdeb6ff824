/*
 * Static pass-through to the Adjust SDK for engine code. It forwards resume and pause, and sends
 * events built either from a name with optional callback parameters or from a revenue amount and
 * currency. It also reads back the Adjust device id.
 */
package com.evrevel.ext;

import android.support.annotation.Nullable;

import java.util.HashMap;

public class Adjust {

    public static void onResume() {
        com.adjust.sdk.Adjust.onResume();
    }

    public static void onPause() {
        com.adjust.sdk.Adjust.onPause();
    }

    public static void trackEvent(String event, @Nullable HashMap<String, String> params) {
        com.adjust.sdk.AdjustEvent adjustEvent = new com.adjust.sdk.AdjustEvent(event);
        // A null map sends the event with no callback parameters.
        if(params != null) {
            for (String key : params.keySet()) {
                adjustEvent.addCallbackParameter(key, params.get(key));
            }
        }
        com.adjust.sdk.Adjust.trackEvent(adjustEvent);
    }

    public static void trackRevenueEvent(float revenue, String event, String currency) {
        com.adjust.sdk.AdjustEvent adjustEvent = new com.adjust.sdk.AdjustEvent(event);
        // The float revenue widens to the SDK's revenue type and is attached with its currency
        // code.
        adjustEvent.setRevenue(revenue, currency);
        com.adjust.sdk.Adjust.trackEvent(adjustEvent);
    }

    public static String getAdid() {
        return com.adjust.sdk.Adjust.getAdid();
    }

}
