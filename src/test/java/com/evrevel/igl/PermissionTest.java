/*
 * Tests the storage-permission flow of the client Activity: an explanation dialog, then the system
 * request, then either the main views or a retry or settings dialog. launch() builds the activity
 * through setup(), so each test begins after the explanation is shown. answer() plays the system's
 * reply using the request code the activity last asked with. A permanent denial is stored in the
 * "DENIED_PERMISSIONS_FILE" preferences and changes what the next launch does.
 */
package com.evrevel.igl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
  static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
  ActivityController<com.evrevel.client.Activity> controller;
  Activity activity;

  @Before public void setUp() throws Exception {
    Game.install(true);
    activity = launch();
  }

  private Activity launch() {
    controller = Robolectric.buildActivity(com.evrevel.client.Activity.class, Game.launcher()).setup();
    return controller.get();
  }

  private static String message(AlertDialog d) { return shadowOf(d).getMessage().toString(); }

  /**
   * Idling the main looper runs the work that the click posts, such as the permission request or
   * the next dialog.
   */
  private static void click(AlertDialog d) {
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The system prompt answered: returns the request code the app asked with. */
  private int answer(boolean grant) {
    int code = shadowOf(activity).getLastRequestedPermission().requestCode;
    // A grant also updates the shadow's granted state, so any permission check made while handling
    // the result sees it.
    if (grant) Game.grantStorage();
    activity.onRequestPermissionsResult(code, new String[] { STORAGE },
        new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
    return code;
  }

  @Test public void explanationThenGrantCreatesViews() {
    AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(message(explanation), message(explanation).contains("storage"));
    // No system request is made until the explanation is confirmed.
    assertNull(shadowOf(activity).getLastRequestedPermission());
    click(explanation);
    // A result for request code 1 is ignored. The main layout is created only for the activity's
    // own code, 32768.
    activity.onRequestPermissionsResult(1, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
    assertNull(activity.mainLayout);
    assertEquals(32768, answer(true));
    assertNotNull(activity.mainLayout);
    // The created layout must be the first child of the content view.
    assertSame(activity.mainLayout, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
  }

  @Test public void denialWithRationaleOffersRetry() {
    click(ShadowAlertDialog.getLatestAlertDialog());
    // The system should show a rationale, so the denial is treated as temporary.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
    answer(false);
    AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(message(retry), message(retry).endsWith("Please allow it."));
    Object first = shadowOf(activity).getLastRequestedPermission();
    click(retry);
    // Confirming the retry makes a new request with code 32768 and does not mark the permission as
    // permanently denied.
    assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
    assertEquals(32768, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertFalse(activity.getSharedPreferences("DENIED_PERMISSIONS_FILE", 0).getBoolean(STORAGE, false));
    assertNull(activity.mainLayout);
  }

  @Test public void permanentDenialIsRememberedAndOpensAppDetails() {
    click(ShadowAlertDialog.getLatestAlertDialog());
    answer(false);
    // Without a rationale, the denial is stored as permanent under the permission name.
    assertTrue(activity.getSharedPreferences("DENIED_PERMISSIONS_FILE", 0).getBoolean(STORAGE, false));
    AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(message(settings), message(settings).contains("app settings"));
    click(settings);
    Intent details = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    assertEquals("package:" + activity.getPackageName(), details.getDataString());
    controller.pause().stop().destroy();
    ShadowAlertDialog.reset();
    // On the next launch the stored denial suppresses the explanation dialog, and the permission
    // is requested directly.
    activity = launch();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    answer(true);
    assertNotNull(activity.mainLayout);
    // Granting clears the stored denial. The default of true means the key now holds false.
    assertFalse(activity.getSharedPreferences("DENIED_PERMISSIONS_FILE", 0).getBoolean(STORAGE, true));
  }
}
