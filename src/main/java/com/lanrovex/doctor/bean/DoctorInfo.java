/*
 * Mutable holder for a doctor entry: icon, nickname, user id, patient_num, patient_info and type,
 * all kept as strings.
 */
package com.lanrovex.doctor.bean;

public class DoctorInfo {
	/**
	 * Fields default to empty strings, so an unset field reads as "" rather than null, and
	 * patient_num stays text until a caller parses it.
	 */
	private String icon = "";
	private String nickname = "";
	private String userid = "";
	private String patient_num = "";
	private String patient_info = "";
	private String type = "";

	public String getIcon() { return icon; }
	public void setIcon(String icon) { this.icon = icon; }
	public String getNickname() { return nickname; }
	public void setNickname(String nickname) { this.nickname = nickname; }
	public String getUserid() { return userid; }
	public void setUserid(String userid) { this.userid = userid; }
	public String getPatient_num() { return patient_num; }
	public void setPatient_num(String patient_num) { this.patient_num = patient_num; }
	public String getPatient_info() { return patient_info; }
	public void setPatient_info(String patient_info) { this.patient_info = patient_info; }
	public void setType(String type) { this.type = type; }
}
