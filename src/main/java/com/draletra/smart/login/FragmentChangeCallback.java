package com.draletra.smart.login;

/**
 * Lets a log-in fragment ask its host (WheatekLoginActivity) for the next screen, by one of
 * the Utils.FRAGMENT_INDEX_* indices.
 */
public interface FragmentChangeCallback {

	/**
	 * Shows the screen at index; Back returns to the current one.
	 */
	void changeFragment(int index);

	/**
	 * Shows the screen at index; with the flag "jump" the screens shown before are done with and
	 * Back no longer returns to them.
	 */
	void changeFragment(int index, String flag);
}
