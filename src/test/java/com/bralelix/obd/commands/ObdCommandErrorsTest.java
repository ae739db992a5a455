/*
 * Feeds error replies through ObdCommandDecodingTest.run and checks which exception class each
 * command raises. assertRaises requires the exact class, not a subclass, so the mapping from reply
 * text to exception stays fixed. The last test shows that a reply cut off before the prompt still
 * decodes.
 */
package com.bralelix.obd.commands;

import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.commands.control.TroubleCodesObdCommand;
import com.bralelix.obd.commands.engine.EngineRPMObdCommand;
import com.bralelix.obd.commands.engine.SpeedObdCommand;
import com.bralelix.obd.commands.engine.SupportedPidsObdCommand;
import com.bralelix.obd.commands.exceptions.AnswerDataErrorException;
import com.bralelix.obd.commands.exceptions.BusInitException;
import com.bralelix.obd.commands.exceptions.MisunderstoodCommandException;
import com.bralelix.obd.commands.exceptions.NoDataException;
import com.bralelix.obd.commands.exceptions.NonNumericResponseException;
import com.bralelix.obd.commands.exceptions.StoppedException;
import com.bralelix.obd.commands.exceptions.UnableToConnectException;
import com.bralelix.obd.commands.protocol.ObdEcuEngineOnly;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.bralelix.obd.commands.ObdCommandDecodingTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The adapter's error replies raise the exceptions GeneralOBDService tells apart.
 */
@RunWith(ObdTestRunner.class)
public class ObdCommandErrorsTest {

	private static void assertRaises(Class<? extends RuntimeException> expected, ObdCommand command,
			String reply) throws Exception {
		try {
			run(command, reply);
			// fail throws an AssertionError, which is not a RuntimeException, so it passes through
			// the catch below.
			fail(reply + " raised nothing");
		} catch (RuntimeException e) {
			// The reply is used as the message, so a mismatch shows which reply went wrong.
			assertEquals(reply, expected, e.getClass());
		}
	}

	@Test
	public void errorRepliesRaiseTheirExceptions() throws Exception {
		assertRaises(NoDataException.class, new EngineRPMObdCommand(), "01 0C\rNO DATA\r\r>");
		// the trouble-code commands read the reply without its spaces
		assertRaises(NoDataException.class, new TroubleCodesObdCommand(), "07\rNO DATA\r\r>");
		assertRaises(MisunderstoodCommandException.class, new ObdEcuEngineOnly(), "AT CRA 7E8\r?\r\r>");
		assertRaises(UnableToConnectException.class, new SupportedPidsObdCommand(),
				"01 00\rSEARCHING...\rUNABLE TO CONNECT\r\r>");
		assertRaises(BusInitException.class, new SpeedObdCommand(), "01 0D\rBUS INIT: ...ERROR\r\r>");
		assertRaises(StoppedException.class, new SpeedObdCommand(), "01 0D\rSTOPPED\r\r>");
		// 7F marks a negative response, and a reply in that form raises AnswerDataErrorException
		// instead of being decoded.
		assertRaises(AnswerDataErrorException.class, new EngineRPMObdCommand(), "01 0C\r7F 01 12\r\r>");
		// OK is not hex data, so parsing it as a number fails.
		assertRaises(NonNumericResponseException.class, new SpeedObdCommand(), "01 0D\rOK\r\r>");
	}

	@Test
	public void readingStopsAtTheEndOfTheStream() throws Exception {
		SpeedObdCommand speed = new SpeedObdCommand();
		// There is no closing '>' prompt, so reading ends at the end of the stream, and 0x3C still
		// decodes to 60 km/h.
		run(speed, "01 0D\r41 0D 3C\r");
		assertEquals(60, speed.getMetricSpeed());
	}
}
