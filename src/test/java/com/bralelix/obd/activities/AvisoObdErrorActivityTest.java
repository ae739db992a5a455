/*
 * Walks the trouble-code screen through one scenario. Codes stored locally and a broadcast on the
 * main screen lead to AvisoObdErrorActivity, which fetches each description from the stub server,
 * pages through the codes with the next button, and deletes them after a confirmation dialog.
 * Descriptions arrive asynchronously, so the test polls the description view instead of idling
 * once. The final checks read the local store and the title.
 */
package com.bralelix.obd.activities;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.R;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 16: trouble codes read from the car (table dtc_data) are shown one by one, each with its
 * description from the server, after the OBD service's broadcast reaches the main screen; "delete"
 * clears them.
 */
@RunWith(ObdTestRunner.class)
public class AvisoObdErrorActivityTest {

	/**
	 * Reads a view's current text. It throws ClassCastException if the id does not belong to a
	 * TextView.
	 */
	private static String text(AvisoObdErrorActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void troubleCodesAreListedWithTheirDescriptionsAndDeleted() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("ana@correo.es", "secreto1");
		ArrayList<String> codes = new ArrayList<String>(Arrays.asList("P0075", "U0001"));
		// The codes are stored before the broadcast, so the screen lists, and later clears, these
		// same two entries.
		GlobalData.databaseStorage.insertArrayDTCDataWithoutUpdate(codes, true);

		PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
		LocalBroadcastManager.getInstance(principal).sendBroadcast(new Intent("ctc_bluetoothservice_broadcast")
				.putExtra("type_broadcast", "ctc_obderror_broadcast").putStringArrayListExtra("fault", codes));
		ShadowLooper.idleMainLooper();
		final AvisoObdErrorActivity screen = Robolectric.buildActivity(AvisoObdErrorActivity.class,
				TestSupport.startedActivity(AvisoObdErrorActivity.class)).setup().get();

		// Polls until the first description has arrived. Only then are the title and date checked
		// for the first code.
		TestSupport.waitFor(() -> text(screen, R.id.ErrorObd_descripcion).startsWith("Circuito"));
		assertEquals("Error:\n#P0075", text(screen, R.id.ErrorObd_txt_title));
		assertEquals("Circuito de control del solenoide de la válvula de admisión (banco 1)",
				text(screen, R.id.ErrorObd_descripcion));
		// The expected date is today's, formatted as day/month/year.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(screen, R.id.ErrorObd_txt_date));

		// the server knows no description for the second code
		screen.findViewById(R.id.ErrorObd_next_btn).performClick();
		TestSupport.waitFor(() -> text(screen, R.id.ErrorObd_descripcion).equals("No hay descripción para este código."));
		assertEquals("Error:\n#U0001", text(screen, R.id.ErrorObd_txt_title));
		// On the last code the next button is made INVISIBLE, which keeps its layout space, not
		// GONE.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.ErrorObd_next_btn).getVisibility());
		// containsAll ignores the order of the two lookups and any other requests in the log.
		assertTrue(StubServer.requests().containsAll(Arrays.asList("GET /api/obd_codes/P0075", "GET /api/obd_codes/U0001")));

		screen.findViewById(R.id.ErrorObd_btn_delete).performClick();
		ShadowLooper.idleMainLooper();
		// Delete only opens a question dialog; idling commits it so the tag lookup finds it.
		// Accepting inside that dialog is what clears the table and sets the empty-state title.
		DialogFragment question = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Question fragment");
		question.getDialog().findViewById(R.id.btn_question_aceptar).performClick();
		assertTrue(GlobalData.databaseStorage.getListDTCData().isEmpty());
		assertEquals("Sin averías", text(screen, R.id.ErrorObd_txt_title));
	}
}
