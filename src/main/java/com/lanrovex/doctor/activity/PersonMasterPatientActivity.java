/*
 * Shows a doctor's patients in a list, either parsed from a JSON array passed in the launching
 * intent's extras or fetched page by page from the server. When the extras hold an is_find key,
 * the list is built once from patient_info and both refresh and load-more are turned off.
 * Otherwise the first page is requested at once, and pull-to-refresh and load-more request further
 * pages through the shared mGetPatientHandler. The page counter and patient_list are shared
 * between those listeners and the handler, which advances page after each non-empty reply. Tapping
 * a row opens a chat screen for a result, and an alias sent back is written into the matching row.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.UIUtils;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.view.MyCircleImageView;
import com.model.UserIMInfo;
import com.network.EyishengAPI;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.ui.view.CustomListView;
import com.gartenix.lib.util.L;
import com.gartenix.lib.util.ValueStorage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonMasterPatientActivity extends Activity implements View.OnClickListener {
    private ImageView img_back;
    private TextView tv_title;
    private CustomListView listView;
    private String doctorid = "";
    /**
     * Stays -1 when no is_find extra was given; load-more only sends requests while it is still
     * -1.
     */
    private int is_find = -1;
    /**
     * JSON array text of patients, read from the extras only on the is_find path and parsed by
     * getPatientInfo.
     */
    private String patient_info;
    private LinearLayout ll_loading;
    private ImageView img_nocontent;
    /**
     * Next page to request: starts at 1, is reset to 1 on refresh, and is bumped by the handler
     * after each reply that has rows.
     */
    private int page = 1;
    /**
     * Page size sent with every request; the literal 10 checks in onLoadMore and the handler match
     * this value.
     */
    private int limit = 10;
    /**
     * The adapter holds this same list reference, so in-place clear and add followed by
     * notifyDataSetChanged update the view.
     */
    private ArrayList<UserIMInfo> patient_list = new ArrayList<UserIMInfo>();
    /**
     * Null until data first arrives; created in onCreate on the is_find path or by the handler
     * otherwise.
     */
    private PatientAdapter patientAdapter = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_personal_master_patientlist);
        // init must run before the extras branch, because it binds ll_loading, img_nocontent and
        // listView, which both branches use.
        init();

        // Expects the launching intent to carry extras holding a doctorid string.
        Bundle bundle = getIntent().getExtras();
        doctorid = bundle.getString("doctorid");

        L.et("containsKey", bundle.containsKey("is_find") + "======");
        // The presence of the key, not its value, chooses the local-list path over the network
        // path.
        if (bundle.containsKey("is_find")) {
            is_find = bundle.getInt("is_find");
            L.et("is_find", is_find + "======");
            patient_info = bundle.getString("patient_info");

            // No request is made on this path, so the loading view is hidden and the list is shown
            // at once.
            ll_loading.setVisibility(View.GONE);
            img_nocontent.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // Replaces the empty initial list with the parsed one; the adapter below wraps this
            // new list.
            patient_list = getPatientInfo();
            L.et("list", "" + patient_list.size());
            patientAdapter = new PatientAdapter(this, 0, patient_list, listView);
            listView.setAdapter(patientAdapter);


            // The list is fixed, so both paging gestures are disabled.
            listView.setCanLoadMore(false);
            listView.setCanRefresh(false);
        }
        else {
            // Load-more starts off; the handler turns it on once a full page of 10 rows arrives.
            listView.setCanLoadMore(false);
            listView.setCanRefresh(true);
            listView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    L.e("list_onrefresh");
                    // Resetting to 1 makes the handler clear patient_list before it adds the
                    // reply's rows.
                    page = 1;
                    EyishengAPI.getPatientList(String.valueOf(page),
                            String.valueOf(limit), doctorid,
                            ValueStorage.getString("auth"), mGetPatientHandler);
                }
            });
            listView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // Asks for the next page only in server mode and only once at least one full
                    // page is held; otherwise it ends the load-more state and turns it off.
                    // Example: with 10 rows held, page is already 2, so page 2 is requested.
                    if (is_find == -1 && patient_list != null
                            && patient_list.size() >= 10) {
                        EyishengAPI.getPatientList(String.valueOf(page),
                                String.valueOf(limit), doctorid,
                                ValueStorage.getString("auth"), mGetPatientHandler);
                    } else {
                        listView.onLoadMoreComplete();
                        listView.setCanLoadMore(false);
                    }
                }
            });

            // First request, for page 1; the loading view stays up until the handler answers.
            EyishengAPI.getPatientList(String.valueOf(page), String.valueOf(limit), doctorid,
                    ValueStorage.getString("auth"), mGetPatientHandler);
        }
        L.et("doctorid", doctorid);
    }

    /**
     * Parses patient_info into UserIMInfo rows, reading modelid, balance, doctorid and type as
     * JSON ints and storing them as strings. On a JSONException the rows parsed so far are
     * returned; if patient_info is not a JSON array at all, the result is null.
     */
    private ArrayList<UserIMInfo> getPatientInfo() {
        JSONArray jsonArray_Patient = null;
        ArrayList<UserIMInfo> master_find_patient = null;
        try {
            jsonArray_Patient = new JSONArray(patient_info);
            master_find_patient = new ArrayList<UserIMInfo>();
            for (int i = 0; i < jsonArray_Patient.length(); i++) {
                UserIMInfo userIMInfo = new UserIMInfo();
                JSONObject jsonObject1 = jsonArray_Patient.getJSONObject(i);
                userIMInfo.setUserid(jsonObject1.getString("userid"));
                userIMInfo.setUsername(jsonObject1.getString("username"));
                userIMInfo.setNickname(jsonObject1.getString("nickname"));
                userIMInfo.setRealname(jsonObject1.getString("realname"));
                userIMInfo.setModelid("" + jsonObject1.getInt("modelid"));
                userIMInfo.setBalance("" + jsonObject1.getInt("balance"));
                userIMInfo.setDoctorid("" + jsonObject1.getInt("doctorid"));
                userIMInfo.setDoctorName("" + jsonObject1.getString("docname"));
                userIMInfo.setIcon("" + jsonObject1.getString("icon"));
                userIMInfo.setType("" + jsonObject1.getInt("type"));
                userIMInfo.setAlias("" + jsonObject1.getString("alias"));
                userIMInfo.setRemark(jsonObject1.getString("remark"));
                master_find_patient.add(userIMInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return master_find_patient;
    }


    /**
     * Binds the views, routes the back button to onClick, shows the loading view and sets the row
     * click that opens the chat screen.
     */
    private void init() {
        img_back = (ImageView) findViewById(R.id.img_btback);
        img_back.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.text_title);
        tv_title.setText("患者");
        img_nocontent = (ImageView) findViewById(R.id.img_nocontent);
        ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
        ll_loading.setVisibility(View.VISIBLE);

        listView = (CustomListView) findViewById(R.id.lv_doctors_patient_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                L.et("item_click", "click position is ====" + position);
                // the list has a header row, so item positions are shifted by one
                UserIMInfo info = patient_list.get(position - 1);

                // Request code 110 is the one onActivityResult checks. The shifted index is sent
                // along so the result can name the row to update; tapping the first data row gives
                // position 1, which is sent as _position 0.
                Intent intent = new Intent(PersonMasterPatientActivity.this, ChatMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("info", info);
                bundle.putBoolean("is_irrelevant", false);
                bundle.putInt("_position", position-1);
                intent.putExtras(bundle);
                startActivityForResult(intent, 110);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the chat screen started in init is handled; the info and
        // _position come back in the result extras.
        if (requestCode == 110 && resultCode == RESULT_OK) {
            Bundle _bundle = data.getExtras();
            UserIMInfo _info = (UserIMInfo) _bundle.get("info");
            int _position = _bundle.getInt("_position");
            // The bounds check skips the update if the list has shrunk since the chat opened, for
            // example after a refresh that returned fewer rows; only the alias is copied back.
            if (patient_list != null && patient_list.size() > _position) {
                patient_list.get(_position).setAlias(_info.getAlias());
                patientAdapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every successful reply appends its rows to patient_list; a reply to a request for page 1
     * (the first load or a pull-to-refresh) replaces them.
     */
    JsonHttpResponseHandler mGetPatientHandler = new JsonHttpResponseHandler() {
        // Reads the list array, sets the views and load-more from its length, appends its rows,
        // then attaches or notifies the adapter.
        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            L.et("patient_list_master", response.toString());
            try {
                JSONArray jsonArray = response.getJSONArray("list");
                // page still holds the number that was requested, because it is only incremented
                // below, so page 1 here means the first load or a refresh.
                if (page == 1) {
                    patient_list.clear();
                }

                if (jsonArray.length() > 0) {
                    ll_loading.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    img_nocontent.setVisibility(View.GONE);
                    // Advances only when rows came back, so an empty reply leaves page unchanged
                    // and a later load-more asks for the same page again.
                    page++;

                    // A short page means there are no more pages: 7 rows turns load-more off,
                    // while exactly 10 keeps it on.
                    if (jsonArray.length() < 10) {
                        listView.setCanLoadMore(false);
                    } else {
                        listView.setCanLoadMore(true);
                    }
                } else {
                    // An empty first page shows the no-content image in place of the list; an
                    // empty later page keeps the rows already shown visible.
                    if (page == 1) {
                        ll_loading.setVisibility(View.GONE);
                        img_nocontent.setVisibility(View.VISIBLE);

                        listView.setVisibility(View.GONE);
                    } else {
                        ll_loading.setVisibility(View.GONE);
                        img_nocontent.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    listView.setCanLoadMore(false);
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    UserIMInfo userIMInfo = new UserIMInfo();
                    // Unlike getPatientInfo, every field here is read as a string, and remark is
                    // not read.
                    userIMInfo.setModelid("" + jsonObject.getString("modelid"));
                    userIMInfo.setNickname(jsonObject.getString("nickname"));
                    userIMInfo.setRealname(jsonObject.getString("realname"));
                    userIMInfo.setBalance("" + jsonObject.getString("balance"));
                    userIMInfo.setDoctorid("" + jsonObject.getString("doctorid"));
                    userIMInfo.setAlias(jsonObject.getString("alias"));
                    userIMInfo.setIcon(jsonObject.getString("icon"));
                    userIMInfo.setDoctorName(jsonObject.getString("docname"));
                    userIMInfo.setType(jsonObject.getString("type"));
                    userIMInfo.setUserid(jsonObject.getString("userid"));
                    patient_list.add(userIMInfo);
                }
                // Above 10 rows an adapter already exists from an earlier reply, so it is only
                // notified; at 10 or fewer a new adapter over patient_list is set, which also
                // covers the first reply while patientAdapter is still null. Example: a first page
                // of 10 rows gives size 10 and creates the adapter; a second page makes 20 and
                // only notifies.
                if (patient_list.size() > 10) {
                    img_nocontent.setVisibility(View.GONE);
                    ll_loading.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    patientAdapter.notifyDataSetChanged();
                } else {
                    ll_loading.setVisibility(View.GONE);
                    img_nocontent.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    patientAdapter = new PatientAdapter(PersonMasterPatientActivity.this, 0, patient_list, listView);
                    listView.setAdapter(patientAdapter);
                }
                // Both completion calls run on every reply, so whichever gesture started the
                // request stops its indicator.
                listView.onLoadMoreComplete();
                listView.onRefreshComplete();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(PersonMasterPatientActivity.this, "加载数据出错，请稍候重试", Toast.LENGTH_SHORT).show();
                ll_loading.setVisibility(View.GONE);
                listView.onLoadMoreComplete();
                listView.onRefreshComplete();
                img_nocontent.setVisibility(View.VISIBLE);
            }

        }

        // A failed request ends both indicators and shows the no-content image, leaving
        // patient_list and page as they were.
        @Override
        public void onFailure(Throwable e, JSONObject errorResponse) {
            super.onFailure(e, errorResponse);
            Toast.makeText(PersonMasterPatientActivity.this, "加载数据出错，请稍候重试", Toast.LENGTH_SHORT).show();
            ll_loading.setVisibility(View.GONE);
            listView.onLoadMoreComplete();
            listView.onRefreshComplete();
            img_nocontent.setVisibility(View.VISIBLE);
        }

        // Same handling as the JSON failure above, for replies delivered as text.
        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            Toast.makeText(PersonMasterPatientActivity.this, "加载数据出错，请稍候重试", Toast.LENGTH_SHORT).show();
            ll_loading.setVisibility(View.GONE);
            listView.onLoadMoreComplete();
            listView.onRefreshComplete();
            img_nocontent.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the back button is registered with this listener; it closes the screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_btback:
                finish();
                break;
        }
    }

    /**
     * Renders each patient as an icon and a name row, reading straight from the list it was given,
     * so changes to patient_list appear after notifyDataSetChanged.
     */
    private class PatientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private int mflag;
        private ArrayList<UserIMInfo> mList;
        private CustomListView mListView;

        public PatientAdapter(Context context, int flag, ArrayList<UserIMInfo> list, CustomListView listView) {
            mInflater = LayoutInflater.from(context);
            mflag = flag;
            mList = list;
            mListView = listView;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The icon URL plus the current millis forms a key that differs on each bind; it is
            // set as the icon's tag and passed to loadBitmaps.
            long time = System.currentTimeMillis();
            PatientHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_doctor_next, null);
                holder = new PatientHolder();

                holder.icon = (MyCircleImageView) convertView.findViewById(R.id.img_item_doctor);
                holder.name = (TextView) convertView.findViewById(R.id.tv_item_doctor_name);
                holder.star = (ImageView) convertView.findViewById(R.id.img_star);

                convertView.setTag(holder);
            } else {
                holder = (PatientHolder) convertView.getTag();
            }
            holder.icon.setTag(mList.get(position).getIcon() + "/" + time);
            // A non-empty alias takes the place of the real name, and the nickname follows in
            // brackets either way: alias A with nickname N shows as A(N).
            if (!mList.get(position).getAlias().equals(""))
                holder.name.setText(mList.get(position).getAlias() + "(" + mList.get(position).getNickname() + ")");
            else
                holder.name.setText(mList.get(position).getRealname() + "(" + mList.get(position).getNickname() + ")");

            ImageView imageView = holder.icon;

            DoctorApp.caller.loadBitmaps(imageView, mList.get(position).getIcon(), mListView,
                    mList.get(position).getIcon() + "/" + time, "0", "1", "0");
            // The listener captures this bind's position, so it is replaced on every bind and
            // always refers to the patient now shown in the row, whose userid is sent as
            // patientid.
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = mList.get(position).getUserid();
                    Bundle bundle = new Bundle();
                    bundle.putString("patientid", id);
                    bundle.putInt("index", 242);
                    UIUtils.startActivity(PersonMasterPatientActivity.this, WebViewActivity.class, bundle);
                }
            });

            return convertView;
        }
    }

    /**
     * Cached child views of one row, stored as the row view's tag so getView avoids repeated
     * lookups.
     */
    public class PatientHolder {
        MyCircleImageView icon;
        TextView name;
        ImageView star;
    }

}
