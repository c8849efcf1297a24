/*
 * Groups integer constants in nested interfaces: the client login mode codes and the chat type
 * codes, private or group.
 */
package com.Util;

public interface Constants {
	/**
	 * 
	 * 客户端登录模式标示
	 * 
	 */
	public interface USER_MODEL {
		public static final int EMPTY = 0x0;
		public static final int PATIENT = 0xa;
		public static final int MASTER = 0xb;
		public static final int DOCTOR = 0xc;
	}
	
	/**
	 * 会话类型标识符类
	 */
	public interface CHAT_TYPE{
		public static final int PRIVATE_CHAT=1;
		public static final int GROUP_CHAT=2;
	}

}
