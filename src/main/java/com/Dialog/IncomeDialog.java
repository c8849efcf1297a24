/*
 * Shows a titled two-button prompt, inflated from layout_income, and tells the host which button
 * was pressed. The title and OnCustomDialogListener arrive through the four-argument constructor.
 * onCreate binds the title and attaches one click handler to each button. A click calls the
 * matching listener method and then closes the dialog, so every answer ends the dialog.
 */
package com.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gartenix.R;

public class IncomeDialog extends Dialog {

    Context context;
    String title = null;

    private OnCustomDialogListener customDialogListener;

    /**
     * The host implements these two methods; neither takes an argument, so the choice is conveyed
     * only by which one is called.
     */
    public interface OnCustomDialogListener {
        public void setPositiveButton();

        public void setNegativeButton();
    }

    public IncomeDialog(Context context) {
        super(context);
        this.context = context;
    }

    public IncomeDialog(Context context, int theme, String title, OnCustomDialogListener customDialogListener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.customDialogListener = customDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_income);
        // Closing by an outside tap is a cancel that skips both handlers, so the host gets no
        // callback then.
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
            customDialogListener.setPositiveButton();
            IncomeDialog.this.dismiss();
        }
    };

    private View.OnClickListener negativeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // As in the positive path, the callback comes before dismiss.
            customDialogListener.setNegativeButton();
            IncomeDialog.this.dismiss();
        }
    };
}
