/*
 * Checks the text that compares a calorie count with a food: each count falls in a band with its
 * own food, and the amount is written either whole or to two decimals.
 */
package com.draletra.smart.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaloriesUtilsTest {

	/** The food comparison reads its templates from res/ under R.java's ids, through the app's Context. */
	@Test
	public void caloriesAreComparedWithTheFoodOfTheirBand() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("About 0 strawberries", CaloriesUtils.getCaloriesAboutFood(context, 0));
		// 0.40 and 0.50 keep two decimals while 0 and 1 are written whole, so the format depends
		// on the amount.
		assertEquals("About 0.40 eggs", CaloriesUtils.getCaloriesAboutFood(context, 30));
		assertEquals("About 1 apples", CaloriesUtils.getCaloriesAboutFood(context, 100));
		assertEquals("About 0.50 chicken legs", CaloriesUtils.getCaloriesAboutFood(context, 150));
	}
}
