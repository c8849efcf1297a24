/*
 * Lets the user pick a preset label or type a note, then hands the chosen text to the host.
 * onCreate keeps the four preset views, the confirm view and the EditText in fields. It also
 * installs a TextWatcher that enables and restyles the confirm button only while the trimmed note
 * has text. All five click handlers follow the same order: they log an upload action through
 * EyishengAPI.record, call setPositiveButton with trimmed text, then dismiss the dialog. The four
 * presets send their own label, and confirm sends the note.
 */
package com.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.Util.Constants;
import com.Util.ReCordUserAction;
import com.Util.ReadPhoneInfo;
import com.network.EyishengAPI;
import com.network.RecordHandler;
import com.gartenix.R;
import com.gartenix.lib.util.ValueStorage;

public class UploadPatientCaseDialog extends Dialog {

    /**
     * Used by the click handlers to read device info and to build the RecordHandler, so a null
     * context would reach those calls.
     */
    Context context;

    /**
     * Kept as fields because the click handlers and the text watcher read these views after
     * onCreate returns.
     */
    private TextView firstBtn, secondBtn, thirdBtn, fourBtn, positiveBtn;

    /**
     * The free-text note; its trimmed content decides whether confirm is enabled and is the value
     * confirm sends.
     */
    private EditText content;

    private OnCustomDialogListener customDialogListener;

    /**
     * In the handlers below, every choice, preset or typed, arrives through setPositiveButton with
     * the chosen text.
     */
    public interface OnCustomDialogListener {
        public void setFirstButton(String text);

        public void setSecondButton(String text);

        public void setThirdButton(String text);

        public void setFourButton(String text);

        public void setPositiveButton(String text);
    }

    public UploadPatientCaseDialog(Context context) {
        super(context);
        this.context = context;
    }

    public UploadPatientCaseDialog(Context context, int theme, OnCustomDialogListener customDialogListener) {
        super(context, theme);
        this.context = context;
        this.customDialogListener = customDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_upload_patient_case);
        setCanceledOnTouchOutside(true);
        firstBtn = findViewById(R.id.first);
        secondBtn = findViewById(R.id.second);
        thirdBtn = findViewById(R.id.third);
        fourBtn = findViewById(R.id.four);
        positiveBtn = findViewById(R.id.positive);
        content = findViewById(R.id.content);
        firstBtn.setOnClickListener(firstClickListener);
        secondBtn.setOnClickListener(secondClickListener);
        thirdBtn.setOnClickListener(thirdClickListener);
        fourBtn.setOnClickListener(fourClickListener);
        // setOnClickListener also makes the view clickable, so the confirm button is made
        // unclickable again until the note has text.
        positiveBtn.setOnClickListener(positiveClickListener);
        positiveBtn.setClickable(false);
        // The watcher re-checks the note on every edit, so the button state always follows the
        // current text.
        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming makes whitespace-only input count as empty: "  " keeps confirm
                // disabled, while " a " enables it and later sends "a".
                if (!content.getText().toString().trim().equals("")) {
                    positiveBtn.setClickable(true);
                    positiveBtn.setTextColor(Color.parseColor("#00a0e9"));
                    positiveBtn.setBackgroundResource(R.drawable.pic_type_round_bg);
                } else {
                    positiveBtn.setClickable(false);
                    positiveBtn.setTextColor(Color.parseColor("#ebebeb"));
                    positiveBtn.setBackgroundResource(R.drawable.pic_type_round_unclick_bg);
                }
            }

            // Only onTextChanged is needed; both hooks here are left empty.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private View.OnClickListener firstClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The same record call appears in all five handlers, so they log identical arguments
            // whichever choice is made. The user name is read from ValueStorage at click time, not
            // when the dialog is built.
            EyishengAPI.record(ReadPhoneInfo.getInfo(), ReadPhoneInfo.getDeviceInfo(context), Constants.USER_MODEL.PATIENT, 1, ValueStorage.getString("user_name"), 2, 1, ReCordUserAction.SITE.SITE_MEDICAL,
                    ReCordUserAction.ACTION_SITE_MEDICAL.UPLOAD_MEDICAL, ReadPhoneInfo.getTimeStemp(), new RecordHandler(context));
            // The label shown on the view is sent, trimmed, so changing the layout text changes
            // the delivered value.
            customDialogListener.setPositiveButton(firstBtn.getText().toString().trim());
            UploadPatientCaseDialog.this.dismiss();
        }
    };

    private View.OnClickListener secondClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EyishengAPI.record(ReadPhoneInfo.getInfo(), ReadPhoneInfo.getDeviceInfo(context), Constants.USER_MODEL.PATIENT, 1, ValueStorage.getString("user_name"), 2, 1, ReCordUserAction.SITE.SITE_MEDICAL,
                    ReCordUserAction.ACTION_SITE_MEDICAL.UPLOAD_MEDICAL, ReadPhoneInfo.getTimeStemp(), new RecordHandler(context));
            // Same sequence as the first preset, using the second view's label.
            customDialogListener.setPositiveButton(secondBtn.getText().toString().trim());
            UploadPatientCaseDialog.this.dismiss();
        }
    };

    private View.OnClickListener thirdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EyishengAPI.record(ReadPhoneInfo.getInfo(), ReadPhoneInfo.getDeviceInfo(context), Constants.USER_MODEL.PATIENT, 1, ValueStorage.getString("user_name"), 2, 1, ReCordUserAction.SITE.SITE_MEDICAL,
                    ReCordUserAction.ACTION_SITE_MEDICAL.UPLOAD_MEDICAL, ReadPhoneInfo.getTimeStemp(), new RecordHandler(context));
            // Same sequence again, with the third view's label as the value.
            customDialogListener.setPositiveButton(thirdBtn.getText().toString().trim());
            UploadPatientCaseDialog.this.dismiss();
        }
    };

    private View.OnClickListener fourClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EyishengAPI.record(ReadPhoneInfo.getInfo(), ReadPhoneInfo.getDeviceInfo(context), Constants.USER_MODEL.PATIENT, 1, ValueStorage.getString("user_name"), 2, 1, ReCordUserAction.SITE.SITE_MEDICAL,
                    ReCordUserAction.ACTION_SITE_MEDICAL.UPLOAD_MEDICAL, ReadPhoneInfo.getTimeStemp(), new RecordHandler(context));
            // The fourth preset likewise sends its own trimmed label.
            customDialogListener.setPositiveButton(fourBtn.getText().toString().trim());
            UploadPatientCaseDialog.this.dismiss();
        }
    };

    private View.OnClickListener positiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EyishengAPI.record(ReadPhoneInfo.getInfo(), ReadPhoneInfo.getDeviceInfo(context), Constants.USER_MODEL.PATIENT, 1, ValueStorage.getString("user_name"), 2, 1, ReCordUserAction.SITE.SITE_MEDICAL,
                    ReCordUserAction.ACTION_SITE_MEDICAL.UPLOAD_MEDICAL, ReadPhoneInfo.getTimeStemp(), new RecordHandler(context));
            // The watcher keeps this button unclickable while the trimmed note is empty, so a
            // normal tap sends non-empty text.
            customDialogListener.setPositiveButton(content.getText().toString().trim());
            UploadPatientCaseDialog.this.dismiss();
        }
    };
}
