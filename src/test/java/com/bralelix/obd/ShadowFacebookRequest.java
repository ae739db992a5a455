/*
 * Replaces the SDK's static connection factory under Robolectric. The @Implementation method runs
 * in place of Request.createConnection, opens the URL and sets the same two headers.
 * isInAndroidSdk = false marks Request as a library class rather than a framework one.
 */
package com.bralelix.obd;

import com.facebook.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test-side fix for the Facebook SDK on the JVM: its Request.createConnection(URL) always sets
 * chunked streaming mode, and the JVM's HttpURLConnection then fails every GET (Android's does not).
 * This opens the connection the same way, without the chunked mode. Registered with
 * @Config(shadows = ShadowFacebookRequest.class) by the tests that run the SDK's requests.
 */
@Implements(value = Request.class, isInAndroidSdk = false)
public class ShadowFacebookRequest {

	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException {
		// The cast holds for http and https URLs, and no streaming mode is set on the connection.
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// The user agent is fetched by reflection from Request itself, so the header matches the
		// one the SDK would build.
		connection.setRequestProperty("User-Agent", (String) ReflectionHelpers.callStaticMethod(Request.class, "getUserAgent"));
		// Locale.toString gives forms such as en_US, with an underscore.
		connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		return connection;
	}
}
