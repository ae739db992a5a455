/*
 * Imitates GCM delivery: receive builds the RECEIVE broadcast, lets the app's receiver run, checks
 * that it started GcmIntentService and runs that service with the same intent. The tests then read
 * the notification posted under GcmIntentService.NOTIFICATION_ID, the activity its content intent
 * opens, the rows stored in the database and the rows the list activities show. They also check
 * that the wake lock is released after a message.
 */
package com.bralelix.obd.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.R;
import com.bralelix.obd.activities.ListAchievementsActivity;
import com.bralelix.obd.activities.ListNoficiationsActivity;
import com.bralelix.obd.activities.SettingsJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 25: GCM messages become achievements or notifications, are notified and listed. */
@RunWith(ObdTestRunner.class)
public class PushMessagesJobTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Reads the posted notifications of the one NotificationManager that every message uses.
	 */
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/** GCM's RECEIVE broadcast with these extras, handled as the app's receiver and service do. */
	private void receive(String... extras) {
		// The category carries the package name, as GCM's broadcasts do.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// Extras come as key and value pairs; an odd count would read past the end of the array.
		for (int i = 0; i < extras.length; i += 2) {
			message.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(message);
		// Runs the receiver so that its start request is queued.
		ShadowLooper.idleMainLooper();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, service).create().startCommand(0, 1);
	}

	private static String text(Notification n) {
		// The notification's main text, where the message appears.
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void achievementAndNotificationAreStoredNotifiedAndListed() {
		// The lists show "message|date" with the date in dd/MM/yyyy form, so today's date is built
		// the same way.
		String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		// An aps payload with a code, plus msg, is stored as an achievement.
		receive("aps", "{\"alert\":\"x\",\"code\":\"1\"}", "msg", "¡100 km sin frenazos!");
		assertEquals("¡100 km sin frenazos!", text(notifications.getNotification(GcmIntentService.NOTIFICATION_ID)));
		// The notification opens the achievements list.
		assertEquals(ListAchievementsActivity.class.getName(), shadowOf(shadowOf(
				notifications.getNotification(GcmIntentService.NOTIFICATION_ID).contentIntent).getSavedIntent()).getIntentClass().getName());
		ListAchievementsActivity achievements = Robolectric.buildActivity(ListAchievementsActivity.class).setup().get();
		assertEquals(Collections.singletonList("¡100 km sin frenazos!|" + today),
				SettingsJobsTest.rows((ListView) achievements.findViewById(R.id.achievements_listview)));

		// msg_texto alone is stored as a notification, and its notification opens the
		// notifications list.
		receive("msg_texto", "Revisa la presión de los neumáticos");
		assertEquals(ListNoficiationsActivity.class.getName(), shadowOf(shadowOf(
				notifications.getNotification(GcmIntentService.NOTIFICATION_ID).contentIntent).getSavedIntent()).getIntentClass().getName());
		ListNoficiationsActivity list = Robolectric.buildActivity(ListNoficiationsActivity.class).setup().get();
		assertEquals(Collections.singletonList("Revisa la presión de los neumáticos|" + today),
				SettingsJobsTest.rows((ListView) list.findViewById(R.id.listview)));
		// The service must release its wake lock once the message is handled.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** A repeat of the newest message, an unreadable payload and GCM's own errors store nothing; old notifications go. */
	@Test
	public void messageRules() {
		// The second message repeats the first in capitals and is still not stored a second time.
		receive("aps", "{\"code\":\"2\"}", "msg_averia", "Avería en el motor");
		receive("mp_message", "AVERÍA EN EL MOTOR");
		assertEquals(1, GlobalData.databaseStorage.getNotifications().size());

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// The aps value is not valid JSON, so nothing is stored and nothing is notified.
		receive("aps", "{code:", "msg", "Nuevo logro");
		assertTrue(GlobalData.databaseStorage.getAchievements().isEmpty());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(notifications.getAllNotifications().isEmpty());

		// GCM's send_error is shown with a "Send error: " prefix but never stored, so there is
		// still one notification.
		receive("message_type", "send_error", "msg", "x");
		assertTrue(text(notifications.getNotification(GcmIntentService.NOTIFICATION_ID)).startsWith("Send error: "));
		assertEquals(1, GlobalData.databaseStorage.getNotifications().size());

		// Fully qualified to avoid the clash with android.app.Notification.
		com.bralelix.obd.models.Notification old = new com.bralelix.obd.models.Notification();
		old.setMsg("Hace un mes");
		// 33L keeps the product in long: 33 × 86400000 is 2,851,200,000, more than the largest
		// int.
		old.setDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - 33L * 86400000)));
		GlobalData.databaseStorage.insertNotification(old);
		// The 33-day-old row is inserted, but only the recent message comes back.
		assertEquals(Arrays.asList("Avería en el motor"), Arrays.asList(
				GlobalData.databaseStorage.getNotifications().get(0).getMsg()));
		assertEquals(1, GlobalData.databaseStorage.getNotifications().size());
	}
}
