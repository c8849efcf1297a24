/*
 * Shows a list of provinces fetched from the server and opens the city picker for the one the user
 * taps. onCreate calls init, which sets the title, back button and list click handler, then starts
 * the request. meHandler turns each entry of the response's "list" array into a ProvinceCityInfo,
 * appends it to infolist and then attaches the adapter. Tapping a row passes that same list entry
 * as the serializable "info" extra to FindCityActivity. onCreate stores the running activity in
 * the static mInstance that getInstance returns.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.Util.UIUtils;
import com.androidquery.AQuery;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.adapter.FindProvinceAdapter;
import com.model.ProvinceCityInfo;
import com.network.EyishengAPI;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.L;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindProvinceActivity extends Activity {

    private ListView mListView;
    private String mAuth;
    private ArrayList<ProvinceCityInfo> infolist;

    /**
     * Holds the activity that last ran onCreate, which is what getInstance returns once a screen
     * has been created.
     */
    private static FindProvinceActivity mInstance = null;

    public static FindProvinceActivity getInstance() {
        if (mInstance == null) {
            synchronized (FindProvinceActivity.class) {
                if (mInstance == null) {
                    mInstance = new FindProvinceActivity();
                }
            }
        }
        return mInstance;
    }


    private AQuery aq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_province);
        mInstance = this;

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

    /**
     * Must run after setContentView, because findViewById and the AQuery lookups below need the
     * inflated layout.
     */
    public void init() {
        aq = new AQuery(this);
        aq.id(R.id.text_title).text("请选择城市");
        aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");

        mListView = (ListView) findViewById(R.id.list);
        // The row position indexes infolist directly, which matches because the adapter is built
        // from this same list.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("info", infolist.get(position));
                UIUtils.startActivity(FindProvinceActivity.this, FindCityActivity.class, bundle);

            }
        });
        // Created before the request so the handler has a list to append to; until the response
        // arrives the list view has no adapter.
        infolist = new ArrayList<>();
        EyishengAPI.getCityList("1", "", meHandler);
    }


    JsonHttpResponseHandler meHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            L.e("city", response.toString());
            super.onSuccess(response);
            try {
                // A missing key in any entry throws and ends the loop, but entries parsed before
                // it stay in infolist and are still shown below.
                JSONArray list = response.getJSONArray("list");
                for (int i = 0; i < list.length(); i++) {
                    ProvinceCityInfo info = new ProvinceCityInfo();
                    JSONObject data = list.getJSONObject(i);
                    info.setName(data.getString("name"));
                    info.setId(data.getString("id"));
                    info.setLevel(data.getString("level"));
                    info.setPid(data.getString("pid"));
                    infolist.add(info);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs even after a parse error, so a bad or empty response shows whatever was parsed,
            // possibly an empty list.
            FindProvinceAdapter adapter = new FindProvinceAdapter(FindProvinceActivity.this, infolist);
            mListView.setAdapter(adapter);
        }

        @Override
        public void onFailure(Throwable e, JSONObject errorResponse) {
            L.e("city", e.toString());
        }

        @Override
        public void onFailure(Throwable error, String content) {
            L.e("city", content.toString());
        }
    };

    /**
     * Bound by method name through AQuery's clicked call in init.
     */
    public void onMyBackButtonClick(View v) {

        UIUtils.closeActivity(this);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            UIUtils.closeActivity(this);
        }
        return false;
    }
}
