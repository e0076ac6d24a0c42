package com.velsatec.mars.layout;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.draletra.smart.R;
import com.velsatec.mars.utils.Util;

import java.util.Locale;

/**
 * Helpers of the phone screens: the chosen country calling code (kept in the "mars" preferences,
 * without "+"), the country list of R.array.CountryCodes ("code,ISO country") and the dialog.
 */
public class MyUtil {
	private static final String PREFS = "mars";
	private static final String KEY_COUNTRY_CODE = "phoneCountryCode";

	public static ProgressDialog getDialog(Context context, String title, String message) {
		return Util.getDialog(context, title, message);
	}

	public static boolean isConnected(Context context) {
		return Util.isConnected(context);
	}

	public static void showSoftInput(EditText editText) {
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * The stored code, or the code of the phone's country when none was picked yet.
	 */
	public static String getCountryCode(Context context) {
		String code = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_COUNTRY_CODE, null);
		if (code == null) {
			String[] country = findCountry(context, null, Locale.getDefault().getCountry());
			code = country == null ? "" : country[0];
		}
		return code;
	}

	public static void setCountryCode(Context context, String code) {
		SharedPreferences pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		pref.edit().putString(KEY_COUNTRY_CODE, code).commit();
	}

	/**
	 * Shows the country of the current code: its name and "+code".
	 */
	public static void getDefaultCountry(Context context, TextView country, TextView countryCode) {
		String[] found = findCountry(context, getCountryCode(context), null);
		if (found != null) {
			country.setText(countryName(found[1]));
			countryCode.setText("+" + found[0]);
		}
	}

	static String countryName(String iso) {
		return new Locale("", iso).getDisplayCountry();
	}

	/**
	 * The entry {code, ISO} with the given code or ISO country, or null.
	 */
	static String[] findCountry(Context context, String code, String iso) {
		for (String entry : context.getResources().getStringArray(R.array.CountryCodes)) {
			String[] parts = entry.split(",");
			if (parts[0].equals(code) || parts[1].equalsIgnoreCase(iso)) {
				return parts;
			}
		}
		return null;
	}
}
