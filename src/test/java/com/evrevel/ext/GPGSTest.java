/*
 * Tests of the Play Games bridge. Games.Achievements and Games.Leaderboards keep static steps,
 * unlocked and scores collections of what was sent, and GoogleApiClient.signedIn sets the sign-in
 * outcome. Screens are matched by action and request code: SIGN_IN 9001, SHOW_ACHIEVEMENTS 9002,
 * SHOW_LEADERBOARDS 9003. dismissed() reads the "times_dismissed" count the bridge keeps in the
 * "GPGS" preferences. That count decides whether the automatic sign-in prompt opens again.
 */
package com.evrevel.ext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import com.evrevel.igl.Game;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Play Games. */
@RunWith(RobolectricTestRunner.class)
public class GPGSTest {
  ActivityController<com.evrevel.client.Activity> controller;
  ShadowActivity activity;

  /** Started, reset, then told by native code that the first-time flow is over: the automatic sign-in prompt opens. */
  @Before public void setUp() throws Exception {
    GoogleApiClient.signedIn = false;
    // These collections are static, so they are emptied before each start.
    Games.Achievements.steps.clear();
    Games.Achievements.unlocked.clear();
    Games.Leaderboards.scores.clear();
    ShadowLog.clear();
    controller = Game.start();
    activity = shadowOf(controller.get());
    while (activity.getNextStartedActivityForResult() != null); // a prompt an earlier test's flow may have opened
    // The failure-code test calls this before each code and expects a count of 1 each time, not a
    // growing one.
    GPGS.resetAchievements();
    GPGS.onStart(true);
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The next screen opened, with its request code. */
  ShadowActivity.IntentForResult screen(String action, int request) {
    ShadowActivity.IntentForResult s = activity.getNextStartedActivityForResult();
    assertEquals(action, s.intent.getAction());
    assertEquals(request, s.requestCode);
    return s;
  }

  /** The user answers the open sign-in screen. */
  void answerSignIn(boolean signIn, int result) {
    ShadowActivity.IntentForResult s = screen("com.google.android.gms.games.SIGN_IN", 9001);
    // The flag is set before the result arrives, so the bridge sees the chosen outcome when it
    // handles it.
    GoogleApiClient.signedIn = signIn;
    activity.receiveResult(s.intent, result, null);
    idle();
  }

  static int dismissed() {
    // -1 means the count was never written.
    return RuntimeEnvironment.getApplication().getSharedPreferences("GPGS", Context.MODE_PRIVATE).getInt("times_dismissed", -1);
  }

  static String last() {
    List<String> calls = Game.engine();
    return calls.get(calls.size() - 1);
  }

  @Test public void signInThenScreensAndProgressRecordedUntilSignOut() {
    answerSignIn(true, Activity.RESULT_OK);
    assertEquals("onConnected", last());
    GPGS.showAchievements();
    screen("com.google.android.gms.games.SHOW_ACHIEVEMENTS", 9002);
    GPGS.showLeaderboardsForId("lb");
    assertEquals("lb", screen("com.google.android.gms.games.SHOW_LEADERBOARDS", 9003).intent.getStringExtra("leaderboard_id"));
    GPGS.achievementIncrement("a", 2);
    // Two increments of 2 are expected to add up to 4 steps for "a".
    GPGS.achievementIncrement("a", 2);
    GPGS.achievementSetSteps("b", 5);
    GPGS.achievementUnlock("c");
    GPGS.leaderboardSubmitScore("lb", 100);
    GPGS.leaderboardSubmitScoreWithTag("lb", 200, "t");
    // After sign-out, the increment, unlock and score below must not be recorded: "a" stays at 4,
    // only "c" is unlocked and "lb" keeps two scores.
    GPGS.signOut();
    assertEquals("onDisconnected", last());
    assertFalse(GoogleApiClient.signedIn);
    GPGS.achievementIncrement("a", 1);
    GPGS.achievementUnlock("d");
    GPGS.leaderboardSubmitScore("lb", 300);
    assertEquals(4, (int) Games.Achievements.steps.get("a"));
    assertEquals(5, (int) Games.Achievements.steps.get("b"));
    assertEquals("[c]", Games.Achievements.unlocked.toString());
    List<Games.Leaderboards.Score> scores = Games.Leaderboards.scores.get("lb");
    assertEquals(2, scores.size());
    assertEquals(100, scores.get(0).value);
    // A score submitted without a tag is stored with a null tag.
    assertNull(scores.get(0).tag);
    assertEquals(200, scores.get(1).value);
    assertEquals("t", scores.get(1).tag);
  }

  @Test public void screenAskedBeforeSignInOpensOnceAfterIt() {
    // Asked before sign-in, the leaderboards screen is expected to open only once sign-in
    // succeeds.
    GPGS.showLeaderboards();
    idle();
    answerSignIn(true, Activity.RESULT_OK);
    screen("com.google.android.gms.games.SHOW_LEADERBOARDS", 9003);
    ShadowLog.clear();
    controller.pause().stop().restart().resume(); // back to the game: onStart reconnects
    idle();
    assertTrue(Game.engine().contains("onConnected"));
    // The reconnect after returning must not open the screen a second time.
    assertNull(activity.getNextStartedActivityForResult());
  }

  @Test public void cancelStopsTheAutomaticPromptButNotTheButton() {
    answerSignIn(false, Activity.RESULT_CANCELED);
    // A cancelled sign-in counts one dismissal.
    assertEquals(1, dismissed());
    GPGS.onStop();
    // With a dismissal counted, onStart(false) opens no prompt; an explicit signIn below still
    // does.
    GPGS.onStart(false);
    idle();
    assertNull(activity.getNextStartedActivityForResult());
    GPGS.signIn();
    idle();
    answerSignIn(true, Activity.RESULT_OK);
    assertEquals("onConnected", last());
  }

  @Test public void failureCodesStopTheAutomaticPrompt() {
    for (int code = 10001; code <= 10009; code++) {
      GPGS.resetAchievements();
      GPGS.onActivityResult(9001, code, null);
      // Codes 10001 to 10008 each count one dismissal, and 10009 counts none.
      assertEquals("code " + code, code == 10009 ? 0 : 1, dismissed());
    }
    GPGS.onActivityResult(9001, 10002, null);
    // 10002 also shows an error dialog with the message checked here.
    assertEquals("Google Play services error 17", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }

  @Test public void reconnectRequiredFromGamesScreensSignsOut() {
    answerSignIn(true, Activity.RESULT_OK);
    // Cancelling the achievements screen keeps the connection; 10001 from the leaderboards screen
    // signs out.
    GPGS.onActivityResult(9002, Activity.RESULT_CANCELED, null);
    assertEquals("onConnected", last());
    GPGS.onActivityResult(9003, 10001, null);
    assertEquals("onDisconnected", last());
    assertFalse(GoogleApiClient.signedIn);
  }

  @Test public void networkFailuresRetryThreeTimes() throws Exception {
    // The bridge instance is a private static field, read by reflection so onConnectionFailed can
    // be called directly.
    Field f = GPGS.class.getDeclaredField("instance");
    f.setAccessible(true);
    GoogleApiClient.OnConnectionFailedListener gpgs = (GoogleApiClient.OnConnectionFailedListener) f.get(null);
    for (int i = 1; i <= 4; i++) {
      GPGS.onActivityResult(9001, 1, null); // the open screen returns with no result the game knows
      GPGS.signIn();
      gpgs.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR, null));
      idle();
      // The first three network failures leave the count at 0, and the fourth counts one
      // dismissal.
      assertEquals("failure " + i, i <= 3 ? 0 : 1, dismissed());
    }
    GPGS.onActivityResult(9001, 1, null);
    GPGS.signIn();
    gpgs.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
    // SERVICE_MISSING, whose constant is 1, shows an error dialog instead.
    assertEquals("Google Play services error 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }
}
