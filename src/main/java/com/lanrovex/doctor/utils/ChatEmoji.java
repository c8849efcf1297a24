/*
 * Pairs a drawable resource id with the text label that FaceConversionUtil matches in messages.
 */
package com.lanrovex.doctor.utils;

public class ChatEmoji {
	private int id;
	private String character;

	public ChatEmoji(int id, String character) {
		this.id = id;
		this.character = character;
	}

	public int getId() { return id; }
	public String getCharacter() { return character; }
}
