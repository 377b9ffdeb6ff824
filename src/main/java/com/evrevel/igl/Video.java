/*
 * Shows full-screen videos for native code, loaded either from a raw resource name or from a file
 * path. The static entry points post to the UI thread and forward to Activity.instance.videoView.
 * The root FrameLayout holds a black background and a VideoSurfaceView sized to the video. Each
 * show releases the previous player, creates a new one, and starts it with a completion listener.
 * Completion fades the layout over 200 ms and then calls interrupt(), which is also reached by a
 * touch on a skippable video or by a load failure. interrupt() hides the layout, releases the
 * player, calls native onVideoComplete and clears the activity's m_blockSplashScreen, which
 * startMediaPlayer had set.
 */
package com.evrevel.igl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.io.File;

public class Video{

    /**
     * Root view holding the background and the surface. isVisible reports its visibility.
     */
    public FrameLayout layout;

    private View                backgroundView;
    private MediaPlayer         mediaPlayer;
    private VideoSurfaceView    videoSurfaceView;

    /**
     * Set on each show call, and read by the touch listener.
     */
    private boolean canSkip;
    /**
     * Blocks a second fade. startMediaPlayer lowers it, and interrupt raises it.
     */
    private volatile boolean isHiding;

    //--------------------------------------------------------------------------------------
    public static void ShowFromResRaw(final String resourceName, final boolean skippable){

        // Native code may call from any thread, so all player and view work is moved to the UI
        // thread.
        Activity.executeOnUiThread(new Runnable(){

            //--------------------------------------------------------------------------------------
            @Override
            public void run(){
                Activity.instance.videoView.showFromResRaw(resourceName, skippable);
            }
        });
    }

    //--------------------------------------------------------------------------------------
    public static void ShowFromFilePath(final String filePath, final boolean skippable){

        Activity.executeOnUiThread(new Runnable(){

            //--------------------------------------------------------------------------------------
            @Override
            public void run(){
                Activity.instance.videoView.showFromFilePath(filePath, skippable);
            }
        });
    }

    //--------------------------------------------------------------------------------------
    public static void Interrupt(){
        Activity.executeOnUiThread(new Runnable(){

            //--------------------------------------------------------------------------------------
            @Override
            public void run(){
                Activity.instance.videoView.interrupt();
            }
        });
    }

    //--------------------------------------------------------------------------------------
    public Video(Context context){

        // Video Layout
        layout = new FrameLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        layout.setVisibility(View.INVISIBLE);
        layout.setOnTouchListener(new View.OnTouchListener(){

            //--------------------------------------------------------------------------------------
            @Override
            public boolean onTouch(View v, MotionEvent event){
                // While hidden, the listener returns false and leaves the touch unconsumed. While
                // visible, every touch is consumed, and only a skippable video is stopped by it.
                if(!isVisible())
                    return false;
                
                if(canSkip)
                    interrupt();
                return true;
            }
        });

        // Video Background
        backgroundView = new View(context);
        backgroundView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Opaque black fill behind the centered surface covers the area the video doesn't fill.
        backgroundView.setBackgroundColor(Color.parseColor("#ff000000"));
        layout.addView(backgroundView);

        // Video Surface View
        videoSurfaceView = new VideoSurfaceView(context);
        layout.addView(videoSurfaceView);
    }

    //--------------------------------------------------------------------------------------
    public void onResume(){
        // A paused player is restarted on resume, and once released there is nothing to restart.
        if(mediaPlayer != null && !mediaPlayer.isPlaying())
            startMediaPlayer();
    }

    //--------------------------------------------------------------------------------------
    public void onPause(){
        if(mediaPlayer != null)
            mediaPlayer.pause();
    }

    //--------------------------------------------------------------------------------------
    public void onDestroy(){
        if(mediaPlayer != null){
            // Nulling the field after release makes every later null check skip the dead player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    //--------------------------------------------------------------------------------------
    public boolean isVisible(){
        return layout.getVisibility() == View.VISIBLE;
    }

    //--------------------------------------------------------------------------------------
    private void showFromResRaw(String resourceName, boolean skippable){

        canSkip = skippable;
        // Any earlier player is released before a new one replaces it.
        onDestroy();

        Context context = Activity.instance.getApplicationContext();
        Resources res = Activity.instance.getResources();
        // getIdentifier looks the name up among this package's raw resources and returns 0 when
        // there is no match.
        int videoId = res.getIdentifier(resourceName, "raw", Activity.instance.getPackageName());
        mediaPlayer = MediaPlayer.create(context, videoId);
        show();
    }

    //--------------------------------------------------------------------------------------
    private void showFromFilePath(String filePath, boolean skippable){

        canSkip = skippable;
        onDestroy();

        File videoFile = new File(filePath);
        Uri videoUri = Uri.fromFile(videoFile);
        Context context = Activity.instance.getApplicationContext();
        // create returns null if the file can't be opened or prepared, and show() handles that
        // case.
        mediaPlayer = MediaPlayer.create(context, videoUri);
        show();
    }

    //--------------------------------------------------------------------------------------
    private void show(){
        // A player that failed to load is reported complete at once, and a video still on screen
        // is taken down with it.
        if(mediaPlayer == null){
            interrupt();
        }
        else{
            // The surface gets the corrected video size and is centered in the layout, with the
            // black background showing around it.
            Point size = Activity.getCorrectedVideoSize(mediaPlayer, false);
            FrameLayout.LayoutParams media_layout = new FrameLayout.LayoutParams(size.x, size.y);
            media_layout.gravity = Gravity.CENTER;
            videoSurfaceView.setLayoutParams(media_layout);
            startMediaPlayer();
        }

    }

    //--------------------------------------------------------------------------------------
    private void interrupt(){
        // isHiding is set first so no fade can start. The fill-after alpha is cleared, and the
        // player is released before native hears onVideoComplete. This also clears the flag raised
        // in startMediaPlayer. A fade still running is cleared without its end listener, which
        // would run interrupt a second time.
        isHiding = true;
        videoSurfaceView.setVisibility(View.GONE);
        if(layout.getAnimation() != null)
            layout.getAnimation().setAnimationListener(null);
        layout.clearAnimation();
        layout.setVisibility(View.INVISIBLE);
        onDestroy();
        onVideoComplete();
        if(Activity.instance.glSurfaceView != null)
            Activity.instance.glSurfaceView.requestFocus();
        // Lets the splash screen be shown again now that no video is holding it back.
        Activity.instance.m_blockSplashScreen = false;
    }

    //--------------------------------------------------------------------------------------
    private void hide(){
        // Only the first completion starts a fade. startMediaPlayer lowers the flag for the next
        // video.
        if(!isHiding){
            isHiding = true;
            AlphaAnimation fadeAnimation = new AlphaAnimation(1f, 0f);
            fadeAnimation.setDuration(200);
            // Fill-after keeps the layout transparent until interrupt clears the animation and
            // hides the layout.
            fadeAnimation.setFillAfter(true);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

                //--------------------------------------------------------------------------------------
                @Override
                public void onAnimationStart(Animation animation) {

                }

                //--------------------------------------------------------------------------------------
                @Override
                public void onAnimationEnd(Animation animation) {
                    interrupt();
                }

                //--------------------------------------------------------------------------------------
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            layout.startAnimation(fadeAnimation);
        }
    }

    //--------------------------------------------------------------------------------------
    private void startMediaPlayer(){
        if(mediaPlayer != null){

            // Both alphas are reset to 1, since an earlier fade may have left them lower, and
            // isHiding is lowered so this run's completion can fade.
            videoSurfaceView.setAlpha(1);
            videoSurfaceView.setVisibility(View.VISIBLE);

            layout.setAlpha(1);
            layout.setVisibility(View.VISIBLE);
            layout.requestFocus();

            isHiding = false;

            SurfaceHolder holder = videoSurfaceView.getHolder();

            if(holder != null){
                try{
                    mediaPlayer.setDisplay(holder);
                    mediaPlayer.setScreenOnWhilePlaying(true);

                    // A player that is already playing, such as on a second onResume, is left
                    // alone. Each fresh start sets the completion listener again.
                    if (!mediaPlayer.isPlaying()){
                        // Set before start so the splash screen is held back from the moment
                        // playback begins until interrupt clears the flag.
                        Activity.instance.m_blockSplashScreen = true;
                        mediaPlayer.start();
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

                            //--------------------------------------------------------------------------------------
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                hide();
                            }
                        });
                    }
                }
                catch (IllegalArgumentException|IllegalStateException e){
                    // A player that can't be attached or started goes through interrupt, so native
                    // code still receives onVideoComplete.
                    interrupt();
                }
            }
        }

    }

    //--------------------------------------------------------------------------------------
    private class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback{

        //--------------------------------------------------------------------------------------
        public VideoSurfaceView(Context context){
            super(context);
            setFocusableInTouchMode(true);
            // Media-overlay Z order puts the video surface above the GL SurfaceView in the same
            // window.
            setZOrderMediaOverlay(true);
            getHolder().addCallback(this);
        }

        //--------------------------------------------------------------------------------------
        public void surfaceCreated(SurfaceHolder surfaceHolder){

        }

        //--------------------------------------------------------------------------------------
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height){

        }

        //--------------------------------------------------------------------------------------
        public void surfaceDestroyed(SurfaceHolder surfaceHolder){
            // Detaches the dying surface from a live player. An IllegalStateException from a
            // player in the wrong state is ignored.
            if(mediaPlayer != null){
                try{
                    mediaPlayer.setDisplay(null);
                }
                catch (IllegalStateException e){

                }
            }
        }
    }

    /**
     * Implemented in native code, and called only from interrupt, once the player has been
     * released.
     */
    public static native void onVideoComplete();
}
