/*
 * Shows the members of one group chat and offers to clear its history or report it. init reads the
 * "gid" extra and the stored auth token and requests the member list. The handler collects the
 * member ids, requests profiles for ids missing from the DoctorApp.info cache, then lists only the
 * cached ones in a grid and puts their count in the title. onResume refreshes the grid, and
 * onClick handles the clear and report rows.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.RongCloudEvent;
import com.lanrovex.doctor.adapter.GroupMemberAdapter;
import com.lanrovex.doctor.view.MyGridView;
import com.model.UserIMInfo;
import com.network.EyishengAPI;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.ValueStorage;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberActivity extends Activity implements View.OnClickListener{

    private static GroupMemberActivity mInstance = null;

    private MyGridView content;

    private GroupMemberAdapter mAdapter;

    private LinearLayout mReportView;

    private LinearLayout mClearView;

    private String gid;

    /**
     * Holds only members whose profile was in DoctorApp.info when the list was built, so it can be
     * shorter than the server's member list.
     */
    private ArrayList<UserIMInfo> infoList;

    public static GroupMemberActivity getInstance() {
        if (mInstance == null) {
            synchronized (GroupMemberActivity.class) {
                if (mInstance == null) {
                    mInstance = new GroupMemberActivity();
                }
            }
        }
        return mInstance;
    }


    private AQuery aq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // The adapter is null until the first successful response; after that, returning to the
        // screen redraws the grid from its current data.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public void init() {
        aq = new AQuery(this);
        aq.id(R.id.text_title).text("群成员");

        aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");

        // Set here rather than in onCreate, so getInstance returns this screen once init has
        // started.
        mInstance = this;

        content = (MyGridView) findViewById(R.id.content);

        mReportView = (LinearLayout) findViewById(R.id.ll_myreport);

        mClearView = (LinearLayout) findViewById(R.id.ll_clear);

        mReportView.setOnClickListener(this);

        mClearView.setOnClickListener(this);

        // The activity must be started with extras carrying a "gid" string, because getExtras()
        // returns null when none were given.
        gid = getIntent().getExtras().getString("gid");

        // Falls back to an empty string when no auth value has been stored.
        String auth = ValueStorage.getString("auth","");

        EyishengAPI.getGroupMemberList(auth, gid, mGetGroupMemberHandler);
    }

    JsonHttpResponseHandler mGetGroupMemberHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            Log.e("json", response.toString());
            super.onSuccess(response);
            try {
                int code = response.getInt("code");
                // For any other code the server's message is toasted if the response has one, and
                // otherwise nothing changes on screen.
                if (code == 200) {
                    JSONArray jsonArray = response.getJSONArray("data");
                    ArrayList<String> idlist = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        idlist.add(object.getString("userid"));
                    }
                    infoList = new ArrayList<>();
                    // request user info for members not cached yet
                    for (String id : idlist) {
                        if (!DoctorApp.info.containsKey(id)) {
                            // This only asks for the profile. Whether it is cached by the next
                            // loop depends on getUserInfo, and members still missing are left out
                            // below.
                            RongCloudEvent.getInstance().getUserInfo(id);
                        }
                    }

                    for (String id : idlist) {
                        if (DoctorApp.info.containsKey(id)) {
                            infoList.add(DoctorApp.info.get(id));
                        }
                    }

                    // Example: with 5 member ids of which 3 are cached, the title reads "群成员(3人)",
                    // counting cached profiles only.
                    aq.id(R.id.text_title).text("群成员(" + infoList.size() + "人)");

                    mAdapter = new GroupMemberAdapter(GroupMemberActivity.this, content, infoList);
                    content.setAdapter(mAdapter);
                } else if (response.has("message")) {
                    Toast.makeText(GroupMemberActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Both failure callbacks are empty, so a failed request leaves the grid empty and the
        // title without a count.
        @Override
        public void onFailure(Throwable e, JSONObject errorResponse) {

        }

        @Override
        public void onFailure(Throwable error, String content) {

        }
    };
    public void onMyBackButtonClick(View v) {
        GroupMemberActivity.this.finish();
    }

    @Override
    public void onClick(View v) {
        // Only the two rows registered in init send clicks here.
        switch (v.getId()){
            case R.id.ll_clear://清空聊天记录
                // Sets the shared DoctorApp flag, then removes the local GROUP conversation
                // messages for gid through the Rong client.
                DoctorApp.isCleanMessage = true;
                RongIM.getInstance().getRongIMClient().clearMessages(Conversation.ConversationType.GROUP, gid);
                Toast.makeText(GroupMemberActivity.this, "已清空聊天记录", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ll_myreport://举报
                Intent intent = new Intent();
                intent.setClass(GroupMemberActivity.this, ReportActivity.class);
                // The group id, not a member id, is what the report screen receives as "id".
                intent.putExtra("id", gid);
                startActivity(intent);
                break;
        }
    }

}
