/*
 * Forwards activity lifecycle calls and analytics events from native code to the Swrve SDK,
 * passing the current activity where the SDK needs it.
 */
package com.evrevel.ext;

import android.support.annotation.Nullable;

import com.evrevel.igl.Activity;
import com.swrve.sdk.SwrveSDK;

import java.util.HashMap;

public class Swrve {

	public static void onResume() {
		SwrveSDK.onResume(Activity.instance);
	}
	public static void onPause() {
		SwrveSDK.onPause();
	}
	public static void onDestroy() {
		SwrveSDK.onDestroy(Activity.instance);
	}
	@SuppressWarnings("unused")
	public static void trackEvent(String eventName, @Nullable HashMap<String, String> payload) {
		// A null payload selects the SDK's event overload without attributes.
		if(payload != null) {
			SwrveSDK.event(eventName, payload);
		} else {
			SwrveSDK.event(eventName);
		}
	}
	@SuppressWarnings("unused")
	public static void trackRevenueEvent(int quantity, String purchaseProductId, float purchasePrice, String currency) {
		SwrveSDK.iap(quantity, purchaseProductId, purchasePrice, currency);
	}
}
