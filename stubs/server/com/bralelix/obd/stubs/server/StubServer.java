/*
 * STAND-IN for the app's backend and the outside services it calls, none of which can be had here:
 * - the backend's REST API (/api/...), that the code reaches at service.example, app.example,
 *   carcare.example, obd-service.example, obd-api.example, routes-api.example, routes.example,
 *   bralelix.example and obd.example, and through Retrofit (CTCClient) at https://service.example/;
 * - the radar voice files, /api/radar_audios/<lang>/<name>.mp3;
 * - Google's directions (http://maps.googleapis.com/maps/api/directions/json): a route along the
 *   straight line from origin to destination;
 * - Facebook's Graph "me" call made by the Facebook SDK (https://graph.facebook.com/v2.2/me).
 * It keeps in memory what the app sends (devices, customers and their profiles, routes with their
 * notifications, deletions, notifications without a route) and answers each request from it.
 * Reference data (car makes and models, terms, trouble codes, garages) come from server-data.json
 * beside this file.
 * The build maps those host names to 127.0.0.1 (target/test-hosts, -Djdk.net.hosts.file) and makes a
 * self-signed certificate for them (target/stub-server.p12, also the tests' trust store); this server
 * uses it on 127.0.0.1:443, and answers plain http on 127.0.0.1:80. ObdTestRunner loads this package
 * outside Robolectric's sandbox, so one server and one state serve the whole test JVM.
 */
package com.bralelix.obd.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements HttpHandler {

	private static final int PAGE_SIZE = 10;
	private static final long SEC_WINDOW_SECONDS = 300;
	private static final String SEC_KEY = "bralelix-obd-sec";
	private static final String INVALID_OAUTH = "Token de acceso OAuth inválido.";
	private static final String EXISTING_USER = "Usuario existente. La autentificación del proveedor no se encuentra asociada al usuario.";
	private static final String[] CUSTOMER_KEYS = {"id", "email", "name", "lastname", "api_key", "license_plate",
			"vehicle_type_id", "car_make_id", "car_model_id", "fuel", "current_kilometers", "annual_kilometers",
			"partner_id", "terms_version_id", "confirmed_at", "created_at"};
	private static final String[] ROUTE_KEYS = {"origin_latitude", "origin_longitude", "destination_latitude",
			"destination_longitude", "begin_date", "end_date", "obd_link", "fuel_consumption", "total_kilometers",
			"num_speeding", "num_sudden_acceleration", "num_halt", "avg_speed", "obd_device_reference", "vin", "score",
			"begin_address", "end_address"};
	private static final String[] NOTIFICATION_KEYS = {"obd_notification_type_id", "latitude", "longitude",
			"obd_str_code", "obd_hex_code", "value", "event_type", "mobile_created_at"};
	private static final String[] NOTIFICATION_TYPES = {null, "Route point", "OBD DTC Notification",
			"OBD PID Notification", "Event route point"};
	private static final Pattern NOTIFICATION_PARAM = Pattern.compile("obd_notifications\\[(\\d+)\\]\\[(\\w+)\\]");
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	private static HttpsServer https;
	private static HttpServer http;
	private static JsonObject data;

	private static final List<Map<String, Object>> mobileCustomers = new ArrayList<Map<String, Object>>();
	private static final List<Map<String, Object>> customers = new ArrayList<Map<String, Object>>();
	private static final List<Map<String, Object>> routes = new ArrayList<Map<String, Object>>();
	private static final List<Map<String, Object>> notifications = new ArrayList<Map<String, Object>>();
	private static final List<String> deletions = new ArrayList<String>();
	private static final List<String> requests = new ArrayList<String>();
	private static final Map<String, Map<String, Object>> facebookUsers = new HashMap<String, Map<String, Object>>();
	private static int nextNotificationId = 1;
	private static boolean outOfService;

	private StubServer() {
	}

	// ---- what tests call ----

	/** Starts the server once per JVM (later calls do nothing). */
	public static synchronized void start() {
		if (https != null) {
			return;
		}
		HttpsServer secure = null;
		try {
			data = new JsonParser().parse(new InputStreamReader(new FileInputStream(
					file("stubs/server/com/bralelix/obd/stubs/server/server-data.json")), StandardCharsets.UTF_8))
					.getAsJsonObject();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore",
					file("target/stub-server.p12").getPath()))) {
				keyStore.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);

			StubServer handler = new StubServer();
			InetAddress loopback = InetAddress.getByName("127.0.0.1");
			secure = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
			secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
			secure.createContext("/", handler);
			secure.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			secure.start();
			HttpServer plain = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
			plain.createContext("/", handler);
			plain.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server-http");
				t.setDaemon(true);
				return t;
			}));
			plain.start();
			https = secure;
			http = plain;
		} catch (Exception e) {
			if (secure != null) {
				secure.stop(0);
			}
			throw new IllegalStateException("stub server could not start: " + e, e);
		}
	}

	/** Forgets everything the app sent (reference data stay). */
	public static synchronized void reset() {
		mobileCustomers.clear();
		customers.clear();
		routes.clear();
		notifications.clear();
		deletions.clear();
		requests.clear();
		facebookUsers.clear();
		nextNotificationId = 1;
		outOfService = false;
	}

	/** While out of service, the backend answers every /api/ request 503 (reset() ends it). */
	public static synchronized void outOfService(boolean out) {
		outOfService = out;
	}

	/** Customers: id, email, password, api_key, profile fields, terms_version_id, uuid, os, notification_token, fb_uid. */
	public static synchronized List<Map<String, Object>> customers() {
		return new ArrayList<Map<String, Object>>(customers);
	}

	/** Mobile devices: id, uuid, os, api_key, created_at. */
	public static synchronized List<Map<String, Object>> mobileCustomers() {
		return new ArrayList<Map<String, Object>>(mobileCustomers);
	}

	/** Routes: id, api_key, deleted, the fields as sent (strings), obd_notifications (list as sent, with id). */
	public static synchronized List<Map<String, Object>> routes() {
		return new ArrayList<Map<String, Object>>(routes);
	}

	/** Notifications without a route (POST obd_notifications), and those sent for an unknown or deleted route (obd_route_id). */
	public static synchronized List<Map<String, Object>> notifications() {
		return new ArrayList<Map<String, Object>>(notifications);
	}

	/** Route ids of every DELETE, as sent. */
	public static synchronized List<String> deletions() {
		return new ArrayList<String>(deletions);
	}

	/** Every request received, as "METHOD /path". */
	public static synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	/** Adds a customer as POST /api/customers would (terms accepted); the map returned is the live record. */
	public static synchronized Map<String, Object> addCustomer(String email, String password) {
		return newCustomer(email, password, termsId());
	}

	/** Adds a route owned by apiKey from fields as the app sends them (obd_notifications[i][...] too). */
	public static synchronized Map<String, Object> addRoute(String apiKey, Map<String, String> fields) {
		Params params = new Params();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			params.pairs.add(new String[] {field.getKey(), field.getValue()});
		}
		return newRoute(apiKey, params);
	}

	/**
	 * Makes Facebook know an access token as given to this user (answered by the SDK's "me" request).
	 * A null email is a user who did not grant it: "me" then has no email field, as Facebook answers.
	 */
	public static synchronized void addFacebookUser(String token, String id, String email, String firstName,
			String lastName, String gender) {
		facebookUsers.put(token, map("id", id, "name", firstName + " " + lastName, "first_name", firstName,
				"last_name", lastName, "email", email, "gender", gender));
		if (email == null) {
			facebookUsers.get(token).remove("email");
		}
	}

	// ---- requests ----

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			Params params = new Params();
			params.add(exchange.getRequestURI().getRawQuery());
			params.add(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			synchronized (StubServer.class) {
				requests.add(method + " " + path);
				reply = answer(method, path, params);
			}
		} catch (Exception e) {
			reply = json(500, map("error", String.valueOf(e)));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply.body);
		out.close();
		exchange.close();
	}

	private static Reply answer(String method, String path, Params p) throws IOException {
		if (path.equals("/maps/api/directions/json")) {
			return directions(p);
		}
		if (path.matches("/(v\\d+\\.\\d+/)?me")) {
			Map<String, Object> user = facebookUsers.get(p.get("access_token"));
			if (user == null) {
				return json(400, map("error", map("message", "Invalid OAuth access token.", "type", "OAuthException",
						"code", 190)));
			}
			// Only the six stored fields are sent, or five without email; Graph's v2.2 "me" also
			// gives fields such as link, locale and timezone.
			return json(200, user);
		}
		if (path.startsWith("/api/radar_audios/")) {
			return audio(path.substring(path.lastIndexOf('/') + 1));
		}
		if (!path.startsWith("/api/")) {
			return json(404, map());
		}
		if (outOfService) {
			return json(503, map());
		}
		if (!validSec(p.get("sec"))) {
			return json(403, map("code", 4));
		}
		String[] segments = path.substring(5).split("/");
		if (method.equals("GET") && segments.length == 2 && segments[0].equals("obd_codes")) {
			JsonElement description = data.getAsJsonObject("obd_codes").get(segments[1].toUpperCase());
			return description == null ? json(200, map())
					: json(200, map("obd_code", map("code", segments[1].toUpperCase(), "description", description)));
		}
		String id = segments.length > 1 ? segments[1] : null;
		Map<String, Object> customer = by(customers, "api_key", p.get("api_key"));
		switch (method + " " + path.replaceAll("/\\d+(?=/|$)", "/{id}")) {
		case "POST /api/mobile_customers": {
			Map<String, Object> device = by(mobileCustomers, "uuid", p.get("uuid"));
			if (device == null) {
				device = map("id", mobileCustomers.size() + 1, "uuid", p.get("uuid"), "os", p.get("os"), "api_key",
						newApiKey(), "confirmed_at", null, "created_at", now());
				mobileCustomers.add(device);
			}
			return json(200, map("mobile_customer", device));
		}
		case "POST /api/session": {
			Map<String, Object> c = byEmail(p.get("email"));
			if (c == null || c.get("password") == null || !c.get("password").equals(p.get("password"))) {
				return json(401, map("code", 1));
			}
			remember(c, p, "uuid", "os", "notification_token");
			return json(200, map("customer", customerJson(c)));
		}
		case "POST /api/customers": {
			String email = p.get("email");
			String password = p.get("password");
			String plate = p.get("license_plate");
			if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				return json(422, map("email", Arrays.asList("no es válido")));
			}
			if (byEmail(email) != null) {
				return json(422, map("email", Arrays.asList("ya está en uso")));
			}
			if (password == null || password.length() < 6) {
				return json(422, map("password", Arrays.asList("es demasiado corta (mínimo 6 caracteres)")));
			}
			if (plate != null && !plate.isEmpty()
					&& !plate.toUpperCase().matches("[0-9]{4}[A-Z]{3}|[A-Z]{1,2}[0-9]{4}[A-Z]{0,2}")) {
				return json(422, map("profile.license_plate", Arrays.asList("no es válida")));
			}
			Map<String, Object> c = newCustomer(email, password, termsId());
			updateProfile(c, p);
			remember(c, p, "uuid", "os", "notification_token");
			return json(200, map("customer", customerJson(c)));
		}
		case "POST /api/customers/auth": {
			Map<String, Object> user = facebookUsers.get(p.get("token"));
			if (user == null || !user.get("id").equals(p.get("uid"))) {
				return json(422, map("errors", Arrays.asList(INVALID_OAUTH)));
			}
			Map<String, Object> c = byEmail(p.get("email"));
			if (c != null && c.get("fb_uid") == null) {
				return json(422, map("errors", Arrays.asList(EXISTING_USER)));
			}
			if (c == null) {
				// signing up through Facebook accepts no terms: the app asks for them afterwards
				c = newCustomer(p.get("email"), null, 0);
			}
			remember(c, p, "uuid", "os", "notification_token", "name", "lastname");
			c.put("fb_uid", p.get("uid"));
			return json(200, map("customer", customerJson(c)));
		}
		case "GET /api/customer_profile":
		case "PUT /api/customer_profile": {
			if (customer == null) {
				return json(401, map("code", 1));
			}
			if (method.equals("PUT")) {
				String password = p.get("password");
				if (password != null && !password.isEmpty() && customer.get("password") != null
						&& !password.equals(customer.get("password"))) {
					return json(422, map("password", Arrays.asList("no es válida")));
				}
				String email = p.get("email");
				if (email != null && !email.isEmpty() && !email.equalsIgnoreCase((String) customer.get("email"))) {
					if (byEmail(email) != null) {
						return json(422, map("email", Arrays.asList("ya está en uso")));
					}
					customer.put("email", email);
				}
				updateProfile(customer, p);
			}
			return json(200, map("customer_profile", customerJson(customer)));
		}
		case "PUT /api/customers/accept_terms":
			if (customer == null) {
				return json(401, map("code", 1));
			}
			customer.put("terms_version_id", termsId());
			return json(200, map("terms_version", data.get("terms_version")));
		case "GET /api/terms_versions/last":
			return json(200, map("terms_version", data.get("terms_version")));
		case "GET /api/car_makes": {
			List<Object> makes = new ArrayList<Object>();
			for (JsonElement make : data.getAsJsonArray("car_makes")) {
				makes.add(map("id", make.getAsJsonObject().get("id"), "name", make.getAsJsonObject().get("name")));
			}
			return json(200, map("car_makes", makes));
		}
		case "GET /api/car_makes/{id}/car_models": {
			for (JsonElement make : data.getAsJsonArray("car_makes")) {
				if (make.getAsJsonObject().get("id").getAsString().equals(id)) {
					return json(200, map("car_models", make.getAsJsonObject().get("car_models")));
				}
			}
			return json(200, map("car_models", new JsonArray()));
		}
		case "GET /api/garages": {
			Double lat = toDouble(p.get("lat"));
			Double lng = toDouble(p.get("lng"));
			if (lat == null || lng == null) {
				return json(422, map("lat", Arrays.asList("no puede estar en blanco")));
			}
			Double radius = toDouble(p.get("radius"));
			List<Object> near = new ArrayList<Object>();
			for (JsonElement garage : data.getAsJsonArray("garages")) {
				JsonObject g = garage.getAsJsonObject();
				if (meters(lat, lng, g.get("latitude").getAsDouble(), g.get("longitude").getAsDouble())
						<= (radius == null ? 5 : radius) * 1000) {
					near.add(g);
				}
			}
			return json(200, map("garages", near));
		}
		case "GET /api/obd_routes":
			return routeList(customer, p);
		case "POST /api/obd_routes":
			return json(200, map("obd_route", detailJson(newRoute(p.get("api_key"), p))));
		case "GET /api/obd_routes/{id}": {
			Map<String, Object> route = route(id);
			if (customer == null || route == null || !customer.get("api_key").equals(route.get("api_key"))) {
				return json(404, map());
			}
			return json(200, map("obd_route", detailJson(route)));
		}
		case "PUT /api/obd_routes/{id}": {
			Map<String, Object> route = route(id);
			if (route == null) {
				return json(422, map("id", Arrays.asList("no encontrada")));
			}
			remember(route, p, ROUTE_KEYS);
			addNotifications(route, p);
			return json(200, map("obd_route", detailJson(route)));
		}
		case "DELETE /api/obd_routes/{id}": {
			deletions.add(id);
			Map<String, Object> route = route(id);
			if (route != null) {
				route.put("deleted", true);
			}
			return json(200, map());
		}
		case "POST /api/obd_routes/{id}/obd_notifications":
		case "POST /api/obd_notifications": {
			Map<String, Object> notification = map("id", nextNotificationId++);
			remember(notification, p, NOTIFICATION_KEYS);
			Map<String, Object> route = id == null ? null : route(id);
			if (route != null) {
				notificationsOf(route).add(notification);
			} else {
				if (id != null) {
					notification.put("obd_route_id", id);
				}
				notifications.add(notification);
			}
			return json(200, map("obd_notification", notification));
		}
		default:
			return json(404, map());
		}
	}

	// ---- customers ----

	private static Map<String, Object> newCustomer(String email, String password, int termsVersionId) {
		String now = now();
		Map<String, Object> c = map("id", customers.size() + 1, "email", email, "name", null, "lastname", null,
				"api_key", newApiKey(), "license_plate", null, "vehicle_type_id", 0, "car_make_id", 0,
				"car_model_id", 0, "fuel", 0, "current_kilometers", 0, "annual_kilometers", 0, "partner_id", 0,
				"terms_version_id", termsVersionId, "confirmed_at", now, "created_at", now, "password", password,
				"fb_uid", null);
		customers.add(c);
		return c;
	}

	private static void updateProfile(Map<String, Object> c, Params p) {
		if (p.has("license_plate")) {
			c.put("license_plate", p.get("license_plate"));
		}
		for (String key : new String[] {"car_make_id", "car_model_id", "current_kilometers"}) {
			if (p.has(key)) {
				c.put(key, toInt(p.get(key)));
			}
		}
	}

	private static Map<String, Object> customerJson(Map<String, Object> c) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		for (String key : CUSTOMER_KEYS) {
			json.put(key, c.get(key));
		}
		return json;
	}

	private static Map<String, Object> byEmail(String email) {
		for (Map<String, Object> c : customers) {
			if (email != null && email.equalsIgnoreCase((String) c.get("email"))) {
				return c;
			}
		}
		return null;
	}

	private static int termsId() {
		return data.getAsJsonObject("terms_version").get("id").getAsInt();
	}

	// ---- routes ----

	private static Map<String, Object> newRoute(String apiKey, Params p) {
		Map<String, Object> route = map("id", routes.size() + 1, "api_key", apiKey, "deleted", false);
		remember(route, p, ROUTE_KEYS);
		route.put("obd_notifications", new ArrayList<Map<String, Object>>());
		addNotifications(route, p);
		routes.add(route);
		return route;
	}

	/** obd_notifications[i][field] params, in the order of i. */
	private static void addNotifications(Map<String, Object> route, Params p) {
		TreeMap<Integer, Map<String, Object>> byIndex = new TreeMap<Integer, Map<String, Object>>();
		for (String[] pair : p.pairs) {
			Matcher m = NOTIFICATION_PARAM.matcher(pair[0]);
			if (m.matches()) {
				Integer index = Integer.valueOf(m.group(1));
				if (!byIndex.containsKey(index)) {
					byIndex.put(index, map("id", nextNotificationId++));
				}
				byIndex.get(index).put(m.group(2), pair[1]);
			}
		}
		notificationsOf(route).addAll(byIndex.values());
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> notificationsOf(Map<String, Object> route) {
		return (List<Map<String, Object>>) route.get("obd_notifications");
	}

	private static Map<String, Object> route(String id) {
		Map<String, Object> route = by(routes, "id", id == null ? null : toInt(id));
		return route == null || Boolean.TRUE.equals(route.get("deleted")) ? null : route;
	}

	private static Reply routeList(Map<String, Object> customer, Params p) {
		if (customer == null && by(mobileCustomers, "api_key", p.get("api_key")) == null) {
			return json(401, map("code", 1));
		}
		Set<String> links = new HashSet<String>(p.all("obd_link[]"));
		if (p.has("obd_link")) {
			links.add(p.get("obd_link"));
		}
		List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> route : routes) {
			if (p.get("api_key").equals(route.get("api_key")) && !Boolean.TRUE.equals(route.get("deleted"))
					&& (links.isEmpty() || links.contains(String.valueOf(toInt((String) route.get("obd_link")))))) {
				mine.add(route);
			}
		}
		Collections.sort(mine, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				int byDate = String.valueOf(b.get("begin_date")).compareTo(String.valueOf(a.get("begin_date")));
				return byDate != 0 ? byDate : (Integer) b.get("id") - (Integer) a.get("id");
			}
		});
		int page = Math.max(1, toInt(p.get("page")));
		List<Object> rows = new ArrayList<Object>();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(mine.size(), page * PAGE_SIZE); i++) {
			rows.add(listJson(mine.get(i)));
		}
		Map<String, Object> pagination = map("total", mine.size(), "current_page", page);
		if (page * PAGE_SIZE < mine.size()) {
			pagination.put("next_page", "/api/obd_routes?page=" + (page + 1));
		}
		return json(200, map("obd_routes", rows, "pagination", pagination));
	}

	private static Map<String, Object> listJson(Map<String, Object> r) {
		return map("id", r.get("id"), "obd_link", toInt((String) r.get("obd_link")),
				"begin_date", date((String) r.get("begin_date")), "end_date", date((String) r.get("end_date")),
				"begin_address", r.get("begin_address"), "end_address", r.get("end_address"),
				"total_kilometers", r.get("total_kilometers"), "fuel_consumption", r.get("fuel_consumption"),
				"num_speeding", toInt((String) r.get("num_speeding")),
				"num_sudden_acceleration", toInt((String) r.get("num_sudden_acceleration")),
				"num_halt", toInt((String) r.get("num_halt")), "avg_speed", toInt((String) r.get("avg_speed")),
				"score", toInt((String) r.get("score")));
	}

	private static Map<String, Object> detailJson(Map<String, Object> r) {
		Map<String, Object> json = listJson(r);
		for (String key : new String[] {"origin_latitude", "origin_longitude", "destination_latitude",
				"destination_longitude"}) {
			Double value = toDouble((String) r.get(key));
			if (value != null) {
				json.put(key, value);
			}
		}
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> n : notificationsOf(r)) {
			Map<String, Object> row = notificationJson(n);
			if (row != null) {
				list.add(row);
			}
		}
		json.put("obd_notifications", list);
		return json;
	}

	/** A row of the route detail, or null for one the app could not read (a point without numeric position). */
	private static Map<String, Object> notificationJson(Map<String, Object> n) {
		int type = toInt((String) n.get("obd_notification_type_id"));
		Map<String, Object> row = map("id", n.get("id"), "obd_notification_type_id", type, "obd_notification_type",
				type > 0 && type < NOTIFICATION_TYPES.length ? NOTIFICATION_TYPES[type] : "Notification");
		if (type == 2) {
			row.put("obd_str_code", n.get("obd_str_code"));
		} else {
			Double lat = toDouble((String) n.get("latitude"));
			Double lng = toDouble((String) n.get("longitude"));
			if (lat == null || lng == null) {
				return null;
			}
			row.put("latitude", lat);
			row.put("longitude", lng);
			if (type == 3) {
				String hex = String.valueOf(n.get("obd_hex_code"));
				if (toDouble((String) n.get("value")) == null) {
					return null;
				}
				row.put("obd_hex_code", hex.startsWith("0x") || hex.startsWith("0X") ? hex.substring(2) : hex);
				row.put("value", n.get("value"));
			} else if (type == 4) {
				row.put("event_type", n.get("event_type"));
			}
		}
		if (n.get("mobile_created_at") != null) {
			row.put("mobile_created_at", n.get("mobile_created_at"));
		}
		return row;
	}

	/** yyyyMMddHHmm as the app sends it, to dd/MM/yyyy HH:mm as its lists show it. */
	private static String date(String sent) {
		if (sent == null || !sent.matches("\\d{12}")) {
			return sent;
		}
		return sent.substring(6, 8) + "/" + sent.substring(4, 6) + "/" + sent.substring(0, 4) + " "
				+ sent.substring(8, 10) + ":" + sent.substring(10, 12);
	}

	// ---- directions, radar voices ----

	private static Reply directions(Params p) {
		// Only "lat,lng" text is read; a place name or address, which Google's service would
		// geocode, gets INVALID_REQUEST here instead.
		double[] from = latLng(p.get("origin"));
		double[] to = latLng(p.get("destination"));
		if (from == null || to == null) {
			return json(200, map("status", "INVALID_REQUEST", "routes", new ArrayList<Object>()));
		}
		double total = meters(from[0], from[1], to[0], to[1]);
		// Only walking is told apart: bicycling and transit, which Google's service plans
		// separately, are answered as driving.
		boolean walking = "walking".equals(p.get("mode"));
		// Google splits a route at its turns; here the straight line is cut into equal steps of
		// about 250 m, at most 10, so 1.6 km gives ceil(6.4) = 7 steps of about 229 m each.
		int count = (int) Math.max(1, Math.min(10, Math.ceil(total / 250)));
		List<Object> steps = new ArrayList<Object>();
		double[] start = from;
		for (int i = 1; i <= count; i++) {
			double[] end = {from[0] + (to[0] - from[0]) * i / count, from[1] + (to[1] - from[1]) * i / count};
			// Steps carry no html_instructions, and legs no start_address or end_address, fields
			// that Google's answer has.
			steps.add(map("distance", distance(total / count), "duration", duration(total / count, walking),
					"start_location", map("lat", start[0], "lng", start[1]),
					"end_location", map("lat", end[0], "lng", end[1]),
					"polyline", map("points", polyline(start, end)), "travel_mode", walking ? "WALKING" : "DRIVING"));
			start = end;
		}
		Map<String, Object> leg = map("distance", distance(total), "duration", duration(total, walking),
				"start_location", map("lat", from[0], "lng", from[1]), "end_location", map("lat", to[0], "lng", to[1]),
				"steps", steps);
		return json(200, map("status", "OK", "routes", Arrays.asList(map("legs", Arrays.asList(leg),
				"overview_polyline", map("points", polyline(from, to))))));
	}

	private static Map<String, Object> distance(double meters) {
		return map("text", meters < 1000 ? Math.round(meters) + " m" : String.format("%.1f km", meters / 1000),
				"value", Math.round(meters));
	}

	private static Map<String, Object> duration(double meters, boolean walking) {
		// Time comes from fixed speeds, 1.4 m/s on foot and 11 m/s by car, not from roads or
		// traffic as with Google: 1 km driving gives 91 s, shown as "2 min", and 1 km walking
		// gives 714 s, "12 min".
		long seconds = Math.round(meters / (walking ? 1.4 : 11));
		return map("text", Math.max(1, Math.round(seconds / 60.0)) + " min", "value", seconds);
	}

	/** Google's encoded polyline of the points. */
	private static String polyline(double[]... points) {
		StringBuilder sb = new StringBuilder();
		long lastLat = 0;
		long lastLng = 0;
		for (double[] point : points) {
			long lat = Math.round(point[0] * 1e5);
			long lng = Math.round(point[1] * 1e5);
			for (long delta : new long[] {lat - lastLat, lng - lastLng}) {
				long v = delta < 0 ? ~(delta << 1) : delta << 1;
				while (v >= 0x20) {
					sb.append((char) ((0x20 | (v & 0x1f)) + 63));
					v >>= 5;
				}
				sb.append((char) (v + 63));
			}
			lastLat = lat;
			lastLng = lng;
		}
		return sb.toString();
	}

	private static double[] latLng(String text) {
		String[] parts = text == null ? new String[0] : text.split(",");
		Double lat = parts.length == 2 ? toDouble(parts[0].trim()) : null;
		Double lng = parts.length == 2 ? toDouble(parts[1].trim()) : null;
		return lat == null || lng == null ? null : new double[] {lat, lng};
	}

	private static double meters(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The app's own sound of that name (src/main/res/raw) if there is one, else a short tone. */
	private static Reply audio(String fileName) throws IOException {
		String name = fileName.endsWith(".mp3") ? fileName.substring(0, fileName.length() - 4) : fileName;
		if (!name.matches("[a-z0-9_]+")) {
			return json(404, map());
		}
		File[] raw = file("src/main/res/raw").listFiles();
		for (File f : raw == null ? new File[0] : raw) {
			if (f.getName().startsWith(name + ".")) {
				return new Reply(200, Files.readAllBytes(f.toPath()), "audio/mpeg");
			}
		}
		int samples = 2000;
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		wav.write("RIFF".getBytes(StandardCharsets.US_ASCII));
		writeInt(wav, 36 + samples);
		wav.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		writeInt(wav, 16);
		writeInt(wav, 1 | 1 << 16); // PCM, mono
		writeInt(wav, 8000);
		writeInt(wav, 8000);
		writeInt(wav, 1 | 8 << 16); // 1 byte a sample, 8 bits
		wav.write("data".getBytes(StandardCharsets.US_ASCII));
		writeInt(wav, samples);
		for (int i = 0; i < samples; i++) {
			wav.write((int) (128 + 60 * Math.sin(2 * Math.PI * 880 * i / 8000)));
		}
		return new Reply(200, wav.toByteArray(), "audio/wav");
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		for (int i = 0; i < 4; i++) {
			out.write(value >> (8 * i));
		}
	}

	// ---- the app's sec token (encription.CTCSecurity) ----

	/** epochSeconds + "." + hex HMAC-SHA256 of the seconds, made within 300 s of now. */
	private static boolean validSec(String sec) {
		int dot = sec == null ? -1 : sec.indexOf('.');
		if (dot < 1) {
			return false;
		}
		try {
			long seconds = Long.parseLong(sec.substring(0, dot));
			if (Math.abs(System.currentTimeMillis() / 1000 - seconds) > SEC_WINDOW_SECONDS) {
				return false;
			}
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(SEC_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(String.valueOf(seconds).getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString().equals(sec.substring(dot + 1));
		} catch (Exception e) {
			return false;
		}
	}

	// ---- helpers ----

	private static final class Reply {
		final int status;
		final byte[] body;
		final String type;

		Reply(int status, byte[] body, String type) {
			this.status = status;
			this.body = body;
			this.type = type;
		}
	}

	/** Form or query parameters in order; a name without "=" has a null value. */
	private static final class Params {
		final List<String[]> pairs = new ArrayList<String[]>();

		void add(String encoded) {
			if (encoded == null) {
				return;
			}
			for (String part : encoded.split("&")) {
				if (!part.isEmpty()) {
					int eq = part.indexOf('=');
					pairs.add(new String[] {decode(eq < 0 ? part : part.substring(0, eq)),
							eq < 0 ? null : decode(part.substring(eq + 1))});
				}
			}
		}

		boolean has(String name) {
			for (String[] pair : pairs) {
				if (pair[0].equals(name)) {
					return true;
				}
			}
			return false;
		}

		/** The last value given (the app repeats an address until the geocoder answers). */
		String get(String name) {
			String value = null;
			for (String[] pair : pairs) {
				if (pair[0].equals(name)) {
					value = pair[1];
				}
			}
			return value;
		}

		List<String> all(String name) {
			List<String> values = new ArrayList<String>();
			for (String[] pair : pairs) {
				if (pair[0].equals(name)) {
					values.add(pair[1]);
				}
			}
			return values;
		}

		private static String decode(String text) {
			try {
				return URLDecoder.decode(text, "UTF-8");
			} catch (Exception e) {
				return text;
			}
		}
	}

	private static void remember(Map<String, Object> record, Params p, String... keys) {
		for (String key : keys) {
			if (p.has(key)) {
				record.put(key, p.get(key));
			}
		}
	}

	private static Map<String, Object> by(List<Map<String, Object>> list, String key, Object value) {
		for (Map<String, Object> record : list) {
			if (value != null && value.equals(record.get(key))) {
				return record;
			}
		}
		return null;
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static Reply json(int status, Object body) {
		return new Reply(status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	/** Whole part of a number sent as text ("29.9" gives 29); 0 when there is none. */
	private static int toInt(String text) {
		Double value = toDouble(text);
		return value == null ? 0 : value.intValue();
	}

	private static Double toDouble(String text) {
		try {
			double value = Double.parseDouble(text.trim());
			return Double.isNaN(value) || Double.isInfinite(value) ? null : value;
		} catch (Exception e) {
			return null;
		}
	}

	private static String newApiKey() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private static File file(String path) {
		return new File(System.getProperty("basedir", System.getProperty("user.dir")), path);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
