/*
 * Tests of the analytics bridges: Adjust event and revenue calls, Swrve event and revenue calls,
 * and the install-referrer broadcast. Each test clears Swrve's recorded events before starting the
 * game and clears the log after it, so only calls made inside the test are seen.
 */
package com.evrevel.ext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.evrevel.igl.Game;
import com.swrve.sdk.SwrveSDK;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Analytics: Adjust (real SDK 4.11.4) and Swrve (stand-in); the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
  @Before public void setUp() throws Exception {
    SwrveSDK.events.clear();
    Game.start();
    // Cleared after Game.start(), so start-up logging is not counted.
    ShadowLog.clear();
  }

  static List<String> adjustLog() {
    // Messages logged under the "Adjust" tag, in the order they were logged.
    return ShadowLog.getLogsForTag("Adjust").stream().map(i -> i.msg).collect(Collectors.toList());
  }

  /** The app token is still the placeholder, so Adjust was never set up: it logs and drops every event. */
  @Test public void adjustDropsEventsWithThePlaceholderToken() {
    HashMap<String, String> params = new HashMap<>();
    params.put("level", "3");
    Adjust.trackEvent("abc123", null);
    Adjust.trackEvent("abc123", params);
    Adjust.trackRevenueEvent(0.99f, "def456", "USD");
    assertNull(Adjust.getAdid());
    // Four calls (two trackEvent, trackRevenueEvent and getAdid) each log the same line once.
    assertEquals(Arrays.asList("Adjust not initialized correctly", "Adjust not initialized correctly",
        "Adjust not initialized correctly", "Adjust not initialized correctly"), adjustLog());
  }

  @Test public void swrveEventsAndRevenue() {
    HashMap<String, String> payload = new HashMap<>();
    payload.put("level", "3");
    Swrve.trackEvent("won", null);
    Swrve.trackEvent("won", payload);
    Swrve.trackRevenueEvent(2, "gems", 1.5f, "USD");
    // Expected forms: the name alone, the name followed by the map's toString, and "iap" followed
    // by the revenue arguments in order, with the float printed as 1.5.
    assertEquals(Arrays.asList("won", "won {level=3}", "iap 2 gems 1.5 USD"), SwrveSDK.events);
  }

  /** Adjust, not set up, keeps the decoded referrer for when it is. */
  @Test public void installReferrerIsHandedToAdjust() throws Exception {
    // nanoTime makes the referrer unique, so a value kept from an earlier run cannot match.
    String referrer = "utm_source=shop&n=" + System.nanoTime();
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
        .setPackage(RuntimeEnvironment.getApplication().getPackageName())
        .putExtra("referrer", java.net.URLEncoder.encode(referrer, "UTF-8")));
    shadowOf(Looper.getMainLooper()).idle();
    Object adjust = com.adjust.sdk.Adjust.getDefaultInstance();
    // The kept referrer is a private field, so it is read by reflection.
    Field kept = adjust.getClass().getDeclaredField("referrer");
    kept.setAccessible(true);
    assertEquals(referrer, kept.get(adjust));
  }
}
