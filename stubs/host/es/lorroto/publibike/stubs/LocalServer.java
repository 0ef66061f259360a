/*
 * Stand-in, in stubs/, for the app's backend (stations, resellers, networks, station images and
 * route counters), Google's Directions and Geocoding web services and the CPNS push registration
 * server, none of which can be had here. It serves sample data from stubs/data on 127.0.0.1 only.
 * Directions answers a straight line from origin to destination; Geocoding looks places up in a
 * small gazetteer of "Name;lat;lng" lines.
 */
package es.lorroto.publibike.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class LocalServer {

	private final HttpServer server;
	private final ExecutorService executor = Executors.newFixedThreadPool(4);
	private final JsonObject data;
	private final Map<String, double[]> places = new HashMap<String, double[]>();
	private final Map<String, String> placeNames = new HashMap<String, String>();
	private final Path images;
	private final AtomicInteger abCount = new AtomicInteger();
	private final AtomicInteger routeCount = new AtomicInteger();
	private final AtomicInteger deviceIds = new AtomicInteger();
	private final Map<String, String> devices = new LinkedHashMap<String, String>();

	private LocalServer(Path dataFile, Path placesFile) throws IOException {
		data = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
		images = dataFile.toAbsolutePath().getParent().resolve("images");
		for (String line : Files.readAllLines(placesFile, StandardCharsets.UTF_8)) {
			String[] parts = line.trim().split(";");
			if (line.trim().startsWith("#") || parts.length != 3) continue;
			String key = parts[0].trim().toLowerCase(Locale.ROOT);
			places.put(key, new double[] { Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[2].trim()) });
			placeNames.put(key, parts[0].trim());
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	public static LocalServer start() throws IOException {
		LocalServer s = new LocalServer(Paths.get(System.getProperty("publibike.data", "stubs/data/publibike.json")),
				Paths.get(System.getProperty("publibike.places", "stubs/data/places.txt")));
		s.server.start();
		return s;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int abCount() {
		return abCount.get();
	}

	public int routeCount() {
		return routeCount.get();
	}

	public Map<String, String> devices() {
		synchronized (devices) {
			return new LinkedHashMap<String, String>(devices);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String route = ex.getRequestMethod() + " " + path;
			Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
			Path image = images.resolve(path.replaceFirst("^/backend/images/", "")).normalize();
			if (route.equals("GET /backend/terminals")) {
				JsonObject o = new JsonObject();
				o.addProperty("filterid", 0);
				o.add("terminals", data.get("terminals"));
				json(ex, 200, o.toString());
			} else if (route.equals("GET /backend/resellers")) {
				JsonObject o = new JsonObject();
				o.add("resellers", data.get("resellers"));
				json(ex, 200, o.toString());
			} else if (route.equals("GET /backend/groups")) {
				json(ex, 200, data.get("groups").toString());
			} else if (route.startsWith("GET /backend/images/") && images.equals(image.getParent()) && Files.isRegularFile(image)) {
				send(ex, 200, "image/png", Files.readAllBytes(image));
			} else if (route.equals("GET /backend/counter/ab") || route.equals("GET /backend/counter/route")) {
				(path.endsWith("/ab") ? abCount : routeCount).incrementAndGet();
				json(ex, 200, "{\"response\":\"0\"}");
			} else if (route.equals("GET /directions/json")) {
				// In this stub Directions ignores the travel mode and returns one leg of one step:
				// a straight line cut into ten segments, with the great-circle distance. Google's
				// Directions service instead follows roads for the chosen mode and usually returns
				// many steps.
				json(ex, 200, directions(query.get("origin"), query.get("destination")));
			} else if (route.equals("GET /geocode/json")) {
				// In this stub a place is found only by an exact, case-insensitive match with a
				// gazetteer name, and ", Switzerland" is added to it. Google's Geocoding service
				// also returns partial matches.
				json(ex, 200, geocode(query.get("address")));
			} else if (route.equals("POST /cpns/register") || route.equals("POST /cpns/unregister")) {
				Map<String, String> form;
				try (InputStream in = ex.getRequestBody()) {
					form = parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
				if (path.endsWith("/register")) {
					register(ex, form);
				} else {
					String removed;
					synchronized (devices) {
						removed = devices.remove(form.getOrDefault("userDevice_id", ""));
					}
					json(ex, 200, "{\"response\":\"" + (removed != null ? "0" : "1") + "\"}");
				}
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private void register(HttpExchange ex, Map<String, String> form) throws IOException {
		String registration = form.get("registration_id");
		if (registration == null || registration.isEmpty()) {
			json(ex, 400, "{\"error\":\"missing registration_id\"}");
			return;
		}
		String id = String.valueOf(deviceIds.incrementAndGet());
		synchronized (devices) {
			devices.put(id, registration);
		}
		json(ex, 200, "{\"userDevice_id\":\"" + id + "\"}");
	}

	private String directions(String origin, String destination) {
		double[] from = parseLatLng(origin);
		double[] to = parseLatLng(destination);
		if (from == null || to == null) {
			// Here an origin or destination that is not a lat,lng pair gives INVALID_REQUEST,
			// whereas Google's Directions service also accepts place names and addresses.
			return "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
		}
		int steps = 10;
		double[][] points = new double[steps + 1][];
		for (int i = 0; i <= steps; i++) {
			points[i] = new double[] { from[0] + (to[0] - from[0]) * i / steps, from[1] + (to[1] - from[1]) * i / steps };
		}
		long metres = Math.round(distance(from, to));
		String ends = "\"start_location\":" + location(from) + ",\"end_location\":" + location(to);
		return "{\"status\":\"OK\",\"routes\":[{\"legs\":[{" + ends
				+ ",\"distance\":{\"value\":" + metres + ",\"text\":\"" + String.format(Locale.US, "%.1f km", metres / 1000.0) + "\"}"
				+ ",\"steps\":[{" + ends + ",\"polyline\":{\"points\":" + new JsonPrimitive(encodePolyline(points)) + "}}]}]}]}";
	}

	private String geocode(String address) {
		String key = address == null ? "" : address.trim().toLowerCase(Locale.ROOT);
		double[] p = places.get(key);
		if (p == null) {
			return "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
		}
		return "{\"status\":\"OK\",\"results\":[{\"formatted_address\":" + new JsonPrimitive(placeNames.get(key) + ", Switzerland")
				+ ",\"geometry\":{\"location\":" + location(p) + "}}]}";
	}

	private static String location(double[] p) {
		return "{\"lat\":" + p[0] + ",\"lng\":" + p[1] + "}";
	}

	private static double[] parseLatLng(String value) {
		if (value == null) return null;
		String[] parts = value.split(",");
		if (parts.length != 2) return null;
		try {
			double lat = Double.parseDouble(parts[0].trim());
			double lng = Double.parseDouble(parts[1].trim());
			return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] { lat, lng } : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Great-circle distance in metres. */
	private static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** Encoded polyline: values times 1e5, deltas, zig-zag, then 5-bit chunks plus 63. */
	private static String encodePolyline(double[][] points) {
		StringBuilder sb = new StringBuilder();
		long prevLat = 0, prevLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5);
			long lng = Math.round(p[1] * 1e5);
			encodeValue(sb, lat - prevLat);
			encodeValue(sb, lng - prevLng);
			prevLat = lat;
			prevLng = lng;
		}
		return sb.toString();
	}

	private static void encodeValue(StringBuilder sb, long value) {
		long v = value < 0 ? ~(value << 1) : value << 1;
		while (v >= 0x20) {
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		sb.append((char) (v + 63));
	}

	private static Map<String, String> parseForm(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null || raw.isEmpty()) return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void json(HttpExchange ex, int status, String body) throws IOException {
		send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
