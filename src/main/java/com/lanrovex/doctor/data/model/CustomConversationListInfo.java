/*
 * Pairs a RongIMClient conversation with a RongIMClient group in one holder; both references start
 * null and change only through their setters.
 */
package com.lanrovex.doctor.data.model;

import io.rong.imlib.RongIMClient;

public class CustomConversationListInfo {

	private RongIMClient.Conversation conversation = null;
	private RongIMClient.Group group = null;
	
	public RongIMClient.Conversation getConversation() {
		return conversation;
	}

	public void setConversation(RongIMClient.Conversation conversation) {
		this.conversation = conversation;
	}
	
	public RongIMClient.Group getGroup() {
		return group;
	}

	public void setGroup(RongIMClient.Group group) {
		this.group = group;
	}


}
