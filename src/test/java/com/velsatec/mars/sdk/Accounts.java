package com.velsatec.mars.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velsatec.mars.http.HttpCallback;
import com.velsatec.mars.http.HttpResult;
import com.velsatec.mars.utils.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.AccountServer;

/**
 * Test side of the account server: starts it on the app's address, waits as the app's looper runs,
 * and reads codes from the server's log as a user would read the phone.
 */
public class Accounts {
	public static AccountServer sServer;

	public static void start() throws Exception {
		File log = File.createTempFile("account-server", ".log");
		log.deleteOnExit();
		sServer = new AccountServer(log);
		sServer.start(Configuration.getServerAddress());
	}

	public static void stop() {
		sServer.stop();
	}

	/** Runs the main looper (Volley and HttpHelper deliver there) until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** The request's result once HttpHelper has delivered it. */
	public static HttpResult await(final HttpResult[] box) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return box[0] != null;
			}
		});
		return box[0];
	}

	public static HttpCallback into(final HttpResult[] box) {
		box[0] = null;
		return new HttpCallback() {
			public void httpResult(HttpResult result) {
				box[0] = result;
			}
		};
	}

	/** The first group of the last log line that the pattern finds, e.g. an SMS code. */
	public static String fromLog(String regex) throws Exception {
		List<String> lines = Files.readAllLines(sServer.getLogFile().toPath(), StandardCharsets.UTF_8);
		Pattern pattern = Pattern.compile(regex);
		for (int i = lines.size() - 1; i >= 0; i--) {
			Matcher m = pattern.matcher(lines.get(i));
			if (m.find()) {
				return m.group(1);
			}
		}
		assertNotNull("not in the log: " + regex, null);
		return null;
	}
}
