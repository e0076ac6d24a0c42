/* Stand-in for the velsatec account server (ShouHuanStore's Configuration.getServerAddress(), "mcd"
 * operations as form POSTs, the captcha as GET <address>/v). It keeps the accounts, captchas and SMS
 * codes it hands out and answers from them. There is no SMS gateway or mail: SMS codes, mails and
 * (for whoever cannot read the image) captcha codes are written to the server's log, one line each,
 * on standard output and in getLogFile(). Its host name reaches this machine through the hosts file. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Every account, captcha and SMS code lives only in this object's memory, so a restart begins with
 * no accounts, and each form POST is answered under one lock on this object.
 */
public class AccountServer {
	public static final String ADDRESS = "http://server.example:80/webapp/RlkMi/xaccount/api";
	static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
	static final long RESEND_INTERVAL_MS = 60 * 1000L;

	static class Account {
		int userid;
		String username, email, phone, countryCode, password, country, channel, registerTime, lastVisit, token;
	}

	static class Code {
		String value, use;
		long sentAt;
	}

	private final List<Account> mAccounts = new ArrayList<Account>();
	private final Map<String, String[]> mCaptchas = new HashMap<String, String[]>();
	private final Map<String, Code> mSmsCodes = new HashMap<String, Code>();
	private final SecureRandom mRandom = new SecureRandom();
	private final File mLogFile;
	private HttpServer mServer;

	public AccountServer(File logFile) {
		mLogFile = logFile;
	}

	public File getLogFile() {
		return mLogFile;
	}

	public void start(String address) throws IOException {
		URI uri = URI.create(address);
		int port = uri.getPort() < 0 ? 80 : uri.getPort();
		InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(uri.getHost()), port);
		for (int tries = 0; mServer == null; tries++) {
			try {
				mServer = HttpServer.create(socketAddress, 0);
			} catch (BindException e) {
				// another run on this machine holds the port: wait for it (a minute at most)
				if (tries == 120) {
					throw e;
				}
				pause();
			}
		}
		mServer.createContext(uri.getPath(), this::handle);
		mServer.start();
		log("account server on " + address);
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	static void pause() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private synchronized void log(String line) {
		System.out.println("[account server] " + line);
		try (PrintWriter out = new PrintWriter(new FileWriter(mLogFile, StandardCharsets.UTF_8, true))) {
			out.println(line);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (exchange.getRequestURI().getPath().endsWith("/v")) {
				Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
				if (!"31001".equals(query.get("mcd")) || query.get("model") == null) {
					reply(exchange, 400, "text/plain", new byte[0]);
					return;
				}
				String key = UUID.randomUUID().toString().replace("-", "");
				String code = String.format("%04d", mRandom.nextInt(10000));
				synchronized (this) {
					mCaptchas.put(key, new String[] { code, query.get("model") });
				}
				log("captcha " + key + " (model " + query.get("model") + "): " + code);
				exchange.getResponseHeaders().add("key", key);
				reply(exchange, 200, "image/png", captchaPng(code));
				return;
			}
			if (!"POST".equals(exchange.getRequestMethod())) {
				reply(exchange, 405, "text/plain", new byte[0]);
				return;
			}
			Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			JSONObject answer;
			synchronized (this) {
				answer = operate(form);
			}
			reply(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", new byte[0]);
		}
	}

	private JSONObject operate(Map<String, String> form) throws Exception {
		String mcd = form.get("mcd");
		if ("11001".equals(mcd)) {
			return code(byEmail(form.get("email")) != null ? 6111 : 6110);
		} else if ("11002".equals(mcd)) {
			return code(byName(form.get("username")) != null ? 6113 : 6115);
		} else if ("11009".equals(mcd)) {
			return code(byPhone(form.get("phoneCountryCode"), form.get("phone")) != null ? 6104 : 6105);
		} else if ("11003".equals(mcd)) {
			return registerByEmail(form);
		} else if ("11004".equals(mcd)) {
			Account a = byEmail(form.get("username"));
			if (a == null) {
				a = byName(form.get("username"));
			}
			if (a == null || a.email == null) {
				return code(6115);
			}
			// Only a log line is written: the random token in it is kept nowhere, so no later
			// request can complete a reset through this server.
			log("mail to " + a.email + ": reset the password of " + a.username + " with token " + UUID.randomUUID());
			return code(1);
		} else if ("11005".equals(mcd)) {
			return login(form);
		} else if ("11006".equals(mcd)) {
			return registerByPhone(form);
		} else if ("11007".equals(mcd)) {
			return sendCode(form);
		} else if ("11008".equals(mcd)) {
			return findPasswordByPhone(form);
		}
		return code(13).put("info", "unknown mcd " + mcd);
	}

	private JSONObject registerByEmail(Map<String, String> form) throws Exception {
		String name = form.get("username"), email = form.get("email"), password = form.get("password");
		if (empty(name) || empty(email) || empty(password) || !email.contains("@")) {
			return code(13).put("info", "username, email and password are required");
		}
		// A captcha is checked for email registration only when the form carries a key; without
		// one, registration goes ahead with no captcha.
		if (form.containsKey("key") && !captchaOk(form.get("key"), form.get("imageCode"), null)) {
			return code(6101);
		}
		if (byEmail(email) != null) {
			return code(6111);
		}
		if (byName(name) != null) {
			return code(6113);
		}
		Account a = newAccount(name, password, form.get("channel"));
		a.email = email;
		log("registered " + name + " <" + email + ">");
		return code(1);
	}

	private JSONObject login(Map<String, String> form) throws Exception {
		String name = form.get("username");
		Account a = byName(name);
		if (a == null) {
			a = byEmail(name);
		}
		if (a == null && form.get("phoneCountryCode") != null) {
			a = byPhone(form.get("phoneCountryCode"), name);
		}
		if (a == null) {
			return code(6115);
		}
		if (!a.password.equals(form.get("password"))) {
			return code(6116);
		}
		a.lastVisit = now();
		a.token = UUID.randomUUID().toString();
		// Gender, status, type, userType, birth and headPortraitUrl are fixed values for every
		// account because the server stores none of them, and address carries the country given at
		// phone registration.
		JSONObject data = new JSONObject().put("userid", a.userid).put("memberId", a.userid).put("gender", 0)
				.put("username", a.username).put("email", a.email == null ? "" : a.email)
				.put("channel", a.channel == null ? "" : a.channel).put("registerTime", a.registerTime)
				.put("lastVisit", a.lastVisit).put("token", a.token).put("status", "1").put("type", "1")
				.put("userType", "1").put("address", a.country == null ? "" : a.country).put("birth", "")
				.put("headPortraitUrl", "");
		return code(1).put("data", data);
	}

	private JSONObject sendCode(Map<String, String> form) throws Exception {
		String cc = form.get("phoneCountryCode"), phone = form.get("phone"), use = form.get("useType");
		if (empty(phone) || empty(cc) || !("21".equals(use) || "22".equals(use))) {
			return code(13);
		}
		if (!captchaOk(form.get("key"), form.get("imageCode"), use)) {
			return code(6101);
		}
		boolean registered = byPhone(cc, phone) != null;
		if ("22".equals(use) && registered) {
			return code(6104);
		}
		if ("21".equals(use) && !registered) {
			return code(6105);
		}
		Code previous = mSmsCodes.get(cc + " " + phone);
		if (previous != null && System.currentTimeMillis() - previous.sentAt < RESEND_INTERVAL_MS) {
			return code(6103).put("data", new JSONObject().put("info", "A code was sent less than a minute ago"));
		}
		Code c = new Code();
		c.value = String.format("%06d", mRandom.nextInt(1000000));
		c.use = use;
		c.sentAt = System.currentTimeMillis();
		mSmsCodes.put(cc + " " + phone, c);
		log("SMS to +" + cc + " " + phone + ": " + c.value + " is your verification code");
		return code(1);
	}

	/** 0 when the code is right and fresh, else the server code for a wrong or an expired one. */
	private int checkSms(String cc, String phone, String use, String given, boolean md5, int wrong, int expired)
			throws Exception {
		Code c = mSmsCodes.get(cc + " " + phone);
		if (c == null || !use.equals(c.use) || given == null || !given.equals(md5 ? md5(c.value) : c.value)) {
			return wrong;
		}
		if (System.currentTimeMillis() - c.sentAt > CODE_LIFETIME_MS) {
			return expired;
		}
		mSmsCodes.remove(cc + " " + phone);
		return 0;
	}

	private JSONObject registerByPhone(Map<String, String> form) throws Exception {
		String cc = form.get("phoneCountryCode"), phone = form.get("phone"), password = form.get("password");
		if (empty(phone) || empty(cc) || empty(password)) {
			return code(13);
		}
		if (byPhone(cc, phone) != null) {
			return code(15).put("data", new JSONObject().put("info", "This phone number is already registered"));
		}
		int check = checkSms(cc, phone, "22", form.get("messageCode"), false, 34, 33);
		if (check != 0) {
			return code(check);
		}
		Account a = newAccount(phone, password, form.get("channel"));
		a.phone = phone;
		a.countryCode = cc;
		a.country = form.get("country");
		log("registered +" + cc + " " + phone);
		return code(1);
	}

	private JSONObject findPasswordByPhone(Map<String, String> form) throws Exception {
		String cc = form.get("phoneCountryCode"), phone = form.get("phone"), password = form.get("pw");
		Account a = byPhone(cc, phone);
		if (a == null) {
			return code(6110);
		}
		if (empty(password)) {
			return code(13);
		}
		int check = checkSms(cc, phone, "21", form.get("messageCode"), true, 6018, 6017);
		if (check != 0) {
			return code(check);
		}
		a.password = password;
		log("new password for +" + cc + " " + phone);
		return code(1);
	}

	private boolean captchaOk(String key, String given, String model) {
		String[] captcha = key == null ? null : mCaptchas.remove(key);
		return captcha != null && captcha[0].equals(given) && (model == null || model.equals(captcha[1]));
	}

	private Account newAccount(String name, String password, String channel) {
		Account a = new Account();
		// Ids follow the account count: the first account gets 10001, the second 10002, and
		// accounts are never removed, so no id repeats.
		a.userid = 10000 + mAccounts.size() + 1;
		a.username = name;
		a.password = password;
		a.channel = channel;
		a.registerTime = now();
		mAccounts.add(a);
		return a;
	}

	private Account byName(String name) {
		for (Account a : mAccounts) {
			if (a.username.equals(name)) {
				return a;
			}
		}
		return null;
	}

	private Account byEmail(String email) {
		for (Account a : mAccounts) {
			if (a.email != null && a.email.equalsIgnoreCase(email)) {
				return a;
			}
		}
		return null;
	}

	private Account byPhone(String cc, String phone) {
		for (Account a : mAccounts) {
			if (a.phone != null && a.phone.equals(phone) && a.countryCode.equals(cc)) {
				return a;
			}
		}
		return null;
	}

	private static JSONObject code(int code) throws Exception {
		return new JSONObject().put("code", code);
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** Digits 0-9 as five rows of three pixels. */
	private static final int[][] DIGITS = { { 7, 5, 5, 5, 7 }, { 2, 6, 2, 2, 7 }, { 7, 1, 7, 4, 7 }, { 7, 1, 7, 1, 7 },
			{ 5, 5, 7, 1, 1 }, { 7, 4, 7, 1, 7 }, { 7, 4, 7, 5, 7 }, { 7, 1, 1, 1, 1 }, { 7, 5, 7, 5, 7 },
			{ 7, 5, 7, 1, 7 } };

	/** The captcha drawn from its code: dark digits on a light ground, a few stray dots. */
	private byte[] captchaPng(String code) throws IOException {
		int scale = 6;
		BufferedImage image = new BufferedImage(code.length() * 4 * scale + scale, 7 * scale, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				image.setRGB(x, y, mRandom.nextInt(12) == 0 ? 0xb0b0b0 : 0xf0f0e0);
			}
		}
		for (int i = 0; i < code.length(); i++) {
			int[] rows = DIGITS[code.charAt(i) - '0'];
			for (int row = 0; row < 5; row++) {
				for (int col = 0; col < 3; col++) {
					if ((rows[row] >> (2 - col) & 1) == 1) {
						int x0 = scale + i * 4 * scale + col * scale, y0 = scale + row * scale;
						for (int x = x0; x < x0 + scale; x++) {
							for (int y = y0; y < y0 + scale; y++) {
								image.setRGB(x, y, 0x203060);
							}
						}
					}
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	static Map<String, String> parse(String encoded) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return map;
	}

	static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		File log = new File(args.length > 0 ? args[0] : "account-server.log");
		new AccountServer(log).start(ADDRESS);
	}
}
