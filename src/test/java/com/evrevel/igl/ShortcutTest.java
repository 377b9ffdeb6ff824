/*
 * Checks that Shortcut.setDynamicShortcuts, run on the game thread, publishes nothing to the
 * ShortcutManager while platform feature 2 is off. Once setPlatformFeatures is called with 2, the
 * same call publishes both shortcuts with their labels, rank and intent data, and an empty array
 * afterwards clears them.
 */
package com.evrevel.igl;

import static org.junit.Assert.*;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import java.lang.reflect.Method;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dynamic shortcuts, on with feature 2. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
  @Test public void shortcutsSetOnlyWithFeature2() throws Exception {
    Activity activity = Game.start().get();
    ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
    Shortcut[] shortcuts = {new Shortcut(1, "Shop", "Open the shop", "Shop", "leviathan://shop"), new Shortcut(0, "Play", "", "Play", "leviathan://play")};
    if (!Application.isFeatureEnabled(2)) { // as the client ships (bits stay on for the rest of the JVM)
      Game.onGameThread(() -> Shortcut.setDynamicShortcuts(shortcuts));
      assertTrue(manager.getDynamicShortcuts().isEmpty());
    }
    Method features = Application.class.getDeclaredMethod("setPlatformFeatures", int.class);
    features.setAccessible(true);
    // setPlatformFeatures is reached through reflection with setAccessible, so its access level
    // does not matter here; it is invoked on the client Application instance with 2.
    features.invoke(com.evrevel.client.Application.instance, 2);
    Game.onGameThread(() -> Shortcut.setDynamicShortcuts(shortcuts));
    List<ShortcutInfo> set = manager.getDynamicShortcuts();
    assertEquals(2, set.size());
    // The manager's list order is not relied on: the entry whose id is Shop is taken as shop and
    // the other as play.
    ShortcutInfo shop = set.get(0).getId().equals("Shop") ? set.get(0) : set.get(1), play = set.get(0) == shop ? set.get(1) : set.get(0);
    assertEquals("Shop 1 Open the shop leviathan://shop", shop.getShortLabel() + " " + shop.getRank() + " " + shop.getLongLabel() + " " + shop.getIntent().getDataString());
    assertEquals("Play", play.getShortLabel());
    // Play was given an empty long label, and the published shortcut carries none, so getLongLabel
    // is null.
    assertNull(play.getLongLabel());
    // An empty array must remove every dynamic shortcut rather than leave the previous set in
    // place.
    Game.onGameThread(() -> Shortcut.setDynamicShortcuts(new Shortcut[0]));
    assertTrue(manager.getDynamicShortcuts().isEmpty());
  }
}
