/*
 * Runs the game once end to end under Robolectric with native graphics and prints what a user
 * would see. It launches with the launcher intent and walks the storage permission flow. It then
 * attaches surfaces and lets the main looper run five seconds of simulated time. Finally it
 * renders the decor view to target/start.png, prints the view tree and lists every engine call.
 * Nothing is asserted; the output is for reading.
 */
package com.evrevel.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.evrevel.igl.Game;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start: Robolectric hosts the game; this does the device's part only, then shows the screen and the engine's log. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class Start {
  @Test public void start() throws Exception {
    Game.install(true);
    // setup() drives the activity through create, start, post-create, resume and visible.
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class, Game.launcher()).setup();
    Activity activity = controller.get();
    // Window focus is sent explicitly so the engine sees the activity as focused.
    activity.onWindowFocusChanged(true);

    // The user answers the storage explanation with OK, then the system prompt (which pauses the game) with Allow.
    AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
    System.out.println("Prompt: " + shadowOf(explanation).getMessage());
    // Pressing the positive button of the explanation dialog leads on to the system permission
    // request.
    explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    controller.pause();
    Game.grantStorage();
    // The request code is read back from the last permission request, so the result matches
    // whatever code the game used.
    int code = shadowOf(activity).getLastRequestedPermission().requestCode;
    // Grant results line up index by index with the permissions array.
    activity.onRequestPermissionsResult(code, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
    controller.resume();
    // Focus is sent again, as it would return when the prompt closes.
    activity.onWindowFocusChanged(true);
    Game.surfaces(activity);
    // idleFor advances the looper's clock five seconds and runs every task due in that span,
    // including delayed posts.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

    View screen = activity.getWindow().getDecorView();
    // The bitmap matches the decor view's size, so the whole window is captured.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // The path is relative to the working directory; try-with-resources closes the file even if
    // compress throws.
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen " + screen.getWidth() + "x" + screen.getHeight() + " written to target/start.png");
    print(screen, "");
    System.out.println("Engine log:");
    for (String call : Game.engine())
      System.out.println("  " + call);
  }

  static void print(View view, String indent) {
    // A view without a positive id prints no name; View.NO_ID is -1.
    String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
    // isShown() is false when the view or any ancestor is not visible, so "(hidden)" also marks
    // children of hidden groups.
    System.out.println(indent + view.getClass().getSimpleName() + id + (view.isShown() ? "" : " (hidden)")
        + " " + view.getWidth() + "x" + view.getHeight() + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
    // Recurses depth-first, adding two spaces of indent per level.
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
  }
}
