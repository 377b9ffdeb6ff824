// Stand-in for the IronSource ad SDK: no ad service; after init one rewarded video and the offerwall are available, showing one opens and closes it (or fails before init) on the main looper.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    public static String userId;
    private static boolean initialized;
    private static RewardedVideoListener videoListener;
    private static OfferwallListener offerwallListener;

    public static void setRewardedVideoListener(RewardedVideoListener listener) { videoListener = listener; }
    public static void setOfferwallListener(OfferwallListener listener) { offerwallListener = listener; }
    public static void onResume(Activity activity) {}
    public static void onPause(Activity activity) {}
    public static void setUserId(String id) { userId = id; }
    public static void init(Activity activity, String appKey) { initialized = true; }
    public static boolean isRewardedVideoAvailable() { return initialized; }
    public static boolean isOfferwallAvailable() { return initialized; }

    public static void showRewardedVideo() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!initialized) {
                videoListener.onRewardedVideoAdShowFailed(new IronSourceError());
                return;
            }
            // No onRewardedVideoAdStarted, onRewardedVideoAdEnded or onRewardedVideoAdRewarded
            // callback is made, so a listener that grants its reward in those callbacks gets
            // nothing, unlike the real SDK, which rewards a completed view.
            videoListener.onRewardedVideoAdOpened();
            videoListener.onRewardedVideoAdClosed();
        });
    }
    public static void showOfferwall() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!initialized) {
                offerwallListener.onOfferwallShowFailed(new IronSourceError());
                return;
            }
            offerwallListener.onOfferwallOpened();
            offerwallListener.onOfferwallClosed();
        });
    }
}
