/*
 * Tests GlSurfaceView's static entry points against the surface of a started game activity:
 * content scaling, the refresh and background-task calls, keeping the screen on, and resuming
 * after extraction. Each test first records the size of the list that Game.engine() returns.
 * after(n) then returns only the entries added since that point. Calls that must run where the
 * engine runs are wrapped in Game.onGameThread.
 */
package com.evrevel.igl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GL surface services for native code. */
@RunWith(RobolectricTestRunner.class)
public class GlSurfaceViewTest {
  Activity activity;
  GlSurfaceView gl;

  @Before public void setUp() throws Exception {
    activity = Game.start().get();
    Game.surfaces(activity);
    gl = activity.glSurfaceView;
  }

  /**
   * Returns the subList view from index n to the end, so a test sees only the entries that its own
   * calls added.
   */
  private static List<String> after(int n) { return Game.engine().subList(n, Game.engine().size()); }

  @Test public void contentScaleWithAndWithoutLimit() {
    GlSurfaceView.setContentScale(gl.height / 1280f); // landscape: the height is capped at 640 * limit
    assertEquals(0.5f, gl.scale, 1e-4);
    // The content size is the view size times the scale, and the delta of 1 allows for integer
    // rounding of an odd dimension.
    assertEquals(gl.width / 2, GlSurfaceView.getContentWidth(), 1);
    assertEquals(gl.height / 2, GlSurfaceView.getContentHeight(), 1);
    // A limit of height/64 would allow about twenty times the real height, so the scale is clamped
    // to 1 rather than going above it.
    GlSurfaceView.setContentScale(gl.height / 64f);
    assertEquals("never above 1", 1f, gl.scale, 0);
    GlSurfaceView.setContentScale(0.3f);
    // A limit of zero set after 0.3 restores scale 1 and the full view size, so zero works as "no
    // limit".
    GlSurfaceView.setContentScale(0);
    assertEquals(1f, gl.scale, 0);
    assertEquals(gl.width, GlSurfaceView.getContentWidth());
    assertEquals(gl.height, GlSurfaceView.getContentHeight());
  }

  @Test public void refreshStopTaskAndSleep() throws Exception {
    int n = Game.engine().size();
    Game.onGameThread(() -> { GlSurfaceView.appRefresh(2.5f); GlSurfaceView.stopBackgroundTask(42); Activity.disableDeviceSleep(true); });
    List<String> calls = after(n);
    // Keeps only the refresh, surface, finish and force-stop entries, so other engine traffic in
    // the same window does not break the list comparison.
    calls.removeIf(m -> !m.matches("startRefresh|changeSurface.*|finishRefresh.*|forceStop.*"));
    // The changeSurface entry records whether the holder's surface is null, so the expected text
    // is built from the same check.
    assertEquals(List.of("startRefresh", "changeSurface " + (gl.getHolder().getSurface() == null ? "null" : "object"), "finishRefresh 2.5", "forceStopBackgroundTask 42"), calls);
    assertTrue(gl.getKeepScreenOn());
    Game.onGameThread(() -> Activity.disableDeviceSleep(false));
    assertFalse(gl.getKeepScreenOn());
  }

  @Test public void extractionDoneResumesTheGame() throws Exception {
    gl.isAppRunning = false; // the engine refused to resume while extracting
    int n = Game.engine().size();
    // At 1024 of 4096 with done=false, extraction is not finished, so no resume is sent.
    Game.onGameThread(() -> GlSurfaceView.onExtracting(1024, 4096, false));
    assertFalse(after(n).contains("resume"));
    // After onPause, a finished extraction still must not resume the engine.
    gl.onPause();
    Game.onGameThread(() -> GlSurfaceView.onExtracting(4096, 4096, true));
    assertFalse("not while paused", after(n).contains("resume"));
    // The flags are set directly, standing for a resumed view with its EGL context created, which
    // is the state in which a finished extraction resumes the game and sets isAppRunning.
    gl.isPaused = false;
    gl.isEglCreated = true;
    Game.onGameThread(() -> GlSurfaceView.onExtracting(4096, 4096, true));
    assertTrue(after(n).contains("resume"));
    assertTrue(gl.isAppRunning);
  }
}
