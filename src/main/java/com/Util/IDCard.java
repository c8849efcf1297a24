/*
 * Validates a 15- or 18-digit identity number. Both forms must have a two-digit prefix from a
 * fixed list and a real, non-future birth date from 1900 on. The 18-digit form must also end in a
 * matching weighted check character.
 */
package com.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IDCard {

	private static final int[] W = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	private static final String CHECK = "10X98765432";
	private static final String REGIONS = "11,12,13,14,15,21,22,23,31,32,33,34,35,36,37,41,42,43,44,45,46,50,51,52,53,54,61,62,63,64,65,71,81,82,91";

	/** 18-digit ID (region, birth date, check digit) or the old 15-digit form (region, yyMMdd). */
	public static boolean validateCard(String id) {
		if (id == null) return false;
		id = id.trim().toUpperCase();
		// The 15-digit form carries a two-digit year, read as 19yy.
		if (id.matches("\\d{15}")) return region(id) && date("19" + id.substring(6, 12));
		if (!id.matches("\\d{17}[\\dX]") || !region(id) || !date(id.substring(6, 14))) return false;
		int sum = 0;
		for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * W[i];
		// The weighted digit sum mod 11 picks the expected last character from CHECK. A lower-case
		// x is accepted because of the upper-casing above.
		return CHECK.charAt(sum % 11) == id.charAt(17);
	}

	private static boolean region(String id) {
		return REGIONS.contains(id.substring(0, 2));
	}

	private static boolean date(String yyyyMMdd) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
			// Non-lenient parsing rejects impossible dates such as 19990230 instead of rolling
			// them over.
			f.setLenient(false);
			Date d = f.parse(yyyyMMdd);
			return d.getTime() <= System.currentTimeMillis() && Integer.parseInt(yyyyMMdd.substring(0, 4)) >= 1900;
		} catch (Exception e) {
			return false;
		}
	}
}
