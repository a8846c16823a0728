// Stands in for the Synergy servers (director, user, m2u push, tracking, product catalog, drm
// purchase records) on 127.0.0.1, in the same JVM. Each route answers a JSON object; a path
// without a route answers 404. It keeps every request it was sent (requests, sent(path)), the push
// registration ids by synergy id (registrations) and the SKUs of the recorded purchase receipts by
// purchase token (purchases). pointApp writes its URL into the setting the app reads in CUSTOMIZED.
package synergy;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

public class SynergyServer
{
	public static final String SETTING = "NimbleCustomizedSynergyServerEndpointUrl";

	/** A request as the server got it: method, path, query parameters and JSON body. */
	public static final class Request
	{
		public final String method;
		public final String path;
		public final Map<String, String> query = new HashMap<>();
		public final Map<String, Object> body;

		Request(String method, String path, Map<String, Object> body)
		{
			this.method = method;
			this.path = path;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final Map<String, Function<Request, Object>> routes = new ConcurrentHashMap<>();
	private volatile CountDownLatch hold;
	public final String url;
	public volatile String sellId = "1001";
	/** The server URLs the director gives, by key; add keys before the app starts. */
	public final Map<String, String> serverUrls = new ConcurrentHashMap<>();
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
	public final Map<String, String> registrations = new ConcurrentHashMap<>();
	public final Map<String, String> purchases = new ConcurrentHashMap<>();
	private final Map<String, String> uids = new ConcurrentHashMap<>();

	public static SynergyServer start() throws IOException
	{
		return new SynergyServer();
	}

	private SynergyServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		url = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
		for (String key : new String[] { "synergy.user", "synergy.m2u", "synergy.drm", "synergy.tracking", "synergy.product" })
		{
			serverUrls.put(key, url);
		}
		serverUrls.put("origincasualapp.url", url + "/origin/app/");
		serverUrls.put("origincasualserver.url", url + "/origin/server/");

		route("/director/api/environment", r -> Map.of("sellId", sellId, "serverUrls", serverUrls));
		route("/user/api/identity", r -> {
			String uid = uids.computeIfAbsent(r.query.get("hwId"), hw -> String.valueOf(1000 + uids.size()));
			return Map.of("uid", uid, "deviceId", "device-" + uid);
		});
		route("/m2u/api/android/storePushRegistrationId", r -> {
			registrations.put(r.query.get("uid"), r.query.get("registrationId"));
			return Map.of("resultCode", 0);
		});
		route("/m2u/api/android/revokePushRegistrationId", r -> {
			registrations.remove(r.query.get("uid"));
			return Map.of("resultCode", 0);
		});
		route("/m2u/api/android/sendPushNotification", r -> Map.of("resultCode", 0));
		route("/m2u/api/android/sendPushNotificationTemplateByUid", r -> Map.of("resultCode", 0));
		route("/tracking/api/event", r -> Map.of("resultCode", 0));
		route("/product/api/core/getAvailableItems", r -> Map.of("items", List.of(
				Map.of("itemId", "coins_500", "title", "500 Coins", "description", "A bag of 500 coins", "itemType", "consumable"),
				Map.of("itemId", "season_pass", "title", "Season Pass", "description", "Every game of the season", "itemType", "nonconsumable"))));
		route("/drm/api/generic/recordAmazonPurchase", r -> {
			for (Object receipt : (List<?>) r.body.get("receipt"))
			{
				purchases.put((String) ((Map<?, ?>) receipt).get("purchaseToken"), (String) ((Map<?, ?>) receipt).get("sku"));
			}
			return Map.of("resultCode", 0);
		});

		server.createContext("/", this::handle);
		server.start();
	}

	/** Answers requests to path with what answer returns, as JSON; null answers 404. */
	public void route(String path, Function<Request, Object> answer)
	{
		routes.put(path, answer);
	}

	/** The requests sent to path, oldest first. */
	public List<Request> sent(String path)
	{
		List<Request> found = new ArrayList<>();
		synchronized (requests)
		{
			for (Request request : requests)
			{
				if (request.path.equals(path)) found.add(request);
			}
		}
		return found;
	}

	/** Writes this server's URL into the setting the app reads its Synergy server from. */
	public void pointApp(Context context)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SETTING, url).commit();
	}

	/** Requests wait unanswered until release. */
	public void hold()
	{
		hold = new CountDownLatch(1);
	}

	public void release()
	{
		CountDownLatch latch = hold;
		hold = null;
		if (latch != null) latch.countDown();
	}

	public void stop()
	{
		release();
		server.stop(0);
	}

	@SuppressWarnings("unchecked")
	private void handle(HttpExchange exchange) throws IOException
	{
		Map<String, Object> body = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
		Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body);
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				String[] parts = pair.split("=", 2);
				request.query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		CountDownLatch latch = hold;
		try
		{
			if (latch != null) latch.await();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		requests.add(request);
		Function<Request, Object> route = routes.get(request.path);
		Object answer = route == null ? null : route.apply(request);
		byte[] bytes = new Gson().toJson(answer == null ? Map.of("message", "no such route") : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
