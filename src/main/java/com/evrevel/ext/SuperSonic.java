/*
 * Wraps the IronSource mediation SDK for rewarded videos and the offerwall, forwarding selected
 * listener events to native code through static native methods. initListeners registers both
 * listeners, onAuth sets the user id and initialises the SDK with a key chosen by build type, and
 * the lifecycle methods pass the current activity on. The show methods check availability first
 * and report failure to native code instead of showing nothing.
 */
package com.evrevel.ext;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.evrevel.client.Application;
import com.evrevel.igl.Activity;

public class SuperSonic {

	//
	// callbacks
	//

	static native void videoLoadSuccess();
	static native void videoLoadFailure();
	static native void videoWillClose();
	static native void offerwallWillClose();
	static native void onNoOfferwall();
	
	//
	// init
	//

	public static void initListeners() {
		IronSource.setRewardedVideoListener(new RewardedVideoListener() {
			@Override public void onRewardedVideoAdOpened() {
				// Native code hears of success when the ad opens, not when availability changes,
				// which is ignored.
				videoLoadSuccess();
			}
			@Override public void onRewardedVideoAdClosed() {
				videoWillClose();
			}
			@Override public void onRewardedVideoAvailabilityChanged(boolean available) {
			}
			@Override public void onRewardedVideoAdStarted() {
			}
			@Override public void onRewardedVideoAdEnded() {
			}
			@Override public void onRewardedVideoAdRewarded(Placement placement) {
			}
			@Override public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
				// The same failure hook is also called by showVideo when no video is available.
				videoLoadFailure();
			}
			@Override public void onRewardedVideoAdClicked(Placement placement) {
			}
		});
		IronSource.setOfferwallListener(new OfferwallListener() {
			@Override public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
				// Credits are not handled here; native code is told nothing of them.
				return false;
			}
			@Override public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError) {
			}
			@Override public void onOfferwallAvailable(boolean available) {
			}
			@Override public void onOfferwallOpened() {
			}
			@Override public void onOfferwallShowFailed(IronSourceError ironSourceError) {
				onNoOfferwall();
			}
			@Override public void onOfferwallClosed() {
				offerwallWillClose();
			}
		});
	}
	public static void onResume() {
		IronSource.onResume(Activity.instance);
	}
	public static void onPause() {
		IronSource.onPause(Activity.instance);
	}
	/**
	 * Intentionally does nothing; kept as a lifecycle entry point for native callers.
	 */
	public static void onSuspend() {
	}
	public static void onAuth(String userId) {
		// The user id is set before init so the SDK starts with it.
		IronSource.setUserId(userId);
		// Application.isFinal chooses between the production key and the staging key.
		IronSource.init(Activity.instance, Application.isFinal ? "YOUR_IRONSOURCE_APP_KEY" : "YOUR_IRONSOURCE_STAGING_APP_KEY");
	}

	//
	// show
	//

	public static void showVideo() {
		boolean available = IronSource.isRewardedVideoAvailable();
		if(available) {
			IronSource.showRewardedVideo();
		} else {
			// Reports failure at once so native code need not wait for a listener event.
			videoLoadFailure();
		}
	}
	public static void showOfferwall() {
		boolean available = IronSource.isOfferwallAvailable();
		if(available) {
			IronSource.showOfferwall();
		} else {
			// Shares the no-offerwall hook with the show-failed listener event.
			onNoOfferwall();
		}
	}

	//
	// other
	//

	public static void validateIntegration() {
		IntegrationHelper.validateIntegration(Activity.instance);
	}
}
