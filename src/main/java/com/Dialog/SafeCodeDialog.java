/*
 * Asks the user to type a code and passes the typed text to the host when they confirm. onCreate
 * inflates layout_safe_code and stores the EditText in mSafeCode. The positive handler later reads
 * that field, so it relies on onCreate having run, which happens when the dialog is first shown.
 * Both handlers call the listener first and then dismiss the dialog.
 */
package com.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gartenix.R;

public class SafeCodeDialog extends Dialog {

    Context context;

    private OnCustomDialogListener customDialogListener;

    /**
     * Set in onCreate and read only when the positive button is clicked.
     */
    EditText mSafeCode;

    public interface OnCustomDialogListener {
        public void setPositiveButton(String safeCode);

        public void setNegativeButton();
    }

    public SafeCodeDialog(Context context) {
        super(context);
        this.context = context;
    }

    public SafeCodeDialog(Context context, int theme, OnCustomDialogListener customDialogListener) {
        super(context, theme);
        this.context = context;
        this.customDialogListener = customDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_safe_code);
        // Outside taps do not close this dialog, so it ends through its buttons; the back key
        // still cancels it by default, which calls neither listener method.
        setCanceledOnTouchOutside(false);
        mSafeCode = findViewById(R.id.safe_code);
        TextView positiveBtn = findViewById(R.id.positive);
        positiveBtn.setOnClickListener(positiveClickListener);
        TextView negativeBtn = findViewById(R.id.negative);
        negativeBtn.setOnClickListener(negativeClickListener);
    }

    private View.OnClickListener positiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The text is passed exactly as typed, with no trimming or empty check, so an
            // untouched field delivers an empty string.
            customDialogListener.setPositiveButton(mSafeCode.getEditableText().toString());
            SafeCodeDialog.this.dismiss();
        }
    };

    private View.OnClickListener negativeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            customDialogListener.setNegativeButton();
            SafeCodeDialog.this.dismiss();
        }
    };
}
