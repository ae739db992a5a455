/*
 * Sends the adapter-check broadcast with Bluetooth devices registered over time, then reads back
 * the stored MAC address, the stored name and the services started. The first check must skip a
 * device of an unrecognised name and take the second. A later check must keep that choice even
 * with another adapter in range. The picker screen lists all paired devices, and clicking one must
 * overwrite the stored adapter and finish the screen.
 */
package com.bralelix.obd.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.R;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.activities.BluetoothTest;
import com.bralelix.obd.obdservices.iCar3VGATEService;
import com.bralelix.obd.stubs.elm327.Elm327;
import com.bralelix.obd.stubs.elm327.SimulatedCar;
import com.bralelix.obd.stubs.elm327.StandInBluetooth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: the adapter-check alarm starts a discovery; the first adapter of a known family found is
 * stored and its service started by its name, and afterwards only that adapter is taken. The
 * BluetoothTest screen stores the paired device the user picks.
 */
@RunWith(ObdTestRunner.class)
public class AdapterDiscoveryTest {

	private static final String VGATE = "00:1D:A5:00:00:01";
	private static final String ELM = "00:1D:A5:68:98:8B";

	@Test
	public void checkAlarmStoresTheAdapterFoundAndStartsItsService() throws Exception {
		TestSupport.startServer();
		Context app = RuntimeEnvironment.getApplication();
		// Every registered device shares this one adapter object, so only the name and address
		// tell them apart.
		Elm327 adapter = new Elm327(new SimulatedCar(0, 0));
		StandInBluetooth.register("Auriculares", "00:11:22:33:44:55", adapter);
		StandInBluetooth.register("V-LINK", VGATE, adapter);
		app.sendBroadcast(new Intent("ctc_obd_checkobdavailable"));
		// The receiver runs on the main looper, and idling it delivers the broadcast before the
		// stored values are read.
		ShadowLooper.idleMainLooper();
		assertEquals(VGATE, GlobalData.databaseStorage.getStringConfigParameter("macaddress"));
		assertEquals("V-LINK", GlobalData.databaseStorage.getStringConfigParameter("obdname"));
		assertEquals(iCar3VGATEService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService().getComponent().getClassName());

		// another adapter in range later is not taken while the stored one is
		StandInBluetooth.register("OBDII", ELM, adapter);
		app.sendBroadcast(new Intent("ctc_obd_checkobdavailable"));
		ShadowLooper.idleMainLooper();
		assertEquals(VGATE, GlobalData.databaseStorage.getStringConfigParameter("macaddress"));
		// The stored adapter's service is started again, exactly once: the queue is empty after
		// it, so the adapter added later started nothing.
		assertEquals(iCar3VGATEService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// the test screen lists the paired devices; the one picked is stored
		BluetoothTest screen = Robolectric.buildActivity(BluetoothTest.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listview);
		// Three entries: every device registered above, the one with the unrecognised name
		// included.
		assertEquals(3, list.getAdapter().getCount());
		// Positions are searched by address because the test does not fix the list order.
		for (int k = 0; k < 3; k++) {
			if (ELM.equals(((BluetoothDevice) list.getAdapter().getItem(k)).getAddress())) {
				shadowOf(list).performItemClick(k);
			}
		}
		assertEquals(ELM, GlobalData.databaseStorage.getStringConfigParameter("macaddress"));
		assertEquals("OBDII", GlobalData.databaseStorage.getStringConfigParameter("obdname"));
		assertTrue(screen.isFinishing());
	}
}
