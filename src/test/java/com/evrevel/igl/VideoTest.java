/*
 * Exercises Video playback and the splash screen on an activity whose surfaces are set up,
 * counting onVideoComplete entries in the engine log before and after each action. idle advances
 * the main looper's clock so that fades and delays run, and tap builds a down event at (5,5). The
 * tests cover skipping by tap, also during the fade, a file clip that ends by itself, Interrupt, a
 * clip that fails to load while another is shown, and when the splash hides.
 */
package com.evrevel.igl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Video and splash. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
  Activity activity;
  Video video;

  @Before public void setUp() throws Exception {
    activity = Game.start().get();
    Game.surfaces(activity);
    video = activity.videoView;
  }

  private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  /**
   * Each test compares against a count it took first, not against an absolute number of
   * completions.
   */
  private static long completions() { return Game.engine().stream().filter("onVideoComplete"::equals).count(); }

  /**
   * Only ACTION_DOWN is sent, so skipping has to react to the down event alone.
   */
  private static MotionEvent tap() { return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0); }

  @Test public void skippableVideoEndsOnTap() throws Exception {
    long done = completions();
    Game.onGameThread(() -> Video.ShowFromResRaw("splash", true));
    assertTrue(video.isVisible());
    video.layout.dispatchTouchEvent(tap());
    // With skippable true, one tap hides the video at once and reports exactly one completion.
    assertFalse(video.isVisible());
    assertEquals(done + 1, completions());
    ShadowChoreographer.setPaused(true); // frames follow the clock, so the fade can be caught halfway
    Game.onGameThread(() -> Video.ShowFromResRaw("splash", true));
    // Steps the clock by 5 ms up to 400 times, 2 s in all, until the layout's animation has
    // started, so the next tap lands mid-fade.
    for (int i = 0; i < 400 && (video.layout.getAnimation() == null || !video.layout.getAnimation().hasStarted()); i++) idle(5);
    assertTrue("fading", video.isVisible());
    video.layout.dispatchTouchEvent(tap());
    idle(500);
    assertEquals("a tap during the fade ends it once", done + 2, completions());
  }

  @Test public void fileVideoFadesOutAtItsEnd() throws Exception {
    File clip = new File(activity.getCacheDir(), "intro.mp4");
    clip.createNewFile();
    long done = completions();
    Game.onGameThread(() -> Video.ShowFromFilePath(clip.getPath(), false));
    video.layout.dispatchTouchEvent(tap());
    idle(500);
    // Skippable is false, so the tap is ignored: after 500 ms the video is still up and no
    // completion has been reported.
    assertTrue("not skippable", video.isVisible());
    assertEquals(done, completions());
    // A further 1000 ms, 1.5 s in all, takes the clip to its end and through the fade, giving one
    // completion.
    idle(1000);
    assertEquals(done + 1, completions());
    assertFalse(video.isVisible());
  }

  @Test public void interruptAndMissingVideosComplete() throws Exception {
    long done = completions();
    Game.onGameThread(() -> Video.ShowFromResRaw("splash", false));
    Game.onGameThread(Video::Interrupt);
    assertFalse(video.isVisible());
    assertEquals(done + 1, completions());
    File missing = new File(activity.getCacheDir(), "missing.mp4");
    // ShadowMediaPlayer throws the registered IOException when this file's data source is set, so
    // loading the clip fails.
    ShadowMediaPlayer.addException(DataSource.toDataSource(activity.getApplicationContext(), Uri.fromFile(missing)), new IOException("no such file"));
    Game.onGameThread(() -> Video.ShowFromFilePath(missing.getPath(), true));
    // A clip that fails to load is never shown but still reports one completion.
    assertFalse(video.isVisible());
    assertEquals(done + 2, completions());
    Game.onGameThread(() -> Video.ShowFromResRaw("splash", false));
    // Loading the failing file while the splash clip plays takes the shown clip down, clears
    // m_blockSplashScreen and reports one completion for the two.
    Game.onGameThread(() -> Video.ShowFromFilePath(missing.getPath(), true));
    assertFalse("the shown video is taken down", video.isVisible());
    assertFalse(activity.m_blockSplashScreen);
    assertEquals(done + 3, completions());
  }

  @Test public void splashHidesOnceFinishedAndReady() throws Exception {
    SplashScreen splash = activity.splashView;
    Game.onGameThread(GlSurfaceView::ready);
    assertTrue("still playing", splash.isVisible());
    // After 1500 ms the splash has finished and ready was already given, so it is GONE.
    idle(1500);
    assertEquals(View.GONE, splash.getVisibility());
    splash.onResume();
    // isFinished is set back to false after onResume, so the second round starts from an
    // unfinished splash.
    splash.isFinished = false;
    splash.onTouchEvent(tap());
    idle(500);
    assertTrue("tapped, not ready", splash.isVisible());
    // Only ready after the tap hides it, so the splash needs both finishing and ready, in either
    // order.
    Game.onGameThread(GlSurfaceView::ready);
    idle(500);
    assertFalse(splash.isVisible());
  }
}
