/*
 * Stores a map of contact info as one serialized object in an app-private file and reads it back.
 * It also formats epoch times with fixed patterns in the default time zone. Both file methods lock
 * on the class, so one read and one write never interleave.
 */
package com.Util;

import android.content.Context;

import com.model.UserIMInfo;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Utils {

	@SuppressWarnings("unchecked")
	public static synchronized HashMap<String, UserIMInfo> readContactInfo(Context context, String fileName) {
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
			try {
				return (HashMap<String, UserIMInfo>) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any failure, including a missing file or a class mismatch, yields an empty map
			// instead of an error.
			return new HashMap<String, UserIMInfo>();
		}
	}

	public static synchronized void writeContactInfo(Context context, String fileName, Map<String, ?> data) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			// Copied into a HashMap so the file always holds the type the read side casts to.
			out.writeObject(new HashMap<String, Object>(data));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String format(String pattern, long time) {
		// A new formatter for each call, since SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	public static String getFormatTime(long time) {
		return format("MM-dd HH:mm", time);
	}

	public static String getFormatTimeWithYear(long time) {
		return format("yyyy-MM-dd HH:mm", time);
	}

	public static String getFormatTimeWithoutDay(long time) {
		return format("yyyy-MM", time);
	}

	public static String getFormatYear(long time) {
		return format("yyyy", time);
	}

	/** inputtime is unix seconds; callers parse the answer as the month. */
	public static String getFormatYearTimeString(String inputtime) {
		// Seconds are turned into milliseconds, and only the two-digit month, such as "03", is
		// returned.
		return format("MM", Long.parseLong(inputtime.trim()) * 1000L);
	}
}
