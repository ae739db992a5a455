/*
 * Exercises the login and sign-up dialogs of LoginRegisterActivity against the stub server. Each
 * test gets a fresh, resumed activity from setUp. Helpers open a dialog by button and tag, type
 * into its fields, and read then dismiss a popup; signUpDialog fills the account step and waits
 * until both spinners are loaded. Server replies arrive asynchronously, so tests poll with
 * TestSupport.waitFor and idle the main looper to commit fragment transactions. Outcomes are
 * checked against the stub server's request log and records, the local config database and
 * LocalStorage.
 */
package com.bralelix.obd.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.R;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.storage.LocalStorage;
import com.bralelix.obd.stubs.server.StubServer;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(ObdTestRunner.class)
public class LoginRegisterActivityTest {

	/**
	 * Kept as a field so a test can drive lifecycle steps after setup, as the left-screen test
	 * does.
	 */
	private ActivityController<LoginRegisterActivity> controller;
	private LoginRegisterActivity activity;

	@Before
	public void setUp() {
		TestSupport.startServer();
		// Dialogs and popups are later looked up in this activity's fragment manager by tag.
		controller = Robolectric.buildActivity(LoginRegisterActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void emailLoginOnFirstRunRegistersTheDeviceThenStoresTheApiKeyAndShowsTheTutorial() throws Exception {
		Map<String, Object> customer = StubServer.addCustomer("ana@mail.example", "secreto1");
		DialogFragment dialog = openDialog(R.id.btn_login_ctc, "Login Dialog");
		type(dialog, R.id.et_login_email, "ana@mail.example");
		type(dialog, R.id.et_login_password, "secreto1");
		dialog.getView().findViewById(R.id.btn_login_aceptar).performClick();

		Intent next = TestSupport.waitForStartedActivity();
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
		// Exactly these two requests are made: device registration first, then the session.
		// toString on the list gives the bracketed form.
		assertEquals("[POST /api/mobile_customers, POST /api/session]", StubServer.requests().toString());
		assertEquals(1, StubServer.mobileCustomers().size());
		assertEquals(customer.get("api_key"), GlobalData.databaseStorage.getStringConfigParameter("api_key"));
		assertTrue(GlobalData.databaseStorage.getBooleanConfigParameter("isuserlogged"));
		assertEquals(customer.get("api_key"), LocalStorage.getString("api_key_login"));
		// first_execution ends up "true" even though this test never set it.
		assertEquals("true", LocalStorage.getString("first_execution"));
	}

	@Test
	public void signUpWithVehicleLoadsMakesAndModelsThenCreatesTheCustomer() throws Exception {
		LocalStorage.setString("first_execution", "true");
		DialogFragment dialog = signUpDialog("luis@mail.example", "secreto1");
		final Spinner models = (Spinner) dialog.getView().findViewById(R.id.modelos_spinner);
		((Spinner) dialog.getView().findViewById(R.id.marcas_spinner)).setSelection(5); // SEAT: its models are asked for
		// The model list is refilled asynchronously, so a first item from the new make shows its
		// models have arrived.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Ibiza".equals(String.valueOf(models.getItemAtPosition(0)));
			}
		});
		// Index 1 of the refilled list is picked. Idling lets the spinner's selection callback run
		// before the remaining fields are typed.
		models.setSelection(1);
		ShadowLooper.idleMainLooper();
		type(dialog, R.id.et_register_nplate, "1234 BCD");
		type(dialog, R.id.et_register_kms, "52000");
		dialog.getView().findViewById(R.id.btn_twitter_confirm_aceptar).performClick();

		assertEquals(TutorialActivity.class.getName(), TestSupport.waitForStartedActivity().getComponent().getClassName());
		// The lookup for make 1 comes from the vehicle step opening and the one for make 6 from
		// the change. containsAll ignores their order.
		assertTrue(StubServer.requests().containsAll(Arrays.asList("GET /api/car_makes",
				"GET /api/car_makes/1/car_models", "GET /api/car_makes/6/car_models", "POST /api/customers")));
		Map<String, Object> customer = StubServer.customers().get(0);
		assertEquals("luis@mail.example", customer.get("email"));
		// The plate is typed with a space and recorded without it.
		assertEquals("1234BCD", customer.get("license_plate"));
		// String.valueOf compares the stored value whatever its numeric type.
		assertEquals("62", String.valueOf(customer.get("car_model_id")));
		assertEquals("52000", String.valueOf(customer.get("current_kilometers")));
		assertEquals(customer.get("api_key"), GlobalData.databaseStorage.getStringConfigParameter("api_key"));
		// A completed sign-up also sets this conditions flag in LocalStorage.
		assertTrue(LocalStorage.getBoolean("has_agreed_037_conditions"));
	}

	@Test
	public void aModelPickedBeforeTheMakeChangesIsNotSentWithTheNewMake() throws Exception {
		LocalStorage.setString("first_execution", "true");
		DialogFragment dialog = signUpDialog("luis@mail.example", "secreto1");
		final Spinner models = (Spinner) dialog.getView().findViewById(R.id.modelos_spinner);
		models.setSelection(1); // Audi A3
		ShadowLooper.idleMainLooper();
		((Spinner) dialog.getView().findViewById(R.id.marcas_spinner)).setSelection(5); // SEAT
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Ibiza".equals(String.valueOf(models.getItemAtPosition(0)));
			}
		});
		// One more 20 ms frame lets the spinner settle its selection within the new list before
		// the click reads it.
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		dialog.getView().findViewById(R.id.btn_twitter_confirm_aceptar).performClick();

		TestSupport.waitForStartedActivity();
		assertEquals("León", String.valueOf(models.getSelectedItem())); // what the spinner shows is what is sent
		assertEquals("62", String.valueOf(StubServer.customers().get(0).get("car_model_id")));
	}

	@Test
	public void mistakesInLoginOrSignUpShowTheirMessageAndLogNoOneIn() throws Exception {
		LocalStorage.setString("first_execution", "true");
		StubServer.addCustomer("ana@mail.example", "secreto1");
		// empty field: the dialog says so, nothing is sent
		DialogFragment dialog = openDialog(R.id.btn_login_ctc, "Login Dialog");
		type(dialog, R.id.et_login_password, "secreto1");
		dialog.getView().findViewById(R.id.btn_login_aceptar).performClick();
		// popupText also dismisses the popup, so the same tag can be looked for again later.
		assertEquals(activity.getString(R.string.error_reg_no_email), popupText("Error Popup Login"));
		// wrong password: the server's 401 is told as bad credentials
		type(dialog, R.id.et_login_email, "ana@mail.example");
		type(dialog, R.id.et_login_password, "otra");
		dialog.getView().findViewById(R.id.btn_login_aceptar).performClick();
		// This popup only appears after the server answers, hence the wait.
		waitForPopup("Info Popup Login");
		assertEquals("El email o la contrase\u00f1a introducida no son correctos", popupText("Info Popup Login"));
		// taken e-mail: the server's 422 is told by field
		dialog = signUpDialog("ana@mail.example", "secreto1");
		dialog.getView().findViewById(R.id.btn_twitter_confirm_aceptar).performClick();
		waitForPopup("Info Popup Login");
		assertEquals("Error: Email ya está en uso", popupText("Info Popup Login"));

		// Exactly four requests were made: the empty-field attempt sent nothing, and the sign-up
		// loaded only the first make's models.
		assertEquals("[POST /api/session, GET /api/car_makes, GET /api/car_makes/1/car_models, POST /api/customers]",
				StubServer.requests().toString());
		// The single customer is the one added at the start, so the rejected sign-up created no
		// record.
		assertEquals(1, StubServer.customers().size());
		assertFalse(GlobalData.databaseStorage.getBooleanConfigParameter("isuserlogged"));
		// None of the three failures started another activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void anErrorAnswerForMakesOrModelsClosesTheSignUpWithItsMessage() throws Exception {
		LocalStorage.setString("first_execution", "true");
		// With the server out of service, merely opening the register dialog fails when it loads
		// makes.
		StubServer.outOfService(true);
		openDialog(R.id.btn_register_ctc, "Register Dialog");
		waitForPopup("Error Popup Login");
		assertEquals(activity.getString(R.string.no_modelo_load), popupText("Error Popup Login"));

		StubServer.outOfService(false);
		DialogFragment dialog = signUpDialog("luis@mail.example", "secreto1");
		// Out of service is switched on only after the dialog has loaded, so only the model
		// request for the new make fails.
		StubServer.outOfService(true);
		((Spinner) dialog.getView().findViewById(R.id.marcas_spinner)).setSelection(5, false); // one request
		waitForPopup("Error Popup Login");
		assertEquals(activity.getString(R.string.no_modelo_load), popupText("Error Popup Login"));
		// The error also removes the sign-up dialog itself.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("Register Dialog"));
	}

	@Test
	public void anErrorAnsweredAfterTheScreenWasLeftShowsNoPopup() throws Exception {
		LocalStorage.setString("first_execution", "true");
		StubServer.addCustomer("ana@mail.example", "secreto1");
		DialogFragment dialog = openDialog(R.id.btn_login_ctc, "Login Dialog");
		type(dialog, R.id.et_login_email, "ana@mail.example");
		type(dialog, R.id.et_login_password, "otra");
		dialog.getView().findViewById(R.id.btn_login_aceptar).performClick();
		// State is saved and the activity stopped while the wrong-password request is still
		// outstanding, so its answer arrives after the screen was left.
		controller.pause().saveInstanceState(new Bundle()).stop();
		// The latest dialog no longer showing is taken as the sign that the answer has been
		// handled.
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("Info Popup Login"));
	}

	/** The sign-up dialog with its account step filled and its vehicle step showing the makes and models loaded. */
	private DialogFragment signUpDialog(String email, String password) throws Exception {
		DialogFragment dialog = openDialog(R.id.btn_register_ctc, "Register Dialog");
		final Spinner makes = (Spinner) dialog.getView().findViewById(R.id.marcas_spinner);
		final Spinner models = (Spinner) dialog.getView().findViewById(R.id.modelos_spinner);
		type(dialog, R.id.et_register_email, email);
		type(dialog, R.id.et_register_password, password);
		type(dialog, R.id.et_register_password_confirm, password);
		dialog.getView().findViewById(R.id.btn_reg_next).performClick();
		// Polls until both adapters hold the full lists served by the stub server. Each poll
		// advances the clock by 20 ms.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // a frame: the spinners lay out and select
				return makes.getCount() == 8 && models.getCount() == 4;
			}
		});
		return dialog;
	}

	/**
	 * Idles first so a pending popup transaction is committed, and throws NullPointerException if
	 * no popup has that tag. Clicking accept and idling again removes the popup, so a later lookup
	 * of the same tag only finds a new one.
	 */
	private String popupText(String tag) {
		ShadowLooper.idleMainLooper();
		DialogFragment popup = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		String text = ((TextView) popup.getView().findViewById(R.id.popup_error_msg_txt)).getText().toString();
		popup.getView().findViewById(R.id.btn_popup_info_aceptar).performClick();
		ShadowLooper.idleMainLooper();
		return text;
	}

	/**
	 * Only presence is checked, so a popup left over with the same tag would satisfy it at once.
	 * This is why popupText dismisses each popup it reads.
	 */
	private void waitForPopup(final String tag) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
			}
		});
	}

	/**
	 * Returns null if the click added no fragment under that tag, and callers then fail on
	 * getView.
	 */
	private DialogFragment openDialog(int button, String tag) {
		activity.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * setText replaces the field's contents, so typing again overwrites rather than appends.
	 */
	private static void type(DialogFragment dialog, int id, String text) {
		((EditText) dialog.getView().findViewById(id)).setText(text);
	}
}
