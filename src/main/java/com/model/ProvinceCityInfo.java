/*
 * A place entry with id, name, level and parent id pid, all strings that start empty. toString
 * returns the name. level and pid have setters but no getters here.
 */
package com.model;

import java.io.Serializable;

public class ProvinceCityInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id = "";
	private String name = "";
	private String level = "";
	private String pid = "";

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	@Override public String toString() { return name; }
	public void setName(String name) { this.name = name; }
	public void setLevel(String level) { this.level = level; }
	public void setPid(String pid) { this.pid = pid; }
}
