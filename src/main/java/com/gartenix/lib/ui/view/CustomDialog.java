/*
 * A dialog built from a layout resource and a theme. Back cancels it only after
 * setCancelOnBackClick(true); otherwise Back is ignored.
 */
package com.gartenix.lib.ui.view;

import android.app.Dialog;
import android.content.Context;

public class CustomDialog extends Dialog {
    private boolean cancelOnBack;

    public CustomDialog(Context context, int layout, int theme) {
        super(context, theme);
        setContentView(layout);
    }

    public void setCancelOnBackClick(boolean cancel) {
        cancelOnBack = cancel;
    }

    @Override
    public void onBackPressed() {
        if (cancelOnBack) cancel();
    }
}
