/*
 * Serializable value object for a chat contact, holding id, name, remark, the IM ConversationType
 * and a fixation flag. Serializable lets an instance be put into an Intent or Bundle, provided its
 * ConversationType value is serializable too.
 */
package com.lanrovex.doctor.data.model;

import java.io.Serializable;

import io.rong.imlib.RongIMClient.ConversationType;

public class User implements Serializable {

	private String id;
	private String name;
	private String remark;
	private ConversationType type;
	/**
	 * Defaults to false for a new instance.
	 */
	private boolean fixation;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getRemark() { return remark; }
	public void setRemark(String remark) { this.remark = remark; }
	public ConversationType getType() { return type; }
	public void setType(ConversationType type) { this.type = type; }
	public boolean isFixation() { return fixation; }
	public void setFixation(boolean fixation) { this.fixation = fixation; }
}
