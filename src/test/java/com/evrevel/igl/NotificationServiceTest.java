/*
 * Tests NotificationService scheduling, grouping, cancelling and push handling.
 * ScheduleLocalNotification sets an alarm and appends a line to local_notifications.txt. fire()
 * sends the alarm's PendingIntent, then hands a copy of its intent to a fresh service through
 * onHandleWork, which posts the notification. The tests read the results back from the shadow
 * NotificationManager, the shadow AlarmManager, the app's files, SharedPreferences and
 * Game.engine().
 */
package com.evrevel.igl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.media.MediaPlayer;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Local notifications and push. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
  Context app = RuntimeEnvironment.getApplication();
  AlarmManager alarms;
  NotificationManager notes;

  @Before public void setUp() throws Exception {
    // Clears the log so that entries from earlier tests do not carry over.
    ShadowLog.clear();
    Game.start();
    alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  String file(String name) throws Exception {
    // Reads a file from the app's files directory as text in the default charset.
    return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()));
  }

  /** The alarm goes off: the system hands its intent to AlarmReceiver, which passes it on; the service handles it. */
  NotificationService fire(ScheduledAlarm alarm) throws Exception {
    // The saved intent is read before send(), because the service gets a copy of it rather than
    // the broadcast itself.
    Intent intent = shadowOf(alarm.operation).getSavedIntent();
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    // Retargets the copy to NotificationService and handles it directly instead of waiting for the
    // receiver to start the service.
    return handle(new Intent(intent).setClassName(app, NotificationService.class.getName()));
  }

  NotificationService handle(Intent intent) {
    // Each call builds a new service instance, so no state is kept between two handle() calls
    // except what the service keeps statically or in files.
    NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
    service.onHandleWork(intent);
    return service;
  }

  Notification note(int id) {
    return shadowOf(notes).getNotification(id);
  }

  @Test public void scheduledNotificationIsPostedWhenItsAlarmGoesOff() throws Exception {
    NotificationService.ScheduleLocalNotification(7, 2000000000L, "Title", "Body", 3, "/sdcard/ding.ogg", "leviathan://x");
    ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
    // The time argument is in seconds: 2000000000 s becomes an alarm at 2000000000000 ms.
    assertEquals(2000000000000L, alarm.triggerAtTime);
    // Each scheduled notification adds one line, "seconds,link", to the file.
    assertEquals("2000000000,leviathan://x\n", file("local_notifications.txt"));

    NotificationService service = fire(alarm);
    // Reads the private m_MediaPlayer field to check that the sound given in scheduling starts
    // playing once the main looper has run.
    Field player = NotificationService.class.getDeclaredField("m_MediaPlayer");
    player.setAccessible(true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) player.get(service)).getState());
    Notification n = note(7);
    assertEquals(NotificationService.IUGO_NOTIFICATION_CHANNEL, n.getChannelId());
    assertNotNull(notes.getNotificationChannel(n.getChannelId()));
    assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Body", n.extras.getString(Notification.EXTRA_TEXT));
    // The count 3 passed to scheduling becomes the notification number.
    assertEquals(3, n.number);
    assertEquals(2000000000000L, n.when);
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    // Tapping opens the client Activity, with the scheduled link as its data.
    assertEquals(com.evrevel.client.Activity.class.getName(), tap.getComponent().getClassName());
    assertEquals("leviathan://x", tap.getDataString());
  }

  @Test public void withGroupTitleSecondNotificationFoldsIntoSummary() throws Exception {
    NotificationService.SetupGroupNotification("Group", "2 new");
    NotificationService.ScheduleLocalNotification(1, 2000000001L, "A", "first", 0, "null", "null");
    NotificationService.ScheduleLocalNotification(2, 2000000002L, "B", "second", 0, "null", "null");
    fire(shadowOf(alarms).getScheduledAlarms().get(0));
    assertNotNull(note(1));
    // The first notification of a group is posted on its own, without a summary.
    assertNull(note(NotificationService.GROUP_NOTIFICATION_ID));
    // The second notification replaces both single notifications with one summary that counts 2
    // and lists both texts.
    fire(shadowOf(alarms).getScheduledAlarms().get(1));
    assertNull(note(1));
    assertNull(note(2));
    Notification summary = note(NotificationService.GROUP_NOTIFICATION_ID);
    assertEquals("Group", summary.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(2, summary.number);
    assertEquals("[first, second]", Arrays.toString(summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
  }

  @Test public void cancelOneThenAllIncludingOldFile() throws Exception {
    NotificationService.ScheduleLocalNotification(1, 2000000001L, "A", "a", 0, "null", "null");
    NotificationService.ScheduleLocalNotification(2, 2000000002L, "B", "b", 0, "null", "leviathan://b");
    NotificationService.ScheduleLocalNotification(3, 2000000003L, "C", "c", 0, "null", "null");
    // Cancelling returns true and removes both that alarm and that line from the file.
    assertTrue(NotificationService.CancelLocalNotification(1, 2000000001L, "null"));
    assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    assertEquals("2000000002,leviathan://b\n2000000003\n", file("local_notifications.txt"));

    // an old version kept the third one's time stamp in its binary file
    Files.write(new File(app.getFilesDir(), "local_notifications.txt").toPath(), "2000000002,leviathan://b\n".getBytes());
    // local_notify.txt holds a raw big-endian long written by DataOutputStream.
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(app.getFilesDir(), "local_notify.txt")))) {
      out.writeLong(2000000003L);
    }
    // Cancelling all must leave no alarm and must delete both files.
    NotificationService.CancelAllLocalNotifications();
    assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    assertFalse(new File(app.getFilesDir(), "local_notify.txt").exists());
    assertFalse(new File(app.getFilesDir(), "local_notifications.txt").exists());
  }

  @Test public void notificationsEnabledFollowsTheUserSetting() {
    assertTrue(NotificationService.AreNotificationsEnabled());
    shadowOf(notes).setNotificationsEnabled(false);
    assertFalse(NotificationService.AreNotificationsEnabled());
  }

  @Test public void pushRegistrationSavesTokenAndReusesIt() throws Exception {
    NotificationService.RegisterForPushNotifications("42");
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().endsWith(".RegisterForPushNotifications")) t.join(5000);
    String token = app.getSharedPreferences("push_notifications", 0).getString(NotificationService.PREF_REGISTRAION_ID, null);
    // The saved token starts with the argument passed to registration, followed by a colon.
    assertTrue(token.startsWith("42:"));
    NotificationService.RegisterForPushNotifications("42");
    // The second registration reuses the saved token: the engine gets the same registerPushToken
    // entry twice.
    assertEquals(Arrays.asList("registerPushToken " + token, "registerPushToken " + token),
        Game.engine().stream().filter(s -> s.startsWith("registerPushToken")).collect(java.util.stream.Collectors.toList()));
  }

  Intent push(String id, String action) {
    // Builds a push message with the receive action and the title, alert, badge, notify_id and
    // action extras that the service reads.
    return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "T").putExtra("alert", "Hi")
        .putExtra("badge", "5").putExtra("notify_id", id).putExtra("action", action);
  }

  @Test public void pushShowsNotificationWithIdShiftAndOwnSchemeLink() {
    handle(push("7", "leviathan://shop"));
    // notify_id 7 is posted as 1007, and the badge "5" becomes the number 5.
    Notification n = note(1007);
    assertEquals("Hi", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(5, n.number);
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    // A link in the app's own scheme becomes an ACTION_VIEW intent with that link as its data.
    assertEquals(Intent.ACTION_VIEW, tap.getAction());
    assertEquals("leviathan://shop", tap.getDataString());

    handle(push("1500", "https://example.com"));
    tap = shadowOf(note(1500).contentIntent).getSavedIntent();
    // notify_id 1500 keeps its number, and an https link opens the client Activity instead.
    assertEquals(com.evrevel.client.Activity.class.getName(), tap.getComponent().getClassName());
    // A message of type deleted_messages posts nothing.
    handle(push("8", null).putExtra("message_type", "deleted_messages"));
    assertNull(note(1008));
  }
}
