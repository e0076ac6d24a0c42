/* Stand-in for Yahoo's YQL weather service (GET https://query.yahooapis.com/v1/public/yql?q=...&format=json),
 * which weather.GetWeather asks for a place's woeid (geo.placefinder) and its forecast (weather.forecast
 * where woeid in geo.places(1)). Both queries carry the phone's coordinates; the server takes the nearest
 * place of stubs/weather-places.txt (within MAX_KM, else no result, as YQL gives for an unknown place) and
 * answers from its woeid and days, dating the days from today. HTTPS through Tls (hosts file + truststore). */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherServer {
	public static final String HOST = "query.yahooapis.com";
	public static final String PLACES = "stubs/weather-places.txt";
	/** A place farther than this from the asked coordinates is not found. */
	public static final double MAX_KM = 100;

	private static final String NUMBER = "\\s*([-+]?[0-9.]+(?:[eE][-+]?[0-9]+)?)\\s*";
	private static final Pattern PLACEFINDER = Pattern.compile(
			"select \\* from geo\\.placefinder where text\\s*=\\s*\"" + NUMBER + "," + NUMBER + "\"\\s*and gflags\\s*=\\s*\"R\"",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern FORECAST = Pattern.compile(
			"select \\* from weather\\.forecast where woeid in\\s*\\(\\s*select woeid from geo\\.places\\(1\\) where text\\s*=\\s*\"\\("
					+ NUMBER + "," + NUMBER + "\\)\"\\s*\\)\\s*and u\\s*=\\s*\"c\"",
			Pattern.CASE_INSENSITIVE);
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US);
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE", Locale.US);

	private static class Place {
		String woeid, city, country;
		double latitude, longitude;
		final List<String[]> days = new ArrayList<String[]>(); // code, text, low, high
	}

	private static final List<Place> sPlaces = new ArrayList<Place>();
	private static HttpServer sServer;

	public static synchronized void start() throws IOException {
		if (sServer == null) {
			sServer = Tls.create(HOST);
			sServer.createContext("/v1/public/yql", WeatherServer::handle);
			sServer.start();
		}
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	private static void load() throws IOException {
		Place place = null;
		for (String line : Files.readAllLines(Paths.get(PLACES), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\|");
			if (f[0].equals("place")) {
				place = new Place();
				place.woeid = f[1];
				place.city = f[2];
				place.country = f[3];
				place.latitude = Double.parseDouble(f[4]);
				place.longitude = Double.parseDouble(f[5]);
				sPlaces.add(place);
			} else if (f[0].equals("day") && place != null) {
				place.days.add(new String[] { f[1], f[2], f[3], f[4] });
			}
		}
	}

	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static synchronized Place nearest(double latitude, double longitude) {
		if (sPlaces.isEmpty()) {
			try {
				load();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		Place best = null;
		double bestKm = MAX_KM;
		for (Place place : sPlaces) {
			double distanceKm = km(latitude, longitude, place.latitude, place.longitude);
			if (distanceKm <= bestKm) {
				best = place;
				bestKm = distanceKm;
			}
		}
		return best;
	}

	/** City and country of the place at the coordinates (HostGeocoder), or null where none is known. */
	static String[] cityAt(double latitude, double longitude) {
		Place place = nearest(latitude, longitude);
		return place == null ? null : new String[] { place.city, place.country };
	}

	private static JSONObject placeResult(Place place) throws JSONException {
		return new JSONObject().put("Result", new JSONObject().put("quality", "99")
				.put("latitude", String.valueOf(place.latitude)).put("longitude", String.valueOf(place.longitude))
				.put("city", place.city).put("country", place.country).put("woeid", place.woeid).put("woetype", "7"));
	}

	private static JSONObject forecastResult(Place place) throws JSONException {
		JSONArray forecast = new JSONArray();
		LocalDate day = LocalDate.now();
		for (String[] d : place.days) {
			forecast.put(new JSONObject().put("code", d[0]).put("date", DATE.format(day)).put("day", DAY.format(day))
					.put("high", d[3]).put("low", d[2]).put("text", d[1]));
			day = day.plusDays(1);
		}
		String title = place.city + ", " + place.country;
		JSONObject item = new JSONObject().put("title", "Forecast for " + title)
				.put("lat", String.valueOf(place.latitude)).put("long", String.valueOf(place.longitude))
				.put("forecast", forecast);
		return new JSONObject().put("channel", new JSONObject()
				.put("units", new JSONObject().put("temperature", "C"))
				.put("title", "Yahoo! Weather - " + title)
				.put("location", new JSONObject().put("city", place.city).put("country", place.country))
				.put("item", item));
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			String q = null;
			// Only the q parameter is read. Any format parameter is ignored and the reply is
			// always JSON, whereas YQL answered in XML when format was left out.
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				if (pair.startsWith("q=")) {
					q = URLDecoder.decode(pair.substring(2), "UTF-8").trim();
				}
			}
			Matcher placefinder = PLACEFINDER.matcher(q == null ? "" : q);
			Matcher forecast = FORECAST.matcher(q == null ? "" : q);
			boolean isPlace = placefinder.matches();
			// Only the two query shapes above are recognised. Any other statement, even valid YQL,
			// gets this 400 reply in this stub, whereas YQL would run it.
			if (!isPlace && !forecast.matches()) {
				status = 400;
				body = new JSONObject().put("error", new JSONObject().put("lang", "en-US")
						.put("description", "Query syntax error(s) [line 1:0 unsupported query: " + q + "]")).toString();
			} else {
				Matcher m = isPlace ? placefinder : forecast;
				// The place is picked only by distance from the two numbers in the query, and the
				// rest of the statement is not used. A result is never looked up by text as the
				// real geo tables did.
				Place place = nearest(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)));
				JSONObject query = new JSONObject().put("count", place == null ? 0 : 1)
						.put("created", Instant.now().toString()).put("lang", "en-US")
						.put("results", place == null ? JSONObject.NULL : isPlace ? placeResult(place) : forecastResult(place));
				body = new JSONObject().put("query", query).toString();
			}
		} catch (JSONException | RuntimeException e) {
			status = 500;
			body = "{\"error\":{\"lang\":\"en-US\",\"description\":\"" + e.getClass().getSimpleName() + "\"}}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
