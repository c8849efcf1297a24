/*
 * Loads the emoji table once with getFileText, then renders text with it. getFileText fills two
 * things: emojiLists, the pages for a picker, and emojiMap, which maps a label to a drawable id.
 * getExpressionString uses emojiMap to turn bracketed labels in a message into images, and addFace
 * does the same for one known emoji. Both draw through span, so every emoji comes out the same
 * size. Until getFileText has run, the map is empty and text comes back without images.
 */
package com.lanrovex.doctor.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.lanrovex.doctor.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Emoji table from the asset "emoji" (lines "drawable_name,[label]"), paged 20 a page plus a delete cell. */
public class FaceConversionUtil {
	private static final int PAGE = 20;
	private static FaceConversionUtil instance;
	public List<List<ChatEmoji>> emojiLists = new ArrayList<List<ChatEmoji>>();
	private HashMap<String, Integer> emojiMap = new HashMap<String, Integer>();

	/**
	 * Creates the one shared instance lazily. The method is synchronized so that two threads can't
	 * each create their own instance.
	 */
	public static synchronized FaceConversionUtil getInstace() {
		if (instance == null) instance = new FaceConversionUtil();
		return instance;
	}

	/**
	 * Each line is split at its first comma. Lines with no comma, an unknown drawable name (id 0)
	 * or an empty label are skipped. The new lists are assigned only at the end, so readers see
	 * either the old table or the whole new one; if reading fails midway, the lines read so far
	 * are kept. For example, 45 good lines give pages of 21, 21 and 6 cells. A repeated label
	 * appears twice in the pages but maps to the later id.
	 */
	public synchronized void getFileText(Context context) {
		List<ChatEmoji> all = new ArrayList<ChatEmoji>();
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("emoji"), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				int comma = line.indexOf(',');
				if (comma < 0) continue;
				int id = context.getResources().getIdentifier(line.substring(0, comma).trim(), "drawable", context.getPackageName());
				String code = line.substring(comma + 1).trim();
				if (id == 0 || code.length() == 0) continue;
				all.add(new ChatEmoji(id, code));
				map.put(code, id);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<List<ChatEmoji>> pages = new ArrayList<List<ChatEmoji>>();
		for (int i = 0; i < all.size(); i += PAGE) {
			List<ChatEmoji> page = new ArrayList<ChatEmoji>(all.subList(i, Math.min(i + PAGE, all.size())));
			page.add(new ChatEmoji(R.drawable.face_del_icon, ""));
			pages.add(page);
		}
		emojiMap = map;
		emojiLists = pages;
	}

	public SpannableString addFace(Context context, int id, String character) {
		SpannableString s = new SpannableString(character);
		s.setSpan(span(context, id), 0, character.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	public SpannableString getExpressionString(Context context, String text) {
		SpannableString s = new SpannableString(text);
		// Matches one bracketed token with no brackets inside it, brackets included. Map keys
		// therefore need their brackets as written in the asset, and unknown tokens stay plain
		// text.
		Matcher m = Pattern.compile("\\[[^\\[\\]]+\\]").matcher(text);
		while (m.find()) {
			Integer id = emojiMap.get(m.group());
			if (id != null) s.setSpan(span(context, id), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return s;
	}

	private ImageSpan span(Context context, int id) {
		Drawable d = context.getResources().getDrawable(id);
		// Converts 24 dp to pixels: a density of 2 gives a 48 px square.
		int size = (int) (24 * context.getResources().getDisplayMetrics().density);
		d.setBounds(0, 0, size, size);
		return new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
	}
}
