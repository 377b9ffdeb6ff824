/*
 * Follows the OBB expansion download from the activity's side. With the OBB missing, a storage
 * grant starts APKExpansionService, whose binder is connected on resume. The downloader dashboard
 * then mirrors the service's states and progress, and when run here the service ends in the
 * unlicensed failure. With the OBB present, the grant goes straight to the game views.
 * APKExpansionReceiver starts the service only while the file is absent.
 */
package com.evrevel.igl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import com.evrevel.client.R;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {
  Application app = RuntimeEnvironment.getApplication();
  ActivityController<com.evrevel.client.Activity> controller;
  Activity activity;

  @Before public void setUp() throws Exception {
    // Removes the OBB so that launching leads into the download path.
    Game.install(false);
    controller = Robolectric.buildActivity(com.evrevel.client.Activity.class, Game.launcher()).setup();
    activity = controller.get();
    // Forgets the services started so far, so later checks see only what the grant or the receiver
    // starts.
    shadowOf(app).clearStartedServices();
  }

  private void idle() { shadowOf(Looper.getMainLooper()).idle(); }
  private String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }
  private boolean shown(int id) { return activity.findViewById(id).getVisibility() == View.VISIBLE; }
  private void click(int id) { activity.findViewById(id).performClick(); idle(); }

  /** Storage granted at the prompt, which pauses the game. */
  private void grant() {
    // Pausing first matches the permission prompt taking the foreground.
    controller.pause();
    // The shadow grant comes before the result callback, so a permission check made while handling
    // that callback sees the grant.
    Game.grantStorage();
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
  }

  /** Storage granted; the started service runs and is bound on resume. */
  private void grantAndDownload() {
    grant();
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(APKExpansionService.class.getName(), started.getComponent().getClassName());
    // Robolectric does not run started services, so the test creates and starts one from the
    // recorded intent.
    APKExpansionService service = Robolectric.buildService(APKExpansionService.class, started).create().startCommand(0, 1).get();
    Intent bind = new Intent(app, APKExpansionService.class);
    // Registers the service's binder so the bind made on resume connects to this service.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, APKExpansionService.class), service.onBind(bind));
    controller.resume();
    idle();
  }

  @Test public void missingObbDownloadIsRefusedByLicenceCheck() {
    assertNull(shadowOf(app).getNextStartedService());
    grantAndDownload();
    assertNotNull(activity.findViewById(R.id.downloaderDashboard));
    // In the unlicensed failure the dashboard is hidden, the button offers resume and no game
    // layout exists.
    assertEquals(activity.getString(com.wb.shadowofwar.R.string.state_failed_unlicensed), text(R.id.statusText));
    assertFalse(shown(R.id.downloaderDashboard));
    assertEquals(activity.getString(R.string.text_button_resume), text(R.id.pauseButton));
    assertNull(activity.mainLayout);
  }

  @Test public void pauseButtonPausesAndContinuesService() {
    grantAndDownload();
    // The button toggles. From the failure, one click resumes and the label shows pause. A second
    // click pauses by request and the label shows resume. A third click resumes, and the service
    // fails unlicensed again.
    click(R.id.pauseButton);
    assertEquals(activity.getString(R.string.text_button_pause), text(R.id.pauseButton));
    click(R.id.pauseButton);
    assertEquals(activity.getString(com.wb.shadowofwar.R.string.state_paused_by_request), text(R.id.statusText));
    assertEquals(activity.getString(R.string.text_button_resume), text(R.id.pauseButton));
    click(R.id.pauseButton);
    assertEquals(activity.getString(com.wb.shadowofwar.R.string.state_failed_unlicensed), text(R.id.statusText));
  }

  @Test public void progressAndStatesShownToClient() {
    grantAndDownload();
    activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
    assertTrue(shown(R.id.downloaderDashboard));
    assertEquals(activity.getString(R.string.text_button_pause), text(R.id.pauseButton));
    DownloadProgressInfo p = new DownloadProgressInfo();
    // 536870912 / 2147483648 gives 25%, and dividing each value by 1048576 gives 512.00 MB and
    // 2048.00 MB.
    p.mOverallTotal = 2147483648L;
    p.mOverallProgress = 536870912L;
    p.mCurrentSpeed = 1.024f;
    // 5400000 ms is 90 minutes, shown as 1:30.
    p.mTimeRemaining = 5400000;
    activity.onDownloadProgress(p);
    assertEquals("25%", text(R.id.progressAsPercentage));
    assertEquals("512.00 MB / 2048.00 MB", text(R.id.progressAsFraction));
    assertTrue(text(R.id.progressAverageSpeed), text(R.id.progressAverageSpeed).contains("1.00"));
    assertTrue(text(R.id.progressTimeRemaining), text(R.id.progressTimeRemaining).contains("1:30"));
    android.widget.ProgressBar bar = activity.findViewById(R.id.progressBar);
    // The bar holds the byte counts divided by 256: 2147483648 / 256 = 8388608 and 536870912 / 256
    // = 2097152.
    assertEquals(8388608, bar.getMax());
    assertEquals(2097152, bar.getProgress());

    // Waiting for cellular approval swaps the dashboard for the approval panel.
    activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
    assertTrue(shown(R.id.approveCellular));
    assertFalse(shown(R.id.downloaderDashboard));
    click(R.id.wifiSettingsButton);
    assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    click(R.id.resumeOverCellular);
    assertFalse(shown(R.id.approveCellular));
  }

  @Test public void completionCreatesGameViews() {
    grantAndDownload();
    // Window focus is given first, as in Game.start, before completion builds the game views.
    controller.windowFocusChanged(true);
    activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
    assertNotNull(activity.mainLayout);
    assertFalse(activity.glSurfaceView.isPaused);
  }

  @Test public void obbInPlaceByTheGrantCreatesGameViews() throws Exception {
    Game.install(true);
    grant();
    // No service starts when the file already exists at grant time.
    assertNull(shadowOf(app).getNextStartedService());
    assertNotNull(activity.mainLayout);
  }

  @Test public void receiverRestartsServiceOnlyWhileObbMissing() throws Exception {
    // With no OBB file the receiver starts the service; after Game.install(true) it starts
    // nothing.
    new APKExpansionReceiver().onReceive(app, new Intent());
    assertEquals(APKExpansionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    Game.install(true);
    new APKExpansionReceiver().onReceive(app, new Intent());
    assertNull(shadowOf(app).getNextStartedService());
  }
}
