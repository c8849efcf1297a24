/*
 * Two callbacks, each given the WheelView whose scrolling starts or finishes.
 */
package com.lanrovex.doctor.view;

public interface OnWheelScrollListener {
	
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
