package com.lanrovex.doctor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.lanrovex.doctor.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Edit screen for the report's free-text note: shows the text passed as "report" and, when the
 * title-bar back button is tapped, returns the edited text as "content" with RESULT_OK before
 * finishing.
 */
public class ReportDetailsActivity extends Activity {
    private AQuery aq;
    private String mReport;
    private EditText mContentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_details);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public void init() {
        aq = new AQuery(this);
        aq.id(R.id.text_title).text("补充说明");
        aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");
        // If reading the extra throws, the box starts empty instead.
        try {
            mReport = getIntent().getStringExtra("report");
        } catch (Exception e) {
            mReport = "";
        }
        mContentView = (EditText) findViewById(R.id.content);
        mContentView.setText(mReport);
    }

    public void onMyBackButtonClick(View v) {
        Intent aIntent = new Intent(ReportDetailsActivity.this, ReportActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("content", mContentView.getEditableText().toString());
        aIntent.putExtras(bundle);
        // Only this back button sets a result; the system Back key finishes with RESULT_CANCELED,
        // so ReportActivity keeps its old text.
        setResult(RESULT_OK, aIntent);
        finish();
    }
}
