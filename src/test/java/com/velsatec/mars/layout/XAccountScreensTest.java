/*
 * Robolectric tests that drive the account screens by typing into fields and clicking views,
 * against one account server that Accounts starts before the class and stops after it. Replies
 * come back asynchronously, so each step waits by running the main looper until something appears:
 * a toast, a field error, a new captcha image or a started activity. SMS and captcha codes are
 * pulled from the server's log by regular expression. Because the server is shared by all tests in
 * the class, each test uses its own user names, emails and phone numbers.
 */
package com.velsatec.mars.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draletra.smart.R;
import com.velsatec.mars.http.HttpResult;
import com.velsatec.mars.sdk.Accounts;
import com.velsatec.mars.sdk.ShouHuanStore;
import com.velsatec.mars.utils.Configuration;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The XAccount screens used as a user would, against the account server stand-in; SMS and captcha
 * codes are read from the server's log.
 */
@RunWith(RobolectricTestRunner.class)
public class XAccountScreensTest {

	/**
	 * The server must be running before any activity is built, because setup already sends
	 * requests; for example, Register's first captcha arrives without any click.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		Accounts.start();
	}

	@AfterClass
	public static void stopServer() {
		Accounts.stop();
	}

	/**
	 * Every id passed here belongs to a text field or text view. EditText is a TextView, so the
	 * cast holds for both.
	 */
	private static TextView view(Activity a, int id) {
		return (TextView) a.findViewById(id);
	}

	/**
	 * Focus moves to the field before its text is set, so the field typed before it loses focus.
	 * That is what triggers the screens' checks on leaving a field: typing the user name is what
	 * makes XclubRegister check the email.
	 */
	private static void type(Activity a, int id, String text) {
		view(a, id).requestFocus();
		view(a, id).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Only the latest toast counts, so a matching toast left over from an earlier step would pass
	 * at once. Consecutive waits in these tests always expect different texts.
	 */
	private static void waitForToast(final Activity a, final int res) throws Exception {
		try {
			Accounts.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return a.getString(res).equals(ShadowToast.getTextOfLatestToast());
				}
			});
		} catch (AssertionError e) {
			// waitFor signals a timeout with an AssertionError. Re-asserting here makes the
			// failure show the expected and the actual toast text instead of "timed out".
			assertEquals(a.getString(res), ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * This waits for any error at all. Callers assert the exact text afterwards.
	 */
	private static void waitForError(final TextView field) throws Exception {
		Accounts.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return field.getError() != null;
			}
		});
	}

	/** Waits for the screen to show a new captcha image and reads its code from the server's log. */
	private static String captcha(Activity a, int imageId, String model, final Drawable old) throws Exception {
		// The drawable is compared by identity. With old = null this waits for the first image;
		// with the image shown before a refresh click it waits for the replacement, so the log
		// line read next belongs to the new captcha.
		final ImageView image = (ImageView) a.findViewById(imageId);
		Accounts.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return image.getDrawable() != old;
			}
		});
		// Group 1 is the digits after "(model N): ". fromLog takes the last matching line, which
		// is the newest captcha of that model whatever its key.
		return Accounts.fromLog("captcha \\w+ \\(model " + model + "\\): (\\d+)");
	}

	private static String sms(String phone) throws Exception {
		// The country code is skipped (\+\d+), so this returns the newest SMS code sent to the
		// given number under any country code.
		return Accounts.fromLog("SMS to \\+\\d+ " + phone + ": (\\d+)");
	}

	/**
	 * This does not wait: it takes the next started activity off the shadow's queue, so a second
	 * call sees the one after it. Callers use it only where the start has already happened.
	 */
	private static Intent next(Activity a, Class<?> expected) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** An account registered through the app's own calls, as an earlier user left it. */
	private static void registerPhone(Activity a, String cc, String phone, String password) throws Exception {
		// The account is set up directly through ShouHuanStore calls: a model-22 captcha, then an
		// SMS code request with that captcha, then registration with the SMS code. Each call is
		// awaited before the next one.
		ShouHuanStore store = new ShouHuanStore(a);
		HttpResult[] box = new HttpResult[1];
		// into() clears box[0] before each request, so one box can be reused and await never
		// returns the previous result.
		store.genCaptcha(22, Accounts.into(box));
		String key = Accounts.await(box).getMessage();
		// The key returned in the captcha result's message picks this captcha's own line out of
		// the log.
		store.getCode(phone, cc, "22", Accounts.fromLog("captcha " + key + " \\(model 22\\): (\\d+)"), key, Accounts.into(box));
		assertEquals(0, Accounts.await(box).mErrorNo);
		store.registerByPhone(phone, password, cc, "US", sms(phone), Accounts.into(box));
		assertEquals(0, Accounts.await(box).mErrorNo);
	}

	@Test
	public void logInReturnsToCallerOrSaysWhy() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		HttpResult[] box = new HttpResult[1];
		// The account is created without the screens, so this test exercises only the login.
		new ShouHuanStore(a).registerByEmail("lea@mail.example", "lea", "secret1", null, null, Accounts.into(box));
		Accounts.await(box);

		type(a, R.id.login_username, "lea");
		type(a, R.id.login_pw, "wrong1");
		click(a, R.id.login_button);
		waitForToast(a, R.string.username_password_error);
		// The password field still holds "wrong1"; only the user name changes, to one that does
		// not exist.
		type(a, R.id.login_username, "nobody");
		click(a, R.id.login_button);
		waitForToast(a, R.string.user_not_exists);

		type(a, R.id.login_username, "lea");
		type(a, R.id.login_pw, "secret1");
		click(a, R.id.login_button);
		// A successful login finishes the screen with RESULT_OK. The logged-in state is kept, so a
		// fresh ShouHuanStore reports it.
		Accounts.waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(new ShouHuanStore(a).MyAppIsLogin());

		// A second activity is used because the first is finishing. Each link's start is consumed
		// by next(), so the second check sees only the forget-password start.
		LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(b, R.id.login_to_register);
		next(b, Register.class);
		click(b, R.id.login_to_forgetPw);
		next(b, ForgetPassword.class);
	}

	@Test
	public void registerByEmailChecksThenRegisters() throws Exception {
		XclubRegister a = Robolectric.buildActivity(XclubRegister.class).setup().get();
		TextView email = view(a, R.id.email_xclub_reg), name = view(a, R.id.username_xclub_reg);
		TextView password = view(a, R.id.password_xclub_reg);
		type(a, R.id.email_xclub_reg, "ola@mail.example");
		type(a, R.id.username_xclub_reg, "ola");
		waitForError(email);
		// The screen reports an accepted field through setError with the "correct" text, so a
		// positive result is read as an error too.
		assertEquals(a.getString(R.string.correct), email.getError().toString());
		type(a, R.id.password_xclub_reg, "abcdef");
		waitForError(name);
		assertEquals(a.getString(R.string.correct), name.getError().toString());
		type(a, R.id.password1_xclub_reg, "abcdef");
		// This is asserted without waiting, so the weak-password error must be set synchronously
		// when focus leaves the password field. "abcdef" is rejected and "abc123" is accepted.
		assertEquals(a.getString(R.string.password_too_weak), password.getError().toString());
		type(a, R.id.password_xclub_reg, "abc123");
		type(a, R.id.password1_xclub_reg, "abc123");
		click(a, R.id.register_xclub);
		waitForToast(a, R.string.register_success);
		assertTrue(a.isFinishing());

		// The same email and name are tried again on a fresh screen after the first registration.
		XclubRegister b = Robolectric.buildActivity(XclubRegister.class).setup().get();
		type(b, R.id.email_xclub_reg, "ola@mail.example");
		type(b, R.id.username_xclub_reg, "ola");
		waitForError(view(b, R.id.email_xclub_reg));
		assertEquals(b.getString(R.string.email_already_exist), view(b, R.id.email_xclub_reg).getError().toString());
		type(b, R.id.password_xclub_reg, "abc123");
		type(b, R.id.password1_xclub_reg, "abc123");
		click(b, R.id.register_xclub);
		waitForToast(b, R.string.email_already_exist);
		// With only the email changed, the reused name "ola" is what the server now refuses.
		type(b, R.id.email_xclub_reg, "ola2@mail.example");
		click(b, R.id.register_xclub);
		waitForToast(b, R.string.username_already_exist);
	}

	@Test
	public void registerByPhoneWithSmsCode() throws Exception {
		Register a = Robolectric.buildActivity(Register.class).setup().get();
		// The screen fetches its first captcha during setup, so the wait is for any image (old =
		// null).
		String code = captcha(a, R.id.register_phone_catpcha_image, "22", null);

		// the country comes from the picker: China, +86
		click(a, R.id.register_phone_country_area);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		PinnedSectionListActivity picker = Robolectric.buildActivity(PinnedSectionListActivity.class, pick.intent).setup().get();
		ListView list = picker.getListView();
		// Only two-element rows are checked, and the country code is at index 1. The loop does not
		// stop, so every row with code 86 is clicked.
		for (int i = 0; i < list.getCount(); i++) {
			String[] item = (String[]) list.getItemAtPosition(i);
			if (item.length == 2 && item[1].equals("86")) {
				list.performItemClick(null, i, i);
			}
		}
		assertEquals("86", shadowOf(picker).getResultIntent().getStringExtra("countryCode"));
		// The picker's result is handed back to the register screen by hand, since the two
		// activities are built separately.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("+86", view(a, R.id.register_countryCode).getText().toString());

		type(a, R.id.register_phone_EditText, "13800000001");
		type(a, R.id.register_password, "abc123");
		type(a, R.id.register_confirm_password, "abc123");
		// Adding one modulo 10000 always gives a different four-digit code: "0417" becomes "0418",
		// and "9999" becomes "0000".
		type(a, R.id.register_phone_catpcha, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
		click(a, R.id.register_button);
		waitForToast(a, R.string.captcha_input_error);

		// The current image is kept so the wait after the refresh click can tell when the new one
		// has arrived.
		Drawable old = ((ImageView) a.findViewById(R.id.register_phone_catpcha_image)).getDrawable();
		click(a, R.id.register_phone_catpcha_image);
		type(a, R.id.register_phone_catpcha, captcha(a, R.id.register_phone_catpcha_image, "22", old));
		click(a, R.id.register_button);
		// Registration runs asynchronously, so the test waits until the SMS-code screen has been
		// started before taking it.
		Accounts.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult getCode = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(RegisterByPhoneGetCode.class.getName(), getCode.intent.getComponent().getClassName());

		RegisterByPhoneGetCode b = Robolectric.buildActivity(RegisterByPhoneGetCode.class, getCode.intent).setup().get();
		String sms = sms("13800000001");
		// The wrong code is "000000" unless that happens to be the real one, in which case
		// "000001" is used, so it always differs.
		type(b, R.id.register_phone_getCode_code, sms.equals("000000") ? "000001" : "000000");
		click(b, R.id.register_phone_getCode_submit);
		waitForToast(b, R.string.message_code_error);
		type(b, R.id.register_phone_getCode_code, sms);
		click(b, R.id.register_phone_getCode_submit);
		waitForToast(b, R.string.register_success);
		next(b, LoginActivity.class);

		// the number is taken now
		old = ((ImageView) a.findViewById(R.id.register_phone_catpcha_image)).getDrawable();
		click(a, R.id.register_phone_catpcha_image);
		type(a, R.id.register_phone_EditText, "13800000001");
		type(a, R.id.register_phone_catpcha, captcha(a, R.id.register_phone_catpcha_image, "22", old));
		click(a, R.id.register_button);
		waitForToast(a, R.string.account_existing);
	}

	@Test
	public void findPasswordBySms() throws Exception {
		ForgetPassword forget = Robolectric.buildActivity(ForgetPassword.class).setup().get();
		// The account is registered under the country code MyUtil.getCountryCode gives. The
		// screens below are given only the number.
		registerPhone(forget, MyUtil.getCountryCode(forget), "2025550101", "abc123");
		click(forget, R.id.findPw_byMessage);
		Intent intent = next(forget, FindPwByMessage.class);

		FindPwByMessage a = Robolectric.buildActivity(FindPwByMessage.class, intent).setup().get();
		// The find-password screen uses captcha model 21, not the 22 of registration.
		String code = captcha(a, R.id.findPwByMessage_captcha_image, "21", null);
		type(a, R.id.findPwByMessage_phone, "2025550101");
		type(a, R.id.findPwByMessage_captcha, code);
		click(a, R.id.findPwByMessage_next);
		waitForToast(a, R.string.SMS_has_been_sent);
		intent = next(a, FindPwByMessage2.class);

		FindPwByMessage2 b = Robolectric.buildActivity(FindPwByMessage2.class, intent).setup().get();
		// The code is the newest SMS logged for this number.
		type(b, R.id.findPw2_messageCode, sms("2025550101"));
		type(b, R.id.findPw3_byMessage_password, "new456");
		type(b, R.id.findPw3_byMessage_password1, "new456");
		click(b, R.id.findPw2_message_next);
		// The reset request is asynchronous, so the test waits until a start is queued before
		// asserting what it is.
		Accounts.waitFor(() -> shadowOf(b).peekNextStartedActivity() != null);
		next(b, LoginActivity.class);

		// The phone number works as the login name, and only the new password is tried.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_username, "2025550101");
		type(login, R.id.login_pw, "new456");
		click(login, R.id.login_button);
		Accounts.waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void withHttpsOnNoAccountRequestGoesOverPlainHttp() throws Exception {
		// https on port 443, where no stand-in serves: the request fails instead of reaching the
		// plain-HTTP stand-in on port 80
		Configuration.setHttps(true);
		// Configuration is static, so https is switched off again in finally even when the
		// assertion fails; otherwise it would leak into other tests.
		try {
			HttpResult[] box = new HttpResult[1];
			new ShouHuanStore(RuntimeEnvironment.getApplication()).validateEmail("pat@mail.example", Accounts.into(box));
			// The failed request is expected to be delivered with mErrorNo -1 rather than by
			// hanging or throwing.
			assertEquals(-1, Accounts.await(box).mErrorNo);
		} finally {
			Configuration.setHttps(false);
		}
	}

	@Test
	public void findPasswordByEmail() throws Exception {
		ForgetPassword forget = Robolectric.buildActivity(ForgetPassword.class).setup().get();
		click(forget, R.id.findPw_byEmail);
		Intent intent = next(forget, XclubReclaim.class);
		XclubReclaim a = Robolectric.buildActivity(XclubReclaim.class, intent).setup().get();
		type(a, R.id.username_xclub_rec, "nobody@mail.example");
		click(a, R.id.reclaim_xclub);
		// An unknown address is refused before any account exists.
		waitForToast(a, R.string.user_not_exist);

		HttpResult[] box = new HttpResult[1];
		new ShouHuanStore(a).registerByEmail("kim@mail.example", "kim", "secret1", null, null, Accounts.into(box));
		Accounts.await(box);
		type(a, R.id.username_xclub_rec, "kim@mail.example");
		click(a, R.id.reclaim_xclub);
		waitForToast(a, R.string.email_reset_pwd);
		// fromLog itself fails the test when no mail line to this address was logged.
		assertTrue(Accounts.fromLog("mail to (kim@mail.example)") != null);
	}
}
