/*
 * Checks that the ad wrapper reports video and offerwall as unavailable until onAuth supplies a
 * user, then shows both and logs each outcome to the engine in order. IronSource's static
 * initialized flag is forced off by reflection before the game starts.
 */
package com.evrevel.ext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.evrevel.igl.Game;
import com.ironsource.mediationsdk.IronSource;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Ads. */
@RunWith(RobolectricTestRunner.class)
public class SuperSonicTest {
  @Test public void noAdsBeforeAuthThenVideoAndOfferwall() throws Exception {
    Field init = IronSource.class.getDeclaredField("initialized");
    init.setAccessible(true);
    init.set(null, false); // as at process start, whatever ran before
    Game.start();
    ShadowLog.clear();
    SuperSonic.showVideo();
    SuperSonic.showOfferwall();
    SuperSonic.onAuth("u1");
    assertEquals("u1", IronSource.userId);
    SuperSonic.showVideo();
    shadowOf(Looper.getMainLooper()).idle();
    SuperSonic.showOfferwall();
    shadowOf(Looper.getMainLooper()).idle();
    // The first two entries come from the requests made before authentication, the last three from
    // the requests made after it.
    assertEquals(Arrays.asList("videoLoadFailure", "onNoOfferwall", "videoLoadSuccess", "videoWillClose", "offerwallWillClose"), Game.engine());
    SuperSonic.validateIntegration();
    assertEquals(1, ShadowLog.getLogsForTag("IronSource").size());
  }
}
