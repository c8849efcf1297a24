/*
 * A named hospital with its id, both strings starting empty and serializable. toString returns
 * just the name.
 */
package com.model;

import java.io.Serializable;

public class HospitalInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name = "";
	private String hospital_id = "";

	public String getName() { return name; }
	@Override public String toString() { return name; }
	public void setName(String name) { this.name = name; }
	public String getHospital_id() { return hospital_id; }
	public void setHospital_id(String hospital_id) { this.hospital_id = hospital_id; }
}
