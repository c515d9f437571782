// Stands in for the Twitter API at https://api.twitter.com as the twitter4j client calls it: the
// OAuth sign-in (request token; authenticate, which answers as a user's consent would with a
// redirect to the callback; access token) and statuses/update. It checks the consumer key and that
// every token it is sent is one it issued; it does not verify OAuth signatures.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.JSONArray;
import twitter4j.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

final class TwitterApi {
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
	private static final Object LOCK = new Object();
	private static String consumerKey;
	private static JSONObject user;
	/** Request token -> {secret, callback, verifier once consented}. */
	private static final Map<String, String[]> requestTokens = new HashMap<>();
	private static final Map<String, String> accessTokens = new HashMap<>();
	private static final List<JSONObject> statuses = new ArrayList<>();

	private TwitterApi() {
	}

	static void reset(JSONObject seed) {
		synchronized (LOCK) {
			consumerKey = seed.getString("consumerKey");
			user = seed.getJSONObject("user");
			requestTokens.clear();
			accessTokens.clear();
			statuses.clear();
		}
	}

	static List<String> statuses() {
		synchronized (LOCK) {
			List<String> texts = new ArrayList<>();
			for (JSONObject s : statuses)
				texts.add(s.getString("text"));
			return texts;
		}
	}

	static void handle(HttpExchange ex, String path, Map<String, String> params) throws IOException {
		// OAuth values come in the Authorization header, some clients send them as parameters
		Map<String, String> p = new HashMap<>(params);
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (m.find())
				p.put(m.group(1), URLDecoder.decode(m.group(2), UTF_8));
		}
		synchronized (LOCK) {
			String token = p.get("oauth_token");
			String[] request = token == null ? null : requestTokens.get(token);
			if (path.equals("/oauth/authenticate")) {
				if (request == null) {
					StubServer.send(ex, 401, "text/html; charset=utf-8", "<html><body>Invalid request token</body></html>".getBytes(UTF_8));
					return;
				}
				request[2] = random();
				ex.getResponseHeaders().set("Location", request[1] + (request[1].contains("?") ? "&" : "?") + "oauth_token=" + token
						+ "&oauth_verifier=" + request[2]);
				StubServer.send(ex, 302, "text/html; charset=utf-8", new byte[0]);
				return;
			}
			if (!consumerKey.equals(p.get("oauth_consumer_key"))) {
				error(ex, 401, 32, "Could not authenticate you.");
				return;
			}
			switch (path) {
			case "/oauth/request_token": {
				if (p.get("oauth_callback") == null) {
					error(ex, 400, 417, "Callback URL not approved for this client application.");
					return;
				}
				String t = random(), secret = random();
				requestTokens.put(t, new String[] { secret, p.get("oauth_callback"), null });
				form(ex, "oauth_token=" + t + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
				return;
			}
			case "/oauth/access_token": {
				if (request == null || request[2] == null || !request[2].equals(p.get("oauth_verifier"))) {
					error(ex, 401, 89, "Invalid or expired token.");
					return;
				}
				requestTokens.remove(token);
				String t = user.getLong("id") + "-" + random(), secret = random();
				accessTokens.put(t, secret);
				form(ex, "oauth_token=" + t + "&oauth_token_secret=" + secret + "&user_id=" + user.getLong("id") + "&screen_name="
						+ user.getString("screen_name"));
				return;
			}
			case "/1.1/statuses/update.json": {
				String text = p.get("status");
				if (!accessTokens.containsKey(token)) {
					error(ex, 401, 89, "Invalid or expired token.");
					return;
				}
				if (text == null || text.isBlank()) {
					error(ex, 403, 170, "Missing required parameter: status.");
					return;
				}
				String now = DATE.format(ZonedDateTime.now(ZoneOffset.UTC));
				long id = 1_000_000_000L + statuses.size() + 1;
				JSONObject u = new JSONObject(user.toString()).put("id_str", String.valueOf(user.getLong("id")))
						.put("created_at", now).put("statuses_count", statuses.size() + 1).put("followers_count", 0)
						.put("friends_count", 0).put("protected", false).put("verified", false);
				JSONObject status = new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", text)
						.put("created_at", now).put("source", "saxonyswiss").put("truncated", false).put("favorited", false)
						.put("retweeted", false).put("retweet_count", 0).put("favorite_count", 0).put("user", u);
				statuses.add(status);
				StubServer.json(ex, 200, status);
				return;
			}
			default:
				error(ex, 404, 34, "Sorry, that page does not exist.");
			}
		}
	}

	private static void form(HttpExchange ex, String body) throws IOException {
		StubServer.send(ex, 200, "application/x-www-form-urlencoded", body.getBytes(UTF_8));
	}

	private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
		StubServer.json(ex, status, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code).put("message", message))));
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
