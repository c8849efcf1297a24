/*
 * Mutable holder for one booking entry: patient icon, alias, nickname, disease, subscribe time,
 * week, amOrPm, id and status. Every field starts as an empty string rather than null.
 */
package com.lanrovex.doctor.bean;

public class BookPatient {
	/**
	 * Because of the empty-string defaults, an unset field reads as "" from its getter, so callers
	 * can show or compare it without a null check.
	 */
	private String icon = "";
	private String alias = "";
	private String disease = "";
	private String patientNickName = "";
	private String subscribeTime = "";
	private String week = "";
	private String amOrPm = "";
	private String id = "";
	private String status = "";

	public String getIcon() { return icon; }
	public void setIcon(String icon) { this.icon = icon; }
	public String getAlias() { return alias; }
	public void setAlias(String alias) { this.alias = alias; }
	public String getDisease() { return disease; }
	public void setDisease(String disease) { this.disease = disease; }
	public String getPatientNickName() { return patientNickName; }
	public void setPatientNickName(String patientNickName) { this.patientNickName = patientNickName; }
	public String getSubscribeTime() { return subscribeTime; }
	public void setSubscribeTime(String subscribeTime) { this.subscribeTime = subscribeTime; }
	public String getWeek() { return week; }
	public void setWeek(String week) { this.week = week; }
	public String getAmOrPm() { return amOrPm; }
	public void setAmOrPm(String amOrPm) { this.amOrPm = amOrPm; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public void setStatus(String status) { this.status = status; }
}
