/*
 * Checks, under an English locale, that opening the main screen shows the voice-file download
 * dialog. The dialog must fetch every file the helper lists for that language, then go away
 * together with its polling timer. A second test closes the dialog through its accept button and
 * expects the same cleanup. Both tests wait until polling() finds no timer thread left alive.
 */
package com.bralelix.obd.dialogs;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.R;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.activities.PrincipalActivity;
import com.bralelix.obd.helpers.AudioHelper;
import com.bralelix.obd.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 13: on a device whose language has no voice files yet (English here), the
 * main screen downloads them from the server into AudioHelper's folder and the dialog closes.
 */
@RunWith(ObdTestRunner.class)
@Config(qualifiers = "en")
public class DownloadSpeedCameraAudiosDialogTest {

	/**
	 * Fragment tag under which the main screen adds the download dialog.
	 */
	private static final String TAG = "Download audio file for speed cameras";

	@Test
	public void mainScreenDownloadsTheVoiceFilesOfTheDeviceLanguage() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("ana@correo.es", "secreto1");
		final AudioHelper audio = new AudioHelper();
		// The files must be absent before the screen opens, or the download would never be
		// exercised.
		assertFalse(audio.isAudioInstalled("en"));

		PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
		final FragmentManager fragments = principal.getSupportFragmentManager();
		assertTrue(((DialogFragment) fragments.findFragmentByTag(TAG)).getDialog().isShowing());

		// Waits for all three conditions together, since the files can be complete before the
		// dialog is dismissed and its timer has stopped.
		TestSupport.waitFor(() -> audio.isAudioInstalled("en") && fragments.findFragmentByTag(TAG) == null && !polling());
		List<String> expected = new ArrayList<String>();
		for (String name : audio.getAudioFileNames()) {
			expected.add("GET /api/radar_audios/en/" + name);
			assertTrue(new File(audio.getAudioFilesDefaultBasePahtByLang("en"), name).length() > 0);
		}
		List<String> asked = new ArrayList<String>();
		// Keeps only the audio requests, so login and other calls are ignored. The comparison then
		// demands one GET per file name, in the helper's order, with no repeats.
		for (String request : StubServer.requests()) {
			if (request.contains("radar_audios")) {
				asked.add(request);
			}
		}
		assertEquals(expected, asked);
	}

	@Test
	public void acceptClosesTheDialogAndItsPollingEnds() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("ana@correo.es", "secreto1");
		PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
		final FragmentManager fragments = principal.getSupportFragmentManager();
		((DialogFragment) fragments.findFragmentByTag(TAG)).getView().findViewById(R.id.btn_popup_info_aceptar).performClick();

		TestSupport.waitFor(() -> fragments.findFragmentByTag(TAG) == null && !polling());
	}

	/** Whether the thread of a java.util.Timer, the dialog's check for installed files, is alive. */
	private static boolean polling() {
		// Scans every live thread in the JVM, so a timer thread from any source counts as polling.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Timer-")) {
				return true;
			}
		}
		return false;
	}
}
