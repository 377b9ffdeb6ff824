package com.evrevel.igl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Loading spinner: shown while the game is not running yet and the splash is gone, hidden once it runs.
 */
public class Loading extends ProgressBar
{
  public Loading(final Context context, final AttributeSet attrs)
  {
    super(context, attrs);
    setIndeterminate(true);
  }

  public void refresh()
  {
    GlSurfaceView surface = GlSurfaceView.instance;
    boolean loading = surface != null && !surface.isAppRunning && !Activity.instance.splashView.isVisible();
    int visibility = loading ? View.VISIBLE : View.GONE;
    if(getVisibility() != visibility)
      setVisibility(visibility);
  }
}
