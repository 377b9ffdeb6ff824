/*
 * Checks that IAPManager binds its billing service connection once per activity, passes activity
 * results to its log, and unbinds when the activity is destroyed. The static flag bound is shared
 * across activities, so the test resets it before starting.
 */
package com.evrevel.igl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/** Billing service connection. */
@RunWith(RobolectricTestRunner.class)
public class IAPManagerTest {
  @Test public void boundOnceWhileTheActivityLivesAndGivenResults() throws Exception {
    IAPManager.bound = false; // no earlier activity holds it
    ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
    ActivityController<com.evrevel.client.Activity> game = Game.start();
    // A pause/resume cycle must not bind a second time: there is still one connection and one
    // service intent.
    game.pause().resume();
    assertEquals(Arrays.asList(IAPManager.connection), app.getBoundServiceConnections());
    Intent bind = app.getNextStartedService();
    assertEquals("com.android.vending.billing.InAppBillingService.BIND", bind.getAction());
    assertEquals("com.android.vending", bind.getPackage());
    assertNull(app.getNextStartedService());

    game.get().onActivityResult(1001, android.app.Activity.RESULT_OK, null);
    java.util.List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("IAPManager");
    // Request code 1001 and RESULT_OK, whose value is -1, are written to the "IAPManager" log.
    assertEquals("onActivityResult 1001 -1", log.get(log.size() - 1).msg);

    // Destroying the activity unbinds the same connection and clears bound.
    game.pause().stop().destroy();
    assertEquals(Arrays.asList(IAPManager.connection), app.getUnboundServiceConnections());
    assertFalse(IAPManager.bound);
  }
}
