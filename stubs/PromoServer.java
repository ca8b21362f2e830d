/*
 * Stand-in for the promotion server behind Config.HOST, an ad service that can't be had here.
 * It answers the SDK as the README's protocol gives, with the placeholder images beside this
 * file, and prints one line per request. Alone, from the repository's root:
 *   java stubs/PromoServer.java PORT
 * The example starts it as a class with PromoServer.start(port).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class PromoServer implements HttpHandler {
	/** each ad type with its ads' names; an ad's image is stubs/NAME.png */
	static final String[][] ADS = {{"10", "Castle", "Rocket"}, {"11", "Puzzle", "Racing"}, {"12", "Farm", "Tower"}};
	static final String[] GAMES = {"Dragon", "Soccer", "Chess", "Golf", "Ninja"};
	private final Map<String, Integer> balances = new HashMap<String, Integer>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new PromoServer());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("promotion server stand-in on 127.0.0.1:" + start(Integer.parseInt(args[0])).getAddress().getPort());
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		System.out.println("stub: " + path + (query == null ? "" : "?" + query));
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&"))
			if (pair.contains("="))
				params.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		String answer = "";
		byte[] image = null;
		int status = 200;
		if (path.equals("/xpromt/init")) {
			boolean given = !params.getOrDefault("app_id", "").isEmpty() && !params.getOrDefault("package", "").isEmpty();
			answer = !given ? "{\"ret\":1}" : "{\"ret\":0,\"banner_url\":\"" + base + "/xpromt/ads?type={1}\",\"games_url\":\"" + base
					+ "/xpromt/games\",\"point_url\":\"" + base + "/xpromt/points\",\"consume_url\":\"" + base
					+ "/xpromt/consume?price={1}\",\"report_url\":\"" + base + "/xpromt/report\",\"panel_url\":\"" + base
					+ "/xpromt/panel\",\"unique_id_url\":\"" + base + "/xpromt/uid\",\"refresh\":60000}";
		} else if (path.equals("/xpromt/ads") || path.equals("/xpromt/games")) {
			String[] names = path.equals("/xpromt/games") ? GAMES : new String[0];
			for (String[] ads : ADS)
				if (path.equals("/xpromt/ads") && ads[0].equals(params.get("type")))
					names = Arrays.copyOfRange(ads, 1, ads.length);
			StringBuilder data = new StringBuilder();
			for (String name : names) {
				String id = name.toLowerCase();
				data.append(data.length() == 0 ? "" : ",").append("{\"url\":\"" + base + "/images/" + id + ".png?id=" + id
						+ "\",\"click_url\":\"" + base + "/xpromt/click?id=" + id + "\",\"show_cb_url\":\"" + base
						+ "/xpromt/show?id=" + id + "\",\"name\":\"" + name + "\",\"desc\":\"Play " + name + " free\"}");
			}
			answer = "{\"ret\":0,\"data\":[" + data + "]}";
		} else if (path.equals("/xpromt/points") || path.equals("/xpromt/consume")) {
			synchronized (balances) {
				String udid = params.getOrDefault("udid", "");
				int balance = balances.containsKey(udid) ? balances.get(udid) : 100;
				if (path.equals("/xpromt/consume")) {
					int price = Integer.parseInt(params.getOrDefault("price", "0"));
					balance = price <= balance ? balance - price : -1;
					if (balance >= 0)
						balances.put(udid, balance);
				}
				answer = String.valueOf(balance);
			}
		} else if (path.startsWith("/images/")) {
			File file = new File("stubs", path.substring(path.lastIndexOf('/') + 1));
			if (file.isFile())
				image = Files.readAllBytes(file.toPath());
			else
				status = 404;
		} else if (!path.matches("/xpromt/(show|click|report|panel|uid)")) {
			status = 404;
		}
		byte[] bytes = image != null ? image : answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		exchange.close();
	}
}
