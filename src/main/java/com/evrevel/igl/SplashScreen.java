/*
 * Plays a bundled splash video on a media-overlay SurfaceView and fades the view out once two
 * conditions both hold: the video is finished and ready() has been called. The MediaPlayer is
 * created in the constructor, and the view is sized from it. The display is attached in
 * surfaceChanged, and onPause/onResume pause and restart the player. isFinished can be raised by
 * video completion, by a touch, or by ready() finding the player idle. isReady is raised only by
 * ready(). Whichever of the two arrives second calls hide(). hide() fades over 200 ms, then sets
 * the view GONE and passes focus to the GL view.
 */
package com.evrevel.igl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.evrevel.client.R;

public class SplashScreen extends SurfaceView implements SurfaceHolder.Callback{

    /**
     * ready() writes isReady and reads isHiding on whatever thread calls it, and only then posts
     * to the UI thread, so these flags are volatile for cross-thread visibility. isHiding stops a
     * second fade from starting, and only onResume lowers it again.
     */
    volatile boolean  isFinished = false, isReady = false, isHiding = false;
    MediaPlayer       mediaPlayer;

    //--------------------------------------------------------------------------------------
    public SplashScreen(Context context){
        super(context);
        setFocusableInTouchMode(true);
        // Media-overlay Z order places this surface above another SurfaceView in the same window,
        // such as the GL surface, so the video shows on top of it.
        setZOrderMediaOverlay(true);
        getHolder().addCallback(this);
        // MediaPlayer.create returns null when the resource can't be prepared, which is why the
        // later methods test mediaPlayer for null.
        mediaPlayer = MediaPlayer.create(context, R.raw.splash);
        Point size = Activity.getCorrectedVideoSize(mediaPlayer, true);
        FrameLayout.LayoutParams media_layout = new FrameLayout.LayoutParams(size.x, size.y);
        media_layout.gravity = Gravity.CENTER;
        setLayoutParams(media_layout);

    }

    //--------------------------------------------------------------------------------------
    void hide(){
        // Each later caller (completion, touch, ready) may reach this point, but only the first
        // one starts a fade until onResume resets isHiding.
        if(!isHiding) {
            isHiding = true;
            AlphaAnimation fadeAnimation = new AlphaAnimation(1f, 0f);
            fadeAnimation.setDuration(200);
            // Fill-after holds alpha at 0 from the end of the fade until onAnimationEnd sets GONE.
            // clearAnimation then drops that fill, and onResume restores full alpha.
            fadeAnimation.setFillAfter(true);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                //--------------------------------------------------------------------------------------
                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(GONE);
                    clearAnimation();
                    // Focus moves to the GL view so that key and touch input goes back to the game
                    // once the splash is gone.
                    if(Activity.instance.glSurfaceView != null)
                        Activity.instance.glSurfaceView.requestFocus();
                }

                //--------------------------------------------------------------------------------------
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            startAnimation(fadeAnimation);
        }
    }

    //--------------------------------------------------------------------------------------
    void startMediaPlayer(SurfaceHolder holder){
        if(mediaPlayer != null){

            // onResume passes null here, so on that path playback relies on the display that
            // surfaceChanged attached earlier.
            if(holder != null){
                mediaPlayer.setDisplay(holder);
            }

            try{
                if (!mediaPlayer.isPlaying()){
                    mediaPlayer.start();
                    // If the video already finished before a pause, for example because of a
                    // touch, a restart jumps straight to the end instead of playing it again. No
                    // completion listener is added on this branch.
                    if (isFinished){
                        int   duration  = mediaPlayer.getDuration();
                        // getDuration can return -1 when no duration is known, and in that case
                        // the seek is skipped.
                        if (duration >= 0){
                            mediaPlayer.seekTo(duration);
                        }
                    }
                    else{
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                            //------------------------------------------------------------------------------------------------------------------------------------
                            @Override
                            public void onCompletion(MediaPlayer mp){
                                if(!isFinished){
                                    isFinished = true;
                                    // If ready() has not been called yet, only isFinished is
                                    // recorded here, and the later ready() call sees it and hides.
                                    if(isReady)
                                        hide();
                                }
                            }
                        });
                    }
                }
            }
            catch (IllegalArgumentException|IllegalStateException e){ }
        }
    }

    //--------------------------------------------------------------------------------------
    public void ready(){
        // The flag is set before posting, so a completion or touch handled on the UI thread in the
        // meantime can already hide.
        isReady = true;
        if(!isHiding){
            Activity.instance.runOnUiThread(new Runnable(){

                //--------------------------------------------------------------------------------------
                @Override
                public void run(){
                    // A missing player, or one that is not playing (paused, stopped or done), also
                    // counts as finished. For example, a player that failed to start lets ready()
                    // hide at once.
                    isFinished = isFinished || mediaPlayer == null || !mediaPlayer.isPlaying();
                    if(isFinished)
                        hide();
                }
            });
        }
    }

    //--------------------------------------------------------------------------------------
    public void onPause(){
        if(mediaPlayer != null){
            mediaPlayer.pause();
        }
    }

    //--------------------------------------------------------------------------------------
    public void onResume(){
        setAlpha(1);
        requestFocus();
        setVisibility(VISIBLE);
        startMediaPlayer(null);
        // isFinished is left as it was. A splash that already finished is therefore seeked to its
        // end by startMediaPlayer, and it hides as soon as ready() is called again.
        isReady = isHiding = false;
    }

    //--------------------------------------------------------------------------------------
    public boolean isVisible(){
        return getVisibility() == VISIBLE;
    }

    //--------------------------------------------------------------------------------------
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event){
        // Masking removes the pointer-index bits, so a second finger going down
        // (ACTION_POINTER_DOWN) matches here just like the first.
        switch(event.getAction() & MotionEvent.ACTION_MASK){

            //--------------------------------------------------------------------------------------
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                if(!isFinished){
                    isFinished = true;
                    if(isReady)
                        hide();
                }
            }
        }
        // Every touch is consumed, so nothing underneath the splash receives input while it is
        // visible.
        return true;
    }

    //--------------------------------------------------------------------------------------
    public void surfaceCreated(SurfaceHolder surfaceHolder){

    }

    //--------------------------------------------------------------------------------------
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height){
        // Playback starts here rather than in surfaceCreated, once the surface has a format and
        // size, with the holder attached as the display.
        startMediaPlayer(surfaceHolder);
    }

    //--------------------------------------------------------------------------------------
    public void surfaceDestroyed(SurfaceHolder surfaceHolder){
        if(mediaPlayer != null){
            try {
                // The display is detached because the surface is going away. An
                // IllegalStateException from a player in the wrong state is swallowed.
                mediaPlayer.setDisplay(null);
            }
            catch (IllegalStateException e){ }
        }
    }

}
