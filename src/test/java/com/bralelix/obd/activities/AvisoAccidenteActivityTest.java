/*
 * Drives the crash-alert screen under Robolectric. Each test raises a crash broadcast on a freshly
 * built PrincipalActivity, takes the AvisoAccidenteActivity intent that screen launched, and
 * builds the alert screen from that intent. The main looper only advances when the test idles it,
 * so the countdown and the texts fire only when a test moves virtual time forward. setUp must run
 * first: it starts the stub server, logs in, clears the SMS record and stores two contacts. The
 * assertions read the shadow SmsManager, the counter view, the fragment manager and the receivers
 * registered with the application.
 */
package com.bralelix.obd.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.R;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.models.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 14: a crash reported by the OBD service reaches the main screen, which opens the crash
 * screen with the last position; after its 30 s countdown every emergency contact gets an SMS
 * (Robolectric's SmsManager keeps the last one sent: the one to the last contact).
 */
@RunWith(ObdTestRunner.class)
public class AvisoAccidenteActivityTest {

	/**
	 * The order matters. The SMS record is cleared before any contact exists, so any message seen
	 * later comes from the activity under test. Contacts are inserted in array order, and the
	 * expected destination in the first test is the second entry's number.
	 */
	@Before
	public void setUp() {
		TestSupport.startServer();
		TestSupport.logIn("ana@correo.es", "secreto1");
		sms().clearLastSentTextMessageParams();
		for (String[] person : new String[][] {{"Luis", "600111222"}, {"Marta", "600333444"}}) {
			Contact contact = new Contact();
			contact.setName(person[0]);
			contact.setNumber(person[1]);
			GlobalData.databaseStorage.insertContact(contact);
		}
	}

	/**
	 * Robolectric records texts on this shadow instead of sending them, so a test can read what
	 * would have gone out.
	 */
	private static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	/**
	 * Returns null when nothing has been recorded since the last clear. Otherwise it joins
	 * destination and body with a single space, the form the tests compare against.
	 */
	private static String lastSms() {
		ShadowSmsManager.TextSmsParams last = sms().getLastSentTextMessageParams();
		return last == null ? null : last.getDestinationAddress() + " " + last.getText();
	}

	private static Intent crashOnTheMainScreen() {
		// The local broadcast below uses the action and type extra for a crash. idleMainLooper
		// delivers it before TestSupport.startedActivity reads which activity the main screen
		// launched.
		PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
		LocalBroadcastManager.getInstance(principal).sendBroadcast(new Intent("ctc_bluetoothservice_broadcast")
				.putExtra("type_broadcast", "ctc_crash_broadcast"));
		ShadowLooper.idleMainLooper();
		return TestSupport.startedActivity(AvisoAccidenteActivity.class);
	}

	@Test
	public void crashTextsThePositionToTheContactsAfterTheCountdown() {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// The fix is registered before crashOnTheMainScreen runs, so whichever step reads the last
		// known GPS location finds these coordinates. The expected message repeats them: latitude
		// 40.4168, longitude -3.7038.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.4168);
		fix.setLongitude(-3.7038);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		AvisoAccidenteActivity crash = Robolectric.buildActivity(AvisoAccidenteActivity.class, crashOnTheMainScreen())
				.setup().get();
		// 25 s of virtual time is short of the countdown, so nothing has been recorded yet. The
		// next 10 s bring the total to 35 s, past the countdown, so the counter reads 0 and the
		// texts are recorded.
		ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
		assertNull(lastSms());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals("0", ((TextView) crash.findViewById(R.id.avs_acc_tv_counter)).getText().toString());
		assertEquals("600333444 Posible accidente, necesito ayuda. Mi posición: "
				+ "https://www.google.es/maps?q=40.4168,-3.7038 Lat: 40.4168 Lng: -3.7038", lastSms());
	}

	@Test
	public void withoutAFixThePositionIsZeroAndTheButtonCancelsTheMessages() {
		Intent crash = crashOnTheMainScreen();
		Robolectric.buildActivity(AvisoAccidenteActivity.class, crash).setup();
		// No fix is registered in this test, so after 35 s the message carries 0.0 for both
		// coordinates.
		ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS);
		assertTrue(lastSms().endsWith("maps?q=0.0,0.0 Lat: 0.0 Lng: 0.0"));

		// The same intent is reused for a second alert screen. Clearing the record first means any
		// text seen afterwards comes from that screen.
		sms().clearLastSentTextMessageParams();
		ActivityController<AvisoAccidenteActivity> cancelled = Robolectric.buildActivity(AvisoAccidenteActivity.class,
				crash).setup();
		// Clicking the no-call button must finish the activity. Destroying it before the clock
		// advances 35 s checks that nothing scheduled by it still sends.
		cancelled.get().findViewById(R.id.button_colision_no_call).performClick();
		assertTrue(cancelled.get().isFinishing());
		cancelled.pause().stop().destroy();
		ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS);
		assertNull(lastSms());
	}

	@Test
	public void theResultOfEachMessageShowsOnePopup() {
		AvisoAccidenteActivity crash = Robolectric.buildActivity(AvisoAccidenteActivity.class, crashOnTheMainScreen())
				.setup().get();
		ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS);
		// the phone reports each message sent, to the activity that registered for it (as Android does)
		BroadcastReceiver sent = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("sent")).get(0);
		// Two reports, one per contact, are delivered straight to the receiver. Idling then runs
		// the fragment transaction so the popup can be found by its tag.
		sent.onReceive(crash, new Intent("sent"));
		sent.onReceive(crash, new Intent("sent"));
		ShadowLooper.idleMainLooper();
		assertNotNull(crash.getSupportFragmentManager().findFragmentByTag("Error Popup Aviso Accidente"));
	}

	@Test
	public void turningTheScreenOffAndOnAfterTheMessagesSendsThemNoMore() {
		ActivityController<AvisoAccidenteActivity> crash = Robolectric.buildActivity(AvisoAccidenteActivity.class,
				crashOnTheMainScreen()).setup();
		ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS);
		sms().clearLastSentTextMessageParams();
		// Stopping and restarting replays onRestart, onStart and onResume. With the record
		// cleared, a null after another 35 s means resuming neither restarted the countdown nor
		// sent again.
		crash.pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS);
		assertNull(lastSms());
	}
}
