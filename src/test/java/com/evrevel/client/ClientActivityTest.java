/*
 * Robolectric tests of the client launcher activity in a 640x360dp landscape configuration. Each
 * test clears the Play Games sign-in flag and gets a fresh activity from Game.start().
 * Game.engine() is read as the list of calls the engine received, matched as exact strings. The
 * tests cover the view tree and first-start effects, how activity results reach the Facebook and
 * Play Games bridges, and how start and stop are handed to Play Games.
 */
package com.evrevel.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import com.evrevel.ext.Facebook;
import com.evrevel.ext.GPGS;
import com.evrevel.igl.Game;
import com.evrevel.igl.Helper;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.api.GoogleApiClient;
import net.hockeyapp.android.Constants;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ClientActivityTest {
  ActivityController<Activity> controller;
  Activity activity;

  @Before public void setUp() throws Exception {
    // The flag is static, so it is set before each start rather than left at another test's value.
    GoogleApiClient.signedIn = false;
    controller = Game.start();
    activity = controller.get();
  }

  private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  @Test public void startShowsScaledViewsKeepsIdsAndTellsEngine() throws Exception {
    assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
    FrameLayout main = activity.mainLayout;
    // Expects five children, with the GL surface, splash and video layout at indexes 1 to 3.
    assertEquals(5, main.getChildCount());
    assertSame(activity.glSurfaceView, main.getChildAt(1));
    assertSame(activity.splashView, main.getChildAt(2));
    assertSame(activity.videoView.layout, main.getChildAt(3));
    assertSame(main, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    assertNotNull(activity.loadingView);
    // The extracting view's width is 200 times screen height / 320; a 720-pixel height gives scale
    // 2.25 and width 450.
    float scale = com.evrevel.igl.Activity.getScreenHeight() / 320.0f;
    assertEquals((int) (200 * scale), activity.extractingView.getLayoutParams().width);
    String uuid = Helper.getUUID();
    // The UUID must be persisted under Helper.UUID_PREF_KEY in the "UUIDs" preferences.
    assertEquals(uuid, activity.getSharedPreferences("UUIDs", 0).getString(Helper.UUID_PREF_KEY, null));
    assertTrue(Game.engine().contains("setupBreakpad " + Constants.FILES_PATH));
    assertTrue(Game.engine().contains("onFocusChanged true"));
    // A full teardown and a new start give a new activity but the same UUID, so the id outlives
    // the activity.
    controller.pause().stop().destroy();
    Activity again = Game.start().get();
    assertNotSame(activity, again);
    assertEquals(uuid, Helper.getUUID());
  }

  @Test public void activityResultsReachFacebookAndGpgs() {
    Facebook.logIn(new String[] { "email" }, 7);
    idle();
    Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(LoginManager.ACTION_LOGIN, login.getAction());
    activity.onActivityResult(LoginManager.REQUEST_CODE, android.app.Activity.RESULT_OK,
        new Intent().putExtra("id", "42").putExtra("first_name", "Ann"));
    idle();
    // The gaps in the expected string are the profile fields this result leaves out; the trailing
    // zeros are the numeric fields.
    assertTrue(Game.engine().toString(), Game.engine().contains("onGetProfile 7 42  Ann    0 0"));
    GoogleApiClient.signedIn = true;
    // Signed in first, so the 9001 result should lead to onConnected.
    activity.onActivityResult(9001, android.app.Activity.RESULT_OK, null);
    idle();
    assertTrue(Game.engine().contains("onConnected"));
  }

  @Test public void startAndStopHandedToGpgs() {
    GoogleApiClient.signedIn = true;
    // While stopped, no onConnected is expected even though signed in; restart and resume run
    // onStart, which connects.
    controller.pause().stop();
    idle();
    assertFalse(Game.engine().contains("onConnected"));
    controller.restart().resume();
    idle();
    assertTrue(Game.engine().contains("onConnected"));
  }
}
