/*
 * Offers three choices (share, save and cancel) from layout_share and forwards the tapped one to
 * the host. The constructor that takes a listener stores it. onCreate binds one click handler to
 * each of the three views. Each handler calls its own listener method and then dismisses the
 * dialog, so any button press closes it after the host has reacted.
 */
package com.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gartenix.R;

public class ShareDialog extends Dialog {

    Context context;

    private OnCustomDialogListener customDialogListener;

    /**
     * The three methods correspond one-to-one to the share, save and cancel views bound in
     * onCreate; none carries data.
     */
    public interface OnCustomDialogListener {
        public void setShareButton();

        public void setSaveButton();

        public void setCancelButton();
    }

    public ShareDialog(Context context) {
        super(context);
        this.context = context;
    }

    public ShareDialog(Context context, int theme, OnCustomDialogListener customDialogListener) {
        super(context, theme);
        this.context = context;
        this.customDialogListener = customDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_share);
        // An outside tap closes the dialog as a cancel and does not run cancelClickListener. Hosts
        // that need to react to every close cannot rely on setCancelButton alone.
        setCanceledOnTouchOutside(true);
        TextView shareBtn = findViewById(R.id.share);
        shareBtn.setOnClickListener(shareClickListener);
        TextView saveBtn = findViewById(R.id.save);
        saveBtn.setOnClickListener(saveClickListener);
        TextView cancelBtn = findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(cancelClickListener);
    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            customDialogListener.setShareButton();
            ShareDialog.this.dismiss();
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            customDialogListener.setSaveButton();
            ShareDialog.this.dismiss();
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Even the cancel button reports to the host before dismissing.
            customDialogListener.setCancelButton();
            ShareDialog.this.dismiss();
        }
    };
}
