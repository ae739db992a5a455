/*
 * Builds time-stamped HMAC-SHA256 tokens with one static Mac, created by generateCipher or lazily
 * by the first generateToken. Every method locks on the class because a Mac keeps state between
 * calls and must not be used by two threads at once.
 */
package com.bralelix.obd.encription;

import com.bralelix.obd.files.FileLog;

import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The "sec" value every request to the backend carries: "<epochSeconds>.<hex MAC>", the MAC being
 * HMAC-SHA256 of the seconds text under the app secret. The backend accepts it while its clock is
 * within a few minutes of that time (else its code 4 answer: wait and retry).
 */
public class CTCSecurity {

	private static final String ALGORITHM = "HmacSHA256";
	private static final String SECRET = "bralelix-obd-sec";

	private static Mac mac;

	public static synchronized boolean isInit() {
		return mac != null;
	}

	/**
	 * Sets up the MAC; on failure it stays uninitialised (logged).
	 */
	public static synchronized void generateCipher() {
		try {
			Mac m = Mac.getInstance(ALGORITHM);
			// The key is the UTF-8 bytes of SECRET; mac is set only after init succeeds, so a
			// failure never leaves a half-made Mac.
			m.init(new SecretKeySpec(SECRET.getBytes("UTF-8"), ALGORITHM));
			mac = m;
		} catch (Exception e) {
			FileLog.writeFile("CTCSecurity: cannot init " + ALGORITHM + ": " + e);
		}
	}

	/**
	 * A fresh token for the current second; initialises first when needed. Null only when the MAC
	 * cannot be made, and then no request should be sent.
	 */
	public static synchronized String generateToken() {
		if (mac == null) {
			generateCipher();
			if (mac == null) {
				return null;
			}
		}
		try {
			// Whole seconds: 1234567890123 ms becomes the text "1234567890", and this same text is
			// both signed and sent.
			String time = String.valueOf(System.currentTimeMillis() / 1000);
			// doFinal also resets the Mac, so the next token starts clean.
			byte[] code = mac.doFinal(time.getBytes("UTF-8"));
			StringBuilder token = new StringBuilder(time).append('.');
			for (byte b : code) {
				// Masking gives 0 to 255, so each byte prints as two lowercase digits; the 32-byte
				// MAC yields 64 characters.
				token.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return token.toString();
		} catch (Exception e) {
			FileLog.writeFile("CTCSecurity: cannot make token: " + e);
			return null;
		}
	}
}
