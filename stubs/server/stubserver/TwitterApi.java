// Stands in for the Twitter API at https://api.twitter.com as the twitter4j client calls it: the
// OAuth sign-in (request token; authenticate, which answers as a user's consent would with a
// redirect to the callback; access token) and statuses/update. It checks the consumer key and that
// every token it is sent is one it issued; it does not verify OAuth signatures.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

final class TwitterApi {
	private static final Object LOCK = new Object();
	private static String consumerKey;
	/** Request token -> {secret, callback, verifier once consented}. */
	private static final Map<String, String[]> requestTokens = new HashMap<>();
	private static final Map<String, String> accessTokens = new HashMap<>();
	private static final List<JSONObject> statuses = new ArrayList<>();

	private TwitterApi() {
	}

	static void reset(JSONObject seed) {
		synchronized (LOCK) {
			consumerKey = seed.getString("consumerKey");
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
				error(ex, 401, "Unknown consumer key");
				return;
			}
			switch (path) {
			case "/oauth/request_token": {
				if (p.get("oauth_callback") == null) {
					error(ex, 400, "No callback");
					return;
				}
				String t = random(), secret = random();
				requestTokens.put(t, new String[] { secret, p.get("oauth_callback"), null });
				form(ex, "oauth_token=" + t + "&oauth_token_secret=" + secret);
				return;
			}
			case "/oauth/access_token": {
				if (request == null || request[2] == null || !request[2].equals(p.get("oauth_verifier"))) {
					error(ex, 401, "Unknown request token or verifier");
					return;
				}
				requestTokens.remove(token);
				String t = random(), secret = random();
				accessTokens.put(t, secret);
				// Twitter's access token response also carries user_id and screen_name, but this
				// one gives only the token and secret.
				form(ex, "oauth_token=" + t + "&oauth_token_secret=" + secret);
				return;
			}
			case "/1.1/statuses/update.json": {
				String text = p.get("status");
				if (!accessTokens.containsKey(token)) {
					error(ex, 401, "Unknown access token");
					return;
				}
				if (text == null || text.isBlank()) {
					error(ex, 403, "No status text");
					return;
				}
				// Statuses get sequential ids and carry only id and text, with no length or
				// duplicate check, whereas Twitter returns a full tweet object and rejects
				// duplicate or over-long text.
				JSONObject status = new JSONObject().put("id", statuses.size() + 1).put("text", text);
				statuses.add(status);
				StubServer.json(ex, 200, status);
				return;
			}
			default:
				error(ex, 404, "Unknown path");
			}
		}
	}

	private static void form(HttpExchange ex, String body) throws IOException {
		StubServer.send(ex, 200, "application/x-www-form-urlencoded", body.getBytes(UTF_8));
	}

	private static void error(HttpExchange ex, int status, String message) throws IOException {
		// Errors go out as plain text, while Twitter's v1.1 API answers errors with a JSON errors
		// array.
		StubServer.send(ex, status, "text/plain; charset=utf-8", message.getBytes(UTF_8));
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
