/*
 * Drives SplashActivity under Robolectric's paused main looper, advancing its clock by hand to
 * check the two-second delay before it picks the next screen. Each test starts the stub server
 * first. The routing tests then log in through TestSupport or set LocalStorage keys, build a fresh
 * splash, and read where it went from the application's started-activity queue. The last test
 * writes a bare version-3 database file, so opening DatabaseStorage on it has to take the upgrade
 * path.
 */
package com.bralelix.obd.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.storage.DatabaseStorage;
import com.bralelix.obd.storage.LocalStorage;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(ObdTestRunner.class)
public class SplashActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	@Test
	public void splashRoutesAfterTwoSecondsToLoginOnFirstRunAndToPrincipalWhenLoggedIn() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// At 1900 ms nothing has started yet. The next 100 ms reaches exactly 2000 ms, when the
		// login screen is started and the splash finishes itself.
		ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(app).getNextStartedActivity());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(LoginRegisterActivity.class.getName(), nextActivity());
		assertTrue(splash.isFinishing());

		// The second splash is built after a login, so the same delay now routes to the dashboard.
		TestSupport.logIn("ana@mail.example", "secreto1");
		Robolectric.buildActivity(SplashActivity.class).setup();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(PrincipalActivity.class.getName(), nextActivity());
	}

	@Test
	public void facebookSessionWithinThreeDaysOfExpiryIsDroppedAndLoginShown() {
		TestSupport.logIn("eva@mail.example", "secreto1");
		LocalStorage.setBoolean("isUserLoggedFb", true);
		// FbExpireDate is kept in seconds, so the current time is divided down from milliseconds
		// and each day is 86400. Four days ahead keeps the session, and two days ahead drops it.
		long now = System.currentTimeMillis() / 1000;
		LocalStorage.setLong("FbExpireDate", now + 4 * 86400);
		Robolectric.buildActivity(SplashActivity.class).setup();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(PrincipalActivity.class.getName(), nextActivity());

		LocalStorage.setLong("FbExpireDate", now + 2 * 86400);
		Robolectric.buildActivity(SplashActivity.class).setup();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(LoginRegisterActivity.class.getName(), nextActivity());
		// Dropping the session clears both the database config values and the Facebook keys in
		// LocalStorage.
		assertFalse(GlobalData.databaseStorage.getBooleanConfigParameter("isuserlogged"));
		assertEquals("", GlobalData.databaseStorage.getStringConfigParameter("api_key"));
		assertFalse(LocalStorage.getBoolean("isUserLoggedFb"));
		assertEquals(0, LocalStorage.getLong("FbExpireDate"));
	}

	@Test
	public void startUpgradesADatabaseKeptFromVersion3() {
		// the tables a version-3 database has that later versions add columns to
		app.deleteDatabase("ctcdb");
		SQLiteDatabase old = app.openOrCreateDatabase("ctcdb", 0, null);
		for (String table : new String[] {"config", "route", "dtc", "pid", "event"}) {
			old.execSQL("CREATE TABLE " + table + " (id integer primary key)");
		}
		// Setting version 3 on a file whose tables hold only an id column makes the next open
		// start its upgrade from that version.
		old.setVersion(3);
		old.close();

		// as GlobalData opens it at start
		DatabaseStorage db = new DatabaseStorage(app);
		// The query runs only after DatabaseStorage has opened the file, so getting an empty list
		// back means the tables can be read after the upgrade.
		assertTrue(db.getPendingTrackList().isEmpty());
	}

	private String nextActivity() {
		// Takes and removes the next queued start, so if nothing was started this throws a
		// NullPointerException instead of returning.
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}
}
