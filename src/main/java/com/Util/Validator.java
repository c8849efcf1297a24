/*
 * Checks user names and email addresses with regular expressions and counts a display length.
 * Example: "ab中" counts 4.
 */
package com.Util;

import java.util.regex.Pattern;

public class Validator {

	public static boolean isUsername(String s) {
		return Pattern.matches("^[\\u4e00-\\u9fa5a-zA-Z0-9]+$", s);
	}

	/** Chinese characters count two, others one. */
	public static int checkStringLength(String s) {
		int n = 0;
		for (char c : s.toCharArray()) n += (c >= '\u4e00' && c <= '\u9fa5') ? 2 : 1;
		return n;
	}

	public static boolean isEmail(String s) {
		return Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", s);
	}
}
