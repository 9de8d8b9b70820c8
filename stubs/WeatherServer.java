/*
 * Stand-in for the weather server's current-weather call (GET /data/2.5/weather?q=&mode=xml&APPID=
 * &units=), which can't be reached here. It answers from the cities in stubs/cities.csv, converting
 * their kelvin to the requested units. Run it with `java stubs/WeatherServer.java [port] [data file]`
 * (port 80 and stubs/cities.csv by default); stubs/hosts points api.openweathermap.org at it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class WeatherServer {

	/** The query of each request, in the order they came. */
	public final BlockingQueue<String> queries = new LinkedBlockingQueue<>();
	private final Map<String, String[]> cities = new HashMap<>();
	private final HttpServer server;

	public WeatherServer(int port, Path data) throws IOException {
		for (String line : Files.readAllLines(data)) {
			String[] city = line.split(",");
			if (!line.startsWith("#") && city.length == 5)
				cities.put(city[0].toLowerCase(Locale.ROOT), city);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/data/2.5/weather", this::weather);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void weather(HttpExchange exchange) throws IOException {
		String query = Objects.toString(exchange.getRequestURI().getRawQuery(), "");
		queries.add(query);
		Map<String, String> params = new HashMap<>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		// Only the text before the first comma of q is matched, so a country after it is ignored.
		// The real service uses that part to narrow the match.
		String place = params.getOrDefault("q", "").split(",")[0].trim().toLowerCase(Locale.ROOT);
		String[] city = cities.get(place);
		if (params.getOrDefault("APPID", "").isEmpty())
			answer(exchange, 401, error(401, "Invalid API key"));
		else if (city == null)
			answer(exchange, 404, error(404, "city not found"));
		else {
			String units = params.getOrDefault("units", "");
			String unit = units.equals("metric") ? "celsius" : units.equals("imperial") ? "fahrenheit" : "kelvin";
			// The real service's XML answer also carries coordinates, humidity, pressure, wind and
			// other elements, and more attributes on weather. This one sends only city,
			// temperature and weather.
			answer(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<current>"
					+ "<city name=\"" + city[0] + "\"/>"
					+ "<temperature value=\"" + convert(city[1], unit) + "\" min=\"" + convert(city[2], unit)
					+ "\" max=\"" + convert(city[3], unit) + "\" unit=\"" + unit + "\"/>"
					+ "<weather value=\"" + city[4] + "\"/></current>");
		}
	}

	private static String convert(String kelvin, String unit) {
		double k = Double.parseDouble(kelvin);
		double value = unit.equals("celsius") ? k - 273.15 : unit.equals("fahrenheit") ? (k - 273.15) * 9 / 5 + 32 : k;
		return String.format(Locale.ROOT, "%.2f", value);
	}

	private static String error(int code, String message) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ClientError><cod>" + code + "</cod><message>"
				+ message + "</message></ClientError>";
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		new WeatherServer(port, Path.of(args.length > 1 ? args[1] : "stubs/cities.csv"));
		System.out.println("Weather stand-in listening on 127.0.0.1:" + port);
	}
}
