/*
 * Registers the RongCloudEvent singleton as the IM client's connection-status listener, and skips
 * the call when getInstance() returns null.
 */
package com.lanrovex.doctor.common;

import com.lanrovex.doctor.RongCloudEvent;

import io.rong.imkit.RongIMClientWrapper;

public class RongIMUtils {

	public static void setConnectionStatusListener() {
		if (RongCloudEvent.getInstance() != null) {
			RongIMClientWrapper.setConnectionStatusListener(RongCloudEvent.getInstance());
		}
	}
}
