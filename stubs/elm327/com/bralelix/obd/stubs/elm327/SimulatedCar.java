package com.bralelix.obd.stubs.elm327;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the car behind the ELM327 adapter (a device): its engine ECU answers mode 01
 * PIDs with the SAE J1979 encodings, and keeps trouble codes and a VIN. The drive runs in real
 * time from construction (key on): the speed follows the plan (pairs of seconds from key on and
 * km/h, joined by straight lines) and the engine stops after the last pair or on switchOff().
 * Rpm, load, MAF, throttle, pressures and timing follow speed and acceleration; coolant, oil and
 * catalyst warm up with engine time. The car has the PIDs in SUPPORTED and no others.
 */
public class SimulatedCar {

	public static final String VIN = "VF1SMLCAR00012345";
	/** Confirmed codes (mode 03; MIL on) and pending ones (mode 07). */
	public static final List<String> STORED_CODES = Arrays.asList("P0133", "P0420");
	public static final List<String> PENDING_CODES = Arrays.asList("P0171");

	private static final int[] SUPPORTED = {0x01, 0x03, 0x04, 0x05, 0x06, 0x07, 0x0B, 0x0C, 0x0D,
			0x0E, 0x0F, 0x10, 0x11, 0x14, 0x1C, 0x1F, 0x21, 0x2F, 0x33, 0x3C, 0x42, 0x46, 0x4D, 0x4E,
			0x51, 0x5C};
	private static final int AMBIENT = 20;

	private final double[] plan;
	private final long keyOn = System.currentTimeMillis();
	private volatile boolean switchedOff;

	/**
	 * @param plan seconds from key on and km/h, in pairs, seconds rising; e.g. 0, 0, 10, 100,
	 *             40, 100, 50, 0 idles, speeds up to 100 km/h in 10 s, keeps it 30 s and stops
	 */
	public SimulatedCar(double... plan) {
		this.plan = plan;
	}

	public void switchOff() {
		switchedOff = true;
	}

	public boolean isOn() {
		return !switchedOff && seconds() <= plan[plan.length - 2];
	}

	public double batteryVolts() {
		return isOn() ? 14.2 : 12.4;
	}

	private double seconds() {
		return (System.currentTimeMillis() - keyOn) / 1000.0;
	}

	/** km/h at t seconds from key on. */
	private double speed(double t) {
		for (int i = 2; i < plan.length; i += 2) {
			if (t <= plan[i]) {
				return plan[i - 1] + (plan[i + 1] - plan[i - 1]) * (t - plan[i - 2]) / (plan[i] - plan[i - 2]);
			}
		}
		return 0;
	}

	/** m/s² at t seconds from key on. */
	private double acceleration(double t) {
		for (int i = 2; i < plan.length; i += 2) {
			if (t <= plan[i]) {
				return (plan[i + 1] - plan[i - 1]) / 3.6 / (plan[i] - plan[i - 2]);
			}
		}
		return 0;
	}

	public static boolean supports(int pid) {
		if (pid % 0x20 == 0) {
			return pid == 0 || SUPPORTED[SUPPORTED.length - 1] > pid;
		}
		return Arrays.binarySearch(SUPPORTED, pid) >= 0;
	}

	/**
	 * The data bytes (after 41 and the PID) of a mode 01 answer, or null for a PID the car lacks
	 * or while the engine is off.
	 */
	public int[] data(int pid) {
		if (!isOn() || !supports(pid)) {
			return null;
		}
		double t = seconds();
		double v = speed(t);
		double a = acceleration(t);
		double rpm = 800 + v * 14 + Math.max(a, 0) * 150;
		double load = a < -0.5 ? 6 : Math.min(100, 18 + v * 0.15 + a * 12);
		double coolant = AMBIENT + 70 * (1 - Math.exp(-t / 300));
		switch (pid) {
		case 0x00:
		case 0x20:
		case 0x40:
			int bits = 0;
			for (int i = 1; i <= 32; i++) {
				if (supports(pid + i)) {
					bits |= 1 << (32 - i);
				}
			}
			return new int[] {bits >>> 24, (bits >> 16) & 0xFF, (bits >> 8) & 0xFF, bits & 0xFF};
		case 0x01:
			return new int[] {0x80 | STORED_CODES.size(), 0x07, 0x65, 0x00};
		case 0x03:
			return new int[] {coolant > 40 ? 2 : 1, 0};
		case 0x04:
			return bytes(load * 2.55);
		case 0x05:
			return bytes(coolant + 40);
		case 0x06:
			return bytes(128 + (t % 2 < 1 ? 2 : -2) * 1.28);
		case 0x07:
			return bytes(128 + 3 * 1.28);
		case 0x0B:
			return bytes(30 + load * 0.7);
		case 0x0C:
			return word(rpm * 4);
		case 0x0D:
			return bytes(v);
		case 0x0E:
			return bytes((10 + v * 0.05 + 64) * 2);
		case 0x0F:
			return bytes(AMBIENT + 8 + 40);
		case 0x10:
			return word(Math.max(1.5, rpm * load * 0.0002) * 100);
		case 0x11:
			return bytes((12 + load * 0.6) * 2.55);
		case 0x14:
			return new int[] {(int) ((0.45 + 0.4 * Math.sin(t * 3)) * 200), 0xFF};
		case 0x1C:
			return new int[] {6};
		case 0x1F:
			return word(t);
		case 0x21:
			return word(42);
		case 0x2F:
			return bytes((62 - t / 600) * 2.55);
		case 0x33:
			return new int[] {101};
		case 0x3C:
			return word((AMBIENT + 580 * (1 - Math.exp(-t / 120)) + 40) * 10);
		case 0x42:
			return word(batteryVolts() * 1000);
		case 0x46:
			return new int[] {AMBIENT + 40};
		case 0x4D:
			return word(95 + t / 60);
		case 0x4E:
			return word(1440 + t / 60);
		case 0x51:
			return new int[] {1};
		case 0x5C:
			return bytes(AMBIENT + 75 * (1 - Math.exp(-t / 600)) + 40);
		default:
			return null;
		}
	}

	private static int[] bytes(double value) {
		return new int[] {(int) Math.max(0, Math.min(255, Math.round(value)))};
	}

	private static int[] word(double value) {
		int w = (int) Math.max(0, Math.min(65535, Math.round(value)));
		return new int[] {w >> 8, w & 0xFF};
	}
}
