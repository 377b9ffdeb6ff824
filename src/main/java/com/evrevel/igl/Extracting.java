/*
 * Progress panel shown while native code extracts data. It starts transparent and fades in after a
 * delay. Each refresh call updates a bar and a percentage from GlSurfaceView's extraction
 * counters, then fades the panel out once extraction is done. When the fade-out ends, its listener
 * posts the panel's removal from its parent.
 */
package com.evrevel.igl;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evrevel.client.R;

public class Extracting extends LinearLayout implements Animation.AnimationListener, Runnable
{
  ProgressBar progressBar;
  android.widget.TextView progressAsPercentage;
  long animationTime;
  int animationFrame = -1;

  static final int DURATION = 500;
  static final int DELAY = 3000;

  public Extracting(final Context context, final AttributeSet attrs)
  {
    super(context, attrs);
    // A zero-to-zero alpha animation that fills after keeps the panel invisible until refresh
    // schedules the fade-in.
    AlphaAnimation anim = new AlphaAnimation(0.00F, 0.00F);
    anim.setFillAfter(true);
    startAnimation(anim);
  }

  int currentBytes = 0, totalBytes = 0, percent = 0;
  public boolean refresh()
  {
    boolean running = true;
    switch(animationFrame)
    {
      // There is no break, so the first call schedules the fade-in DELAY ms ahead and then falls
      // through to check extraction in the same call.
      case -1:
      {
        animationFrame = 0;
        animationTime = SystemClock.uptimeMillis() + DELAY;
        AlphaAnimation anim = new AlphaAnimation(0.00F, 1.00F);
        anim.setDuration(DURATION);
        anim.setStartTime(animationTime);
        anim.setFillAfter(true);
        setAnimation(anim);
        ((View)getParent()).invalidate();
        invalidate();
      }
      case 0:
      {
        if(GlSurfaceView.isExtracted())
        {
          long currentTime = SystemClock.uptimeMillis();
          animationFrame = 1;
          // Starts the fade-out at the opacity the fade-in has reached. For example, 200 ms into
          // the fade-in, now minus (start plus 500) is -300, so the fade-out is placed 300 ms in
          // the past, also at 0.4 alpha. If the fade-in has not begun, the offset exceeds
          // DURATION, so the panel is never seen.
          animationTime = currentTime + Math.min(currentTime - (animationTime + DURATION), 0);
          AlphaAnimation anim = new AlphaAnimation(1.00F, 0.00F);
          anim.setDuration(DURATION);
          anim.setStartTime(animationTime);
          anim.setFillAfter(true);
          anim.setAnimationListener(this);
          setAnimation(anim);
          ((View) getParent()).invalidate();
          invalidate();
          running = false;
        }
        else
        {
          int currentBytes_ = GlSurfaceView.currentExtractedBytes();
          int totalBytes_ = GlSurfaceView.totalExtractedBytes();
          // For example, 512 of 2048 bytes gives 25. Views change only when the percentage rises;
          // with both counts 0, 0/0 is NaN, which casts to 0, so nothing updates.
          int percent_ = (int) ((currentBytes_ / (float)totalBytes_) * 100);
          if(percent < percent_)
          {
            if(totalBytes != totalBytes_)
            {
              totalBytes = totalBytes_;
              progressBar.setMax(totalBytes);
            }
            if(currentBytes != currentBytes_)
            {
              currentBytes = currentBytes_;
              progressBar.setProgress(currentBytes);
            }
            percent = percent_;
            progressAsPercentage.setText(percent + "%");
          }
        }
      }
      break;
    }
    return running;
  }

  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
    progressBar = findViewById(R.id.progressBar);
    progressAsPercentage = findViewById(R.id.progressAsPercentage);
  }

  @Override public void onAnimationStart(Animation animation) { }
  @Override
  public void onAnimationEnd(Animation animation) { post(this); }
  @Override public void onAnimationRepeat(Animation animation) { }

  @Override
  public void run()
  {
    ((ViewManager)getParent()).removeView(this);
  }
}
