/*
 * Covers the in-game browser overlay as the engine drives it. showBrowser is called from a game
 * thread, and the overlay stays invisible until the page finishes loading. The close button, back
 * key, load errors and destroy calls then report back through the engine log. Browser keeps static
 * state (instance and state) that outlives a single test, so setUp tears down any leftover browser
 * first.
 */
package com.evrevel.igl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.evrevel.client.R;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The browser overlay. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
  static final String URL = "https://example.com/news";
  Activity activity;
  WebView web;
  View layout;

  @Before public void setUp() throws Exception {
    activity = Game.start().get();
    // A browser still open from an earlier test would make the next showBrowser be refused.
    if (Browser.instance != null) Browser.destroyFromMainThread();
    Browser.setState(0);
  }

  private static List<String> calls() {
    List<String> r = new ArrayList<>(Game.engine());
    // Keeps only the three calls the browser reports, so an index taken before an action points at
    // what that action logged.
    r.removeIf(m -> !m.matches("onHideBrowser|onError|clearCache"));
    return r;
  }

  /** The engine opens the browser from its thread; the page starts loading. */
  private WebViewClient show() throws Exception {
    // The lambda runs on another thread and can write its results only into an array, not into a
    // local.
    boolean[] shown = new boolean[2];
    // The second request, with a different size, must be refused because the first browser is
    // still open.
    Game.onGameThread(() -> { shown[0] = Browser.showBrowser(URL, 10, 20, 300, 200, ""); shown[1] = Browser.showBrowser(URL, 0, 0, 1, 1, ""); });
    assertTrue(shown[0]);
    assertFalse("refused while shown", shown[1]);
    web = activity.findViewById(R.id.browserWebview);
    layout = (View) web.getParent();
    assertEquals(URL, shadowOf(web).getLastLoadedUrl());
    assertEquals(View.INVISIBLE, layout.getVisibility());
    return shadowOf(web).getWebViewClient();
  }

  @Test public void pageShownAndClosed() throws Exception {
    show().onPageFinished(web, URL);
    assertEquals(View.VISIBLE, layout.getVisibility());
    // The width comes from the 300 passed to showBrowser.
    assertEquals(300, layout.getLayoutParams().width);
    int n = calls().size();
    activity.findViewById(R.id.webCloseButton).performClick();
    assertEquals("onHideBrowser", calls().get(n));
    assertTrue(Browser.hideBrowser());
    assertEquals(View.INVISIBLE, layout.getVisibility());
    assertFalse("hidden, not yet dismissed by the engine", Browser.showBrowser(URL, 0, 0, 1, 1, ""));
  }

  /** A failed request for the main frame, or for a sub-resource when main is false. */
  private static WebResourceRequest request(boolean main) {
    // A dynamic proxy answers isForMainFrame with main and every other method with null.
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] { WebResourceRequest.class }, (p, m, a) -> m.getName().equals("isForMainFrame") ? main : null);
  }

  @Test public void loadErrorBeforeRevealTellsEngine() throws Exception {
    WebViewClient client = show();
    int n = calls().size();
    // A failed sub-resource, such as an image, leaves the page open and sends nothing.
    client.onReceivedError(web, request(false), null);
    assertEquals("a failed image keeps the page", n, calls().size());
    client.onReceivedError(web, request(true), null);
    assertEquals(List.of("onHideBrowser", "onError"), calls().subList(n, calls().size()));
    // The older callback, which takes an error code and a description, must report the same way as
    // the request-based one.
    client.onReceivedError(web, -2, "host lookup", URL);
    // Skips past the pair logged for the first error, so the sublist holds only the second error's
    // calls.
    n += 2;
    assertEquals(List.of("onHideBrowser", "onError"), calls().subList(n, calls().size()));
    // Once the page is revealed, errors from either callback send nothing.
    client.onPageFinished(web, URL);
    client.onReceivedError(web, request(true), null);
    client.onReceivedError(web, -2, "host lookup", URL);
    assertEquals(n + 2, calls().size());
  }

  @Test public void backGoesThroughHistoryThenCloses() throws Exception {
    show().onPageFinished(web, URL);
    shadowOf(web).pushEntryToHistory("https://example.com/a");
    shadowOf(web).pushEntryToHistory("https://example.com/b");
    int n = calls().size();
    assertTrue(Browser.instance.onBackButton());
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertEquals(n, calls().size());
    // With about:blank as the only earlier entry, back closes the browser instead of returning to
    // the blank page.
    web.clearHistory();
    shadowOf(web).pushEntryToHistory("about:blank");
    shadowOf(web).pushEntryToHistory("https://example.com/b");
    assertTrue(Browser.instance.onBackButton());
    assertEquals("onHideBrowser", calls().get(n));
    Browser.hideBrowser();
    assertFalse("hidden browser leaves back to the game", Browser.instance.onBackButton());
  }

  @Test public void destroyFromEitherThread() throws Exception {
    show();
    int n = calls().size();
    // A destroy followed by a show in one game-thread run still leaves a browser, so the later
    // show takes effect.
    Game.onGameThread(() -> { Browser.destroyFromGameThread(); Browser.showBrowser(URL, 0, 0, 1, 1, ""); });
    assertNotNull("a show after the destroy wins", Browser.instance);
    assertEquals(4, Browser.getState());
    int[] state = new int[1];
    Game.onGameThread(() -> { Browser.destroyFromGameThread(); state[0] = Browser.getState(); });
    // The game thread reads -1 right after its destroy; once the main looper has run, the instance
    // and layout are gone and the state is back to 0.
    assertEquals(-1, state[0]);
    assertNull(Browser.instance);
    assertNull(layout.getParent());
    assertEquals(0, Browser.getState());
    assertEquals("clearCache", calls().get(n));
    show();
    // A destroy is requested from a plain thread, then one runs directly on the main thread before
    // the looper idles.
    Thread game = new Thread(Browser::destroyFromGameThread);
    game.start();
    game.join();
    Browser.destroyFromMainThread();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(Browser.instance);
    assertNull(layout.getParent());
    // Only one more clearCache is logged, so the two destroys clean up once.
    assertEquals("the game thread's destroy finds nothing left", n + 2, calls().size());
    assertEquals(0, Browser.getState());
    assertTrue(Browser.showBrowser(URL, 0, 0, 1, 1, ""));
  }
}
