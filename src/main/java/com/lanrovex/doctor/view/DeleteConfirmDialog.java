/*
 * Shows a themed dialog with a title and a delete button. Tapping delete calls the supplied
 * listener's setDeleteButton() and then closes the dialog.
 */
package com.lanrovex.doctor.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanrovex.doctor.R;

public class DeleteConfirmDialog extends Dialog {

    Context context;
    String title = null;

    private OnCustomDialogListener customDialogListener;

    /**
     * Leaves title and listener unset. Only the four-argument constructor supplies them.
     */
    public DeleteConfirmDialog(Context context) {
        super(context);
        this.context = context;
    }

    public DeleteConfirmDialog(Context context, int theme,String title,OnCustomDialogListener customDialogListener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.customDialogListener = customDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_confirm_delete);

        // Tapping outside the content cancels the dialog without calling the listener.
        setCanceledOnTouchOutside(true);

        TextView mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(title);


        TextView deleteBtn = (TextView) findViewById(R.id.delete);
        deleteBtn.setOnClickListener(deleteClickListener);
    }

    private View.OnClickListener deleteClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {

            // The listener runs before dismiss(), so it acts while the dialog is still showing.
            customDialogListener.setDeleteButton();
            dismiss();
        }
    };


    public interface OnCustomDialogListener {
        public void setDeleteButton();
    }

}
