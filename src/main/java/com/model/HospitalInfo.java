package com.model;

public class HospitalInfo {
	private String name = "";
	private String hospital_id = "";

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getHospital_id() { return hospital_id; }
	public void setHospital_id(String hospital_id) { this.hospital_id = hospital_id; }
}
