package com.bralelix.obd.stubs.elm327;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for an ELM327 v1.5 OBD-II Bluetooth adapter (a device) plugged into a SimulatedCar,
 * reached through StandInBluetooth (one connection at a time). It reads requests ended by CR
 * (spaces and case ignored) and answers as the chip does: the request echoed (AT E0/E1), lines
 * ended by CR (AT L0/L1), the answer, an empty line and the '>' prompt, after a short delay
 * (NO DATA after the AT ST timeout). AT Z/WS/I give the version, AT DP/DPN the protocol, AT RV
 * the battery voltage, other well-formed AT commands OK. On the car's bus, ISO 15765-4 CAN
 * 11/500 with headers off and CAN formatting: the first request after a reset or AT SP with
 * automatic search prints SEARCHING...; mode 01 answers the car's PIDs; 03 and 07 its stored
 * and pending codes (one frame, count byte first); 09 02 the VIN in three frames; anything the
 * car lacks, and everything once its engine is off, NO DATA (UNABLE TO CONNECT if no search
 * succeeded yet).
 */
public class Elm327 extends StandInBluetooth.LineDevice {

	public static final String VERSION = "ELM327 v1.5";
	public static final String PROTOCOL = "ISO 15765-4 (CAN 11/500)";

	private final SimulatedCar car;
	private boolean echo;
	private boolean lineFeeds;
	private boolean automatic;
	private boolean searched;
	private int timeoutMillis;

	public Elm327(SimulatedCar car) {
		super('\r');
		this.car = car;
		reset();
	}

	private void reset() {
		echo = true;
		lineFeeds = false;
		automatic = true;
		searched = false;
		timeoutMillis = 200;
	}

	@Override
	protected byte[] answer(byte[] request) {
		String typed = new String(request, StandardCharsets.ISO_8859_1).replaceAll("[\\x00-\\x1f]", "");
		StringBuilder reply = new StringBuilder();
		String command = typed.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
		String end = lineFeeds ? "\r\n" : "\r";
		if (echo) {
			reply.append(typed).append(end);
		}
		delayMillis = 40;
		List<String> lines = command.startsWith("AT") ? at(command.substring(2)) : obd(command);
		end = lineFeeds ? "\r\n" : "\r";
		for (String line : lines) {
			reply.append(line).append(end);
		}
		reply.append(end).append('>');
		return reply.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private List<String> at(String command) {
		List<String> lines = new ArrayList<String>();
		if (command.equals("Z") || command.equals("WS")) {
			reset();
			lines.add("");
			if (command.equals("Z")) {
				lines.add("");
			}
			lines.add(VERSION);
			return lines;
		}
		if (command.equals("I")) {
			lines.add(VERSION);
		} else if (command.equals("DP")) {
			lines.add(automatic ? (searched ? "AUTO, " + PROTOCOL : "AUTO") : PROTOCOL);
		} else if (command.equals("DPN")) {
			lines.add((automatic ? "A" : "") + "6");
		} else if (command.equals("RV")) {
			lines.add(String.format(Locale.ROOT, "%.1fV", car.batteryVolts()));
		} else if (!command.matches("[A-Z@][A-Z0-9@]*")) {
			lines.add("?");
		} else {
			if (command.equals("D")) {
				reset();
			} else if (command.matches("E[01]")) {
				echo = command.endsWith("1");
			} else if (command.matches("L[01]")) {
				lineFeeds = command.endsWith("1");
			} else if (command.matches("[ST]PA?[0-9A-C]")) {
				automatic = command.charAt(2) == 'A' || command.equals("SP0") || command.equals("TP0");
				searched = false;
			} else if (command.matches("ST[0-9A-F]{2}")) {
				int timeout = Integer.parseInt(command.substring(2), 16) * 4;
				timeoutMillis = timeout == 0 ? 200 : timeout;
			}
			lines.add("OK");
		}
		return lines;
	}

	private List<String> obd(String command) {
		List<String> lines = new ArrayList<String>();
		// A request must be whole hex byte pairs here, so an empty line and a request with one
		// trailing response-count digit such as 010C1 both get ?, whereas the real chip repeats
		// the previous command on a bare carriage return and accepts that digit.
		if (!command.matches("([0-9A-F]{2})+")) {
			lines.add("?");
			return lines;
		}
		if (automatic && !searched) {
			lines.add("SEARCHING...");
			delayMillis += 1500;
		}
		if (!car.isOn()) {
			lines.add(searched ? "NO DATA" : "UNABLE TO CONNECT");
			delayMillis += timeoutMillis;
			return lines;
		}
		searched = true;
		int mode = Integer.parseInt(command.substring(0, 2), 16);
		int[] data = null;
		if (mode == 0x01 && command.length() == 4) {
			int pid = Integer.parseInt(command.substring(2), 16);
			int[] values = car.data(pid);
			if (values != null) {
				data = new int[values.length + 2];
				data[0] = 0x41;
				data[1] = pid;
				System.arraycopy(values, 0, data, 2, values.length);
			}
		} else if ((mode == 0x03 || mode == 0x07) && command.length() == 2) {
			List<String> codes = mode == 0x03 ? SimulatedCar.STORED_CODES : SimulatedCar.PENDING_CODES;
			data = new int[2 + 2 * codes.size()];
			data[0] = 0x40 + mode;
			data[1] = codes.size();
			for (int i = 0; i < codes.size(); i++) {
				String code = codes.get(i);
				data[2 + 2 * i] = "PCBU".indexOf(code.charAt(0)) << 6 | Integer.parseInt(code.substring(1, 3), 16);
				data[3 + 2 * i] = Integer.parseInt(code.substring(3), 16);
			}
		} else if (command.equals("0902")) {
			int[] message = new int[3 + SimulatedCar.VIN.length()];
			message[0] = 0x49;
			message[1] = 0x02;
			message[2] = 0x01;
			for (int i = 0; i < SimulatedCar.VIN.length(); i++) {
				message[3 + i] = SimulatedCar.VIN.charAt(i);
			}
			lines.add(String.format("%03X", message.length));
			for (int frame = 0, i = 0; i < message.length; frame++) {
				int next = Math.min(message.length, i + (frame == 0 ? 6 : 7));
				lines.add(Integer.toHexString(frame % 16).toUpperCase(Locale.ROOT) + ": " + hex(message, i, next));
				i = next;
			}
			return lines;
		}
		if (data == null) {
			lines.add("NO DATA");
			delayMillis += timeoutMillis;
		} else {
			lines.add(hex(data, 0, data.length));
		}
		return lines;
	}

	private static String hex(int[] data, int from, int to) {
		StringBuilder text = new StringBuilder();
		for (int i = from; i < to; i++) {
			text.append(i > from ? " " : "").append(String.format("%02X", data[i]));
		}
		return text.toString();
	}
}
