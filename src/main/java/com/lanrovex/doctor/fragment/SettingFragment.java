/*
 * Builds the "me" settings screen for either the doctor or the master user model, with rows that
 * open web pages or other activities, a logout button and an avatar that can be replaced.
 * onCreateView picks a layout by the stored model id, and findView binds the rows for that model
 * and loads the current avatar. Tapping the avatar shows a popup that starts the camera or an
 * image picker. onActivityResult resolves the returned image to a file path, and uploadPic sends
 * it with meHandler handling the reply. The model id, auth token, photo URI and progress dialog
 * are fields shared across these steps.
 */
package com.lanrovex.doctor.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.Constants;
import com.Util.ReCordUserAction;
import com.Util.ReadPhoneInfo;
import com.Util.UIUtils;
import com.Util.Utils;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.activity.AboutActivity;
import com.lanrovex.doctor.activity.CreditCardActivity;
import com.lanrovex.doctor.activity.LoginDoctorActivity;
import com.lanrovex.doctor.activity.SettingActivity;
import com.lanrovex.doctor.activity.WebViewActivity;
import com.network.EyishengAPI;
import com.network.RecordHandler;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.lanrovex.doctor.view.SelectPicPopupWindow;
import com.gartenix.lib.util.L;
import com.gartenix.lib.util.NetUtil;
import com.gartenix.lib.util.ToastUtils;
import com.gartenix.lib.util.ValueStorage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import libcore.io.DiskLruCache;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends Fragment implements OnClickListener {
    private TextView mTopText;
    private ImageView mTopBack;
    private View mBaseView;
    private LinearLayout mAboutView, mInfoView, mEarning, mSettingView, mQusView, mMyAssisView, mVisit;
    private LinearLayout mMyDoctorView;
    private LinearLayout mMyTucaoView;
    private LinearLayout mCard;
    private Button mButtonExit;
    private ImageView mHeadView;
    private Context mContext;
    private Dialog dialog = null;
    private SelectPicPopupWindow popupWindow;
    private String mAuth;
    private DiskLruCache mDiskLruCache;
    private ViewStub mViewStub;
    /**
     * Read from storage once per onCreateView. onClick, findView and the WebViewActivity index
     * choices all branch on it.
     */
    private int model_id;

    /**
     * Shared by both popup buttons. It dismisses the popup before routing, so the window is gone
     * whichever option, or an unmatched id, was chosen.
     */
    private OnClickListener itemsOnClick = new OnClickListener() {
        public void onClick(View v) {
            popupWindow.dismiss();
            switch (v.getId()) {
                case R.id.btn_take_jubao:
                    startCamera();
                    break;
                case R.id.btn_pick_bingli:
                    startPhoto();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContext = getActivity();
        // Defaults to the doctor model when nothing is stored, so a fresh install gets the doctor
        // layout.
        model_id = ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR);
        if (model_id == Constants.USER_MODEL.MASTER) {
            mBaseView = inflater.inflate(R.layout.fragment_setting_help, null);
        } else if (model_id == Constants.USER_MODEL.DOCTOR) {
            mBaseView = inflater.inflate(R.layout.fragment_setting, null);
        }
        findView();

        // The record call below reports 2 for a logged-in user and 1 otherwise, together with this
        // screen's site and action codes.
        boolean isLogin = ValueStorage.getBoolean("isLogin", false);
        int flag_islogin;
        if (isLogin) {
            flag_islogin = 2;
        } else {
            flag_islogin = 1;
        }
        EyishengAPI.record(ReadPhoneInfo.getInfo(), ReadPhoneInfo.getDeviceInfo(getActivity()), model_id, 2, ValueStorage.getString(
                "user_name"), flag_islogin, 1, ReCordUserAction.SITE.SITE_SETTING, ReCordUserAction.ACTION_SITE_SETTING.SETTING_HOME, ReadPhoneInfo.getTimeStemp(), new RecordHandler(getActivity()));
        return mBaseView;
    }

    private void findView() {
        this.mDiskLruCache = DoctorApp.caller.getmDiskLruCache();
        String imgurl = ValueStorage.getString("avatar", "");
        // The token is captured here, at view creation, and every later upload from this view
        // sends this copy.
        this.mAuth = ValueStorage.getString("auth", "");
        this.mTopText = ((TextView) this.mBaseView.findViewById(R.id.text_title));
        this.mTopBack = ((ImageView) this.mBaseView.findViewById(R.id.img_btback));
        this.mAboutView = ((LinearLayout) this.mBaseView.findViewById(R.id.ll_about));
        this.mInfoView = ((LinearLayout) this.mBaseView.findViewById(R.id.ll_info));
        this.mEarning = ((LinearLayout) this.mBaseView.findViewById(R.id.ll_earning));
        this.mSettingView = ((LinearLayout) this.mBaseView.findViewById(R.id.ll_setting));
        this.mQusView = ((LinearLayout) this.mBaseView.findViewById(R.id.ll_qus));
        this.mMyTucaoView = ((LinearLayout) this.mBaseView.findViewById(R.id.ll_tucao));
        this.mButtonExit = ((Button) this.mBaseView.findViewById(R.id.btn_exit));
        this.mHeadView = ((ImageView) this.mBaseView.findViewById(R.id.msg_head));
        this.mViewStub = ((ViewStub) this.mBaseView.findViewById(R.id.viewStub));
        // Only the doctor layout has the assistant, visit and card rows, and only the master
        // layout has the doctor row. Each model looks up and binds just its own rows.
        if (model_id == Constants.USER_MODEL.DOCTOR) {
            this.mMyAssisView = ((LinearLayout) this.mBaseView.findViewById(R.id.ll_myassis));
            this.mVisit = ((LinearLayout) this.mBaseView.findViewById(R.id.ll_visit));
            this.mCard = ((LinearLayout) this.mBaseView.findViewById(R.id.ll_card));
            this.mMyAssisView.setOnClickListener(this);
            this.mVisit.setOnClickListener(this);
            this.mCard.setOnClickListener(this);
        } else if (model_id == Constants.USER_MODEL.MASTER) {
            this.mMyDoctorView = ((LinearLayout) this.mBaseView.findViewById(R.id.ll_doctor));
            this.mMyDoctorView.setOnClickListener(this);
        }
        this.mAboutView.setOnClickListener(this);
        this.mInfoView.setOnClickListener(this);
        this.mEarning.setOnClickListener(this);
        this.mSettingView.setOnClickListener(this);
        this.mQusView.setOnClickListener(this);
        this.mMyTucaoView.setOnClickListener(this);
        this.mButtonExit.setOnClickListener(this);
        this.mHeadView.setOnClickListener(this);
        this.mTopText.setText("我");
        this.mTopBack.setVisibility(View.GONE);

        // The tag is set before loadBitmaps, which receives the same ImageView as both target and
        // extra argument.
        this.mHeadView.setTag("settings_head_view");
        DoctorApp.caller.loadBitmaps(this.mHeadView, imgurl, this.mHeadView, null, "0", "0", "0");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Most rows open WebViewActivity with an index; info and earning pick different indices
        // per model. For example, the info row sends 0 for a doctor and 8 for any other model, and
        // earning sends 1 versus 11.
        switch (id) {
            case R.id.msg_head:
                this.popupWindow = new SelectPicPopupWindow(getActivity(), this.itemsOnClick, "设置");
                // The exit button here only supplies the window to attach to.
                this.popupWindow.showAtLocation((View) getActivity().findViewById(R.id.btn_exit), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.ll_info:
                if (model_id == Constants.USER_MODEL.DOCTOR) {
                    startActivity(0);
                } else {
                    startActivity(8);
                }
                break;
            case R.id.ll_myassis:
                startActivity(3);
                break;
            case R.id.ll_visit:
                startActivity(2);
                break;
            case R.id.ll_card:
                UIUtils.startActivity(getActivity(), CreditCardActivity.class);
                break;
            case R.id.ll_earning:
                if (model_id == Constants.USER_MODEL.DOCTOR) {
                    startActivity(1);
                } else {
                    startActivity(11);
                }
                break;
            case R.id.ll_qus:
                startActivity(4);
                break;
            case R.id.ll_tucao:
                startActivity(5);
                break;
            case R.id.ll_setting:
                UIUtils.startActivity(getActivity(), SettingActivity.class);
                break;
            case R.id.ll_about:
                UIUtils.startActivity(getActivity(), AboutActivity.class);
                break;
            case R.id.btn_exit:
                exit();
                break;
            case R.id.ll_doctor:
                startActivity(9);
                break;
            case R.id.login:
                UIUtils.startActivity(getActivity(), LoginDoctorActivity.class);
                break;
        }
    }

    /**
     * Overloads the framework's startActivity(Intent) by signature; it does not replace it. The
     * index goes into the bundle under "index" and WebViewActivity decides which page to show.
     */
    public void startActivity(int index) {
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        UIUtils.startActivity(getActivity(), WebViewActivity.class, bundle);
    }

    /**
     * Inserts an empty MediaStore image record titled with the current time, then asks the camera
     * to write into it. A capture at 14:05:09 yields a title ending in _14_05_09. The record's URI
     * is kept in photoUri because the camera's result intent may carry no data when EXTRA_OUTPUT
     * is given.
     */
    private void startCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String filename = timeStampFormat.format(new Date());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, filename);
        this.photoUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, this.photoUri);
        // Request code 800 marks a camera result in onActivityResult.
        startActivityForResult(intent, 800);
    }

    private void startPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // Request code 900 marks a picker result. Any openable image type is accepted.
        startActivityForResult(intent, 900);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the camera and the picker go through the same path lookup.
        if ((800 == requestCode) && (resultCode == Activity.RESULT_OK)) {
            getPicOriginaPath(data);
        } else if ((900 == requestCode) && (resultCode == Activity.RESULT_OK)) {
            getPicOriginaPath(data);
        }
        // Cancelled results and unknown codes fall through to the superclass without touching
        // photoUri or starting an upload.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Written by startCamera and read by getPicOriginaPath only when the result intent has no data
     * URI.
     */
    Uri photoUri = null;

    /**
     * Resolves the image to a filesystem path through the MediaStore DATA column and passes it to
     * uploadPic. A data URI in the result wins; otherwise the URI saved by startCamera is used.
     * When neither exists, nothing happens.
     */
    public void getPicOriginaPath(Intent data) {
        try {
            boolean isFlag = false;
            Uri originalUri;
            String path;
            String[] proj;
            int column_index;
            if ((data != null) && (data.getData() != null)) {
                originalUri = data.getData();
                proj = new String[]{MediaStore.Images.Media.DATA};
                // If the query returns no cursor, has no row, or lacks the DATA column, the
                // exception lands in the catch below and the "image not found locally" toast is
                // shown.
                Cursor cursor = getActivity().managedQuery(originalUri, proj, null, null, null);
                column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                // The path can still be null for a URI with no DATA value. uploadPic checks for
                // that and shows the same toast.
                path = cursor.getString(column_index);
                uploadPic(path);
            } else if ((!isFlag) && (this.photoUri != null)) {
                originalUri = this.photoUri;
                proj = new String[]{MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().managedQuery(originalUri, proj, null, null, null);
                column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
                uploadPic(path);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "本地无法找到该图片！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This handler dismisses the progress dialog in every outcome. Only code 200 with an avatar
     * reports success; any other code, or a reply without them, reports the failure.
     */
    JsonHttpResponseHandler meHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            if (SettingFragment.this.dialog != null) {
                SettingFragment.this.dialog.dismiss();
            }
            String avatar = "";
            try {
                if (response.getInt("code") == 200) {
                    avatar = response.getString("avatar");

                    // The old avatar's entry is removed from the disk cache, keyed by the hash of
                    // the previously stored URL. Without this, loadBitmaps could serve the stale
                    // picture. A cache error here is only printed, so the upload still counts as a
                    // success.
                    try {
                        String key = ValueStorage.getString("avatar", "");
                        if (SettingFragment.this.mDiskLruCache.get(DoctorApp.caller.hashKeyForDisk(key)) != null) {
                            SettingFragment.this.mDiskLruCache.remove(DoctorApp.caller.hashKeyForDisk(key));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The new URL is stored before the reload below, so later screens and the next
                    // findView pick up the new avatar.
                    ValueStorage.put("avatar", avatar);
                } else if (response.getInt("code") == 202) {
                    // Code 202 is treated as an authentication failure: the user is logged out
                    // through exit() before the re-login toast.
                    SettingFragment.this.exit();
                    Toast.makeText(SettingFragment.this.getActivity(), "用户验证失败，请重新登陆！", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    SettingFragment.this.doUploadFinish("上传失败", "");
                    return;
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                SettingFragment.this.doUploadFinish("上传失败", "");
                return;
            }
            DoctorApp.caller.loadBitmaps(SettingFragment.this.mHeadView, avatar, SettingFragment.this.mHeadView, null, "0", "0", "0");
            SettingFragment.this.doUploadFinish("上传成功", "");
        }

        @Override
        public void onFailure(Throwable e, JSONObject errorResponse) {
            if (SettingFragment.this.dialog != null) {
                SettingFragment.this.dialog.dismiss();
            }
            SettingFragment.this.doUploadFinish("上传失败", "");
        }

        @Override
        public void onFailure(Throwable error, String content) {
            if (SettingFragment.this.dialog != null) {
                SettingFragment.this.dialog.dismiss();
            }
            SettingFragment.this.doUploadFinish("上传失败", "");
        }
    };

    /**
     * A null path stops early with a toast. Without a network, only a toast is shown and no dialog
     * appears.
     */
    public void uploadPic(String picuri) {
        if (picuri == null) {
            Toast.makeText(getActivity(), "本地无法找到该图片！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (NetUtil.isNetworkAvailable(getActivity())) {
            // Any dialog already open is dismissed before a new one is shown, so the field holds
            // only the current progress dialog and meHandler closes the right one.
            if (this.dialog != null) {
                this.dialog.dismiss();
            }

            this.dialog = ToastUtils.showToastDialogNoClose(getActivity(), "正在上传", 1, true);

            // The same local path is passed for all four image arguments, with meHandler as the
            // single callback for this upload.
            EyishengAPI.uploadHeadImage(this.mAuth, picuri, picuri, picuri, picuri, this.meHandler);
        } else {
            Toast.makeText(getActivity(), "网络不可用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Callers here always pass an empty url, so the toast shows only the status text.
     */
    public void doUploadFinish(String status, String url) {
        Toast.makeText(getActivity(), status + url, Toast.LENGTH_LONG).show();
    }

    /**
     * Logs the user out. It records an exit event, clears in-memory chat and contact state,
     * overwrites doctor.txt with an empty map, resets the stored flags and then calls
     * DoctorApp.exitLogin. The flags are written before exitLogin, so anything it starts already
     * sees isLogin as false.
     */
    private void exit() {
        L.et("site", "06=====0079");
        // The model id here defaults to master when unset, unlike onCreateView, which defaults to
        // doctor.
        EyishengAPI.record(ReadPhoneInfo.getInfo(), ReadPhoneInfo.getDeviceInfo(getActivity()),
                ValueStorage.getInt("modelid", Constants.USER_MODEL.MASTER), 2, ValueStorage.getString("user_name"), 2, 1, ReCordUserAction.SITE.SITE_EXIT,
                ReCordUserAction.ACTION_SITE_SETTING.SETTING_EXIT, ReadPhoneInfo.getTimeStemp(), new RecordHandler(getActivity()));
        DoctorApp.unuse_info.clear();
        if (DoctorApp.webView != null) {
            DoctorApp.chats = null;
        }
        try {
            Map<String, String> map = new HashMap<String, String>();
            // A write failure is only printed, so logout continues even if the contact file cannot
            // be cleared.
            Utils.writeContactInfo(getActivity(), "doctor.txt", map);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ValueStorage.put("changeDoctor", "0");
        ValueStorage.put("isLogin", false);
        DoctorApp.exitLogin(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Flushes the image cache whenever the fragment pauses, so cache changes such as the avatar
     * removal in meHandler are persisted. The null check covers the case where the loader is not
     * yet created.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (DoctorApp.caller != null) {
            DoctorApp.caller.fluchCache();
        }
    }

    /**
     * Cancels the loader's pending tasks when the fragment is destroyed, so bitmap loads stop
     * filling this fragment's views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DoctorApp.caller != null) {
            DoctorApp.caller.cancelAllTasks();
        }
    }
}
