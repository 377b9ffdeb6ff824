/*
 * Checks native dialogs that the engine requests from a non-UI thread, and the button results sent
 * back as "onDialogCallback N" entries in the engine log. The support/quit dialog ends the
 * process, which ShadowProcess records. The private showModal blocks its calling thread until a
 * button is pressed and then returns the pressed index.
 */
package com.evrevel.igl;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Native dialogs and modal dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {
  Activity activity;

  @Before public void setUp() throws Exception {
    activity = Game.start().get();
    // Clears the kill records so that wasKilled reflects only the current test.
    ShadowProcess.clearKilledProcesses();
  }

  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  private static java.util.List<String> results() {
    java.util.List<String> r = new java.util.ArrayList<>(Game.engine());
    r.removeIf(m -> !m.startsWith("onDialogCallback"));
    return r;
  }

  /**
   * Gives the newest dialog result; results() rebuilds the list from the log on every call.
   */
  private static String last() { return results().get(results().size() - 1); }

  /** The engine asks for a dialog from its thread; the user presses one button. */
  private AlertDialog show(int buttons) throws Exception {
    // The request comes from a thread other than the main one; idle() then runs the main-looper
    // work so the dialog can be read back.
    Thread game = new Thread(() -> activity.showDialogOnUiThread("Title", "Message", buttons));
    game.start();
    game.join();
    idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test public void pressedButtonReachesEngine() throws Exception {
    AlertDialog d = show(Helper.DIALOG_BUTTON_OK_CANCEL);
    assertEquals("Message", shadowOf(d).getMessage());
    d.getButton(BUTTON_POSITIVE).performClick();
    idle();
    // Positive on an OK/Cancel dialog sends value 2.
    assertEquals("onDialogCallback 2", last());
    assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
  }

  @Test public void eachButtonSetSendsItsValues() throws Exception {
    // Each row holds the button set passed to show, the button to press and the value the engine
    // must receive, and labels[i] is that button's expected text. For example, buttons 24 with
    // BUTTON_NEGATIVE must read "No" and send "onDialogCallback 16".
    int[][] cases = { // buttons, which, label, value
        {0, BUTTON_NEUTRAL, 0}, {6, BUTTON_NEUTRAL, 4}, {24, BUTTON_POSITIVE, 8}, {24, BUTTON_NEGATIVE, 16},
        {36, BUTTON_POSITIVE, 32}, {192, BUTTON_NEGATIVE, 64}, {192, BUTTON_NEUTRAL, 128}};
    String[] labels = {"Ignore", "Cancel", "Yes", "No", "Retry", "Abort", "Ignore"};
    for (int i = 0; i < cases.length; i++) {
      AlertDialog d = show(cases[i][0]);
      assertEquals(labels[i], d.getButton(cases[i][1]).getText().toString());
      d.getButton(cases[i][1]).performClick();
      idle();
      assertEquals("onDialogCallback " + cases[i][2], last());
    }
    assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
  }

  @Test public void quitAndSupportEndTheProcess() throws Exception {
    int calls = results().size();
    // Quit ends the process and sends the engine nothing.
    show(Helper.DIALOG_BUTTON_SUPPORT_QUIT).getButton(BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    assertEquals(calls, results().size());
    ShadowProcess.clearKilledProcesses();
    AlertDialog d = show(Helper.DIALOG_BUTTON_SUPPORT_QUIT);
    assertEquals("Support", d.getButton(BUTTON_NEGATIVE).getText().toString());
    // Support, unlike quit, reports 512 to the engine and still ends the process.
    d.getButton(BUTTON_NEGATIVE).performClick();
    idle();
    assertEquals("onDialogCallback 512", last());
    assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
  }

  /** Calls a private showModal as native code does, from the game thread, and presses a button once it shows. */
  private Object modal(int which, Class<?>[] types, Object... args) throws Exception {
    // showModal is private, so it is reached by reflection and called from a separate thread as
    // native code would call it.
    Method m = Helper.class.getDeclaredMethod("showModal", types);
    m.setAccessible(true);
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    Object[] out = new Object[1];
    // Any exception is stored as the result, so it is not lost on the thread.
    Thread game = new Thread(() -> { try { out[0] = m.invoke(null, args); } catch (Exception e) { out[0] = e; } });
    game.start();
    AlertDialog d;
    // Polls for up to 500 rounds of 10 ms, running the main looper each time, until a dialog other
    // than the earlier one appears.
    for (int i = 0; (d = ShadowAlertDialog.getLatestAlertDialog()) == before && i < 500; i++) {
      Thread.sleep(10);
      idle();
    }
    assertNotSame(before, d);
    // A short wait shows that the thread is really blocked and not just slow to return.
    Thread.sleep(50);
    assertTrue("blocks until pressed", game.isAlive());
    d.getButton(which).performClick();
    idle();
    // The join is bounded, so a thread that never wakes fails the next assertion instead of
    // hanging the test.
    game.join(5000);
    assertFalse(game.isAlive());
    return out[0];
  }

  @Test public void showModalBlocksAndReturnsPressedIndex() throws Exception {
    Class<?>[] t = {String.class, String[].class, String.class, String.class};
    // The result is the pressed button's index into the labels. With three labels, positive gives
    // 2 and neutral gives 1; with two labels, positive gives 1; with one label, negative gives 0.
    assertEquals(2, modal(BUTTON_POSITIVE, t, "T", new String[] {"A", "B", "C"}, "tag", "msg"));
    assertEquals(1, modal(BUTTON_NEUTRAL, t, "T", new String[] {"A", "B", "C"}, "tag", "msg"));
    assertEquals(1, modal(BUTTON_POSITIVE, t, "T", new String[] {"A", "B"}, "tag", "msg"));
    assertEquals(0, modal(BUTTON_NEGATIVE, t, "T", new String[] {"A"}, "tag", "msg"));
    assertEquals("tag\nmsg", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    // The boolean overload, given true, shows an ASSERT dialog whose negative button reads ABORT.
    modal(BUTTON_NEGATIVE, new Class<?>[] {boolean.class, String.class, String.class}, true, "tag", "msg");
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("ASSERT", shadowOf(d).getTitle());
    assertEquals("ABORT", d.getButton(BUTTON_NEGATIVE).getText().toString());
  }
}
