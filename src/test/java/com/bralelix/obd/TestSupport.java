package com.bralelix.obd;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.bralelix.obd.encription.CTCSecurity;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.requests.HttpTask;
import com.bralelix.obd.stubs.server.StubServer;
import com.bralelix.obd.storage.LocalStorage;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the server stand-in, a logged-in user as the app stores one after its
 * login, and waiting for the app's background work (HttpTask threads, services) to come back.
 */
public class TestSupport {

	/** Starts the server stand-in (once per JVM) and empties it; LocalStorage drops its cached file. */
	public static void startServer() {
		StubServer.start();
		StubServer.reset();
		LocalStorage.config(null);
	}

	/**
	 * A user registered on the server and logged in on this device, past the first-run gates
	 * (tutorial seen, version inits done, e-mail verified, terms checked this week).
	 */
	public static Map<String, Object> logIn(String email, String password) {
		Map<String, Object> customer = StubServer.addCustomer(email, password);
		GlobalData.databaseStorage.updateConfigParameter("api_key", (String) customer.get("api_key"));
		GlobalData.databaseStorage.updateConfigParameter("isuserlogged", 1);
		LocalStorage.config(null);
		LocalStorage.setString("first_execution", "true");
		LocalStorage.setString("api_key_login", (String) customer.get("api_key"));
		LocalStorage.setString("email", email);
		LocalStorage.setString("password", password);
		LocalStorage.setBoolean("show_tutorial", true);
		LocalStorage.setBoolean("show_tutorial_037", true);
		LocalStorage.setBoolean("has_init_with_0313", true);
		LocalStorage.setBoolean("has_init_with_0314", true);
		LocalStorage.setBoolean("has_agreed_037_conditions", true);
		LocalStorage.setBoolean("is_user_verify", true);
		// The value is in seconds, not milliseconds: for example, 5500 ms stores 5.
		LocalStorage.setLong("last_time_privacity_checked", System.currentTimeMillis() / 1000);
		return customer;
	}

	/** The next activity started of that class; activities started before it are passed over. */
	public static Intent startedActivity(Class<?> type) {
		// getNextStartedActivity removes each intent it returns, so the intents skipped here are
		// gone for later calls as well. Intents with no component are skipped too.
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (intent != null
				&& (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())));
		// fail throws, so a null intent is never returned.
		if (intent == null) {
			fail(type.getSimpleName() + " was not started");
		}
		return intent;
	}

	/**
	 * The intent that opens an activity by its component name (relative to the package when it
	 * starts with a dot), as `adb shell am start -n` does; fails unless the manifest exports it.
	 */
	public static Intent exportedActivity(String name) {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// A name starting with a dot is appended to the package, so ".Foo" becomes pkg + ".Foo",
		// while a name without the dot is used as it stands.
		ComponentName component = ComponentName.createRelative(pkg, name);
		ActivityInfo info;
		try {
			info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError("no activity " + name + " in the manifest of " + pkg);
		}
		if (!info.exported) {
			fail(name + " is not exported by the manifest: it cannot be opened from outside " + pkg);
		}
		return new Intent(Intent.ACTION_MAIN).setComponent(component);
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 20000 ms ahead. With 20 ms sleeps between checks, that allows roughly
		// 1000 checks at most.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Idling first delivers posted work, such as results handed back from background
			// threads, before the condition is read.
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not met within 20 s");
	}

	/** Waits for the next activity the app starts and gives its intent. */
	public static Intent waitForStartedActivity() throws Exception {
		// A one-element array holds the result, because the anonymous Callable can only capture
		// effectively final locals.
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/**
	 * Runs the service of this class that the app asked to start (Robolectric only records
	 * startService): created and started with the app's intent; other services asked for are skipped.
	 */
	public static <S extends Service> ServiceController<S> startedService(Class<S> service) {
		Intent intent;
		// getNextStartedService removes each recorded intent, so services skipped on the way are
		// not run later by another call.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				// startCommand(0, 1) passes flags 0 and startId 1, the values of a first start.
				return Robolectric.buildService(service, intent).create().startCommand(0, 1);
			}
		}
		throw new AssertionError(service.getSimpleName() + " was not started");
	}

	/** GPS and network location on, as the dashboard asks the user for. */
	public static LocationManager locationOn() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return lm;
	}

	/** A fix from the provider, seconds after the last (the clock moves on first: LocationManager throttles). */
	public static void fix(String provider, double lat, double lng, int seconds) {
		// Moves the looper clock forward by the given seconds before sending the fix; 0 sends it
		// without moving the clock.
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		// time, elapsed realtime and accuracy are all set because they are the fields
		// Location.isComplete requires.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Going through locationOn turns both providers back on before each fix.
		shadowOf(locationOn()).simulateLocation(location);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The trackers time a trip by the wall clock, which Robolectric does not move: this sets the
	 * running trip's start (their dateStart) the given minutes back instead of waiting.
	 */
	public static void tripStartedMinutesAgo(Service tracker, int minutes) throws Exception {
		// getDeclaredField looks only at the tracker's own class, so a dateStart inherited from a
		// superclass throws NoSuchFieldException.
		Field start = tracker.getClass().getDeclaredField("dateStart");
		// The field is private, hence setAccessible. The date object is changed in place, so 30
		// minutes moves it 1800000 ms back, and the L suffix keeps the product from overflowing an
		// int for large minute counts.
		start.setAccessible(true);
		((Date) start.get(tracker)).setTime(System.currentTimeMillis() - minutes * 60000L);
	}

	/** Sends the request to the server stand-in, with a good token, and lets its answer reach the listener. */
	public static void send(HttpTask task, String url) throws Exception {
		// The first list carries the url and the second the security token, each as a single
		// name-value pair.
		task.execute(Arrays.<NameValuePair>asList(new BasicNameValuePair("url", url)),
				Arrays.<NameValuePair>asList(new BasicNameValuePair("sec", CTCSecurity.generateToken())));
		// get blocks until the background work finishes, and the idle after it then delivers the
		// result to the listener on the main looper.
		task.get();
		ShadowLooper.idleMainLooper();
	}

	/** What the request's listener hears of the stand-in's answer, in order: "complete" or "error <message>". */
	public static String heard(Function<HttpDataTaskListener, HttpTask> request, String url) throws Exception {
		// Keeps calls in arrival order, so the result reads like "[complete]" or "[error msg]",
		// and "[]" if the listener was never called.
		final List<String> heard = new ArrayList<String>();
		send(request.apply(new HttpDataTaskListener() {
			public void onHttpTaskDataComplete(HttpTask task, String msg) {
				heard.add("complete");
			}

			public void onHttpTaskDataError(HttpTask task, String msg) {
				heard.add("error " + msg);
			}
		}), url);
		return heard.toString();
	}
}
