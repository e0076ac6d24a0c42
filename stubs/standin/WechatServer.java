/* Stand-in for WeChat's OAuth server (GET https://api.weixin.qq.com/sns/oauth2/access_token?appid=
 * &secret=&code=&grant_type=authorization_code). It keeps the registered apps (appid, secret), takes
 * each code of the WeChat app stand-in (WXAPIFactory) once, keeps one openid per app and user, and
 * answers as WeChat does: {access_token, expires_in, refresh_token, openid, scope} or {errcode, errmsg}. */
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
import java.util.UUID;

import org.json.JSONObject;

public class WechatServer {
	public static final String HOST = "api.weixin.qq.com";
	private static final Map<String, String> sApps = new HashMap<String, String>();
	private static final Map<String, String> sOpenIds = new HashMap<String, String>();
	private static final Set<String> sUsedCodes = new HashSet<String>();
	private static HttpServer sServer;

	public static synchronized void start() throws IOException {
		if (sServer == null) {
			sServer = Tls.create(HOST);
			sServer.createContext("/sns/oauth2/access_token", WechatServer::handle);
			sServer.start();
		}
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	public static synchronized void registerApp(String appId, String secret) {
		sApps.put(appId, secret);
	}

	private static synchronized JSONObject exchange(Map<String, String> q) throws Exception {
		String appId = q.get("appid");
		if (appId == null || !sApps.containsKey(appId) || !sApps.get(appId).equals(q.get("secret"))) {
			return new JSONObject().put("errcode", 40125).put("errmsg", "invalid appsecret");
		}
		if (!"authorization_code".equals(q.get("grant_type"))) {
			return new JSONObject().put("errcode", 40002).put("errmsg", "invalid grant_type");
		}
		String code = q.get("code");
		String[] grant;
		try {
			grant = new String(Base64.getUrlDecoder().decode(code), StandardCharsets.UTF_8).split(":");
		} catch (Exception e) {
			grant = new String[0];
		}
		if (grant.length != 3 || !grant[0].equals(appId)) {
			return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
		}
		// A code stays usable here until it is first exchanged, with no time limit. WeChat expires
		// an unused code after a few minutes.
		if (!sUsedCodes.add(code)) {
			return new JSONObject().put("errcode", 40163).put("errmsg", "code been used");
		}
		String key = appId + ":" + grant[1];
		String openId = sOpenIds.get(key);
		if (openId == null) {
			openId = "o" + UUID.randomUUID().toString().replace("-", "").substring(0, 27);
			sOpenIds.put(key, openId);
		}
		// The scope is always snsapi_userinfo in this stub, whatever scope the code was granted
		// for. WeChat returns the scope the user actually authorised.
		return new JSONObject().put("access_token", UUID.randomUUID().toString()).put("expires_in", 7200)
				.put("refresh_token", UUID.randomUUID().toString()).put("openid", openId)
				.put("scope", "snsapi_userinfo");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String body;
		try {
			body = exchange(AccountServer.parse(exchange.getRequestURI().getRawQuery())).toString();
		} catch (Exception e) {
			body = "{\"errcode\":-1,\"errmsg\":\"system error\"}";
		}
		AccountServer.reply(exchange, 200, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}
}
