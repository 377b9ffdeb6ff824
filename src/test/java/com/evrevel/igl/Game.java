package com.evrevel.igl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Test helper: plays the device's part (installed OBB, storage grant, media, surfaces) and reads the engine's log. */
public class Game {
  public static File obb() {
    return new File(Environment.getExternalStorageDirectory(), "Android/obb/com.wb.shadowofwar/main.53863.com.wb.shadowofwar.obb");
  }

  /** The game installed with (or without) its OBB file; the media player knows every clip (1 s). */
  public static void install(boolean withObb) throws IOException {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    File obb = obb();
    if (withObb) {
      obb.getParentFile().mkdirs();
      obb.createNewFile();
    } else {
      obb.delete();
    }
  }

  public static void grantStorage() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  /** Installed with OBB, storage granted, launched from the launcher and focused: the game's views exist. */
  public static ActivityController<com.evrevel.client.Activity> start() throws IOException {
    install(true);
    grantStorage();
    ActivityController<com.evrevel.client.Activity> controller = Robolectric.buildActivity(com.evrevel.client.Activity.class, launcher()).setup();
    controller.windowFocusChanged(true);
    return controller;
  }

  public static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), com.evrevel.client.Activity.class.getName());
  }

  /** The system creating the GL surface and sizing the splash surface. */
  public static void surfaces(Activity activity) {
    activity.glSurfaceView.surfaceCreated(activity.glSurfaceView.getHolder());
    activity.splashView.surfaceChanged(activity.splashView.getHolder(), 0, 320, 180);
  }

  /** Runs r as native code does, from the game thread, then the UI work it posted. */
  public static void onGameThread(Runnable r) throws InterruptedException {
    Thread t = new Thread(r);
    t.start();
    t.join();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Every call the engine stand-in logged so far, oldest first. */
  public static List<String> engine() {
    List<String> calls = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
      calls.add(item.msg);
    return calls;
  }
}
