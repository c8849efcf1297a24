/*
 * Shows short status popups, either as a centred Toast or as a modal CustomDialog that pairs a
 * type-chosen icon with a message. showToastDialog builds, shows and returns the dialog, and
 * showToastDialogNoClose reuses it and then hides its close button, so those callers must dismiss
 * the returned Dialog themselves.
 */
package com.gartenix.lib.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartenix.R;
import com.gartenix.lib.ui.view.CustomDialog;

public class ToastUtils {
    /**
     * Type codes for showToastDialog; any value other than TOAST_SUCCESS or TOAST_LOADING falls
     * through to the warning icon.
     */
    public static final int TOAST_SUCCESS = 0;
    public static final int TOAST_LOADING = 1;
    public static final int TOAST_WARNNING = 2;

    public static void showToastWithProgress(Context context, String msg, final int duration) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        LinearLayout toastView = (LinearLayout) toast.getView();
        toastView.setOrientation(LinearLayout.HORIZONTAL);
        ImageView mBtnViewer = new ImageView(context);
    }

    public static Dialog showToastDialog(Context context, String msg, int type, boolean isCanncel,
                                         final android.view.View.OnClickListener onCloseListener) {
        final CustomDialog dialog = new CustomDialog(context, R.layout.layout_loading_toast, R.style.CustomDialog);
        ImageView leftImg = dialog.findViewById(R.id.show_img);
        // Outside touches and the general cancelable flag are both off, so only the back key (per
        // isCanncel) and the close button can end the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelOnBackClick(isCanncel);
        dialog.setCancelable(false);
        TextView rightTv = dialog.findViewById(R.id.show_text);
        dialog.findViewById(R.id.close_btn).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first and then calls the optional listener, so the listener sees an
                // already closed dialog.
                dialog.dismiss();
                if (onCloseListener != null) {
                    onCloseListener.onClick(v);
                }
            }
        });
        if (type == TOAST_SUCCESS) {
            leftImg.setImageResource(R.drawable.icon_success);
        } else if (type == TOAST_LOADING) {
            leftImg.setImageResource(R.drawable.icon_loading_anim);
            // The cast requires icon_loading_anim to be a frame animation, and it has to be
            // started by hand after being set.
            AnimationDrawable animationDrawable = (AnimationDrawable) leftImg.getDrawable();
            animationDrawable.start();
        } else {
            leftImg.setImageResource(R.drawable.icon_warnning);
        }
        rightTv.setText(msg);
        dialog.show();
        return dialog;
    }

    public static Dialog showToastDialogNoClose(Context context, String msg, int type, boolean isCanncel) {
        Dialog dialog = showToastDialog(context, msg, type, isCanncel, null);
        // Runs after show, so the button is hidden on an already visible dialog; the listener
        // passed in is null, so nothing else reacts to it.
        dialog.findViewById(R.id.close_btn).setVisibility(View.GONE);
        return dialog;
    }
}
