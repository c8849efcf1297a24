/*
 * Shows a yes/no prompt with a caller-supplied title and reports which of its two buttons was
 * tapped. The caller passes the title and an OnCustomDialogListener to the four-argument
 * constructor. onCreate inflates layout_confirm, puts the title into the title view and attaches
 * the two click handlers. Each handler calls the matching listener method and then dismisses the
 * dialog.
 */
package com.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gartenix.R;

public class ConfirmDialog extends Dialog {

    Context context;
    String title = null;

    private OnCustomDialogListener customDialogListener;

    /**
     * The host implements this callback; neither method receives a value, so the method that runs
     * is the whole answer.
     */
    public interface OnCustomDialogListener {
        public void setPositiveButton();

        public void setNegativeButton();
    }

    public ConfirmDialog(Context context) {
        super(context);
        this.context = context;
    }

    public ConfirmDialog(Context context, int theme, String title, OnCustomDialogListener customDialogListener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.customDialogListener = customDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_confirm);
        // A tap outside cancels the dialog without going through either click handler, so neither
        // listener method runs in that case.
        setCanceledOnTouchOutside(true);
        TextView mTitle = findViewById(R.id.title);
        mTitle.setText(title);
        TextView positiveBtn = findViewById(R.id.positive);
        positiveBtn.setOnClickListener(positiveClickListener);
        TextView negativeBtn = findViewById(R.id.negative);
        negativeBtn.setOnClickListener(negativeClickListener);
    }

    private View.OnClickListener positiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener runs first, while the dialog is still showing, and the dismiss follows.
            customDialogListener.setPositiveButton();
            ConfirmDialog.this.dismiss();
        }
    };

    private View.OnClickListener negativeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            customDialogListener.setNegativeButton();
            ConfirmDialog.this.dismiss();
        }
    };
}
