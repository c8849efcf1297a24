/*
 * Adds nothing to CheckBox beyond its own class name and the layout-inflation constructor.
 */
package com.gartenix.lib.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class CheckSwitchButton extends CheckBox {
    public CheckSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
