/*
 * Turns a calorie amount into a sentence that compares it with a food item. getCaloriesAboutFood
 * picks a food string and a per-item calorie value by range: up to 4, 20, 75 or 100, and 300 for
 * anything above 100. getString then divides the calories by that value and formats the quotient
 * into the food string. Numbers use English symbols, so the decimal separator is a dot whatever
 * the device locale is.
 */
package com.draletra.smart.util;

import android.content.Context;

import com.draletra.smart.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class CaloriesUtils {

	public static String getCaloriesAboutFood(Context context, int calorie) { 
		String strResult = "";
		if(calorie <= 4){
			strResult = getString(context, 4, calorie, context.getResources().getString(R.string.calories_about_strawberry));
		}else if(calorie <= 20){
			strResult = getString(context, 20, calorie, context.getResources().getString(R.string.calories_about_lemon));
		}else if(calorie <= 75){
			strResult = getString(context, 75, calorie, context.getResources().getString(R.string.calories_about_egg));
		}else if(calorie <=100){
			strResult = getString(context, 100, calorie, context.getResources().getString(R.string.calories_about_apple));
		}else{
			// Amounts above 100 are measured in units of 300, so 450 calories gives 1.50.
			strResult = getString(context, 300, calorie, context.getResources().getString(R.string.calories_about_chicken));
		}
		return strResult;
	}

	private static String getString(Context context, int per, int calorie, String strFood){
		int strawberry = 0;
		String result = "";
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.ENGLISH);
		NumberFormat nfInt = new DecimalFormat("#0", dfs);
		NumberFormat nfFloat = new DecimalFormat("#0.00", dfs);
		// Zero calories gives the strawberry string with 0, whatever food string was passed in.
		if(calorie == 0){
			//find the value of strawberry
			String strCalo = nfInt.format(strawberry);
			result = String.format(context.getResources().getString(R.string.calories_about_strawberry), strCalo);
		}else{
			String strCalo = "";
			// Exact multiples print with no decimals and the rest print with two. With per 20, 40
			// gives "2", while 30 gives 1.5, which prints as "1.50".
			if(calorie % per == 0){
				 strCalo = nfInt.format(calorie / per);
			}else{
				strCalo = nfFloat.format(calorie * 1.0 / per);
			}
			result = String.format(strFood, strCalo);	
		}
		return result;
	}
}
