package com.lanrovex.doctor.widget.slidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** Holds the content (first child) and the menu (second child, shown over the content while open). */
public class SlideMenu extends FrameLayout {

	public boolean isScroll = true;

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private View menu() {
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	public boolean isOpen() {
		return menu() != null && menu().getVisibility() == View.VISIBLE;
	}

	public void open(boolean fromRight, boolean animate) {
		if (menu() != null) menu().setVisibility(View.VISIBLE);
	}

	public void close(boolean animate) {
		if (menu() != null) menu().setVisibility(View.GONE);
	}
}
