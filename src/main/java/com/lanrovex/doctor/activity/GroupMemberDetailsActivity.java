/*
 * Shows the profile of one group member passed in as the serializable "details" extra, and lets
 * the user start a private chat with them. init fills in the display name, sex, level line and
 * avatar. It hides the send button when no profile was passed or when the profile is the signed-in
 * user's own, judged against the stored "user_id". onMySendButtonClick closes the current chat
 * screen, opens a new one for this member and then finishes this screen.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Util.UIUtils;
import com.androidquery.AQuery;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.model.UserIMInfo;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.util.ValueStorage;

public class GroupMemberDetailsActivity extends Activity {

    private ImageView mHeaderView;

    private Button mSendView;

    private TextView mNameView;

    private TextView mSexView;

    private TextView mLevelView;

    private String name;

    private AQuery aq;

    private UserIMInfo userIMInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_details);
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
        aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");

        // May be null, in which case only the send button is hidden and the fields keep their
        // layout defaults.
        userIMInfo = (UserIMInfo) getIntent().getSerializableExtra("details");

        mNameView = (TextView) findViewById(R.id.name);
        mLevelView = (TextView) findViewById(R.id.level);
        mSexView = (TextView) findViewById(R.id.sex);
        mHeaderView = (ImageView) findViewById(R.id.msg_head);

        mSendView = (Button) findViewById(R.id.send);

        if (userIMInfo != null) {
            if (userIMInfo.getUserid().equals(ValueStorage.getString("user_id", ""))) {
                mSendView.setVisibility(View.GONE);
            } else {
                mSendView.setVisibility(View.VISIBLE);
            }
            // An empty alias falls back to the real name; for example alias "" with real name A
            // gives A for both the name field and the title.
            if (userIMInfo.getAlias().equals("")) {
                name = userIMInfo.getRealname();
            } else {
                name = userIMInfo.getAlias();
            }

            mNameView.setText(name);
            mSexView.setText(userIMInfo.getSex());

            aq.id(R.id.text_title).text(name);

            // A non-empty getHeard value wins. Otherwise the remark is shown only when it is one
            // of the two role labels, and any other remark leaves the level text unchanged.
            if (userIMInfo.getHeard().equals("")) {
                if (userIMInfo.getRemark().equals("医生") || userIMInfo.getRemark().equals("个管师")) {
                    mLevelView.setText(userIMInfo.getRemark());
                }
            } else {
                mLevelView.setText(userIMInfo.getHeard());
            }

            mHeaderView.setTag("settings_head_view");
            DoctorApp.caller.loadBitmaps(mHeaderView, userIMInfo.getIcon(), mHeaderView, null, "0", "0", "0");
        } else {
            mSendView.setVisibility(View.GONE);
        }
    }


    public void onMyBackButtonClick(View v) {

        UIUtils.closeActivity(this);
    }


    /**
     * Ends the existing chat activity first, so only the new conversation stays open.
     */
    public void onMySendButtonClick(View v){
        //结束上次会话界面
        ChatMessageActivity.getInstance().finish();
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", userIMInfo);
        //判断是不是相关的好友
        bundle.putBoolean("is_irrelevant", !DoctorApp.default_info.containsKey(userIMInfo.getUserid()));
        UIUtils.startActivity(GroupMemberDetailsActivity.this, ChatMessageActivity.class, bundle);
        // Finishing here means pressing back in the new chat skips this profile screen.
        finish();
    }

}
