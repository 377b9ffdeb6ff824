// Stand-in for Google Play services: connects only while the user is signed in, callbacks on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	/** The user's games sign-in: set by the sign-in screen (a test), cleared by Games.signOut. */
	public static boolean signedIn;

	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connected, connecting;
	private int attempt;

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private ConnectionCallbacks callbacks;
		private OnConnectionFailedListener failedListener;

		public Builder(Context context) {}
		/**
		 * Only the last callbacks and listener given are kept, while the library's Builder can
		 * register several.
		 */
		public Builder addConnectionCallbacks(ConnectionCallbacks c) { callbacks = c; return this; }
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) { failedListener = l; return this; }
		/**
		 * addApi, addScope and setViewForPopups ignore their argument, and the Builder drops its
		 * context, where Play services records them.
		 */
		public Builder addApi(String api) { return this; }
		public Builder addScope(String scope) { return this; }
		public Builder setViewForPopups(View view) { return this; }
		public GoogleApiClient build() { return new GoogleApiClient(this); }
	}

	private GoogleApiClient(Builder b) {
		callbacks = b.callbacks;
		failedListener = b.failedListener;
	}

	public void connect() {
		if (connected || connecting) return;
		connecting = true;
		final int a = ++attempt;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (a != attempt) return; // disconnected meanwhile
				connecting = false;
				if (signedIn) {
					connected = true;
					if (callbacks != null) callbacks.onConnected(null);
				} else if (failedListener != null) {
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
							new Intent("com.google.android.gms.games.SIGN_IN")));
				}
			}
		});
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	public void disconnect() {
		attempt++;
		connected = connecting = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
