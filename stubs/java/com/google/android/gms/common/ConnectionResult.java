// Stand-in for Google Play services: a failed connection and the screen that may resolve it.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int NETWORK_ERROR = 7;
	public static final int INTERNAL_ERROR = 8;
	public static final int SIGN_IN_FAILED = 17;

	private final int errorCode;
	private final Intent resolution;

	/**
	 * Takes a plain Intent where Play services takes a PendingIntent, and it is started with
	 * startActivityForResult instead of being sent as an IntentSender.
	 */
	public ConnectionResult(int errorCode, Intent resolution) {
		this.errorCode = errorCode;
		this.resolution = resolution;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean hasResolution() {
		return resolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (resolution != null) activity.startActivityForResult(resolution, requestCode);
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + errorCode + ", resolution=" + resolution + "}";
	}
}
