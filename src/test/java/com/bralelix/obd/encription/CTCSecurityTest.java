/*
 * Rebuilds the backend's acceptance rule for CTCSecurity tokens. A token is a time in seconds, a
 * dot, then the lowercase hex HMAC-SHA256 of that time. It passes only within 300 seconds of the
 * checker's clock. The test then alters each part in turn to show the rule rejects it.
 */
package com.bralelix.obd.encription;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bralelix.obd.ObdTestRunner;

import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ObdTestRunner.class)
public class CTCSecurityTest {

    /** The backend's check: the MAC of the time under the app secret, and a time near its clock. */
    private static boolean accepted(String token, long nowSeconds) throws Exception {
        int dot = token.indexOf('.');
        String time = token.substring(0, dot);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("bralelix-obd-sec".getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(time.getBytes("UTF-8"))) {
            // Masking with 0xff stops negative bytes from sign-extending, so every byte yields
            // exactly two hex digits.
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString().equals(token.substring(dot + 1))
                && Math.abs(nowSeconds - Long.parseLong(time)) <= 300;
    }

    @Test
    public void tokenIsAcceptedOnlyAsMadeAndWhileFresh() throws Exception {
        // no generateCipher() first: services started by alarms never pass through the splash
        String token = CTCSecurity.generateToken();
        long now = System.currentTimeMillis() / 1000;
        assertTrue(token, accepted(token, now));
        // Generating a token is enough to leave the class initialised, with no earlier setup call.
        assertTrue(CTCSecurity.isInit());

        String time = token.substring(0, token.indexOf('.'));
        String mac = token.substring(token.indexOf('.') + 1);
        // A time one second later is still fresh but no longer matches the MAC. Changing the first
        // hex digit breaks the MAC. 301 seconds is one past the allowed window.
        assertFalse(accepted((Long.parseLong(time) + 1) + "." + mac, now));
        assertFalse(accepted(time + "." + (mac.charAt(0) == '0' ? '1' : '0') + mac.substring(1), now));
        assertFalse(accepted(token, now + 301));
    }
}
