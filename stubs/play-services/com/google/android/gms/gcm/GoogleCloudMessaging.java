/*
 * Stand-in for Google Cloud Messaging (play-services-gcm, old API), which is not served. Written for
 * this project from its callers: register makes the registration id here, from the package and the
 * sender ids, as Google's servers are not reached; getMessageType reads the "message_type" extra of a
 * received message, which plain messages lack.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		return context.getPackageName() + ":" + TextUtils.join(",", senderIds);
	}

	/**
	 * Any intent counts, its action unchecked; Play services gives null for an intent that is not
	 * a received message.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
