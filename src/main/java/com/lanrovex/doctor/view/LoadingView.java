/*
 * A ProgressBar that can be declared in layouts, with no behavior of its own.
 */
package com.lanrovex.doctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class LoadingView extends ProgressBar {

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
