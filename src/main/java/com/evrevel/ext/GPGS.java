/*
 * Bridges native game code to Google Play Games sign-in, achievements and leaderboards through one
 * eagerly created instance that every static entry point acts on. A persisted count of dismissed
 * sign-in prompts decides whether a failed connection may start the sign-in UI by itself.
 * Connection failures are resolved by launching a resolution activity or error dialog whose result
 * comes back through onActivityResult. A UI request made while signed out is kept as a pending
 * callback and run on the next connection, before native code is told of it.
 */
package com.evrevel.ext;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.evrevel.client.Application;
import com.evrevel.igl.Activity;
import com.evrevel.igl.Helper;

public class GPGS
		implements GoogleApiClient.ConnectionCallbacks
					, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Singleton that every static method reads and writes; the platform callbacks are registered
	 * on this same object, so they share its flags.
	 */
	private static GPGS instance = new GPGS();

	private static final String TAG = GPGS.class.getSimpleName();

	// Request codes we use when invoking an external activity
	private static final int REQUEST_CODE_SIGN_IN = 9001;
	private static final int REQUEST_CODE_ACHIEVEMENTS = 9002;
	private static final int REQUEST_CODE_LEADERBOARDS = 9003;

	/**
	 * Equal to the Android activity result codes, so responseCode can be compared directly.
	 */
	public static final int RESULT_CANCELED = 0;
	public static final int RESULT_OK = -1;

	/**
	 * With a limit of 1, one dismissal turns automatic sign-in off: a count of 0 gives 0 < 1 (auto
	 * on), and after one cancel 1 < 1 is false.
	 */
	private static final int MAX_CANCELS = 1;
	/**
	 * Network and internal errors reconnect at most this many times; numRetries is set back to
	 * zero only by reset.
	 */
	private static final int MAX_RETRIES = 3;

	private static final String PREF_KEY_TIMES_DISMISSED = "times_dismissed";

	private static final String PREFS_NAME = "GPGS";

	private GoogleApiClient apiClient;
	private int numRetries;
	private int numTimesDismissedLogin;
	/**
	 * True while a resolution activity or dialog is showing, so further failures are ignored until
	 * its result arrives or preferences are reloaded.
	 */
	private boolean isResolvingConnectionFailure = false;
	private boolean shouldAutoStartSignInFlow;
	private boolean signInClicked = false;
	/**
	 * Set only through onStart's forceConnect and never cleared, so once native code passes true,
	 * automatic resolution stays allowed for the process.
	 */
	private boolean isFinishedFTUE = false;
	private SignInCallback signInCallback;

	//
	// lifecycle
	//

	public static void onCreate() {
		// Builds the client only once, so repeated onCreate calls keep the same client;
		// Activity.instance must already exist because it supplies the context and popup view.
		if (instance.apiClient == null ) {
			instance.apiClient = new GoogleApiClient.Builder(Activity.instance)
										.addConnectionCallbacks(instance)
										.addOnConnectionFailedListener(instance)
										.addApi(Games.API)
										.addScope(Games.SCOPE_GAMES)
										.setViewForPopups(Activity.instance.findViewById(android.R.id.content))
										.build();
			instance.loadSharedPreferences();
		}
	}

	public static void onStart(boolean forceConnect) {
		Helper.Log(TAG, ".onStart(fromNative = " + forceConnect + ")");
		// OR-assignment keeps an earlier true even when a later call passes false.
		instance.isFinishedFTUE |= forceConnect;
		// Reloading also clears isResolvingConnectionFailure, so a resolution left open when the
		// app stopped cannot block failure handling after restart.
		instance.loadSharedPreferences();
		if (instance.apiClient != null) {
			Helper.Log(TAG, ".onStart:reconnecting");
			instance.apiClient.reconnect();
		}	
	}

	public static void onStop() {
		Helper.Log(TAG, ".onStop");
		if (instance.isConnected()) {
			Helper.Log(TAG, ".onStop:disconnecting");
			try {
				instance.apiClient.disconnect();
			} catch (Exception ex) {
				Helper.Log(TAG, ex.getMessage());
			}
		}
		// Runs even when not connected, so the dismissal count is stored on every stop.
		instance.saveSharedPreferences();
	}

	private boolean isConnected() {
		return (apiClient != null && apiClient.isConnected());
	}
	
	private boolean canShowActivity() {
		return (isConnected() && Activity.instance != null);
	}

	private void loadSharedPreferences() {
		SharedPreferences pref = Application.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		numTimesDismissedLogin = pref.getInt(PREF_KEY_TIMES_DISMISSED, 0 /* default */);
		isResolvingConnectionFailure = false;
		// Derived from the persisted count on each load, not stored itself.
		shouldAutoStartSignInFlow = numTimesDismissedLogin < MAX_CANCELS;
	}

	private void saveSharedPreferences() {
		// Recomputed here so the in-memory flag follows every change to the count before it is
		// written.
		shouldAutoStartSignInFlow = numTimesDismissedLogin < MAX_CANCELS;
		SharedPreferences pref = Application.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putInt(PREF_KEY_TIMES_DISMISSED, numTimesDismissedLogin);
		// apply() writes in the background; the in-memory fields are already current for the rest
		// of this class.
		e.apply();
	}

	//
	// callbacks
	//

	// native
	static native void onConnected();
	/**
	 * Static native hooks; the zero-argument onConnected is distinct from the platform's
	 * onConnected(Bundle) override.
	 */
	static native void onDisconnected();

	/**
	 * Holds one pending UI action; a new request replaces the old one.
	 */
	private interface SignInCallback {
		void run();
	}

	//
	// connection
	//

	public static void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Set for every result before any branch, including request codes this class does not
		// handle.
		Activity.instance.m_blockSplashScreen = true;
		if(requestCode == REQUEST_CODE_SIGN_IN) {
			// Both flags are cleared first so that the next connection failure can be resolved
			// again.
			instance.signInClicked = false;
			instance.isResolvingConnectionFailure = false;
			if (responseCode == RESULT_OK) {
				if (instance.apiClient != null) {
					instance.apiClient.connect();
				}
			} else {
				switch(responseCode) {
					case RESULT_CANCELED: {
						// A cancel counts as one dismissal and is persisted, which with
						// MAX_CANCELS of 1 stops the automatic prompt.
						instance.numTimesDismissedLogin++;
						instance.saveSharedPreferences();
					}
					return;
					case 10002: { // games sign-in failed
						GoogleApiAvailability.getInstance().getErrorDialog(Activity.instance, ConnectionResult.SIGN_IN_FAILED, requestCode).show();
					}
					break;
					// These listed codes, like 10002 after its dialog, fall through to disabling
					// automatic sign-in; codes not listed return with no change.
					case 10001:
					case 10003:
					case 10004:
					case 10005:
					case 10006:
					case 10007:
					case 10008:
						break;
					default:
						return;
				}
				// any games failure code stops the automatic sign-in flow
				instance.numTimesDismissedLogin = MAX_CANCELS;
				instance.saveSharedPreferences();
			}
		} else if ((requestCode == REQUEST_CODE_ACHIEVEMENTS || requestCode == REQUEST_CODE_LEADERBOARDS)
					&& responseCode == 10001) {
			// reconnect required: the user signed out from the games UI
			disConnect(true);
		}
	}

	// return true if user presumably did not click Cancel.
	private boolean resolveConnectionFailure(ConnectionResult connectionResult, int errorRequestCodeType) {
		// The result becomes isResolvingConnectionFailure in onConnectionFailed, so true means
		// further failures are ignored until the resolution reports back.
		boolean success = true;
		if (connectionResult.hasResolution()) { // this problem can be fixed. try to do so.
			Helper.Log(TAG,".resolveConnectionFailure() connectionResult.hasResolution() == true");
			success = startResolutionForResult(connectionResult, errorRequestCodeType);
		} else {
			int err = connectionResult.getErrorCode();
			Helper.Log(TAG,".resolveConnectionFailure() ERROR: " + err);
			switch (err) {
				case ConnectionResult.SERVICE_MISSING:
				case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				case ConnectionResult.SERVICE_DISABLED:
					GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
					// Passing the request code makes the dialog's result return through
					// onActivityResult like the sign-in flow.
					Dialog dialog = googleAPI.getErrorDialog(Activity.instance, err, errorRequestCodeType);
					dialog.show();
					return success;
				case ConnectionResult.NETWORK_ERROR:
				case ConnectionResult.INTERNAL_ERROR:
					// Each retry returns true; with MAX_RETRIES 3, the fourth network failure
					// finds numRetries 3, skips the retry and falls into the unrecoverable path.
					if (instance.apiClient != null && instance.numRetries < MAX_RETRIES) {
						instance.numRetries++;
						instance.apiClient.connect(); // we might get lucky.
						return success;
					}
					// intentional cascade
				default:
					break;
			}
			// anything else => not recoverable.
			instance.numTimesDismissedLogin = MAX_CANCELS;
			instance.saveSharedPreferences();
			success = false;
		}
		return success;
	}

	/** Starts a resolution for result. */
	private boolean startResolutionForResult(ConnectionResult result, int errorRequestCodeType) {
		// Returns true only when the resolution activity was actually launched.
		boolean success = false;
		try {
			result.startResolutionForResult(Activity.instance, errorRequestCodeType);
			Helper.Log(TAG,".startResolutionForResult()");
			success = true;
		} catch (IntentSender.SendIntentException e) {
			Helper.Log(TAG,".startResolutionForResult() Intent was cancelled");
			// The intent was canceled before it was sent.  Return to the default
			// state and attempt to reconnect.
			if (apiClient != null)
				apiClient.connect();
		}
		return success;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Helper.Log(TAG, ".onConnected()");
		// The callback runs before native code hears of the connection, so a pending UI request
		// opens first, once: it is cleared after it has run.
		if (signInCallback != null) {
			Helper.Log(TAG, ".onConnected() calling signInCallback.run()");
			signInCallback.run();
			signInCallback = null;
		}
		// Resolves to the static native method, not back to this override.
		onConnected();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Attempt to reconnect
		if (apiClient != null) {
			Helper.Log(TAG, ".onConnectionSuspended:reconnecting");
			try {
				// Exceptions from reconnect are swallowed so native code is still told of the
				// disconnection.
				apiClient.reconnect();
			} catch (Exception ex) {}
		}
		onDisconnected();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Helper.Log(TAG, ".onConnectionFailed() called, result: " + connectionResult);
		if (isResolvingConnectionFailure) {
			Helper.Log(TAG, ".onConnectionFailed() ignoring connection failure; already resolving.");
			return;
		}

		// A failure is resolved only after native code has passed forceConnect, and only when the
		// user asked to sign in or automatic sign-in is still allowed.
		if (isFinishedFTUE && (signInClicked || shouldAutoStartSignInFlow)) {
			Helper.Log(TAG, ".onConnectionFailed() attempting to resolve connection failure...");
			// Both triggers are cleared before resolving, so one request leads to at most one
			// resolution attempt.
			shouldAutoStartSignInFlow = false;
			signInClicked = false;
			isResolvingConnectionFailure = resolveConnectionFailure(connectionResult, REQUEST_CODE_SIGN_IN);
		}
	}

	public static void signIn () {
		if (instance.apiClient != null ) {
			instance.signInClicked = true;
			// Drops any pending UI request; the show methods set their callback after calling
			// this, and reversing that order would lose it.
			instance.signInCallback = null;
			instance.apiClient.connect();
		}
	}

	public static void signOut () {
		disConnect(true);
	}

	/**
	 * With playSignOutState false the client is only disconnected; true also signs the player out
	 * of games.
	 */
	private static void disConnect (boolean playSignOutState) {
		if (instance.isConnected()) {
			try {
				// sign out only during a full disconnection.
				if (playSignOutState) {
					if (instance.numTimesDismissedLogin < MAX_CANCELS) {
						// Raising the count to the limit keeps an explicit sign-out from being
						// followed by an automatic prompt.
						instance.numTimesDismissedLogin = MAX_CANCELS;
						instance.saveSharedPreferences();
					}
					Games.signOut(instance.apiClient);
				}
				instance.apiClient.disconnect();
			} catch (Exception ex) {}
		}
		instance.signInClicked = false;
		// Native code is notified even when no connection existed.
		onDisconnected();
	}

	@SuppressWarnings("unused")
	public static void showAchievements () {
		if (instance.canShowActivity()) {
			// Clears a stale request so it cannot fire on a later connection.
			instance.signInCallback = null;
			try {
				Activity.instance.startActivityForResult(Games.Achievements.getAchievementsIntent(instance.apiClient), REQUEST_CODE_ACHIEVEMENTS);
			} catch (Exception e) {}
		} else {
			// The callback stays pending until it runs on a connection or a later signIn or show
			// call replaces it.
			signIn();
			instance.signInCallback = new SignInCallback () {
				@Override
				public void run () {
					try {
						Activity.instance.startActivityForResult(Games.Achievements.getAchievementsIntent(instance.apiClient), REQUEST_CODE_ACHIEVEMENTS);
					} catch (Exception e) {}
				}
			};
		}
	}

	@SuppressWarnings("unused")
	public static void showLeaderboards () {
		if (instance.canShowActivity()) {
			instance.signInCallback = null;
			try {
				Activity.instance.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(instance.apiClient), REQUEST_CODE_LEADERBOARDS);
			} catch (Exception e) {}
		} else {
			signIn();
			instance.signInCallback = new SignInCallback () {
				@Override
				public void run () {
					try {
						Activity.instance.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(instance.apiClient), REQUEST_CODE_LEADERBOARDS);
					} catch (Exception e) {}
				}
			};
		}
	}

	@SuppressWarnings("unused")
	public static void showLeaderboardsForId (final String leaderboardId) {
		if (instance.canShowActivity() ) {
			instance.signInCallback = null;
			try {
				Activity.instance.startActivityForResult( Games.Leaderboards.getLeaderboardIntent( instance.apiClient, leaderboardId ), REQUEST_CODE_LEADERBOARDS );
			} catch(Exception e) {}
		} else {
			signIn ();
			instance.signInCallback = new SignInCallback () {
				@Override
				public void run () {
					try {
						Activity.instance.startActivityForResult( Games.Leaderboards.getLeaderboardIntent( instance.apiClient, leaderboardId ), REQUEST_CODE_LEADERBOARDS );
					} catch(Exception e) {}
				}
			};
		}
	}

	@SuppressWarnings("unused")
	public static void achievementIncrement (String achievementId, int inc) {
		// Calls made while disconnected are dropped, not queued; the same holds for the other
		// submit methods below.
		if (instance.isConnected()) {
			try {
				Games.Achievements.increment(instance.apiClient, achievementId, inc);
			} catch (Exception e) {}
		}
	}

	@SuppressWarnings("unused")
	public static void achievementSetSteps (String achievementId, int steps) {
		if (instance.isConnected()) {
			try {
				Games.Achievements.setSteps(instance.apiClient, achievementId, steps);
			} catch (Exception e) {}
		}
	}

	@SuppressWarnings("unused")
	public static void achievementUnlock (String achievementId) {
		if (instance.isConnected()) {
			try {
				Games.Achievements.unlock(instance.apiClient, achievementId);
			} catch (Exception e) {}
		}
	}

	@SuppressWarnings("unused")
	public static void leaderboardSubmitScore (String leaderboardId, long score) {
		if (instance.isConnected()) {
			try {
				Games.Leaderboards.submitScore(instance.apiClient, leaderboardId, score);
			} catch (Exception e) {}
		}
	}

	@SuppressWarnings("unused")
	public static void leaderboardSubmitScoreWithTag (String leaderboardId, long score, String scoreTag) {
		if (instance.isConnected()) {
			try {
				Games.Leaderboards.submitScore(instance.apiClient, leaderboardId, score, scoreTag);
			} catch (Exception e) {}
		}
	}

	static private final String achievements = "achievements";
	static private final String scores = "scores";

	private static void reset(String keyBase) {
		// make sure we are signed out
		signOut();

		// reset
		if(instance != null) {
			instance.numRetries = 0;
			instance.numTimesDismissedLogin = 0;
			instance.saveSharedPreferences();
		}
	}
	public static void resetAchievements()
	{
		reset(achievements);
	}
	public static void resetLeaderboards()
	{
		reset(scores);
	}
}
