/*
 * Opens one log-in screen, picked by the "index" extra, and swaps screens in R.id.frame_layout as
 * the fragments call back through FragmentChangeCallback. Every screen it creates except the
 * register-by-phone one gets this activity as its callback. changeFragment without a flag stacks
 * the new screen so that Back returns to the previous one. With "jump" the back stack is cleared
 * first and the new screen is not stacked.
 */
package com.draletra.smart.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.draletra.smart.R;
import com.draletra.smart.fragment.LoginFragment;
import com.draletra.smart.fragment.RegisterByEmailFragment;
import com.draletra.smart.fragment.ResetPwdFragment;
import com.draletra.smart.fragment.SetPasswordFragment;
import com.draletra.smart.util.Utils;
import com.velsatec.mars.layout.RegisterByPhoneFragment;

/**
 * Hosts the log-in screens: the "index" extra (Utils.FRAGMENT_INDEX_*) picks the first one, and
 * the screens move on through changeFragment.
 */
public class WheatekLoginActivity extends FragmentActivity implements FragmentChangeCallback {
	private static final String TAG = "WheatekLoginActivity";
	private static final String FLAG_JUMP = "jump";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_fragment_main);
		int color = getResources().getColor(R.color.actionbar_bg);
		Utils.setStatusBarStyle(this, color);

		// An intent without the extra opens the log-in screen.
		int index = getIntent().getIntExtra("index", Utils.FRAGMENT_INDEX_LOGIN);
		Log.d(TAG, "index: " + index);
		// After re-creation the fragment manager restores the shown screen on its own; adding
		// another one here would put a second screen over it.
		if (savedInstanceState == null) {
			// The first screen is not on the back stack, so Back from it leaves the activity.
			setFragment(index, false);
		}
	}

	@Override
	public void changeFragment(int index) {
		setFragment(index, true);
	}

	@Override
	public void changeFragment(int index, String flag) {
		if (FLAG_JUMP.equals(flag)) {
			// A null name with POP_BACK_STACK_INCLUSIVE pops every stacked entry at once, before
			// the replace below runs.
			getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		// Any flag other than "jump", null included, behaves like changeFragment(index).
		setFragment(index, !FLAG_JUMP.equals(flag));
	}

	private Fragment createFragment(int index) {
		switch (index) {
		case Utils.FRAGMENT_INDEX_LOGIN:
			LoginFragment loginFragment = new LoginFragment();
			loginFragment.setCallback(this);
			return loginFragment;
		case Utils.FRAGMENT_INDEX_LOGIN_REGISTER_BY_MOBILE:
			return new RegisterByPhoneFragment();
		case Utils.FRAGMENT_INDEX_LOGIN_REGISTER_BY_EMAIL:
			RegisterByEmailFragment emailFragment = new RegisterByEmailFragment();
			emailFragment.setCallback(this);
			return emailFragment;
		case Utils.FRAGMENT_INDEX_SET_PASSWORD:
			SetPasswordFragment passwordFragment = new SetPasswordFragment();
			passwordFragment.setCallback(this);
			return passwordFragment;
		case Utils.FRAGMENT_INDEX_RESET_PASSWORD:
			ResetPwdFragment resetFragment = new ResetPwdFragment();
			resetFragment.setCallback(this);
			return resetFragment;
		// An unknown index yields null, which setFragment logs and skips, leaving the current
		// screen in place.
		default:
			return null;
		}
	}

	private void setFragment(int index, boolean addToBackStack) {
		Fragment fragment = createFragment(index);
		if (fragment == null) {
			Log.w(TAG, "no log-in screen at index " + index);
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// replace removes the screen shown in the frame, so only one log-in screen is visible at a
		// time.
		transaction.replace(R.id.frame_layout, fragment);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}
}
