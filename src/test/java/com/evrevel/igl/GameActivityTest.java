/*
 * Runs the game activity in a landscape 640x360 dp configuration and checks its behaviour through
 * the engine log. It covers pause, resume and destroy, the extracting and loading overlays, and
 * scaled touch forwarding. It also covers back-key routing between splash, browser and game, deep
 * links, portrait handling and memory trimming. setUp clears Browser's static state, so a browser
 * left by another test cannot take the back key.
 */
package com.evrevel.igl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class GameActivityTest {
  ActivityController<com.evrevel.client.Activity> controller;
  Activity activity;

  @Before public void setUp() throws Exception {
    Browser.instance = null;
    Browser.setState(0);
    controller = Game.start();
    activity = controller.get();
  }

  private void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
  /**
   * Counts exact matches of call in the engine log.
   */
  private int count(String call) { return Collections.frequency(Game.engine(), call); }

  /** The game running: surfaces created, splash finished and hidden. */
  private void run() {
    // Puts the game into its running state and clears the log, so counts start from zero.
    Game.surfaces(activity);
    activity.splashView.setVisibility(View.GONE);
    ShadowLog.clear();
  }

  @Test public void pauseSuspendsAndResumeWithFocusResumes() {
    Game.surfaces(activity);
    assertTrue(activity.glSurfaceView.isAppRunning);
    assertTrue(activity.splashView.mediaPlayer.isPlaying());
    assertTrue(AudioHelper.canWePlayMusic());
    // Leaves a dialog open, so the pause must dismiss it and report button 0.
    activity.showDialog("t", "m", 2);
    ShadowLog.clear();
    controller.pause();
    // Pause suspends the engine, destroys its surface and dismisses the dialog, in that order.
    assertEquals(Arrays.asList("suspend", "destroySurface", "onDialogCallback 0"), Game.engine());
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    assertFalse(activity.splashView.mediaPlayer.isPlaying());
    assertFalse(AudioHelper.canWePlayMusic());
    idle(100);
    // While paused, 100 ms of looper time polls isExtracted zero times.
    assertEquals(0, count("isExtracted"));
    controller.windowFocusChanged(false);
    controller.resume();
    // Resume alone does not restart the app; it waits for window focus.
    assertFalse(activity.glSurfaceView.isAppRunning);
    controller.windowFocusChanged(true);
    assertTrue(activity.glSurfaceView.isAppRunning);
    assertTrue(Game.engine().containsAll(Arrays.asList("onFocusChanged true", "resume")));
    assertEquals(1, filter("changeSurface").size());
    assertTrue(activity.splashView.mediaPlayer.isPlaying());
    assertTrue(AudioHelper.canWePlayMusic());
    idle(100);
    // Polling of isExtracted starts again once the game runs.
    assertTrue(count("isExtracted") > 0);
    controller.pause().stop().destroy();
    assertTrue(Game.engine().contains("destroy"));
    // Destroy clears both the activity's GL view and the static GlSurfaceView.instance.
    assertNull(activity.glSurfaceView);
    assertNull(GlSurfaceView.instance);
  }

  @Test public void extractingFadesInShowsPercentThenRemovesItself() {
    Extracting extracting = activity.extractingView;
    ViewGroup parent = (ViewGroup) extracting.getParent();
    Animation fadeIn = extracting.getAnimation();
    // The fade-in is scheduled Extracting.DELAY ms ahead, to within 100 ms.
    assertEquals(android.os.SystemClock.uptimeMillis() + Extracting.DELAY, fadeIn.getStartTime(), 100);
    assertEquals("25%", extracting.progressAsPercentage.getText().toString());
    // Each 16 ms frame raises the shown percentage by 25, from 25% to 100%, at which point the bar
    // reads 4096.
    idle(16);
    assertEquals("50%", extracting.progressAsPercentage.getText().toString());
    idle(16);
    idle(16);
    assertEquals("100%", extracting.progressAsPercentage.getText().toString());
    assertEquals(4096, extracting.progressBar.getProgress());
    // The frame after 100% drops the activity's reference and swaps the fade-in for another
    // animation; a further 1000 ms removes the view from its parent.
    idle(16);
    assertNull(activity.extractingView);
    assertNotSame(fadeIn, extracting.getAnimation());
    idle(1000);
    assertNull(extracting.getParent());
    assertEquals(-1, parent.indexOfChild(extracting));
  }

  @Test public void loadingShownOnlyBetweenSplashAndRunningGame() {
    // Loading stays hidden while the splash shows. It appears once the splash is gone and no
    // surface exists yet, and it hides again once surfaces exist.
    idle(16);
    assertEquals(View.GONE, activity.loadingView.getVisibility());
    activity.splashView.setVisibility(View.GONE);
    idle(16);
    assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
    Game.surfaces(activity);
    idle(16);
    assertEquals(View.GONE, activity.loadingView.getVisibility());
  }

  /**
   * Builds an event from x,y pairs, giving pointer i the id i.
   */
  private static MotionEvent touch(int action, float... xy) {
    int n = xy.length / 2;
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  @Test public void touchesReachEngineScaled() {
    GlSurfaceView gl = activity.glSurfaceView;
    // With this scale the logged coordinates are the raw ones halved; for example, (10,20) becomes
    // 5.0 10.0 and (30,40) becomes 15.0 20.0.
    GlSurfaceView.setContentScale(gl.height / 1280f);
    ShadowLog.clear();
    gl.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
    // The pointer index in the action's upper bits marks pointer 1 as the one going down.
    gl.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
    gl.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 12, 22, 32, 42));
    gl.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 12, 22, 34, 44));
    gl.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 14, 24));
    gl.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 2, 4));
    assertEquals(Arrays.asList("beginTouch 0 5.0 10.0", "beginTouch 1 15.0 20.0",
        "moveTouches [0, 1] [6.0, 16.0] [11.0, 21.0]", "endTouch 1 17.0 22.0", "endTouch 0 7.0 12.0",
        "cancelTouches [0] [1.0] [2.0]"), Game.engine());
    // A scale of 0 falls back to 1.
    GlSurfaceView.setContentScale(0);
    assertEquals(1.0f, gl.scale, 0);
  }

  @Test public void backReachesGameOnlyWhenSplashAndVideoHidden() {
    Game.surfaces(activity);
    ShadowLog.clear();
    // While the splash is visible, back does not reach the game; once the splash is hidden it
    // does, and the activity does not finish.
    activity.onBackPressed();
    assertEquals(0, count("back"));
    activity.splashView.setVisibility(View.GONE);
    activity.onBackPressed();
    assertEquals(1, count("back"));
    assertFalse(activity.isFinishing());
  }

  @Test public void backClosesVisibleBrowserInsteadOfGame() {
    run();
    Browser.create();
    android.webkit.WebView browser = activity.findViewById(com.evrevel.client.R.id.browserWebview);
    ((View) browser.getParent()).setVisibility(View.VISIBLE);
    shadowOf(browser).pushEntryToHistory("http://127.0.0.1/a");
    shadowOf(browser).pushEntryToHistory("http://127.0.0.1/b");
    // The first press goes back a page and the second closes the browser; only once the browser is
    // invisible does back reach the game.
    activity.onBackPressed();
    assertEquals(1, shadowOf(browser).getGoBackInvocations());
    assertEquals(0, count("onHideBrowser") + count("back"));
    activity.onBackPressed();
    assertEquals(Collections.singletonList("onHideBrowser"), filter("onHideBrowser"));
    assertEquals(0, count("back"));
    ((View) browser.getParent()).setVisibility(View.INVISIBLE);
    activity.onBackPressed();
    assertEquals(1, count("back"));
  }

  @Test public void deepLinkOpensUrl() {
    // Only the VIEW intent is forwarded as openURL, and the MAIN intent that follows leaves
    // getOpenURL empty.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("leviathan://x")));
    controller.newIntent(new Intent(Intent.ACTION_MAIN));
    assertEquals(Collections.singletonList("openURL leviathan://x"), filter("openURL"));
    assertEquals("", Helper.getOpenURL());
    activity.setIntent(new Intent().putExtra("URL", "leviathan://extra"));
    assertEquals("leviathan://extra", Helper.getOpenURL());
    // A URL in the intent data wins over the "URL" extra.
    activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("leviathan://data")).putExtra("URL", "leviathan://extra"));
    assertEquals("leviathan://data", Helper.getOpenURL());
  }

  private List<String> filter(String prefix) {
    List<String> calls = new ArrayList<>();
    for (String c : Game.engine()) if (c.startsWith(prefix)) calls.add(c);
    return calls;
  }

  @Test public void onlyLandscapeShowsGame() {
    ViewGroup content = activity.findViewById(android.R.id.content);
    Configuration config = new Configuration(activity.getResources().getConfiguration());
    config.orientation = Configuration.ORIENTATION_PORTRAIT;
    // In portrait the content shows a plain View instead of the game layout, and landscape puts
    // mainLayout back.
    activity.onConfigurationChanged(config);
    assertNotSame(activity.mainLayout, content.getChildAt(0));
    assertEquals(View.class, content.getChildAt(0).getClass());
    config.orientation = Configuration.ORIENTATION_LANDSCAPE;
    activity.onConfigurationChanged(config);
    assertSame(activity.mainLayout, content.getChildAt(0));
  }

  @Test public void runningTrimLevelsPruneMemory() {
    for (int level : new int[] { ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
        ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN,
        ComponentCallbacks2.TRIM_MEMORY_BACKGROUND, ComponentCallbacks2.TRIM_MEMORY_COMPLETE })
      activity.onTrimMemory(level);
    // Of the six levels passed, exactly three prune memory.
    assertEquals(3, count("pruneMemory true"));
  }
}
