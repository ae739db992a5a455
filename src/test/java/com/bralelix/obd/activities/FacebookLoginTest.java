/*
 * Tests the Facebook path of the login screen. Building LoginRegisterActivity makes the SDK's
 * active session, and each test opens that session with a token registered on the stub server,
 * which the activity then exchanges for a customer account. One test follows a success through to
 * the tutorial and the stored login flags. The other gives a profile without e-mail and expects a
 * closed session, no progress dialog left showing, and no login. tearDown clears the active
 * session so it cannot carry over into the next test.
 */
package com.bralelix.obd.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.ShadowFacebookRequest;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.storage.LocalStorage;
import com.bralelix.obd.stubs.server.StubServer;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Facebook's login screens are not here: the session the app made is opened with a token Facebook gave. */
@RunWith(ObdTestRunner.class)
@Config(shadows = ShadowFacebookRequest.class)
public class FacebookLoginTest {

	@After
	public void tearDown() {
		Session.setActiveSession(null);
	}

	@Test
	public void facebookSessionLogsTheUserInOnTheServer() throws Exception {
		TestSupport.startServer();
		LocalStorage.setString("first_execution", "true");
		StubServer.addFacebookUser("fb-token-1", "1001", "eva@mail.example", "Eva", "Ruiz", "female");
		Robolectric.buildActivity(LoginRegisterActivity.class).setup();
		// Sixty days in milliseconds: 60 × 86,400,000 = 5,184,000,000. That exceeds the int range,
		// which is why the literal is a long.
		Date expires = new Date(System.currentTimeMillis() + 60L * 86400000);
		// The token string must match the one registered on the stub server, or the user lookup
		// finds no one.
		Session.getActiveSession().open(AccessToken.createFromExistingAccessToken("fb-token-1", expires, null,
				AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList("email")), null);

		Intent next = TestSupport.waitForStartedActivity();
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
		Map<String, Object> customer = StubServer.customers().get(0);
		assertEquals("eva@mail.example", customer.get("email"));
		assertEquals("1001", customer.get("fb_uid"));
		assertEquals(customer.get("api_key"), GlobalData.databaseStorage.getStringConfigParameter("api_key"));
		assertTrue(GlobalData.databaseStorage.getBooleanConfigParameter("isuserlogged"));
		assertTrue(LocalStorage.getBoolean("isUserLoggedFb"));
		// The expiry is stored in seconds: the millisecond time divided by 1000, with the
		// remainder dropped.
		assertEquals(expires.getTime() / 1000, LocalStorage.getLong("FbExpireDate"));
	}

	@Test
	public void facebookAccountGivingNoEmailEndsTheLoginWithoutAWaitingSpinner() throws Exception {
		TestSupport.startServer();
		LocalStorage.setString("first_execution", "true");
		StubServer.addFacebookUser("fb-token-2", "1002", null, "Eva", "Ruiz", "female");
		Robolectric.buildActivity(LoginRegisterActivity.class).setup();
		Date expires = new Date(System.currentTimeMillis() + 60L * 86400000);
		Session.getActiveSession().open(AccessToken.createFromExistingAccessToken("fb-token-2", expires, null,
				AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList("email")), null);

		// A closed session is the sign that the missing e-mail ended the login.
		TestSupport.waitFor(() -> Session.getActiveSession().isClosed());
		// Passes whether no dialog was ever created or the latest one has been dismissed.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(GlobalData.databaseStorage.getBooleanConfigParameter("isuserlogged"));
	}
}
