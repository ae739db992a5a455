package com.bralelix.obd.stubs.elm327;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in Bluetooth: the phone's Bluetooth joined to stand-in devices (the app's OBD adapters,
 * which are not here), through shadows of Robolectric's BluetoothAdapter, BluetoothDevice and
 * BluetoothSocket named in src/test/resources/robolectric.properties.
 *
 * API:
 *   StandInBluetooth.register(String name, String address, LinkFactory factory)
 *     puts a device, paired and in range, into the current test (the registry is emptied when
 *     Robolectric makes a new Application) and switches the phone's Bluetooth on. Then
 *     BluetoothAdapter.getBondedDevices() lists it, startDiscovery() broadcasts
 *     BluetoothDevice.ACTION_FOUND with EXTRA_DEVICE and EXTRA_NAME for it (manifest receivers
 *     included) and ends, BluetoothDevice.getName() gives the name, and connect() on a socket of
 *     createRfcommSocketToServiceRecord(any UUID) calls factory.open().
 *   interface LinkFactory { Link open() throws IOException; }
 *     one call per connect(); an IOException fails the connect.
 *   interface Link { InputStream getInputStream(); OutputStream getOutputStream(); void close() throws IOException; }
 *     the device's end of one connection: the app reads getInputStream() and writes to
 *     getOutputStream(), from any thread; close() comes when the app closes the socket. A read
 *     of -1 (the device ended the link) reaches the app as IOException("bt socket closed, read
 *     return: -1"), as on Android; after close every read and write throws IOException.
 *   abstract class LineDevice (byte terminator) implements LinkFactory and Link
 *     for a device that answers each request line (the bytes before the terminator), one
 *     connection at a time; a subclass gives answer(request) and may set delayMillis.
 */
public final class StandInBluetooth {

	public interface LinkFactory {
		Link open() throws IOException;
	}

	public interface Link {
		InputStream getInputStream();

		OutputStream getOutputStream();

		void close() throws IOException;
	}

	/**
	 * A device that answers each request line, one connection at a time. answer gets the bytes
	 * before the terminator, holding the device's lock; its reply follows what is still unread
	 * and can be read delayMillis (set by answer, 0 otherwise) later.
	 */
	public abstract static class LineDevice implements LinkFactory, Link {
		private final int terminator;
		private final ByteArrayOutputStream request = new ByteArrayOutputStream();
		private byte[] reply = new byte[0];
		private int replyPos;
		private long replyAt;
		private boolean open;
		protected int delayMillis;

		protected LineDevice(int terminator) {
			this.terminator = terminator;
		}

		protected abstract byte[] answer(byte[] request);

		@Override
		public synchronized Link open() throws IOException {
			if (open) {
				throw new IOException("read failed, socket might closed or timeout, read ret: -1");
			}
			open = true;
			request.reset();
			reply = new byte[0];
			replyPos = 0;
			return this;
		}

		@Override
		public synchronized void close() {
			open = false;
			notifyAll();
		}

		@Override
		public InputStream getInputStream() {
			return in;
		}

		@Override
		public OutputStream getOutputStream() {
			return out;
		}

		private final InputStream in = new InputStream() {
			@Override
			public int read() throws IOException {
				synchronized (LineDevice.this) {
					try {
						while (open && available() == 0) {
							LineDevice.this.wait(replyPos == reply.length ? 0 : Math.max(1, replyAt - System.currentTimeMillis()));
						}
					} catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
					return open ? reply[replyPos++] & 0xFF : -1;
				}
			}

			@Override
			public int available() {
				synchronized (LineDevice.this) {
					return System.currentTimeMillis() >= replyAt ? reply.length - replyPos : 0;
				}
			}
		};

		private final OutputStream out = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				synchronized (LineDevice.this) {
					if (!open) {
						throw new IOException("Broken pipe");
					}
					if (b != terminator) {
						request.write(b);
						return;
					}
					delayMillis = 0;
					byte[] answer = answer(request.toByteArray());
					request.reset();
					ByteArrayOutputStream next = new ByteArrayOutputStream();
					next.write(reply, replyPos, reply.length - replyPos);
					next.write(answer, 0, answer.length);
					reply = next.toByteArray();
					replyPos = 0;
					replyAt = System.currentTimeMillis() + delayMillis;
					LineDevice.this.notifyAll();
				}
			}
		};
	}

	private static final Map<String, Device> DEVICES = new LinkedHashMap<String, Device>();
	private static Application owner;

	private StandInBluetooth() {
	}

	public static void register(String name, String address, LinkFactory factory) {
		synchronized (DEVICES) {
			devices();
			DEVICES.put(address, new Device(name, factory));
		}
		Shadow.<ShadowBluetoothAdapter>extract(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** A copy of the devices of the current test, by address. */
	private static Map<String, Device> devices() {
		synchronized (DEVICES) {
			if (owner != RuntimeEnvironment.getApplication()) {
				DEVICES.clear();
				owner = RuntimeEnvironment.getApplication();
			}
			return new LinkedHashMap<String, Device>(DEVICES);
		}
	}

	private static final class Device {
		final String name;
		final LinkFactory factory;

		Device(String name, LinkFactory factory) {
			this.name = name;
			this.factory = factory;
		}
	}

	@Implements(BluetoothAdapter.class)
	public static class AdapterShadow extends ShadowBluetoothAdapter {

		@Implementation
		protected Set<BluetoothDevice> getBondedDevices() {
			Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
			if (super.getBondedDevices() != null) {
				bonded.addAll(super.getBondedDevices());
			}
			for (String address : devices().keySet()) {
				bonded.add(getRemoteDevice(address));
			}
			return bonded;
		}

		/** The devices in range answer the inquiry at once, and it ends. */
		@Implementation
		protected boolean startDiscovery() {
			super.startDiscovery();
			for (Map.Entry<String, Device> device : devices().entrySet()) {
				Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
				found.putExtra(BluetoothDevice.EXTRA_DEVICE, getRemoteDevice(device.getKey()));
				found.putExtra(BluetoothDevice.EXTRA_NAME, device.getValue().name);
				RuntimeEnvironment.getApplication().sendBroadcast(found);
			}
			cancelDiscovery();
			// Always true, even with the adapter off, whereas Android's startDiscovery returns
			// false when Bluetooth is not on.
			return true;
		}
	}

	@Implements(BluetoothDevice.class)
	public static class DeviceShadow extends ShadowBluetoothDevice {

		@RealObject
		private BluetoothDevice device;

		@Implementation
		protected String getName() {
			Device registered = devices().get(device.getAddress());
			return registered != null ? registered.name : super.getName();
		}

		/** A new socket to this device for each call, whatever the service UUID. */
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			// On Android, connect uses the UUID to look the service up on the device and fails
			// when the device offers none; here the UUID plays no part.
			Shadow.<SocketShadow>extract(socket).address = device.getAddress();
			return socket;
		}
	}

	@Implements(BluetoothSocket.class)
	public static class SocketShadow {

		private String address;
		private volatile Link link;
		private volatile boolean closed;

		private final InputStream in = new InputStream() {
			@Override
			public int read() throws IOException {
				return checkRead(link().getInputStream().read());
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return checkRead(link().getInputStream().read(b, off, len));
			}

			@Override
			public int available() throws IOException {
				return link().getInputStream().available();
			}
		};

		private final OutputStream out = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				link().getOutputStream().write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				link().getOutputStream().write(b, off, len);
			}

			@Override
			public void flush() throws IOException {
				link().getOutputStream().flush();
			}
		};

		private Link link() throws IOException {
			if (closed || link == null) {
				throw new IOException("socket closed");
			}
			return link;
		}

		private static int checkRead(int read) throws IOException {
			if (read < 0) {
				throw new IOException("bt socket closed, read return: -1");
			}
			return read;
		}

		@Implementation
		protected void connect() throws IOException {
			// An address that is not registered fails at once with Android's message, whereas
			// Android raises that IOException only after its connection attempt times out.
			Device device = devices().get(address);
			if (closed || device == null) {
				throw new IOException("read failed, socket might closed or timeout, read ret: -1");
			}
			link = device.factory.open();
		}

		@Implementation
		protected boolean isConnected() {
			return link != null && !closed;
		}

		@Implementation
		protected InputStream getInputStream() {
			return in;
		}

		@Implementation
		protected OutputStream getOutputStream() {
			return out;
		}

		@Implementation
		protected void close() throws IOException {
			closed = true;
			if (link != null) {
				link.close();
			}
		}
	}
}
