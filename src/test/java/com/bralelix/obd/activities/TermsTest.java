/*
 * Checks the terms-of-use dialog that PrincipalActivity shows when the server's terms are newer
 * than the ones the logged-in user accepted. userWithNewerTerms prepares the stub server, the
 * customer record and the device state. termsShownBy then polls until the dialog is attached under
 * its tag. Accepting goes through the stub server, which writes the new version into the same
 * customer map the test holds, so the assertions read that map directly. The last test calls
 * HttpCustomerProfile on its own and records what its listener hears.
 */
package com.bralelix.obd.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.R;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.requests.HttpCustomerProfile;
import com.bralelix.obd.storage.LocalStorage;
import com.bralelix.obd.stubs.server.StubServer;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(ObdTestRunner.class)
public class TermsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void weeklyCheckShowsNewerTermsWhichCanBeReadAndAccepted() throws Exception {
		Map<String, Object> customer = userWithNewerTerms();
		final PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
		DialogFragment terms = termsShownBy(principal);
		// The dialog's terms link starts CondicionesDeUsoActivity. That intent is replayed into a
		// real activity so its text can be checked.
		terms.getView().findViewById(R.id.show_tv_terms_and_cond).performClick();
		Intent read = shadowOf(app).getNextStartedActivity();
		CondicionesDeUsoActivity text = Robolectric.buildActivity(CondicionesDeUsoActivity.class, read).setup().get();
		assertTrue(((TextView) text.findViewById(R.id.tv_cond_tv)).getText().toString().startsWith("Condiciones de uso"));

		// After acceptance the dashboard goes on to show its Bluetooth indicator, and the test
		// takes that as the sign the dialog flow has ended.
		terms.getView().findViewById(R.id.btn_continue_terms).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return principal.findViewById(R.id.principal_ic_bt_connection).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(1, customer.get("terms_version_id"));
		// The three calls are the terms check, the profile fetch and the acceptance. containsAll
		// ignores their order and any other requests.
		assertTrue(StubServer.requests().containsAll(Arrays.asList("GET /api/terms_versions/last",
				"GET /api/customer_profile", "PUT /api/customers/accept_terms")));
	}

	@Test
	public void termsShowingWhenTheScreenTurnsAreAskedAgainNotDeclined() throws Exception {
		final Map<String, Object> customer = userWithNewerTerms();
		ActivityController<PrincipalActivity> controller = Robolectric.buildActivity(PrincipalActivity.class).setup();
		termsShownBy(controller.get());
		// Recreating the activity stands in for a screen turn. The next termsShownBy must find the
		// dialog again on the new activity.
		controller.recreate(); // a decline would end the app here

		termsShownBy(controller.get()).getView().findViewById(R.id.btn_continue_terms).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls the server's record, since the accepted version is written there
				// asynchronously.
				return Integer.valueOf(1).equals(customer.get("terms_version_id"));
			}
		});
	}

	/** A logged-in user whose accepted terms are older than the server's, not checked this week; location and Bluetooth on. */
	private Map<String, Object> userWithNewerTerms() {
		TestSupport.startServer();
		Map<String, Object> customer = TestSupport.logIn("ana@mail.example", "secreto1");
		// The server's customer now holds version 0, which is older than the last terms version
		// the stub serves.
		customer.put("terms_version_id", 0);
		// Zero makes the last weekly check look long past, so opening the dashboard checks the
		// terms again.
		LocalStorage.setLong("last_time_privacity_checked", 0);
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// With both location providers and the adapter on, the first test can wait for the
		// Bluetooth indicator to show after acceptance.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		return customer;
	}

	private static DialogFragment termsShownBy(final PrincipalActivity principal) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// This tag string must match the one the dashboard uses when it shows the dialog.
				// waitFor keeps polling until the fragment is attached.
				return principal.getSupportFragmentManager().findFragmentByTag("Terms and conds fragment") != null;
			}
		});
		return (DialogFragment) principal.getSupportFragmentManager().findFragmentByTag("Terms and conds fragment");
	}

	/** A 200 without the profile is an error only: no profile-less completion follows. */
	@Test
	public void profileAnswerWithoutTheProfileIsAnErrorOnly() throws Exception {
		TestSupport.startServer();
		// The expected string is everything the listener heard, so any completion reported after
		// the error would make it longer and fail the test.
		assertEquals("[error null]", TestSupport.heard(listener -> new HttpCustomerProfile(listener, "get"),
				"https://service.example/api/terms_versions/last"));
	}
}
