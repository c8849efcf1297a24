/*
 * Holds one case record as strings: images, thumbnails, input time and description. Every field
 * starts as an empty string rather than null. id can be set but has no getter here.
 */
package com.model;

public class CaseRec {
	private String id = "";
	private String images = "";
	private String thumbImages = "";
	private String inputTime = "";
	private String description = "";

	public void setId(String id) { this.id = id; }
	public String getImages() { return images; }
	public void setImages(String images) { this.images = images; }
	public String getThumbImages() { return thumbImages; }
	public void setThumbImages(String thumbImages) { this.thumbImages = thumbImages; }
	public String getInputTime() { return inputTime; }
	public void setInputTime(String inputTime) { this.inputTime = inputTime; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
}
