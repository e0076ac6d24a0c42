package com.draletra.smart.view;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Spells a name in Latin letters for sorting: each Chinese character becomes its pinyin, any
 * other character stays as it is. The result is never empty ("#" for an empty name).
 */
public class CharacterParser {

	private static CharacterParser mInstance;
	private HanyuPinyinOutputFormat mFormat;

	private CharacterParser() {
		mFormat = new HanyuPinyinOutputFormat();
		mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	public static synchronized CharacterParser getInstance() {
		if (mInstance == null) {
			mInstance = new CharacterParser();
		}
		return mInstance;
	}

	public String getSpelling(String name) {
		StringBuilder buffer = new StringBuilder();
		if (name != null) {
			for (char c : name.trim().toCharArray()) {
				String[] pinyin = null;
				try {
					pinyin = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
				if (pinyin != null && pinyin.length > 0) {
					buffer.append(pinyin[0]);
				} else {
					buffer.append(c);
				}
			}
		}
		return buffer.length() == 0 ? "#" : buffer.toString();
	}
}
