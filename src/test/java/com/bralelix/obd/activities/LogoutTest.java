/*
 * Checks three ways the app logs a user out: the log-out preference in the settings screen, a
 * server answer refusing the api key, and an unverified account older than ten days at start-up.
 * setUp starts StubServer and logs in, so every test begins with a logged-in account whose main
 * screen schedules alarms. Each test then passes the next started intent to assertLoggedOutTo,
 * which checks the shared outcome. That outcome is: Login is opened, the logged flag and api key
 * are cleared, and no alarm is left scheduled.
 */
package com.bralelix.obd.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.R;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.storage.LocalStorage;
import com.bralelix.obd.stubs.server.StubServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Logout from settings, by the server (401) and after 10 days unverified: alarms cancelled, Login shown. */
@RunWith(ObdTestRunner.class)
public class LogoutTest {

	/**
	 * JUnit builds a new instance for each test, so these are read fresh each time; the alarm
	 * shadow is checked both before and after logout.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	@Before
	public void setUp() {
		TestSupport.startServer();
		// Every test starts logged in, which is what makes the alarm counts and the cleared api
		// key meaningful.
		TestSupport.logIn("ana@mail.example", "secreto1");
	}

	@Test
	public void logoutFromSettingsCancelsTheAlarmsAndShowsLogin() throws Exception {
		ActivityController<PrincipalActivity> principal = Robolectric.buildActivity(PrincipalActivity.class).setup();
		// While logged in, opening the main screen schedules exactly three alarms; this makes the
		// zero count checked after logout a real change.
		assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
		ListView drawer = (ListView) principal.get().findViewById(R.id.left_drawer);
		// Drawer position 3 opens the settings screen, as the next assertion proves; the same 3
		// serves as the view's index, position and id.
		drawer.performItemClick(drawer.getChildAt(3), 3, 3);
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(MisDatosActivity.class.getName(), settings.getComponent().getClassName());
		// The main screen is paused and stopped but kept, so the test can later see that the
		// logout finished it.
		principal.pause().stop();
		final PreferenceActivity misDatos = Robolectric.buildActivity(MisDatosActivity.class, settings).setup().get();
		final Preference logout = misDatos.findPreference("button_log_out_pref");
		// The click listener is only set once the profile answer has arrived, so the test waits
		// instead of calling a null listener.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return logout.getOnPreferenceClickListener() != null; // set once the profile has come
			}
		});
		logout.getOnPreferenceClickListener().onPreferenceClick(logout);
		// Runs what the click posted to the main thread, including the start of Login.
		ShadowLooper.idleMainLooper();

		assertLoggedOutTo(shadowOf(app).getNextStartedActivity());
		assertTrue(principal.get().isFinishing());
	}

	@Test
	public void unauthorizedAnswerLogsOutAndShowsLoginWithItsMessage() throws Exception {
		LocalStorage.setBoolean("is_user_verify", false);
		// An unverified account created just now is well inside the ten-day limit, so any logout
		// here can only come from the refused answer.
		LocalStorage.setString("created_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date()));
		StubServer.reset(); // the server knows the api key no more
		Robolectric.buildActivity(PrincipalActivity.class).setup();
		// The logout follows an asynchronous server reply, so this waits for the started activity
		// instead of reading it at once as the last test does.
		Intent next = TestSupport.waitForStartedActivity();
		assertLoggedOutTo(next);
		// Login is built from the very intent the logout sent, and the looper is idled so its info
		// popup has been added before it is looked up by tag.
		LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		DialogFragment popup = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("Info Popup Login");
		assertEquals(login.getString(R.string.app_logout),
				((TextView) popup.getView().findViewById(R.id.popup_error_msg_txt)).getText().toString());
	}

	@Test
	public void tenDaysUnverifiedLogsOutAtStart() {
		LocalStorage.setBoolean("is_user_verify", false);
		// Eleven days back, 11 * 86400000 ms, is one day past the ten-day limit; the L suffix
		// makes the product a long.
		LocalStorage.setString("created_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
				.format(new Date(System.currentTimeMillis() - 11L * 86400000)));
		Robolectric.buildActivity(PrincipalActivity.class).setup();
		// No wait is needed: the check runs during setup, so the intent is already recorded when
		// setup returns.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertLoggedOutTo(next);
	}

	/**
	 * A null intent here fails with a NullPointerException at getComponent rather than an
	 * assertion message.
	 */
	private void assertLoggedOutTo(Intent next) {
		assertEquals(LoginRegisterActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(GlobalData.databaseStorage.getBooleanConfigParameter("isuserlogged"));
		assertEquals("", GlobalData.databaseStorage.getStringConfigParameter("api_key"));
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}
}
