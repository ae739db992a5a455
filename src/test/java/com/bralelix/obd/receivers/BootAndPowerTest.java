/*
 * Boots the app by broadcast and checks the two repeating alarms it schedules. It then opens the
 * logged-in main screen and toggles the charger. Each charger broadcast must update the stored
 * ispowerconnected flag, and connecting must also keep the main screen's window on.
 */
package com.bralelix.obd.receivers;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.activities.PrincipalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 28: after boot the location and adapter-check alarms are set; plugging and unplugging the
 * charger is stored as the power state (which picks GPS accuracy) while the dashboard runs.
 */
@RunWith(ObdTestRunner.class)
public class BootAndPowerTest {

	@Test
	public void bootSetsTheAlarmsAndTheChargerStateIsStored() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		Map<String, Long> intervals = new HashMap<String, Long>();
		// Alarms are keyed by their intent's action, so two alarms with one action would collapse
		// into one entry. The size check therefore proves two distinct actions, not a count of
		// alarms.
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			intervals.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm.interval);
		}
		assertEquals(2, intervals.size());
		// Intervals are in milliseconds: 300000 is five minutes for location, 60000 is one minute
		// for the adapter check.
		assertEquals(300000L, (long) intervals.get("ctc_obd_getlocation"));
		assertEquals(60000L, (long) intervals.get("ctc_obd_checkobdavailable"));

		TestSupport.startServer();
		TestSupport.logIn("ana@mail.example", "secreto1");
		PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		ShadowLooper.idleMainLooper();
		assertEquals(1, GlobalData.databaseStorage.getConfigParameter("ispowerconnected"));
		// Tested with a bit mask because the window carries other flags as well.
		assertTrue((principal.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		ShadowLooper.idleMainLooper();
		assertEquals(0, GlobalData.databaseStorage.getConfigParameter("ispowerconnected"));
	}
}
