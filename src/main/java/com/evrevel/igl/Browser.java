package com.evrevel.igl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.support.annotation.AnyThread;
import android.support.annotation.IntDef;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrevel.client.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Web overlay kept as a single static instance on the main layout, and shown or hidden in response
 * to native calls.
 */
public class Browser
{
  static Browser instance;
  private RelativeLayout browserLayout;
  private WebView webView;
  private WebSettings webSettings;
  private MyWebViewClient webClient;
  private ImageButton closeButton;
  private boolean clearHistoryOnLoad;

  /**
   * The numeric order matters. showBrowser accepts only values up to DISMISSED, and onPageFinished
   * reveals only above DISMISSING (SHOWING, SHOWN). DISMISSED is deliberately below DISMISSING.
   */
  @Retention(RetentionPolicy.SOURCE)
  @IntDef(value = {State.DESTROYING,
                   State.DESTROYED,
                   State.DISMISSING,
                   State.DISMISSED,
                   State.SHOWING,
                   State.SHOWN})
  private @interface State
  {
    int DESTROYING = -1;
    int DESTROYED = 0;
    int DISMISSING = 2;
    int DISMISSED = 1;
    int SHOWING = 3;
    int SHOWN = 4;
  }
  /**
   * Static and atomic because the game thread reads and writes it through getState/setState.
   */
  private static AtomicInteger state = new AtomicInteger(State.DESTROYED);

  @UiThread
  private Browser(final View view)
  {
    instance = this;
    browserLayout = (RelativeLayout)view;
    // Stays invisible until the first page finishes loading (onPageFinished).
    browserLayout.setVisibility(View.INVISIBLE);

    webView = browserLayout.findViewById(R.id.browserWebview);
    webSettings = webView.getSettings();
    // Content and file access stay off; JavaScript is the only capability enabled below.
    webSettings.setAllowContentAccess(false);
    webSettings.setAllowFileAccess(false);
    // The file-URL settings exist only from API 16.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      webSettings.setAllowFileAccessFromFileURLs(false);
      webSettings.setAllowUniversalAccessFromFileURLs(false);
    }
    // A null path from native leaves the app cache disabled.
    String cachePath = getCachePath();
    if (cachePath != null) {
      webSettings.setAppCacheEnabled(true);
      webSettings.setAppCachePath(cachePath);
    }
    webSettings.setBuiltInZoomControls(true);
    webSettings.setDisplayZoomControls(false);
    webSettings.setGeolocationEnabled(false);
    webSettings.setJavaScriptEnabled(true);
    // Mixed-content mode exists only from API 21.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }
    webSettings.setSaveFormData(false);
    // Password saving is only set below API 18, where the setting still has an effect.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      webSettings.setSavePassword(false);
    }
    webSettings.setUseWideViewPort(false);

    closeButton = browserLayout.findViewById(R.id.webCloseButton);
    closeButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) { onHideBrowser(); }
    });

    webClient = new MyWebViewClient();
    webView.setWebViewClient(webClient);
    webClient.progressBar = browserLayout.findViewById(R.id.webLoadingProgress);
    AnimationDrawable anim = (AnimationDrawable)webClient.progressBar.getDrawable();
    anim.start();
  }

  @UiThread
  public boolean onBackButton()
  {
    boolean handled = true;
    // Returns false when the overlay is not visible, so the caller handles back itself.
    if(instance.browserLayout.getVisibility() == View.VISIBLE)
    {
      if(webView.canGoBack())
      {
        WebBackForwardList list = webView.copyBackForwardList();
        int index = list.getCurrentIndex();
        if(index == 0) onHideBrowser();
        else
        {
          String aboutBlank = "about:blank";
          String location = list.getItemAtIndex(index-1).getOriginalUrl();
          // A previous entry that is about:blank, or has no original URL, closes the overlay
          // instead of going back to an empty page.
          if(location != null && !location.equals(aboutBlank)) webView.goBack();
          else onHideBrowser();
        }
      }
      else
      {
        onHideBrowser();
      }
    }
    else handled = false;

    return handled;
  }

  @AnyThread
  public static int getState(){ return state.get(); }

  @AnyThread
  public static void setState(int newState){ state.set(newState); }

  @UiThread
  public static void create()
  {
    // Inflates and attaches the overlay at most once; later calls reuse it.
    if(instance == null)
    {
      final LayoutInflater inflater = LayoutInflater.from(Activity.instance);
      final View view = inflater.inflate(R.layout.browser, null);
      Activity.instance.mainLayout.addView(view);
      instance = new Browser(view);
    }
  }

  public static void destroyFromGameThread()
  {
    // Set before posting so the UI task can check whether a show request arrived in between.
    // showBrowser sets SHOWING, and then the destroy step is skipped.
    state.set(State.DESTROYING);
    Activity.instance.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if(state.get() == State.DESTROYING)
        {
          clearCache();
          ((ViewGroup) instance.browserLayout.getParent()).removeView(instance.browserLayout);
          instance = null;
          state.set(State.DESTROYED);
        }
      }
    });
  }

  @UiThread
  public static void destroyFromMainThread()
  {
    clearCache();
    ((ViewGroup) instance.browserLayout.getParent()).removeView(instance.browserLayout);
    instance = null;
    // DESTROYED, so a destroy still posted from the game thread finds nothing left to do.
    state.set(State.DESTROYED);
  }

  @UiThread
  public static boolean showBrowser(final String location, final int x, final int y, final int width, final int height, final String closeDrawable)
  {
    boolean handled = true;
    // Refuses while SHOWING or SHOWN, and also while DISMISSING.
    if(state.get() > State.DISMISSED) handled = false;
    else
    {
      // Claimed before the task runs so a second call in the meantime is refused.
      state.set(State.SHOWING);
      Activity.instance.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          create();
          if(!closeDrawable.isEmpty())
          {
            Resources resources = Activity.instance.getResources();
            // getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws
            // Resources.NotFoundException.
            int closeDrawableId = resources.getIdentifier(closeDrawable, "drawable", Activity.instance.getPackageName());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
              // A null theme loads the drawable without theme attributes.
              Resources.Theme theme = null;
              instance.closeButton.setImageDrawable(resources.getDrawable(closeDrawableId, theme));
            }
            else instance.closeButton.setImageDrawable(resources.getDrawable(closeDrawableId));
          }
          //noinspection ConstantConditions
          ((FrameLayout.LayoutParams)instance.browserLayout.getLayoutParams()).leftMargin = x;
          //noinspection ConstantConditions
          ((FrameLayout.LayoutParams)instance.browserLayout.getLayoutParams()).topMargin = y;
          //noinspection ConstantConditions
          ((FrameLayout.LayoutParams)instance.browserLayout.getLayoutParams()).width = width;
          //noinspection ConstantConditions
          ((FrameLayout.LayoutParams)instance.browserLayout.getLayoutParams()).height = height;
          // The casts assume the overlay's parent is a FrameLayout. Setting the params again
          // triggers a new layout with the new margins and size.
          instance.browserLayout.setLayoutParams(instance.browserLayout.getLayoutParams());
          // The load commits later, so its page finish drops the entries from earlier showings
          // and back navigation cannot return to them.
          instance.clearHistoryOnLoad = true;
          instance.webView.loadUrl(location);
          state.set(State.SHOWN);
        }
      });
    }
    return handled;
  }

  @UiThread
  public static boolean hideBrowser()
  {
    // Once DISMISSING, a later onPageFinished will not make the overlay visible again.
    state.set(State.DISMISSING);
    instance.webView.clearHistory();
    instance.browserLayout.setVisibility(View.INVISIBLE);
    return true;
  }

  private class MyWebViewClient extends WebViewClient
  {
    public ImageView progressBar;

    /**
     * Notify the host application that a page has started loading.
     * This method is called once for each main frame load, so a page
     * with iframes or framesets may call onPageStarted multiple
     * times.
     *
     * @param view    The WebView that is initiating the callback.
     * @param url     The url to be loaded
     * @param favicon The favicon for this page if it already exists in the
     *                database.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      progressBar.setVisibility(View.VISIBLE);
      progressBar.invalidate();
      super.onPageStarted(view, url, favicon);
    }

    /**
     * Notify the host application that a page has finished loading.
     * This method is called only for main frame. When onPageFinished() is called,
     * the rendering picture may not be updated yet.
     *
     * @param view The WebView that is initiating the callback.
     * @param url  The url of the page.
     */
    @Override
    public void onPageFinished(WebView view, String url)
    {
      progressBar.setVisibility(View.INVISIBLE);
      if(clearHistoryOnLoad)
      {
        clearHistoryOnLoad = false;
        view.clearHistory();
      }
      // Reveals the overlay only while SHOWING or SHOWN, so a page finishing after a hide does not
      // reappear.
      if(instance != null && instance.browserLayout.getVisibility() != View.VISIBLE && state.get() > State.DISMISSING)
      {
        instance.browserLayout.setVisibility(View.VISIBLE);
        instance.browserLayout.bringToFront();
      }
      super.onPageFinished(view, url);
    }

    /**
     * Notify the host application that an error occurred while loading a
     * resource. The framework only calls this method if it considers the
     * method of error recovery to be serious. The host application may
     * choose to detect other errors.
     *
     * @param view        The WebView that is initiating the callback.
     * @param errorCode   The error code corresponding to an ERROR_* value.
     * @param description A String describing the error.
     * @param failingUrl  The url that failed to load.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      show_error();
    }

    /**
     * Notify the host application that an error occurred while loading a
     * resource. The framework only calls this method when the error is
     * considered important. The host application may choose to detect other
     * errors.
     *
     * @param view    The WebView that is initiating the callback.
     * @param request The request that failed to load.
     * @param error   The information about the error that occurred.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
      // A failed sub-resource, such as an image, leaves the page in place.
      if(request.isForMainFrame()) show_error();
    }

    private void show_error()
    {
      // Errors count only while the overlay is still invisible, meaning before the first page has
      // shown. Errors after that leave the page in place.
      if(instance != null && instance.browserLayout.getVisibility() == View.INVISIBLE)
      {
        onHideBrowser();
        onError();
      }
    }
  }

  static native void onHideBrowser();
  static native void onError();
  static native void clearCache();
  static native String getCachePath();
}
