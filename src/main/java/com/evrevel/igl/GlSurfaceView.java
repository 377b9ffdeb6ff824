/*
 * Connects a SurfaceView to the native engine. Surface callbacks and pause/resume hand the drawing
 * surface to native code and suspend or resume the engine, and touches are scaled and forwarded.
 * Static helpers let native code rescale, refresh the surface, react to extraction and stop tasks
 * on the UI thread. Four flags enforce the order: a surface must exist and be handed over before
 * resume, and the engine is suspended before its surface is destroyed.
 */
package com.evrevel.igl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GlSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
  static GlSurfaceView instance;
  /**
   * isAppRunning holds resume's result, which can be false, so later calls retry it.
   */
  boolean isSurfaceCreated = false, isEglCreated = false, isPaused = true, isAppRunning = false;
  int width, height;
  float scale;

  static final String TAG = "GlSurfaceView";

  public GlSurfaceView(Context context, int width, int height)
  {
    super(context);
    instance = this;
    this.width = width;
    this.height = height;
    setFocusableInTouchMode(true);
    getHolder().addCallback(this);
    start();
  }

  @Override
  public void surfaceCreated(final SurfaceHolder surfaceHolder)
  {
    Helper.Log(TAG, "surfaceCreated");
    isSurfaceCreated = true;
    isEglCreated = true;
    changeSurface(surfaceHolder.getSurface());
    // Resumes only if onResume already ran; otherwise onResume or onExtracting resumes the engine
    // later.
    if(!isPaused && !isAppRunning)
      isAppRunning = resume();
  }

  @Override
  public void surfaceDestroyed(final SurfaceHolder surfaceHolder)
  {
    Helper.Log(TAG, "surfaceDestroyed");
    // Suspending first stops the engine before its surface is released.
    if(isAppRunning) { suspend(); isAppRunning = false; }
    if(isEglCreated) { destroySurface(); isEglCreated = false; }
    isSurfaceCreated = false;
  }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
  {
    Helper.Log(TAG, "surfaceChanged");
  }

  static native void finishRefresh(float scale);
  static native void suspend();
  static native void destroySurface();
  static native void changeSurface(Surface surface);
  static native boolean resume();
  static native boolean isExtracted();
  static native int currentExtractedBytes();
  static native int totalExtractedBytes();

  public void onResume()
  {
    Helper.Log(TAG, "onResume");
    isPaused = false;
    // Without a surface, surfaceCreated does the resume later; if onPause released the surface
    // while the view kept it, the surface is handed back first.
    if(isSurfaceCreated){
      if(!isEglCreated){
        isEglCreated = true;
        changeSurface(getHolder().getSurface());
      }
      if(!isAppRunning)
        isAppRunning = resume();
    }
  }

  public void onPause()
  {
    Helper.Log(TAG, "onPause");
    // Mirrors surfaceDestroyed, but keeps isSurfaceCreated so onResume can reuse the surface.
    if(isSurfaceCreated){
      if(isAppRunning){
        suspend();
        isAppRunning = false;
      }
      if(isEglCreated){
        destroySurface();
        isEglCreated = false;
      }
    }
    isPaused = true;
  }

  public void onDestroy()
  {
    Helper.Log(TAG, "onDestroy");
    destroy();
    instance = null;
  }

  public void onBack()
  {
    if(isAppRunning)
      back();
  }

  static native void back();

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    final int numPointers = event.getPointerCount();
    int ids[] = new int[numPointers];
    float posX[] = new float[numPointers], posY[] = new float[numPointers];

    for(int i = 0; i < numPointers; ++i)
    {
      ids  [i] = event.getPointerId(i);
      // Positions are multiplied by scale so they land in the pixels of the fixed-size buffer set
      // by setContentScale.
      posX [i] = scale * event.getX(i);
      posY [i] = scale * event.getY(i);
    }
    switch(event.getAction() & MotionEvent.ACTION_MASK)
    {
      case MotionEvent.ACTION_DOWN:
        // DOWN and UP carry a single pointer, so index 0 is the one that changed.
        beginTouch(ids[0], posX[0], posY[0]);
        break;
      case MotionEvent.ACTION_UP:
        endTouch(ids[0], posX[0], posY[0]);
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        // For secondary pointers, the index bits of the action name which array entry changed.
        int ind = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        beginTouch(ids[ind], posX[ind], posY[ind]);
        break;
      case MotionEvent.ACTION_POINTER_UP:
        ind = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        endTouch(ids[ind], posX[ind], posY[ind]);
        break;
      case MotionEvent.ACTION_MOVE:
        moveTouches(ids, posX, posY);
        break;
      case MotionEvent.ACTION_CANCEL:
        cancelTouches(ids, posX, posY);
        break;
      default:
        break;
    }
    return true;
  }

  static native void beginTouch(int id, float x, float y);
  static native void endTouch(int id, float x, float y);
  static native void moveTouches(int[] id, float[] x, float[] y);
  static native void cancelTouches(int[] id, float[] x, float[] y);
  static native void start();
  static native void destroy();

  static void setContentScale(float limit)
  {
    if(limit > 0.00F)
    {
      // Caps the chosen side at 640 times limit: with a portrait width of 1080, a height of 1920
      // and a limit of 1.0, scale is 640/1080, about 0.593, giving 640 by 1137 content. A limit of
      // 0 or less, or a cap at least the side's size, keeps scale at 1.
      float size = isPortrait() ? instance.width : instance.height;
      float limitScale = 640.00F * limit;
      float clamped = Math.min(size, limitScale);
      instance.scale = clamped / size;
    }
    else instance.scale = 1.00F;
    // The surface buffer takes the scaled size and the system stretches it to fill the view.
    instance.getHolder().setFixedSize(getContentWidth(), getContentHeight());
  }

  static int getContentWidth() { return (int)(instance.scale * instance.width); }
  static int getContentHeight() { return (int)(instance.scale * instance.height); }

  public static native boolean isPortrait();

  static native void startRefresh();

  static void appRefresh(final float scale)
  {
    Activity.instance.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // The surface hand-over is bracketed by startRefresh and finishRefresh, which receives the
        // new scale.
        startRefresh();
        changeSurface(instance.getHolder().getSurface());
        finishRefresh(scale);
      }
    });
  }

  static void onExtracting(int current, int total, final boolean isDone)
  {
    Activity.instance.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // current and total are unused. When extraction is done, this retries resume under the
        // same conditions as surfaceCreated and onResume, since an earlier resume call may have
        // returned false.
        if(isDone && instance.isEglCreated && !instance.isPaused && !instance.isAppRunning)
          instance.isAppRunning = GlSurfaceView.resume();
      }
    });
  }

  static void ready()
  {
    Activity.instance.splashView.ready();
  }

  static void stopBackgroundTask(final int ptr)
  {
    // The native task is stopped on the UI thread, not on the calling thread.
    Activity.instance.runOnUiThread(new Runnable()
    {
      @Override
      public void run() { forceStopBackgroundTask(ptr); }
    });
  }
  static native void forceStopBackgroundTask(int ptr);
}
