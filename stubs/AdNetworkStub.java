/*
 * Stand-in for the ad network's servers (ad host, test host, register host and static host), for
 * running the library and its tests on this machine. It is not the ad network: it builds each
 * answer from the request, by the protocol that the README describes.
 *
 * Start: java stubs/AdNetworkStub.java <port>   (from the project's root; listens on 127.0.0.1)
 * The app's JVM reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 * Each request is printed on a line: "<status> <method> <uri>".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class AdNetworkStub {

	/** The ads on offer, by the keyword that they match. */
	private static final Map<String, String> INVENTORY = new LinkedHashMap<>();
	static {
		INVENTORY.put("sports", "Running shoes, 20% off");
		INVENTORY.put("news", "The morning briefing");
		INVENTORY.put("travel", "Weekend flights");
		INVENTORY.put("music", "Concert tickets");
	}
	private static final String DEFAULT_AD = "Advertise here";

	private static final Path STATICS = Paths.get("stubs", "m2m-statics");
	private static final AtomicInteger adCount = new AtomicInteger();
	private static final Set<String> clients = new LinkedHashSet<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", AdNetworkStub::handle);
		server.start();
		System.out.println("ad network stand-in listening on 127.0.0.1:" + args[0]);
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/simpleM2M/";
		int status = 200;
		String type = "text/html";
		byte[] body;
		Map<String, String> headers = new HashMap<>();

		if (path.endsWith("/getAd")) {
			String appID = query.get("id");
			if (appID == null || appID.isEmpty()) {
				status = 400;
				body = bytes("no app id");
			} else {
				body = bytes(ad(base, appID, query, headers));
			}
		} else if (path.endsWith("/actions/createClient")) {
			String id = query.getOrDefault("androidId", query.get("deviceId"));
			if (id == null || id.isEmpty()) {
				status = 400;
				body = bytes("no device id");
			} else {
				synchronized (clients) {
					clients.add(query.get("appId") + "/" + query.get("androidId") + "/" + query.get("deviceId"));
					body = bytes("registered clients: " + clients.size());
				}
			}
		} else if (path.endsWith("/expanded")) {
			body = bytes(page("Expanded ad for " + query.get("id"), "<a href=\"miterix://close\">Close</a>"));
		} else if (path.endsWith("/landing")) {
			body = bytes(page("Landing page", "Offer for " + query.get("id") + ": " + query.get("k")));
		} else if (path.contains("/m2m-statics/") && Files.isRegularFile(STATICS.resolve(path.substring(path.lastIndexOf('/') + 1)))) {
			// Images as application/octet-stream: desktop Java's URL.getContent() then gives an InputStream, as Android does.
			type = "application/octet-stream";
			body = Files.readAllBytes(STATICS.resolve(path.substring(path.lastIndexOf('/') + 1)));
		} else {
			status = 404;
			body = bytes("not found");
		}

		ex.getResponseHeaders().set("Content-Type", type);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			ex.getResponseHeaders().set(header.getKey(), header.getValue());
		}
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
		System.out.println(status + " " + ex.getRequestMethod() + " " + ex.getRequestURI());
	}

	/** An ad for the keywords that match, or the default ad; the size asked for goes in the headers. */
	private static String ad(String base, String appID, Map<String, String> query, Map<String, String> headers) {
		String adType = query.getOrDefault("t", "Banner");
		List<String> matched = new ArrayList<>();
		for (String word : query.getOrDefault("k", "").toLowerCase().split("[^a-z0-9]+")) {
			if (INVENTORY.containsKey(word) && !matched.contains(word)) matched.add(word);
		}
		String offer = matched.isEmpty() ? DEFAULT_AD : INVENTORY.get(matched.get(0));
		if (matched.isEmpty()) headers.put("X-Default-Ad", "1");
		String width = query.getOrDefault("rw", query.get("ow"));
		String height = query.getOrDefault("rh", query.get("oh"));
		if (width != null) headers.put("X-Ad-Width", width);
		if (height != null) headers.put("X-Ad-Height", height);

		String expanded = URLEncoder.encode(base + "expanded?id=" + appID, StandardCharsets.UTF_8);
		return page("Ad " + adCount.incrementAndGet() + " for " + appID + " (" + adType + ")",
				"<a href=\"" + base + "landing?id=" + appID + "&k=" + String.join(",", matched) + "\">"
						+ (matched.isEmpty() ? "default" : "keywords " + String.join(",", matched)) + ": " + offer + "</a>"
						+ " <a href=\"miterix://expand?url=" + expanded + "&button=1\">Expand</a>"
						+ " <a href=\"miterix://resize?w=300&h=250\">Resize</a>"
						+ " <a href=\"miterix://close\">Close</a>");
	}

	private static String page(String title, String content) {
		return "<html><head><title>" + title + "</title></head><body style=\"margin:0\"><b>" + title + "</b><br/>" + content
				+ "</body></html>";
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
