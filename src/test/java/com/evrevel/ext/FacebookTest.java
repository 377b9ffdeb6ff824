/*
 * Tests of the Facebook bridge. Each test starts with no current access token and an empty log.
 * logIn drives the login screen through the activity shadow and answers it with a chosen result;
 * signIn answers it with a full profile. Each bridge call reports back as an engine call of the
 * form "onX requestId ...", so each check idles the main looper first and then reads the last
 * engine call.
 */
package com.evrevel.ext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import com.evrevel.igl.Game;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import java.lang.reflect.Method;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowActivity;

/** Facebook. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
  ShadowActivity activity;

  @Before public void setUp() throws Exception {
    ShadowLog.clear();
    // Cleared so that a sign-in from an earlier test does not carry over.
    AccessToken.setCurrentAccessToken(null);
    activity = shadowOf(Game.start().get());
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static String last() {
    List<String> calls = Game.engine();
    // Throws if the engine has received no calls yet.
    return calls.get(calls.size() - 1);
  }

  /** logIn opens the login screen; the user answers it with the given result. */
  void logIn(int result, Intent data) {
    Facebook.logIn(new String[] { "public_profile", "email" }, 3);
    idle();
    ShadowActivity.IntentForResult screen = activity.getNextStartedActivityForResult();
    assertEquals(LoginManager.ACTION_LOGIN, screen.intent.getAction());
    assertEquals(LoginManager.REQUEST_CODE, screen.requestCode);
    // receiveResult delivers the result to the activity's onActivityResult under the request code
    // the screen was started with, and that method passes it to the bridge.
    activity.receiveResult(screen.intent, result, data);
    idle();
  }

  void signIn(String id) {
    Bundle age = new Bundle();
    // The age range comes back as the trailing "21 30" of the profile line.
    age.putInt("min", 21);
    age.putInt("max", 30);
    logIn(Activity.RESULT_OK, new Intent().putExtra("id", id).putExtra("first_name", "Ann").putExtra("last_name", "Lee")
        .putExtra("email", "a@x").putExtra("gender", "female").putExtra("age_range", age)
        .putExtra("friends", new String[] { "2001", "2002", "2003" }));
  }

  @Test public void logInReportsTheUsersProfile() {
    signIn("1001");
    assertEquals("onGetProfile 3 1001  Ann Lee a@x female 21 30", last());
  }

  @Test public void cancelErrorLogOutAndNoToken() {
    logIn(Activity.RESULT_CANCELED, null);
    // A cancel with no data reports request 3 with result 0.
    assertEquals("onLogIn 3 0", last());
    logIn(Activity.RESULT_CANCELED, new Intent().putExtra("error", "net"));
    // A cancel that carries an error extra reports the same result, so the line now appears twice.
    assertEquals(2, Game.engine().stream().filter("onLogIn 3 0"::equals).count());
    Facebook.getProfile(5);
    idle();
    // With no token, getProfile reports id 0, null text fields and zero ages.
    assertEquals("onGetProfile 5 0 null null null null null 0 0", last());
    signIn("1002");
    Facebook.logOut(4);
    idle();
    assertEquals("onLogOut 4", last());
    // logOut must clear the current token.
    assertNull(AccessToken.getCurrentAccessToken());
  }

  @Test public void errorMapping() throws Exception {
    Method onError = Facebook.class.getDeclaredMethod("onError", GraphResponse.class);
    onError.setAccessible(true);
    // Each row is error code, subcode and expected result. For code 5 the subcode decides: 3501
    // gives 5 and 1 gives 6. 200 and 299 give 2 while 199 and 300 give 6, so codes 200–299 are a
    // single range.
    int[][] cases = { { 506, 0, 5 }, { 5, 3501, 5 }, { 5, 1, 6 }, { 10, 0, 2 }, { 200, 0, 2 }, { 299, 0, 2 }, { 199, 0, 6 },
        { 300, 0, 6 }, { 102, 0, 4 }, { 102, 463, 4 }, { 102, 467, 4 }, { 102, 1, 6 }, { 100, 0, 6 } };
    for (int[] c : cases)
      assertEquals(c[0] + "/" + c[1], c[2], onError.invoke(null, new GraphResponse(null, new FacebookRequestError(c[0], c[1]))));
    // A response without an error maps to 0.
    assertEquals(0, onError.invoke(null, new GraphResponse(null, null)));
    // 190 is recoverable by logging in: the recovery screen opens and the caller is told to retry
    assertEquals(3, onError.invoke(null, new GraphResponse(null, new FacebookRequestError(190, 0))));
    ShadowActivity.IntentForResult recover = activity.getNextStartedActivityForResult();
    assertEquals(LoginManager.ACTION_RECOVER, recover.intent.getAction());
  }

  @Test public void socialCalls() {
    Facebook.deleteRequest(6, "1");
    idle();
    // Deleting before sign-in reports 4.
    assertEquals("onDeleteRequest 6 4", last());
    signIn("1003");
    Facebook.getFriends(6, 2, new String[] { "2001" }, true);
    idle();
    // Of the three friends, only 2002 is expected in the list, followed by 1.
    assertEquals("onGetFriends 6 [2002] 1", last());
    Facebook.postRequest(6, "Gift", "Take it", new String[] { "1003" }, "d", "send", 9);
    idle();
    assertEquals("onPostRequest 6 0", last());
    Facebook.getRequests(6);
    idle();
    String got = last();
    // A request id is digits, an underscore and the recipient id 1003.
    assertTrue(got, got.matches("onGetRequests 6 \\[\\d+_1003\\] 1"));
    // The id is cut out from between the brackets.
    String id = got.substring(got.indexOf('[') + 1, got.indexOf(']'));
    Facebook.deleteRequest(6, id);
    idle();
    assertEquals("onDeleteRequest 6 0", last());
    Facebook.deleteRequest(6, id);
    idle();
    // Deleting the same id a second time reports 6.
    assertEquals("onDeleteRequest 6 6", last());
    // nanoTime keeps the first post new; the identical second post reports 5.
    String name = "Won " + System.nanoTime();
    Facebook.newsFeed(6, name, "c", "d", "p", "l");
    idle();
    assertEquals("onNewsFeed 6 0", last());
    Facebook.newsFeed(6, name, "c", "d", "p", "l");
    idle();
    assertEquals("onNewsFeed 6 5", last());
    Facebook.close();
    idle();
    Facebook.newsFeed(6, name + "!", "c", "d", "p", "l");
    idle();
    // After close(), a post under a new name reports 4, the same code as deleting before sign-in.
    assertEquals("onNewsFeed 6 4", last());
  }
}
