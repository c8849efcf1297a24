/*
 * Holds profile data for a chat user as strings and three flags: names in several forms, ids,
 * group and type, icon, remark, sex, balance and the linked doctor. It is serializable, so it can
 * travel in intents or be stored as a whole. ChatMsgListAdapter reads realname and icon from it to
 * label received messages.
 */
package com.model;

import java.io.Serializable;

public class UserIMInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Every string field starts empty, so the getters return "" rather than null unless a setter
	 * is given null.
	 */
	private String alias = "";
	private String realname = "";
	private String name = "";
	private String nickname = "";
	private String username = "";
	private String userid = "";
	private String gid = "";
	private String type = "";
	private String modelid = "";
	private String icon = "";
	private String num = "";
	private String remark = "";
	private String heard = "";
	private String sex = "";
	private String diesease = "";
	private String doctorName = "";
	private String balance = "";
	private String doctorid = "";
	private String is_attention = "";
	/**
	 * show, must and fixation all start false.
	 */
	private boolean show;
	private boolean must;
	private boolean fixation;

	public String getAlias() { return alias; }
	public void setAlias(String alias) { this.alias = alias; }
	public String getRealname() { return realname; }
	public void setRealname(String realname) { this.realname = realname; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getNickname() { return nickname; }
	public void setNickname(String nickname) { this.nickname = nickname; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getUserid() { return userid; }
	public void setUserid(String userid) { this.userid = userid; }
	public String getGid() { return gid; }
	public void setGid(String gid) { this.gid = gid; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getModelid() { return modelid; }
	public void setModelid(String modelid) { this.modelid = modelid; }
	public String getIcon() { return icon; }
	public void setIcon(String icon) { this.icon = icon; }
	public String getNum() { return num; }
	public void setNum(String num) { this.num = num; }
	public String getRemark() { return remark; }
	public void setRemark(String remark) { this.remark = remark; }
	public String getHeard() { return heard; }
	public void setHeard(String heard) { this.heard = heard; }
	public String getSex() { return sex; }
	public void setSex(String sex) { this.sex = sex; }
	public String getDiesease() { return diesease; }
	public void setDiesease(String diesease) { this.diesease = diesease; }
	public String getDoctorName() { return doctorName; }
	public void setDoctorName(String doctorName) { this.doctorName = doctorName; }
	public String getBalance() { return balance; }
	public void setBalance(String balance) { this.balance = balance; }
	/**
	 * doctorid, is_attention and show have setters but no getter here.
	 */
	public void setDoctorid(String doctorid) { this.doctorid = doctorid; }
	public void setIs_attention(String is_attention) { this.is_attention = is_attention; }
	public void setShow(boolean show) { this.show = show; }
	public boolean isMust() { return must; }
	public void setMust(boolean must) { this.must = must; }
	public boolean isFixation() { return fixation; }
	public void setFixation(boolean fixation) { this.fixation = fixation; }
	/**
	 * Reads the same doctorName field as getDoctorName; both spellings return one value.
	 */
	public String getDoctorname() { return doctorName; }
}
