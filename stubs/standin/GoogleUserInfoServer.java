/* Stand-in for Google's userinfo endpoint (GET https://www.googleapis.com/oauth2/v1/userinfo
 * ?access_token=...). It reads the account from a token of the GoogleAuthUtil stand-in, keeps one
 * numeric id per account (given on first sight) and answers {"id", "email"}; a token it cannot read,
 * or one of an account that took back the app's access (revoke), gets 401 as Google gives. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class GoogleUserInfoServer {
	public static final String HOST = "www.googleapis.com";
	private static final Map<String, String> sIds = new HashMap<String, String>();
	private static final Set<String> sRevoked = new HashSet<String>();
	private static HttpServer sServer;

	/** The account takes back the app's access: its tokens are no longer good. */
	public static synchronized void revoke(String account) {
		sRevoked.add(account);
	}

	public static synchronized void start() throws IOException {
		if (sServer == null) {
			sServer = Tls.create(HOST);
			sServer.createContext("/oauth2/v1/userinfo", GoogleUserInfoServer::handle);
			sServer.start();
		}
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String body;
		int status;
		try {
			String token = AccountServer.parse(exchange.getRequestURI().getRawQuery()).get("access_token");
			String[] parts = token == null ? new String[0] : token.split("\\.");
			if (parts.length != 3 || !parts[0].equals("standin")) {
				throw new IllegalArgumentException("invalid token");
			}
			String account = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
			String id;
			synchronized (GoogleUserInfoServer.class) {
				if (sRevoked.contains(account)) {
					throw new IllegalArgumentException("access revoked");
				}
				id = sIds.get(account);
				if (id == null) {
					id = String.valueOf(100000000000000000L + sIds.size() + 1);
					sIds.put(account, id);
				}
			}
			body = new JSONObject().put("id", id).put("email", account).put("verified_email", true).toString();
			status = 200;
		} catch (Exception e) {
			body = "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}";
			status = 401;
		}
		AccountServer.reply(exchange, status, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}
}
