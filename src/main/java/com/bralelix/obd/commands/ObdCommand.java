/*
 * Drives one request and answer with the adapter. run writes the command, then readResult reads
 * the reply, checks it for adapter errors, turns its hex into bytes and lets the subclass decode
 * them. These steps run in that order because each works on what the one before left in rawData or
 * buffer. Subclasses give the command text, the decoding and the name. The setup commands skip the
 * byte steps and keep the answer as text.
 */
package com.bralelix.obd.commands;

import com.bralelix.obd.commands.exceptions.AnswerDataErrorException;
import com.bralelix.obd.commands.exceptions.BusInitException;
import com.bralelix.obd.commands.exceptions.MisunderstoodCommandException;
import com.bralelix.obd.commands.exceptions.NoDataException;
import com.bralelix.obd.commands.exceptions.NonNumericResponseException;
import com.bralelix.obd.commands.exceptions.ObdResponseException;
import com.bralelix.obd.commands.exceptions.StoppedException;
import com.bralelix.obd.commands.exceptions.UnableToConnectException;
import com.bralelix.obd.commands.exceptions.UnknownObdErrorException;
import com.bralelix.obd.files.FileLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Base of every command sent to the ELM327 adapter. run sends the command text and reads the
 * answer up to the '>' prompt; the adapter echoes each command, so the answer read here starts
 * with the echo line. The bytes of a mode 01 answer go to buffer with the reply header kept:
 * buffer.get(0) is 0x41, buffer.get(1) the PID, buffer.get(2) the byte A.
 */
public abstract class ObdCommand {

	protected ArrayList<Integer> buffer = null;
	protected String cmd = null;
	protected String rawData = null;
	/**
	 * False unless setValuePid is called; it is only read back through getValuePid.
	 */
	private boolean valuePid = false;

	/**
	 * @param command the text sent to the adapter, e.g. "01 0C" or "AT Z", without the CR
	 */
	public ObdCommand(String command) {
		this.cmd = command;
		this.buffer = new ArrayList<Integer>();
	}

	/**
	 * Takes the command text of any other command; the answer is not copied.
	 */
	public ObdCommand(ObdCommand other) {
		this(other.cmd);
	}

	/**
	 * Sends the command and reads, checks and decodes its answer.
	 */
	public void run(InputStream in, OutputStream out) throws IOException {
		sendCommand(out);
		readResult(in);
	}

	protected void sendCommand(OutputStream out) throws IOException {
		// The carriage return ends the command for the adapter, and flush pushes it out before the
		// answer is read.
		out.write((cmd + "\r").getBytes());
		out.flush();
	}

	protected void readResult(InputStream in) throws IOException {
		readRawData(in);
		checkForErrors();
		fillBuffer();
		performCalculations();
	}

	/**
	 * Reads until the '>' prompt or the end of the stream and keeps the last line only, so the
	 * echo and lines such as SEARCHING... are left out.
	 */
	protected void readRawData(InputStream in) throws IOException {
		StringBuilder res = new StringBuilder();
		int read;

		// A stream that ends before any '>' leaves what was read so far, possibly empty, and no
		// exception is thrown here.
		while ((read = in.read()) != -1 && (char) read != '>') {
			res.append((char) read);
		}

		rawData = res.toString().trim();
		// Example: "01 0D\r41 0D 32" keeps "41 0D 32". With no line break, both lastIndexOf calls
		// give -1, so index 0 is used and the whole text stays.
		rawData = rawData.substring(Math.max(rawData.lastIndexOf('\r'), rawData.lastIndexOf('\n')) + 1).trim();

		FileLog.writeFile("[OBD General] ==> RawData " + cmd + " ==> " + rawData);
	}

	/**
	 * An error text in the answer throws its exception; a line starting with 7F (negative
	 * answer of the car) throws AnswerDataErrorException. BUS INIT goes before the generic
	 * ERROR, which its text also holds.
	 */
	protected void checkForErrors() {
		// New instances are made on every call. Order matters, because the first error whose text
		// is found in rawData is the one thrown.
		ObdResponseException[] errors = new ObdResponseException[] {
				new UnableToConnectException(),
				new BusInitException(),
				new MisunderstoodCommandException(),
				new NoDataException(),
				new StoppedException(),
				new UnknownObdErrorException()
		};

		for (ObdResponseException error : errors) {
			if (error.isError(rawData)) {
				throw error;
			}
		}

		// Each line is checked with its spaces removed, so "7F 01 12" is caught as well as
		// "7F0112".
		for (String line : rawData.split("[\r\n]")) {
			if (line.replaceAll("\\s", "").toUpperCase().startsWith("7F")) {
				throw new AnswerDataErrorException();
			}
		}
	}

	/**
	 * Turns the hex pairs of rawData into buffer; anything else throws
	 * NonNumericResponseException.
	 */
	protected void fillBuffer() {
		// Example: "41 0C 1A F8" becomes 410C1AF8 and then buffer [0x41, 0x0C, 0x1A, 0xF8]. An
		// empty answer or an odd number of digits fails the check below.
		String data = rawData.replaceAll("\\s", "");

		if (!data.matches("([0-9A-Fa-f]{2})+")) {
			throw new NonNumericResponseException(rawData);
		}

		// The buffer is cleared only after the check passes, so a rejected answer leaves the bytes
		// of the previous run in place.
		buffer.clear();
		for (int i = 0; i < data.length(); i += 2) {
			buffer.add(Integer.decode("0x" + data.substring(i, i + 2)));
		}
	}

	protected abstract void performCalculations();

	/**
	 * The answer as read: the last line, or the whole reply where readRawData is overridden.
	 * Null before the command has run.
	 */
	public String getResult() {
		return rawData;
	}

	/**
	 * The decoded value as a bare number, no unit; it must not throw before the command ran.
	 */
	public abstract String getFormattedResult();

	public abstract String getName();

	public String getCodeCommand() {
		return cmd;
	}

	/**
	 * True stores the answer as a PID row of the route.
	 */
	public void setValuePid(boolean valuePid) {
		this.valuePid = valuePid;
	}

	public boolean getValuePid() {
		return valuePid;
	}
}
