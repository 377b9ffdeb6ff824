/*
 * Hosts a native client inside one Android activity. It loads the native libraries and measures
 * the screen. It then gates startup on the storage permission and, when the expansion directory is
 * missing, on a download, and only after that builds a frame holding the rendering, splash, video
 * and overlay views. The lifecycle callbacks share the flags isActive, isPaused and hasFocus, and
 * onAppReactivation resumes the views only once the activity is both resumed and focused. After
 * onCreateView the activity posts itself as a Runnable that refreshes the loading and extraction
 * overlays. Native methods receive URLs, focus changes, memory pressure and crash ids, while
 * static helpers expose screen metrics and UI-thread execution through the static instance.
 */
package com.evrevel.igl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.evrevel.client.R;
import com.evrevel.ext.Hockey;

import java.io.File;
import java.io.FilenameFilter;
import java.util.AbstractMap.SimpleEntry;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

/**
 * Implements IDownloaderClient for the expansion download callbacks and Runnable for the overlay
 * refresh loop posted on mainLayout. It also implements the permission result callback, whose
 * request codes carry REQUIRED_PERMISSION_FLAG.
 */
public class Activity extends FragmentActivity implements IDownloaderClient, Runnable, ActivityCompat.OnRequestPermissionsResultCallback
{
    public static final String TAG = Activity.class.getSimpleName();

    // ============================================
    // CONSTANTS
    // ============================================
    private static final float SMOOTHING_FACTOR = 0.005f;
    /**
     * Crash capture and crash registration happen only when the ID from native code has exactly
     * this many characters; an ID of any other length skips both.
     */
    private static final int HOCKEYAPP_ID_LENGTH = 32;
    /**
     * Bit 15 marks request codes that come from this class, and the low bits hold the index into
     * sRequiredPermissions. Index 0 gives 0 | 32768 = 32768, and onRequestPermissionsResult masks
     * the bit off again to recover 0.
     */
    private static final int REQUIRED_PERMISSION_FLAG = 1<<15;
    /**
     * Index of the storage permission in sRequiredPermissions and in the parallel state arrays;
     * the expansion download path in onCreate checks only this entry.
     */
    private static final int WRITE_EXTERNAL_STORAGE_INDEX = 0;

    // ============================================
    // VARIABLES
    // ============================================
    public FrameLayout mainLayout;
    /**
     * splashView, glSurfaceView and videoView are created together with mainLayout in
     * onCreateView, so code checks mainLayout != null before touching any of them.
     */
    public SplashScreen splashView;
    public GlSurfaceView glSurfaceView;
    /**
     * Both come from the inflated main layout; run() sets extractingView to null once its refresh
     * returns false, and keeps refreshing loadingView on every pass.
     */
    public Loading loadingView;
    public Extracting extractingView;
    public Video videoView;

    /**
     * Screen size in pixels, set in onCreate and read by the static getters, getCorrectedVideoSize
     * and onCreateView.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Holds DisplayMetrics.densityDpi, the display's density bucket, rather than a measured xdpi
     * or ydpi value.
     */
    public static float screenPpi;

    /**
     * Filled from the native getHockeyAppId in onCreate; registerHockeyAppCrashHandler checks its
     * length again on every call.
     */
    static String currentHockeyAppID = "";
    /**
     * Set at the start of onCreate. disableDeviceSleep and executeOnUiThread dereference it, so
     * they must not run before the first onCreate.
     */
    static public Activity instance;
    /**
     * When true, the next onAppReactivation that resumes the views skips resuming the splash
     * screen once; that call then clears the flag.
     */
    public boolean m_blockSplashScreen;

    /**
     * The dialog currently shown by showDialog, or null. Button handlers clear it, and onPause
     * dismisses one that is still showing and reports DIALOG_BUTTON_NONE.
     */
    private AlertDialog m_AlertDialog;
    private AudioHelper m_AudioHelper;
    /**
     * TextView here is a same-package type, not android.widget.TextView, which is why the download
     * fields spell that class out in full. It owns the keyboard layout added to mainLayout and
     * receives onPause and onGlobalLayout calls.
     */
    private TextView m_textView;

    // ============================================
    // EXPANSION VARIABLES
    // ============================================
    private IStub mDownloaderClientStub;
    /**
     * mDownloaderClientStub receives service messages; it is connected in onResume and
     * disconnected in onStop. mRemoteService is the proxy that sends commands and stays null until
     * onServiceConnected.
     */
    private IDownloaderService mRemoteService;

    /**
     * True while the expansion download path controls startup. While it is set, onCreate and
     * onStart leave the permission checks and view creation to the permission and download
     * callbacks.
     */
    private boolean mNeedsExpansionDownload = false;

    // ============================================
    // EXPANSION UI VARIABLES
    // ============================================
    private boolean mStatePaused;
    /**
     * The last state shown in mStatusText, so setState rewrites the text only on a change;
     * mStatePaused mirrors the pause button label.
     */
    private int mState;

    /**
     * These views are found in initializeDownloadUI and exist only after the downloader layout is
     * set, so the download callbacks rely on that method having run first.
     */
    private ProgressBar mPB;
    private View mDashboard;
    private View mCellMessage;
    /**
     * Blank view shown in place of mainLayout when the configuration is not landscape.
     */
    private View m_EmptyView;

    private Button mPauseButton;
    private Button mWiFiSettingsButton;
    private Button mResumeOverCellularButton;

    private android.widget.TextView mStatusText;
    private android.widget.TextView mProgressFraction;
    private android.widget.TextView mProgressPercent;
    private android.widget.TextView mAverageSpeed;
    private android.widget.TextView mTimeRemaining;


    // ============================================
    // NEW INTENT
    // ============================================
    @Override
    protected void onNewIntent(Intent intent)
    {
        // Only intents that carry a data URI reach the native openURL, which receives the URI in
        // its full string form.
        super.onNewIntent(intent);
        if(intent != null)
        {
            Uri intentURI = intent.getData();
            if(intentURI != null)
            {
                String path = intentURI.toString();
                if(path != null)
                {
                    openURL( path );
                }
                else
                {
                    openURL( "" );
                }
            }
        }
    }

	/**
	 * Opens this app's details page in system settings. The permanent-denial dialog uses it so the
	 * user can grant the permission there.
	 */
	public void openSettings() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivity(intent); 
	}

    // ============================================
    // APPLICATION
    // ============================================

    // ============================================
    // This method returns the screen width.
    // ============================================

    public static int getScreenWidth()
    {
        return screenWidth;
    }

    // ============================================
    // This method returns the screen height.
    // ============================================

    public static int getScreenHeight()
    {
        return screenHeight;
    }

    // ============================================
    // This method returns the screen PPI.
    // ============================================

    public static float getScreenPpi()
	{
		return screenPpi;
	}

    /**
     * Returns the player view size for a video: one side matches the screen and the other follows
     * the video's aspect ratio, so the video either fills the screen and is cropped or fits inside
     * it. On a 1080x1920 portrait screen with a 1920x1080 video (ratio 1.778), full screen gives
     * 3413x1920 and fitting gives 1080x607.
     */
    static public Point getCorrectedVideoSize(@NonNull MediaPlayer mediaPlayer, boolean createFullScreenVideo)
	{
		int videoWidth = mediaPlayer.getVideoWidth();
		int videoHeight = mediaPlayer.getVideoHeight();
		float videoAspectRatio = (float) videoWidth / videoHeight;

		// A ratio at or below 1.0 counts as portrait, so a square screen takes the portrait
		// branch.
		float screenAspectRatio = (float) screenWidth / screenHeight;

		int videoPlayerHeight = screenHeight;
		int videoPlayerWidth = screenWidth;

		//
		// portrait display			
		//
		if (screenAspectRatio <= 1.0f)
		{
			// landscape video
			if (videoAspectRatio > 1.0f)
			{
				if (createFullScreenVideo)
					videoPlayerWidth = (int) (screenHeight * videoAspectRatio);
				else
					videoPlayerHeight = (int) (screenWidth / videoAspectRatio);
			}

			// portrait video
			else
			{
				// Portrait video on a portrait screen: full screen keeps the screen width and
				// makes the height at least the screen height, cropping the top and bottom when
				// the video is taller than the screen.
				if (createFullScreenVideo)
					videoPlayerHeight = Math.max((int) (screenWidth / videoAspectRatio), screenHeight);
				else
				{
					// Fitting compares the two ratios. A video relatively wider than the screen
					// fills the width: a 1080x1920 screen (ratio 0.5625) with a 0.75 video gives
					// 1080x1440. A narrower video fills the height instead.
					if (videoAspectRatio >= screenAspectRatio)
						videoPlayerHeight = (int) (screenWidth / videoAspectRatio);
					else
						videoPlayerWidth = (int) (screenHeight * videoAspectRatio);
				}
			}
		}
		//
		// landscape display
		//
		else
		{
			// A landscape display ignores createFullScreenVideo and always keeps the full screen
			// height. A video no wider than the screen gets the height times its own ratio. A
			// wider video gets the fixed 568/320 ratio instead, floored at the screen width: on
			// 1920x1080 a 2.0 video gives max(1917, 1920) = 1920.
			if (videoAspectRatio <= 1.0f || videoAspectRatio <= screenAspectRatio)
				videoPlayerWidth = (int) (screenHeight * videoAspectRatio);
			else
				videoPlayerWidth = Math.max((int) (screenHeight * 568.0f / 320.0f), screenWidth);
		}

		return new Point(videoPlayerWidth, videoPlayerHeight);
	}

    // ============================================
    // This method disables or enables device sleep.
    // ============================================

    public static void disableDeviceSleep(final boolean isDisabled)
	{
		// Posted to the UI thread because view calls belong there. The null check covers calls
		// made before onCreateView and after onDestroy clears the field.
		Activity.instance.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (Activity.instance.glSurfaceView != null)
					Activity.instance.glSurfaceView.setKeepScreenOn(isDisabled);
			}
		});
	}

    // ============================================
    // This method is called when the application is started.
    // ============================================
    @TargetApi(17)
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Helper.Log(TAG, "onCreate");

        // Set before anything else so that static helpers called during startup can reach this
        // activity.
        Activity.instance = this;

        super.onCreate(savedInstanceState);

        // Applied before measuring, because the real-size branch below depends on whether the
        // decor view now carries the layout-hide-navigation flag.
        hideToolbarOnCreate();

        Display display = getWindowManager().getDefaultDisplay();
	    DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
	    
	    // When the layout hides the navigation, use the real display size.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT &&
			(this.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0)
	    {
			Point realSize = new Point();
			display.getRealSize(realSize);
			// On one device model, matched by its model string at O_MR1 and later, the reported
			// display size is used instead of the real size.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1 && android.os.Build.MODEL.equals("PH-1"))
				display.getSize(realSize);
			screenWidth = realSize.x;
			screenHeight = realSize.y;
	    }
	    else
	    {
			screenWidth = outMetrics.widthPixels;
			screenHeight = outMetrics.heightPixels;	    	
	    }

	    screenPpi = outMetrics.densityDpi;

		this.m_blockSplashScreen = false;

		// Starts true so that the first onAppReactivation that finds the activity active and
		// focused resumes the views.
		this.isPaused = true;

        this.m_AlertDialog = null;

        m_AudioHelper = new AudioHelper(this);

        Helper.init();

        // Both libraries must be loaded before the first native call, which is getHockeyAppId just
        // below.
        System.loadLibrary("openal");
        System.loadLibrary("client");

        // With a valid-length ID, Constants.loadFromContext runs first, then its FILES_PATH is
        // passed to setupBreakpad, and any pending native dumps are reported right after.
        currentHockeyAppID = getHockeyAppId();
        if( currentHockeyAppID.length() == HOCKEYAPP_ID_LENGTH )
        {
            Log.d("HOCKEYAPP", "Current HockeyApp ID: " + currentHockeyAppID);
            Constants.loadFromContext(this);
            setupBreakpad(Constants.FILES_PATH);
            checkForHockeyAppNativeCrashes();
        }

        // On the download path every required permission is first marked granted and already
        // requested, so only the storage entry checked next can hold up the download. The other
        // entries are checked again when the download completes or turns out to be unneeded.
        if (shouldTryExpansionDownload())
        {
            mNeedsExpansionDownload = true;
        
            for (int i = 0; i < mRequiredPermissionStates.length; i++)
            {
                mRequiredPermissionStates[i] = PackageManager.PERMISSION_GRANTED;
                mRequiredPermissionRequested[i] = true;
            }
            mRequiredPermissionStates[WRITE_EXTERNAL_STORAGE_INDEX] = ContextCompat.checkSelfPermission(this, sRequiredPermissions[WRITE_EXTERNAL_STORAGE_INDEX]);
            // If storage is denied, the request is made first and the result handler starts the
            // downloader. If it is granted, the downloader starts now, and the flag drops to false
            // when the service reports nothing to download.
            if (mRequiredPermissionStates[WRITE_EXTERNAL_STORAGE_INDEX] == PackageManager.PERMISSION_DENIED)
                requestRequiredPermissions();
            else
                mNeedsExpansionDownload = startExpansionDownloader();
        }
        // Without a download, the stored don't-ask-again flags are read into
        // mRequiredPermissionRequested and the views are built at once if every permission is
        // granted; otherwise onStart makes the request.
        if (!mNeedsExpansionDownload)
        {
        	populateRequiredPermissionStates(true);
			if (requiredPermissionsGranted())
				onCreateView();        	
        }

        // The billing service is started here and again on every onResume that finds the
        // permissions granted; onDestroy stops it.
        IAPManager.startIInAppBillingService();
    }

    @Override
    protected void onStart() {
        Helper.Log(TAG, "onStart");
        super.onStart();

        // Public flag that is true between onStart and onStop.
        isStarted = true;

        // Rechecks without resetting the requested flags, which picks up a grant made in system
        // settings while the app was away, then either asks again or builds the views.
        if(!mNeedsExpansionDownload && !requiredPermissionsGranted())
        {
            populateRequiredPermissionStates(false);
            if (!requiredPermissionsGranted())
                requestRequiredPermissions();
            else
                onCreateView();
        }
    }

    // ============================================
    // This method is called when the application returns after a pause.
    // ============================================

    @Override
    protected void onResume()
    {
        Helper.Log(TAG, "onResume");

        super.onResume();

        // Everything here waits for the required permissions. Until they are granted isActive
        // stays false, so onAppReactivation cannot resume the views.
        if(requiredPermissionsGranted()) {
            this.isActive = true;

            // Removing first prevents a second run() loop, for example when onCreateView has just
            // posted one before this onResume.
            if (mainLayout != null) {
                mainLayout.removeCallbacks(this);
                mainLayout.post(this);
            }

            // Pairs with the disconnect in onStop; the stub exists only on the expansion download
            // path and is dropped once the download completes.
            if (mDownloaderClientStub != null) {
                mDownloaderClientStub.connect(this);
            }

            checkForHockeyAppJavaCrashes();

            IAPManager.startIInAppBillingService();

            m_AudioHelper.onResume();

            // Called both here and from onWindowFocusChanged, since either event may arrive last.
            onAppReactivation();
        }
    }

    // ============================================
    // This method is called when the application is paused.
    // ============================================

    @Override
    protected void onPause()
    {
        Helper.Log(TAG, "onPause");

        // The child views exist whenever mainLayout does, because onCreateView creates them
        // together.
        if(mainLayout != null)
        {
            splashView.onPause();
            videoView.onPause();

        	glSurfaceView.onPause();
        }

        super.onPause();

        this.isActive = false;

        // A dialog still open at pause is dismissed and reported to native code as
        // DIALOG_BUTTON_NONE, so a result is always delivered.
        if(m_AlertDialog != null && m_AlertDialog.isShowing())
        {
            m_AlertDialog.dismiss();
            m_AlertDialog = null;

            Helper.sendDialogResults(Helper.DIALOG_BUTTON_NONE);
        }

        m_AudioHelper.onPause();

        // Set so that the next onAppReactivation with focus resumes the views again.
        this.isPaused = true;

        if(mainLayout != null)
		{
            m_textView.onPause();

        	// Stops the run() loop until onResume or onCreateView posts it again.
        	mainLayout.removeCallbacks(this);
		}
    }

    // ============================================
    // This method is called when the application is stopped
    // ============================================

    @Override
    protected void onStop()
    {
        Helper.Log(TAG, "onStop");

        if (mDownloaderClientStub != null)
        {
            mDownloaderClientStub.disconnect(this);
        }

        super.onStop();

        isStarted = false;
    }

    // ============================================
    // This method is called when the application is terminated.
    // ============================================

    @Override
    protected void onDestroy() 
	{
        Helper.Log(TAG, "onDestroy");

		mCancelValidation = true;

        // glSurfaceView is nulled after its own onDestroy, so the null check in disableDeviceSleep
        // skips it from then on.
        if(mainLayout != null)
        {
        	videoView.onDestroy();
            glSurfaceView.onDestroy();
            glSurfaceView = null;
        }
        
        IAPManager.stopIInAppBillingService();

        super.onDestroy();
    }

    // ============================================
    // This method is called when the application view's state is saved.
    // ============================================
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Helper.Log(TAG, "onSaveInstanceState");

        super.onSaveInstanceState( outState );
    }

    // ============================================
    // This method is called when the application's window focus is changed.
    // ============================================
    boolean isActive;
    /**
     * isActive is true from an onResume that finds the permissions granted until onPause. isPaused
     * is true while the views are paused, and hasFocus mirrors the last window focus event.
     * onAppReactivation combines all three.
     */
    boolean isPaused;
    boolean hasFocus;
	public boolean isStarted;

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Helper.Log(TAG, "onWindowFocusChanged:hasFocus:" + (hasFocus ? "true" : "false"));

        super.onWindowFocusChanged(hasFocus);

        this.hasFocus = hasFocus;

        if (hasFocus)
        {
            hideToolbarOnWindowFocus();
        }

        onAppReactivation();
    }

    // ============================================
    // This method is called when the application's configuration changed.
    // ============================================

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Helper.Log(TAG, "onConfigurationChanged");

        super.onConfigurationChanged(newConfig);

        // Landscape shows mainLayout and any other orientation swaps in the blank m_EmptyView; the
        // views inside mainLayout are not destroyed by the swap.
        if(mainLayout != null)
        {
            // Checks the orientation of the screen.
            switch(newConfig.orientation)
            {
                case Configuration.ORIENTATION_LANDSCAPE:
                    setContentView(mainLayout);
                    break;
                default:
                    setContentView(m_EmptyView);
                    break;
            }
        }
    }

	// ============================================
    // This method is called with the activity result
    // ============================================

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Pass on the activity result to the billing manager for handling
	    super.onActivityResult(requestCode, resultCode, data);

	    IAPManager.onActivityResult(requestCode, resultCode, data);
	}

	// ============================================
    // This method is called with the hardware back button events
    // ============================================

	@Override   
	public void onBackPressed() 
	{
		Helper.Log(TAG, "onBackPressed");

		if (mainLayout != null)
		{
			// super.onBackPressed is never called, so back never finishes the activity. It is
			// ignored while the splash or video is visible, offered first to an open Browser, and
			// passed to the GL surface only when the browser does not consume it.
			if (!splashView.isVisible() && !videoView.isVisible() && (Browser.instance == null || !Browser.instance.onBackButton()))
				glSurfaceView.onBack();
		}
	}

	// ============================================
    // This method is called when the memory usage changes
    // ============================================
	@Override
	public void onTrimMemory (int level)
	{
		// Only the trim levels sent while the app is running prune memory; other levels get no
		// action. pruneMemory is told whether the callback arrived on the UI thread.
		switch (level)
		{
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
				pruneMemory(Helper.isUiThread());
				break;
		}
	}

    // ============================================
    // This method hides the toolbar.
    // ============================================

    void hideToolbarOnCreate() {
        // The listener reapplies the sticky immersive flags whenever the system UI visibility
        // changes, so hidden bars are hidden again after the system shows them.
        if( com.evrevel.client.Application.isFeatureEnabled(Application.Feature.Immersive) )
        {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
            {
                setImmersiveSticky();
                View decorView = getWindow().getDecorView();
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @TargetApi(Build.VERSION_CODES.KITKAT)
                    @Override
                    public void onSystemUiVisibilityChange(int visibility)
                    {
                        setImmersiveSticky();
                    }
                });
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    void hideToolbarOnWindowFocus() {
        if( com.evrevel.client.Application.isFeatureEnabled(Application.Feature.Immersive) )
        {
            // Falls back by API level: sticky immersive from KITKAT, fullscreen plus low profile
            // from JELLY_BEAN, and low profile only before that.
            final int version = Build.VERSION.SDK_INT;
            if ( version >= Build.VERSION_CODES.KITKAT )
            {
                setImmersiveSticky();
            }
            else if ( version >= Build.VERSION_CODES.JELLY_BEAN )
            {
                getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE );
            }
            else
            {
                getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE );
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    void setImmersiveSticky()
    {
        // The LAYOUT_ flags let the content lay out under the system bars and stay stable when the
        // bars appear, while FULLSCREEN and HIDE_NAVIGATION hide the bars. onCreate reads
        // LAYOUT_HIDE_NAVIGATION back to choose the real display size.
        getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
    }

    // ============================================
    // This method is called when the application focus is changed.
    // ============================================
    protected void onAppReactivation()
    {
        // Native code is told about focus every time the activity is active and focused, which can
        // repeat. The view resume below runs only once per pause, because it clears isPaused.
        if(isActive && hasFocus)
        {
            onFocusChanged(true);
        }

        if(isPaused && isActive && hasFocus && mainLayout != null)
        {
            videoView.onResume();

            // The splash resumes only when it is still visible and not blocked; either way the
            // block flag is cleared, so a block lasts for one reactivation.
            if(splashView.isVisible() && !m_blockSplashScreen)
            {
                splashView.onResume();
            }
            else
            {
                m_blockSplashScreen = false;
            }

            glSurfaceView.onResume();

            isPaused = false;
        }
        else if(!hasFocus)
        {
            // Loss of focus is reported whether or not the activity is active; focus while
            // inactive reports nothing.
            onFocusChanged(false);
        }
    }

    // ============================================
    // This method is called when the back button is pressed from editTextView.
    // ============================================
    public void editTextOnBackKey()
    {
        // Moves keyboard focus from the text input back to the GL surface; before onCreateView
        // this does nothing.
        if(mainLayout != null)
        {
            // Sets the focus on the glSurfaceView.
            glSurfaceView.requestFocus();
        }
    }

    // ============================================
    // This method scales a view provided.
    // ============================================

    static void scaleView(View v, float scale)
	{
		// Recursively multiplies a view's explicit width and height, margins, padding and text
		// size by scale. MATCH_PARENT and WRAP_CONTENT are left alone because they are negative
		// sentinel values, not pixel sizes. Each result is truncated to int, so at scale 3.375 a
		// 20 px margin becomes 67 px.
		android.view.ViewGroup.LayoutParams params = v.getLayoutParams();

		if (v.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT && v.getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT)
		{
			params.width = (int) (params.width * scale);
		}

		if (v.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT && v.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT)
		{
			params.height = (int) (params.height * scale);
		}

		if (params instanceof android.view.ViewGroup.MarginLayoutParams)
		{
			ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) params;

			margin.leftMargin = (int) (margin.leftMargin * scale);
			margin.topMargin = (int) (margin.topMargin * scale);
			margin.rightMargin = (int) (margin.rightMargin * scale);
			margin.bottomMargin = (int) (margin.bottomMargin * scale);
		}

		v.setLayoutParams(params);
		v.setPadding((int) (v.getPaddingLeft() * scale), (int) (v.getPaddingTop() * scale), (int) (v.getPaddingRight() * scale), (int) (v.getPaddingBottom() * scale));

		if (v instanceof android.widget.TextView)
		{
			android.widget.TextView tv = (android.widget.TextView) v;
			// getTextSize returns pixels, so the new size is set with COMPLEX_UNIT_PX to avoid
			// applying the density a second time.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * scale);
		}

		if (v instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup) v;
			// Each child is scaled once after its parent; running scaleView twice on the same tree
			// would compound the factor.
			for (int i = 0; i < g.getChildCount(); ++i)
				scaleView(g.getChildAt(i), scale);
		}
	}

	// ============================================
    // This method returns the visible area of the display (excluding status bar and navigation bar).
    // ============================================

    private Point getAppUsableScreenSize()
	{
		Display display= getWindowManager().getDefaultDisplay();
		Point res = new Point();
		display.getSize( res );
		return res;
	}

	// ============================================
    // This method creates the views, including the GLSurfaceView used to render.
    // ============================================

	@SuppressLint("InflateParams")
	public void onCreateView()
    {
	    // FrameLayout draws later children on top, so the keyboard layout sits at the bottom, then
	    // the GL surface, the splash, the video, and finally the inflated overlay.
	    LayoutInflater factory = LayoutInflater.from(this);

	    mainLayout = new FrameLayout(this);
	    mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    
	    m_textView = new TextView(this);
	    mainLayout.addView(m_textView.m_keyboardLayout);

	    // calculate the surface view size
	    int surfaceWidth = screenWidth;
	    int surfaceHeight = screenHeight;

	    // on screens wider than 16:9 use the usable area instead of the full display
	    if ((float) surfaceWidth / surfaceHeight > 16.0f/9.0f) {
	    	// A 2160x1080 screen has a ratio of 2.0, above 16/9 ≈ 1.778, so the surface takes the
	    	// size from Display.getSize instead of the full screen size. Portrait sizes, with
	    	// ratios below 1, never take this branch.
	    	Point usableScreenSize = getAppUsableScreenSize();
	    	surfaceWidth = usableScreenSize.x;
	    	surfaceHeight = usableScreenSize.y;
	    }

	    this.glSurfaceView = new GlSurfaceView(this, surfaceWidth, surfaceHeight);
	    mainLayout.addView(this.glSurfaceView);

	    this.splashView = new SplashScreen(this);
	    mainLayout.addView(this.splashView);
	    this.videoView = new Video(this);
	    mainLayout.addView(this.videoView.layout);

	    View mainView = factory.inflate(R.layout.main, null);
	    mainLayout.addView(mainView);
	    extractingView = mainView.findViewById(R.id.extractingView);
	    loadingView = mainView.findViewById(R.id.loadingView);
	    // The overlay is scaled by the portrait width or the landscape height divided by 320; a
	    // landscape screen 1080 px high gives a factor of 3.375.
	    scaleView(mainView, (GlSurfaceView.isPortrait() ? screenWidth : screenHeight) / 320.0f);
	    
	    setContentView(mainLayout);
	    
	    // Created after setContentView and used by onConfigurationChanged for any non-landscape
	    // orientation.
	    m_EmptyView = new View(this);
	    
	    mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout()
			{
				m_textView.onGlobalLayout();
			}
        });

	    // Starts the run() loop. onResume may post it too, after first removing any pending copy.
	    mainLayout.post( this );
   }

    // Dialog handling 
    public void showDialogOnUiThread( final String pTitle, final String pMessage, final int DialogButtons )
    {
        // Lets code on other threads show a dialog, since showDialog builds and shows it and must
        // run on the UI thread.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showDialog(pTitle, pMessage, DialogButtons);
            }
        });
    }

    public void showDialog(final String title, final String message, final int DialogButtons)
    {
        // Not cancelable, so back or an outside tap cannot close the dialog without a button
        // result reaching native code.
        AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.material_dialog);

        adb.setTitle(title);
        adb.setMessage(message);
        adb.setCancelable(false);

        // DIALOG_BUTTON_NONE still gets one neutral Ignore button that reports NONE, so the dialog
        // can be closed.
        if( DialogButtons == Helper.DIALOG_BUTTON_NONE )
        {
            adb.setNeutralButton("Ignore",
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                            Helper.sendDialogResults(Helper.DIALOG_BUTTON_NONE);
                            m_AlertDialog = null;
                        } });
        }
        else
        {
            // The mask holds bit flags, and each dialog slot takes one button. The first set flag
            // among OK, YES, RETRY and QUIT fills the positive slot, among NO, ABORT and SUPPORT
            // the negative slot, and among CANCEL and IGNORE the neutral slot. For example, OK |
            // NO | CANCEL shows Ok, No and Cancel, while OK | YES shows only Ok.
            if( (DialogButtons & Helper.DIALOG_BUTTON_OK) != 0 )
            {
                adb.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                Helper.sendDialogResults(Helper.DIALOG_BUTTON_OK);
                                m_AlertDialog = null;
                            } });
            }
            else if( (DialogButtons & Helper.DIALOG_BUTTON_YES) != 0 )
            {
                adb.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                Helper.sendDialogResults(Helper.DIALOG_BUTTON_YES);
                                m_AlertDialog = null;
                            } });
            }
            else if( (DialogButtons & Helper.DIALOG_BUTTON_RETRY) != 0 )
            {
                adb.setPositiveButton("Retry",
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                Helper.sendDialogResults(Helper.DIALOG_BUTTON_RETRY);
                                m_AlertDialog = null;
                            } });
            }
            else if( (DialogButtons & Helper.DIALOG_BUTTON_QUIT) != 0 )
            {
                adb.setPositiveButton("Quit",
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                // Quit ends the process without reporting a result.
                                Helper.terminateProcess();
                            } });
            }

            if( (DialogButtons & Helper.DIALOG_BUTTON_NO) != 0 )
            {
                adb.setNegativeButton("No",
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                Helper.sendDialogResults(Helper.DIALOG_BUTTON_NO);
                                m_AlertDialog = null;
                            } });
            }
            else if( (DialogButtons & Helper.DIALOG_BUTTON_ABORT) != 0 )
            {
                adb.setNegativeButton("Abort",
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                Helper.sendDialogResults(Helper.DIALOG_BUTTON_ABORT);
                                m_AlertDialog = null;
                            } });
            }
            else if( (DialogButtons & Helper.DIALOG_BUTTON_SUPPORT) != 0 )
            {
                adb.setNegativeButton("Support",
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                // Support reports its result and then ends the process.
                                Helper.sendDialogResults(Helper.DIALOG_BUTTON_SUPPORT);
                                Helper.terminateProcess();
                            } });
            }

            if( (DialogButtons & Helper.DIALOG_BUTTON_CANCEL) != 0 )
            {
                adb.setNeutralButton("Cancel",
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                Helper.sendDialogResults(Helper.DIALOG_BUTTON_CANCEL);
                                m_AlertDialog = null;
                            } });
            }
            else if( (DialogButtons & Helper.DIALOG_BUTTON_IGNORE) != 0 )
            {
                adb.setNeutralButton("Ignore",
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                Helper.sendDialogResults(Helper.DIALOG_BUTTON_IGNORE);
                                m_AlertDialog = null;
                            } });
            }
        }

        // Kept so onPause can dismiss it. Every button handler except Quit and Support clears the
        // field again; those two end the process instead.
        this.m_AlertDialog = adb.create();
        this.m_AlertDialog.show();
    }

    // ============================================
    // REQUIRED PERMISSIONS
    // ============================================
    private static final String[] sRequiredPermissions = {
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Fallback label for each permission, used when the system gives no group label; it must stay
     * index-aligned with sRequiredPermissions.
     */
    private static final String[] sRequiredPermissionDefaultNames = {
        "Storage",
    };

    /**
     * Preferences file that stores, per permission name, whether the user chose not to be asked
     * again.
     */
    private static final String DENIED_PERMISSIONS_FILE_KEY = "DENIED_PERMISSIONS_FILE";
    /**
     * Grant state and whether a request has already been made, both indexed like
     * sRequiredPermissions.
     */
    private int[] mRequiredPermissionStates = new int[sRequiredPermissions.length];
    private boolean[] mRequiredPermissionRequested = new boolean[sRequiredPermissions.length];

    /**
     * Refreshes the grant states from the system. With resetRequested it also reloads the
     * requested flags from the denial file, so a permission stored as permanently denied counts as
     * already requested and skips the explanation dialog.
     */
    public void populateRequiredPermissionStates(boolean resetRequested)
    {       
        for (int i = 0; i < mRequiredPermissionStates.length; i++) {
            final String permission = sRequiredPermissions[i];
            mRequiredPermissionStates[i] = ContextCompat.checkSelfPermission(this, permission);
            if (resetRequested) {
                final SharedPreferences cache
                        = getSharedPreferences(DENIED_PERMISSIONS_FILE_KEY, MODE_PRIVATE);
                boolean requested = cache.getBoolean(permission, false);
                mRequiredPermissionRequested[i] = requested;
            }
        }
    }

    /**
     * The states come from checkSelfPermission or are set to GRANTED directly, so only a DENIED
     * entry fails the check.
     */
    public boolean requiredPermissionsGranted()
    {
        for (int state : mRequiredPermissionStates) {
            if (state == PackageManager.PERMISSION_DENIED)
                return false;
        }
        return true;
    }

    /**
     * Finds the first denied index. Storage that has not been requested yet gets an explanation
     * dialog whose OK button triggers the system request; any other case asks the system directly.
     * Both paths mark the entry as requested and tag the request code with
     * REQUIRED_PERMISSION_FLAG.
     */
    public void requestRequiredPermissions()
    {
        // We only want to check for one permission at a time as dealing
        // with the results becomes harder if we have multiple requests 
        // outstanding at once
        int permissionToRequest = 0;
        String requestPermission = null;
        for (; permissionToRequest < mRequiredPermissionStates.length; permissionToRequest++) {
            if (mRequiredPermissionStates[permissionToRequest] == PackageManager.PERMISSION_DENIED) {
                requestPermission = sRequiredPermissions[permissionToRequest];
                break;
            }
        }

        // Explain the storage permission first if it hasn't been requested yet
        if (permissionToRequest == WRITE_EXTERNAL_STORAGE_INDEX &&
            !mRequiredPermissionRequested[permissionToRequest]) {
                Resources res = getResources();
                String appDisplayName = res.getString(R.string.app_display_name);
                // Computed before the dialog because the click listener captures it and needs an
                // effectively final value; for storage it is 0 | 32768 = 32768.
                int requestRequiredPermissionCode = permissionToRequest | REQUIRED_PERMISSION_FLAG;
                String permissionMessage = res.getString(R.string.permissions_required_message_storage, appDisplayName);
                CharSequence styledMessage  = Helper.fromHtml(permissionMessage);
                new AlertDialog.Builder(this, R.style.material_dialog)
                    .setCancelable(false)
                    .setTitle(R.string.permissions_required_title)
                    .setMessage(styledMessage)
                    .setPositiveButton(android.R.string.ok, 
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) 
                                {
                                    ActivityCompat.requestPermissions(
                                        Activity.this, 
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        requestRequiredPermissionCode);
                                    mRequiredPermissionRequested[WRITE_EXTERNAL_STORAGE_INDEX] = true;
                                }
                            }).show();
        } else {
            // Here the entry was already requested, for example after a stored permanent denial,
            // so the system is asked directly and its answer goes to
            // onRequestRequiredPermissionResult.
            mRequiredPermissionRequested[permissionToRequest] = true;
            permissionToRequest |= REQUIRED_PERMISSION_FLAG;
            ActivityCompat.requestPermissions(this, new String[] { requestPermission }, permissionToRequest);
        }
    }

    /**
     * Handles the result of a required permission request.
     * @param permissionIndex The index of the permission in the
     *                        sRequiredPermissions array.
     */
    @SuppressLint("StringFormatInvalid")
    private void onRequestRequiredPermissionResult(int permissionIndex, String[] permissions,
                                                   @NonNull int[] grantResults) {
        boolean permissionGranted = false;
        Log.i(TAG, "onRequestPermissionResult handling permission "
                + sRequiredPermissions[permissionIndex]);

        // An empty results array, as when the request is interrupted, counts as a denial.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
        } else {
            permissionGranted = true;
        }

        // Clearing the stored flag means that if the permission is later revoked, a fresh start
        // shows the explanation dialog again.
        if (permissionGranted) {
            // User granted, clear denied shared preference
            final SharedPreferences cache
                    = getSharedPreferences(DENIED_PERMISSIONS_FILE_KEY, MODE_PRIVATE);
            SharedPreferences.Editor editor = cache.edit();
            editor.putBoolean(sRequiredPermissions[permissionIndex], false);
            editor.apply();

            // Check if there are more permissions we need to get first in which
            // case request them. Otherwise download expansion or create the view
            mRequiredPermissionStates[permissionIndex] = PackageManager.PERMISSION_GRANTED;
            // On the download path, a grant starts the downloader. If no download is needed after
            // all, the remaining permissions are checked here and the view is created once all
            // are granted.
            if (mNeedsExpansionDownload) {
                mNeedsExpansionDownload = startExpansionDownloader();
                if (!mNeedsExpansionDownload) {
                    populateRequiredPermissionStates(true);
                    if (!requiredPermissionsGranted()) {
                        requestRequiredPermissions();                        
                    } else {
                        onCreateView();
                    }
                }
            } else {
                if (!requiredPermissionsGranted())
                    requestRequiredPermissions();
                else
                    onCreateView();
            }
        } else {
            // Building dialog
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this, R.style.material_dialog);
            builder.setCancelable(false);
            Resources res = getResources();
            String appDisplayName = res.getString(R.string.app_display_name);

            // If the permission is permanently denied we should store it in preferences so we
            // can determine it next time we're creating Activity.
            boolean permissionPermanentlyDenied;
            // After a denial, shouldShowRequestPermissionRationale returns false when the user
            // chose not to be asked again, so that case counts as permanent.
            permissionPermanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(
                    this, sRequiredPermissions[permissionIndex]);

            // If permission was permanently denied show settings dialog
            if (permissionPermanentlyDenied) {
                // User not granted, store that user don't want to ask again in preference
                final SharedPreferences cache
                        = getSharedPreferences(DENIED_PERMISSIONS_FILE_KEY, MODE_PRIVATE);
                SharedPreferences.Editor editor = cache.edit();
                editor.putBoolean(sRequiredPermissions[permissionIndex], true);
                editor.apply();

                DialogInterface.OnClickListener requiredDeniedListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openSettings();
                            }
                        };

                // The dialog names the permission by its group label from the package manager. If
                // the lookup throws NameNotFoundException, it uses the entry in
                // sRequiredPermissionDefaultNames.
                PackageManager pm = getPackageManager();
                CharSequence permissionLabel = sRequiredPermissionDefaultNames[permissionIndex];
                try {
                    PermissionInfo permissionInfo = pm.getPermissionInfo(
                            sRequiredPermissions[permissionIndex], 0);
                    PermissionGroupInfo groupInfo = pm.getPermissionGroupInfo(
                            permissionInfo.group, 0);
                    permissionLabel = groupInfo.loadLabel(pm);
                } catch (PackageManager.NameNotFoundException nnfe) {
                    Log.w(TAG, "Permission name not found for "
                            + sRequiredPermissions[permissionIndex] + ", using \""
                            + permissionLabel + "\" instead");
                }

                String permissionDeniedMessage = res.getString(R.string.permissions_denied_final,
                        appDisplayName, permissionLabel);
                CharSequence styledMessage = Helper.fromHtml(permissionDeniedMessage);
                builder.setTitle(R.string.permissions_denied_title)
                        .setMessage(styledMessage)
                        .setPositiveButton(android.R.string.ok, requiredDeniedListener)
                        .create().show();
            }
            // Otherwise try again
            else {
                // Retry asks the system again with the same flagged request code, so the answer
                // comes back through this method.
                DialogInterface.OnClickListener requiredRetryListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(Activity.this,
                                        new String[]{ sRequiredPermissions[permissionIndex] },
                                        permissionIndex | REQUIRED_PERMISSION_FLAG);
                            }
                        };

                String permissionRequiredMessage = res.getString(R.string.permissions_rationale_message_storage,
                        appDisplayName);
                CharSequence styledMessage  = Helper.fromHtml(permissionRequiredMessage);
                builder.setTitle(R.string.permissions_rationale_title)
                        .setMessage(styledMessage)
                        .setPositiveButton(R.string.permissions_denied_retry, requiredRetryListener)
                        .create().show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults)
    {
        // Codes without the flag are ignored; masking the flag off recovers the index, as in 32768
        // & ~32768 = 0.
        boolean isRequiredPermission = ((requestCode & REQUIRED_PERMISSION_FLAG) == REQUIRED_PERMISSION_FLAG);
        if (isRequiredPermission) {
            onRequestRequiredPermissionResult(requestCode & ~REQUIRED_PERMISSION_FLAG, permissions, grantResults);
        }
    }
    
    // ============================================
    // CRASH HANDLING
    // ============================================

    private void checkForHockeyAppJavaCrashes()
    {
        // Runs on every onResume that finds the permissions granted; the native check runs once,
        // in onCreate.
        registerHockeyAppCrashHandler(HockeyAppCrashManager.CRASH_MANAGER_JAVA);
    }

    private void checkForHockeyAppNativeCrashes()
    {
        registerHockeyAppCrashHandler(HockeyAppCrashManager.CRASH_MANAGER_NATIVE);
    }

    /**
     * Returns the first .stacktrace file in the crash directory together with its modification
     * time in seconds. An empty name with 0 means the path is unset or the directory is missing,
     * and null means no stacktrace file was found. "First" is whatever File.list returns first,
     * which is not sorted.
     */
    private SimpleEntry<String, Integer> getJavaCrash()
    {
        SimpleEntry<String, Integer> fileToUpload = null;
        if(Constants.FILES_PATH != null)
        {
            Log.d(TAG, "Looking for exceptions in: " + Constants.FILES_PATH);

            File dir = new File(Constants.FILES_PATH + "/");

            // Nothing to look for if the files folder doesn't exist
            if (!dir.exists())
            {
                return new SimpleEntry<String, Integer>("", 0);
            }

            // Filter for ".stacktrace" files
            // First one is returned anyway
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name)
                {
                    return name.endsWith(".stacktrace");
                }
            };
            String[] list = dir.list(filter);

            for (String file : list)
            {
                if (fileToUpload == null)
                {
                    File fileStackTrace = new File(Constants.FILES_PATH + "/" + file);
                    if (fileStackTrace != null && fileStackTrace.exists())
                    {
                        // lastModified is in milliseconds, so dividing by 1000 and casting gives
                        // whole seconds: 90500 ms becomes 90.
                        return new SimpleEntry<String, Integer>(file, (int)(fileStackTrace.lastModified() / 1000));
                    }
                }
            }
        }
        else
        {
            Log.d(TAG, "Can't search for exception as file path is null.");
            fileToUpload = new SimpleEntry<String, Integer>("", 0);
        }
        return fileToUpload;
    }


    private enum HockeyAppCrashManager { CRASH_MANAGER_JAVA, CRASH_MANAGER_NATIVE }
    @SuppressWarnings("deprecation")
    private void registerHockeyAppCrashHandler(HockeyAppCrashManager crashManagerType)
    {
        // Does nothing unless the ID has the expected length, matching the check in onCreate.
        if( currentHockeyAppID.length() == HOCKEYAPP_ID_LENGTH )
        {
            switch( crashManagerType )
            {
                case CRASH_MANAGER_JAVA:
                    // Crashes upload without asking the user. When new ones are found, the name of
                    // the first stacktrace up to its first dot becomes the crash id passed to
                    // setCrash.
                    CrashManager.register(this, currentHockeyAppID, new CrashManagerListener()
                    {
                        @Override
                        public boolean shouldAutoUploadCrashes()
                        {
                            return true;
                        }

                        @Override
                        public void onNewCrashesFound()
                        {
                            SimpleEntry<String, Integer> fileToUpload = getJavaCrash();
                            if (fileToUpload != null && fileToUpload.getKey().length() > 0)
                            {
                                String crashFileName = fileToUpload.getKey();
                                int crashTime = fileToUpload.getValue();
                                String crashId = "";

                                // A name such as abc.stacktrace gives the crash id abc, and a name
                                // without a dot is skipped.
                                int i = crashFileName.indexOf(".");
                                if (i != -1)
                                {
                                    crashId = crashFileName.substring(0, i);
                                    setCrash(crashId, Constants.CRASH_IDENTIFIER != null ? Constants.CRASH_IDENTIFIER : "", crashTime);
                                }
                            }
                        }
                    });
                    break;
                case CRASH_MANAGER_NATIVE:
                    // Hockey.handleDumpFiles processes the native dump files, and the file name
                    // and time it returns become a crash id in the same way as for Java crashes.
                    SimpleEntry<String, Integer> fileToUpload = Hockey.handleDumpFiles(this, currentHockeyAppID);
                    if (fileToUpload.getKey().length() > 0)
                    {
                        String crashFileName = fileToUpload.getKey();
                        int crashTime = fileToUpload.getValue();
                        String crashId = "";

                        int i = crashFileName.indexOf(".");
                        if (i != -1)
                        {
                            crashId = crashFileName.substring(0, i);
                            setCrash(crashId, Constants.CRASH_IDENTIFIER != null ? Constants.CRASH_IDENTIFIER : "", crashTime);
                        }
                    }
                    // Fallthrough intentional
                default:
                    break;
            }
        }
    }

    // ============================================
    // NATIVE HANDLER
    // ============================================

    public static native void setupBreakpad(String path);
    /**
     * These native entry points live in the libraries loaded in onCreate, so none of them can be
     * called before those loadLibrary calls.
     */
    public static native String getHockeyAppId();
    static native void setCrash(String crashId, String crashIdentifier, int timestamp);
    static native void onFocusChanged(boolean hasFocus);
    public static native void openURL(String url);
    static native void pruneMemory(boolean isUiThread);
    
    // ============================================
    // EXPANSION HANDLING
    // ============================================
    private void setState(int newState) {
        // Skips the update when the same state repeats; the text is the downloader library's
        // string resource for that state.
        if (mState != newState) {
            mState = newState;
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
       }
    }
    
    private void setButtonPausedState(boolean paused) {
        // Records the flag that the pause button toggles on, and labels the button Resume while
        // paused and Pause otherwise.
        mStatePaused = paused;
        mPauseButton.setText(paused ? R.string.text_button_resume : R.string.text_button_pause);
    }
    
    private void initializeDownloadUI()
    {
        // Creates the client stub bound to APKExpansionService and swaps the content to the
        // downloader layout; the state and progress callbacks use the views found here.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
                APKExpansionService.class);
        setContentView(R.layout.downloader);

        mPB = findViewById(R.id.progressBar);
        mStatusText = findViewById(R.id.statusText);
        mProgressFraction = findViewById(R.id.progressAsFraction);
        mProgressPercent = findViewById(R.id.progressAsPercentage);
        mAverageSpeed = findViewById(R.id.progressAverageSpeed);
        mTimeRemaining = findViewById(R.id.progressTimeRemaining);
        mDashboard = findViewById(R.id.downloaderDashboard);
        mCellMessage = findViewById(R.id.approveCellular);
        mPauseButton = findViewById(R.id.pauseButton);
        mWiFiSettingsButton = findViewById(R.id.wifiSettingsButton);

        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRemoteService != null)
                {
                    if (mStatePaused)
                        mRemoteService.requestContinueDownload();
                    else
                        mRemoteService.requestPauseDownload();
                }
                // The label flips right away, even with no service connected; the next state
                // callback sets it again from the real state.
                setButtonPausedState(!mStatePaused);
            }
        });

        mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        mResumeOverCellularButton = findViewById(R.id.resumeOverCellular);
        mResumeOverCellularButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View view) {
                if (mRemoteService != null) {
                    // Allows downloading over cellular and resumes, then hides the prompt without
                    // waiting for the service to answer.
                    mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                    mRemoteService.requestContinueDownload();
                }
                mCellMessage.setVisibility(View.GONE);
            }
        });
    }
    
    /**
     * True only when OBB use is enabled and the expansion directory does not exist yet. A
     * NameNotFoundException while resolving the path is printed and gives false.
     */
    public boolean shouldTryExpansionDownload() {
    	if (com.evrevel.client.Application.useOBB) {
            try {
            	File expansionDirectory = new File(Helper.getAPKExpansionPath());
                
                if(!expansionDirectory.exists())
                	return true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
    	}
        return false;
    }
    
    /**
     * Returns true only when the download service reports work to do, after switching to the
     * download UI. It returns false when OBB is off, the directory exists, the path cannot be
     * resolved or no download is required.
     */
    public boolean startExpansionDownloader() {
    	if (com.evrevel.client.Application.useOBB) {
            File expansionDirectory;
            try {
            	expansionDirectory = new File(Helper.getAPKExpansionPath());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return false;
            }
                
            if(!expansionDirectory.exists())
            {
                try {
                    // Build an Intent to start this activity from the Notification
                    Intent launchIntent = this.getIntent();
                    // The notification's relaunch intent copies the launch action and categories,
                    // with NEW_TASK and CLEAR_TOP set so it returns to this activity instead of
                    // stacking another copy on top.
                    Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());
                    intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                    if (launchIntent.getCategories() != null) {
                        for (String category : launchIntent.getCategories()) {
                            intentToLaunchThisActivityFromNotification.addCategory(category);
                        }
                    }
                 
                    // Build PendingIntent used to open this activity from
                    // Notification
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            this, 0, intentToLaunchThisActivityFromNotification,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    
                    // Request to start the download
                    int startResult = DownloaderClientMarshaller
                            .startDownloadServiceIfRequired(this, pendingIntent,
                                    APKExpansionService.class);
                 
                    // Any result other than NO_DOWNLOAD_REQUIRED means the service has work to do,
                    // so the progress UI is shown.
                    if(startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
                    {
                        // The DownloaderService has started downloading the files,
                        // show progress
                        initializeDownloadUI();
                        return true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "Cannot find own package! MAYDAY!");
                    e.printStackTrace();
                }
            }
    	}
        
        return false;
    }
    
    @Override
    public void onServiceConnected(Messenger messenger)
    {
        // Builds the command proxy and gives the service this client's messenger, so that state
        // and progress callbacks can reach this activity.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(messenger);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState)
    {
        // Each state decides whether the dashboard and the cellular prompt show, whether the bar
        // is indeterminate and how the pause button is labelled. Idle, paused-by-request, roaming
        // and SD card states keep the dashboard visible, while failed and cellular-permission
        // states hide it.
        setState(newState);
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused;
        boolean indeterminate;
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                showDashboard = true;
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused = false;
                showDashboard = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                paused = true;
                showDashboard = false;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellMessage = true;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                indeterminate = false;
                break;

            // The stub is disconnected and dropped, so onResume and onStop stop connecting to the
            // service. onAppReactivation is called directly because onResume ran before the view
            // existed.
            case IDownloaderClient.STATE_COMPLETED:
                if (mDownloaderClientStub != null)
                    mDownloaderClientStub.disconnect(this);
                mDownloaderClientStub = null;

                // All permissions are checked again here, because onCreate marked the others as
                // granted on the download path without asking.
                populateRequiredPermissionStates(false);
                if (!requiredPermissionsGranted()) {
                    requestRequiredPermissions();
                } else {
                    onCreateView();
                    onAppReactivation();
                }
                return;
            default:
                paused = true;
                indeterminate = true;
                showDashboard = true;
        }
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        // Visibility is written only when it changes.
        if (mDashboard.getVisibility() != newDashboardVisibility) {
            mDashboard.setVisibility(newDashboardVisibility);
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessage.getVisibility() != cellMessageVisibility) {
            mCellMessage.setVisibility(cellMessageVisibility);
        }

        mPB.setIndeterminate(indeterminate);
        setButtonPausedState(paused);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        mAverageSpeed.setText(getString(com.wb.shadowofwar.R.string.kilobytes_per_second,
                Helpers.getSpeedString(progress.mCurrentSpeed)));
        mTimeRemaining.setText(getString(com.wb.shadowofwar.R.string.time_remaining,
                Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // Shifting by 8 divides both values by 256 before the int cast, which keeps the ratio
        // while fitting byte counts above Integer.MAX_VALUE: 3,221,225,472 bytes becomes
        // 12,582,912.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
        // The percentage uses the full long values: 1,610,612,736 * 100 / 3,221,225,472 = 50.
        mProgressPercent.setText(Long.toString(progress.mOverallProgress
                * 100 /
                progress.mOverallTotal) + "%");
        mProgressFraction.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress,
                        progress.mOverallTotal));
    }

    // ============================================
    // Runnable
    // ============================================

	@Override
	public void run()
	{
		// One overlay refresh, re-posted every 16 ms on mainLayout until onPause removes it. The
		// extraction view is dropped once its refresh returns false and is not refreshed again.
		loadingView.refresh();

		if (this.extractingView != null && !this.extractingView.refresh())
			this.extractingView = null;
		
		mainLayout.postDelayed(this, 16);
	}

	// ============================================
    // This method executes a Runnable on the UI thread.
    // ============================================

    public static void executeOnUiThread(Runnable runnable)
	{
		// Runs inline when already on the UI thread, so the work is done before this call returns;
		// otherwise it is queued through the static instance.
		if (Helper.isUiThread())
		{
			runnable.run();
		}
		else
		{
			Activity.instance.runOnUiThread(runnable);
		}
	}


	private boolean mCancelValidation;
}
