package com.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gartenix.R;

/**
 * Offers three actions: share, save and cancel. Each one reports to the listener and then closes
 * the dialog.
 */
public class ShareDialog extends Dialog {

    Context context;

    private OnCustomDialogListener customDialogListener;

    public interface OnCustomDialogListener {
        public void setShareButton();

        public void setSaveButton();

        public void setCancelButton();
    }

    public ShareDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The listener must be non-null before any of the three views is clicked.
     */
    public ShareDialog(Context context, int theme, OnCustomDialogListener customDialogListener) {
        super(context, theme);
        this.context = context;
        this.customDialogListener = customDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_share);
        setCanceledOnTouchOutside(true);
        // The variable names do not follow the views: positiveBtn holds the share view and
        // negativeBtn the save view.
        TextView positiveBtn = (TextView) findViewById(R.id.share);
        positiveBtn.setOnClickListener(positiveClickListener);
        TextView negativeBtn = (TextView) findViewById(R.id.save);
        negativeBtn.setOnClickListener(negativeClickListener);
        // Only this view calls setCancelButton. An outside touch or the back key closes the dialog
        // without it.
        TextView thirdBtn = (TextView) findViewById(R.id.cancel);
        thirdBtn.setOnClickListener(thirdClickListener);
    }

    private View.OnClickListener positiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            customDialogListener.setShareButton();
            ShareDialog.this.dismiss();
        }
    };

    private View.OnClickListener negativeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            customDialogListener.setSaveButton();
            ShareDialog.this.dismiss();
        }
    };

    private View.OnClickListener thirdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            customDialogListener.setCancelButton();
            ShareDialog.this.dismiss();
        }
    };
}
