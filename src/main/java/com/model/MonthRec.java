/*
 * Groups a month's names, picture lists and thumbnail lists with an upload time. The lists stay
 * null until they are set. The setters take ArrayList while the getters return List. uploadTime
 * starts as an empty string and month starts at 0.
 */
package com.model;

import java.util.ArrayList;
import java.util.List;

public class MonthRec {
	private int month;
	private List<String> name;
	private List<String> pic_list;
	private List<String> thumb_pic_list;
	private String uploadTime = "";

	public int getMonth() { return month; }
	public void setMonth(int month) { this.month = month; }
	public List<String> getName() { return name; }
	public void setName(ArrayList<String> name) { this.name = name; }
	public List<String> getPic_list() { return pic_list; }
	public void setPic_list(ArrayList<String> pic_list) { this.pic_list = pic_list; }
	public List<String> getThumb_pic_list() { return thumb_pic_list; }
	public void setThumb_pic_list(ArrayList<String> thumb_pic_list) { this.thumb_pic_list = thumb_pic_list; }
	public String getUploadTime() { return uploadTime; }
	public void setUploadTime(String uploadTime) { this.uploadTime = uploadTime; }
}
