/*
 * Feeds recorded ELM327 replies to command objects through in-memory streams and checks both the
 * bytes each command sent and the values it decoded. ObdCommandErrorsTest reuses run. The values
 * follow the standard OBD-II formulas, so the hex in each reply can be traced by hand. The VIN
 * test relies on the static ObdProtocol state being set from a protocol reply first.
 */
package com.bralelix.obd.commands;

import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.commands.control.DtcNumberObdCommand;
import com.bralelix.obd.commands.control.StoredTroubleCodesObdCommand;
import com.bralelix.obd.commands.control.TroubleCodesObdCommand;
import com.bralelix.obd.commands.control.VinObdCommand;
import com.bralelix.obd.commands.engine.EngineRPMObdCommand;
import com.bralelix.obd.commands.engine.SpeedObdCommand;
import com.bralelix.obd.commands.engine.SupportedPidsObdCommand;
import com.bralelix.obd.commands.engine.TimeRunMilOn;
import com.bralelix.obd.commands.engine.TimeSinceDtcCleared;
import com.bralelix.obd.commands.pressure.MassAirFlow;
import com.bralelix.obd.commands.protocol.AskProtocolObdCommand;
import com.bralelix.obd.commands.protocol.ObdResetCommand;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * Answers recorded as an ELM327 with echo on sends them (CR line ends, '>' prompt), decoded
 * for the values the OBD route uses.
 */
@RunWith(ObdTestRunner.class)
public class ObdCommandDecodingTest {

	/**
	 * Runs the command against the reply and returns the bytes it sent.
	 */
	static String run(ObdCommand command, String reply) throws Exception {
		// ISO-8859-1 maps each char to one byte and back, so the reply and the sent command
		// round-trip unchanged.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		command.run(new ByteArrayInputStream(reply.getBytes("ISO-8859-1")), out);
		return out.toString("ISO-8859-1");
	}

	@Test
	public void liveValues() throws Exception {
		EngineRPMObdCommand rpm = new EngineRPMObdCommand(false);
		// The bytes 1A F8 give (26 * 256 + 248) / 4 = 1726 rpm.
		assertEquals("01 0C\r", run(rpm, "01 0C\r41 0C 1A F8\r\r>"));
		assertEquals(1726, rpm.getRPM());
		assertEquals("1726", rpm.getFormattedResult());

		SpeedObdCommand speed = new SpeedObdCommand();
		// The single byte 0x50 gives 80 km/h.
		run(speed, "01 0D\r41 0D 50\r\r>");
		assertEquals(80, speed.getMetricSpeed());

		MassAirFlow maf = new MassAirFlow();
		// The bytes 01 F4 make 500, which divided by 100 gives 5.0 g/s.
		run(maf, "01 10\r41 10 01 F4\r\r>");
		assertEquals(5.0f, maf.getValue(), 0.001f);
	}

	@Test
	public void timesInMinutes() throws Exception {
		TimeRunMilOn milOn = new TimeRunMilOn();
		// Both time commands read two bytes as one count of minutes: 01 2C is 300 and 02 00 is
		// 512.
		run(milOn, "01 4D\r41 4D 01 2C\r\r>");
		assertEquals(300f, milOn.getValue(), 0.001f);

		TimeSinceDtcCleared sinceCleared = new TimeSinceDtcCleared();
		run(sinceCleared, "01 4E\r41 4E 02 00\r\r>");
		assertEquals(512f, sinceCleared.getValue(), 0.001f);
	}

	@Test
	public void adapterSetupAnswers() throws Exception {
		ObdResetCommand reset = new ObdResetCommand();
		// The echo and blank lines of the reset reply are dropped, leaving the adapter's identity
		// line as the result.
		assertEquals("AT Z\r", run(reset, "AT Z\r\r\rELM327 v1.5\r\r>"));
		assertEquals("ELM327 v1.5", reset.getFormattedResult());

		AskProtocolObdCommand protocol = new AskProtocolObdCommand();
		run(protocol, "AT DP\rAUTO, ISO 15765-4 (CAN 11/500)\r\r>");
		// The result keeps the AUTO prefix, so the protocol name is the part after the comma.
		assertEquals("ISO 15765-4 (CAN 11/500)", protocol.getResult().split(", ")[1]);

		// first 0100 of a route: echo, SEARCHING... and one ECU line
		SupportedPidsObdCommand pids = new SupportedPidsObdCommand();
		// The SEARCHING... line is skipped and the result is the ECU line.
		assertEquals("01 00\r", run(pids, "01 00\rSEARCHING...\r41 00 BE 3E B8 11\r\r>"));
		assertEquals(3, pids.getNumEcus());
		assertEquals("41 00 BE 3E B8 11", pids.getResult());
	}

	@Test
	public void troubleCodes() throws Exception {
		DtcNumberObdCommand count = new DtcNumberObdCommand();
		run(count, "01 01\r41 01 81 07 65 04\r\r>");
		// The top bit of 0x81 is the warning-lamp flag and the other seven bits are the count, 1.
		assertEquals(1, count.getCodeCount());

		TroubleCodesObdCommand pending = new TroubleCodesObdCommand();
		// After 47 comes the code count, then two bytes per code. In 01 33 the top two bits are
		// zero, which gives the P prefix and P0133.
		assertEquals("07\r", run(pending, "07\r47 01 01 33\r\r>"));
		assertEquals(Arrays.asList("P0133"), pending.getDtcList());

		StoredTroubleCodesObdCommand stored = new StoredTroubleCodesObdCommand();
		// The stored reply counts two codes, 01 33 and 02 20.
		assertEquals("03\r", run(stored, "03\r43 02 01 33 02 20\r\r>"));
		assertEquals(Arrays.asList("P0133", "P0220"), stored.getDtcList());
	}

	@Test
	public void vinOverCan() throws Exception {
		// the route reads the protocol first, and the VIN layout follows it
		AskProtocolObdCommand protocol = new AskProtocolObdCommand();
		run(protocol, "AT DP\rAUTO, ISO 15765-4 (CAN 11/500)\r\r>");
		// ObdProtocol.protocol is a static field, so the CAN protocol set here stays in place for
		// later commands in the same run.
		ObdProtocol.protocol = protocol.getResult().split(", ")[1];
		ObdProtocol.processProtocol();

		VinObdCommand vin = new VinObdCommand();
		// 014 is a hexadecimal byte count, 20: the 49 02 01 header plus 17 VIN characters, spread
		// over the numbered frames.
		assertEquals("09 02\r", run(vin, "09 02\r014\r0: 49 02 01 31 44 34\r"
				+ "1: 47 50 30 30 52 35 35\r2: 42 31 32 33 34 35 36\r\r>"));
		// The character bytes are ASCII, with 31 giving '1' and 44 giving 'D'.
		assertEquals("1D4GP00R55B123456", vin.getVin());
	}
}
