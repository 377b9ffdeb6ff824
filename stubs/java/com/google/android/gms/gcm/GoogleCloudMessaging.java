// Stand-in for Google Play services: GCM registration tokens and message types.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();

	public static GoogleCloudMessaging getInstance(Context context) {
		return instance;
	}

	/** A new token for the sender on every call. */
	public String register(String senderId) throws IOException {
		return senderId + ":" + UUID.randomUUID();
	}

	/** "gcm" for a received message unless it names another type; null for other intents. */
	public String getMessageType(Intent intent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) return null;
		String type = intent.getStringExtra("message_type");
		return type != null ? type : "gcm";
	}
}
