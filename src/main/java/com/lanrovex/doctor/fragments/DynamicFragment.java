/*
 * Loads the reservation tab of the role's web app into a WebView, reusing the fragment_constact
 * layout, and bridges page script to native chat and analytics. onCreateView reads the saved model
 * id, and initView configures the WebView and registers this fragment as the Device script object.
 * initData then builds the URL and loads it when the network is up. The inner client compares
 * scheme, host and port with loadURL to decide which links stay in the WebView and sends the rest
 * to the system. It also manages one loading dialog and shows the WebView after the first page
 * finishes.
 */
package com.lanrovex.doctor.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.Util.Constants;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.activities.ChatMessageActivity;
import com.lanrovex.doctor.data.model.User;
import com.network.HttpManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.MobclickAgentJSInterface;
import com.gartenix.lib.util.L;
import com.gartenix.lib.util.NetUtil;
import com.gartenix.lib.util.ToastUtils;

import io.rong.imlib.RongIMClient;

import java.util.HashMap;

public class DynamicFragment extends Fragment {
    private View mBaseView;
    private WebView noticesWebView = null;
    private int modelid;
    private Context mContext;
    private String loadURL = "";
    private Dialog dialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        // A missing modelid defaults to the doctor model, which selects the doctor app's
        // reservation page.
        modelid = getActivity().getSharedPreferences("doctor_user", getActivity().MODE_PRIVATE)
                .getInt("modelid", Constants.USER_MODEL.DOCTOR);
        // 获取视图
        mBaseView = inflater.inflate(R.layout.fragment_constact, null);
        // Order matters, because initData loads into the WebView that initView has set up.
        initView();
        initData();
        return mBaseView;
    }
    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
    @SuppressWarnings("deprecation")
    private void initView() {
        noticesWebView=(WebView)mBaseView.findViewById(R.id.notices_webview);
        // Hidden until a page finishes loading; if there is no network at start, it stays hidden.
        noticesWebView.setVisibility(View.GONE);
        noticesWebView.getSettings().setJavaScriptEnabled(true);// 启用
        noticesWebView.setWebViewClient(new NoticesWebViewClient());
        // Page script calls startChat and umengLog through the Device object registered here.
        noticesWebView.addJavascriptInterface(this, "Device");
        noticesWebView.getSettings().setDomStorageEnabled(true);
        // Sets the cache limit to 1024*1024*8 = 8388608 bytes.
        noticesWebView.getSettings().setAppCacheMaxSize(1024*1024*8);
        String appCachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
        noticesWebView.getSettings().setAppCachePath(appCachePath);
        noticesWebView.getSettings().setAllowFileAccess(true);
        noticesWebView.getSettings().setAppCacheEnabled(true);
        noticesWebView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
        new MobclickAgentJSInterface(getActivity(), noticesWebView);

    }

    private void initData() {
        if(modelid == Constants.USER_MODEL.DOCTOR){
            loadURL = HttpManager.mTestHtmlApi + "/doctor/index.html#/tab/reservation";
        }else if(modelid == Constants.USER_MODEL.MASTER){
            loadURL = HttpManager.mTestHtmlApi + "/casemanager/index.html#/tab/reservation";
        }
        // Without a network the load is skipped and only a toast appears; nothing here loads the
        // page later.
        if(!NetUtil.isNetworkAvailable(getActivity().getApplicationContext())){
            Toast.makeText(getActivity(), getResources().getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
        }else{
            noticesWebView.loadUrl(loadURL);
        }

    }

    private boolean isAppPage(String url) {
        Uri base = Uri.parse(loadURL);
        Uri target = Uri.parse(url);
        return base.getHost() != null
                && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getScheme() != null
                && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getPort() == target.getPort();
    }
    class  NoticesWebViewClient extends WebViewClient{
        public void onReceivedError(WebView view, int errorCode,
                                    String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only the description is logged; the error code and failing URL are not.
            Log.d("furuiweb", "test-----------"+description);
        }

        public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) {
            super.onReceivedSslError(view, handler, error);
        }


        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            L.d("");
            // Returning true after firing the intent keeps the WebView from also loading the
            // external link, and a missing handler app is only logged.
            if (!isAppPage(url)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            // Same-origin links are loaded through an explicit loadUrl posted to the UI thread,
            // again returning true.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    view.loadUrl(url);
                }
            });
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Closes the previous dialog before creating another, because the field holds only one
            // reference and a redirect chain starts several pages in a row.
            if(dialog!=null){
                dialog.dismiss();
            }
            try {
                // If showing the dialog throws, the exception is logged and the page still loads.
                dialog = ToastUtils.showToastDialogNoClose(getActivity(), "正在加载，请稍后！",
                        Toast.LENGTH_LONG, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if(dialog!=null){
                dialog.dismiss();
            }
            // Reveals the WebView that initView hid; later page finishes leave it visible.
            noticesWebView.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // Back moves through the WebView history while there is any; otherwise default
            // handling takes the key.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && view.canGoBack()) {
                view.goBack();
                return true;
            }
            return super.shouldOverrideKeyEvent(view, event);
        }
    }

    /**
     * Invoked from page script to open a private chat. The User is passed serialized under the
     * info extra, here without a remark.
     */
    @JavascriptInterface
    public void startChat(String id, String name){
        Intent intent = new Intent();
        intent.setClass(getActivity(), ChatMessageActivity.class);
        User user = new User();
        user.setId(id);
        user.setName(name);
        user.setType(RongIMClient.ConversationType.PRIVATE);
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", user);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    /**
     * Records an analytics event with a one-entry map, where chatContent is the key and isOtherEnd
     * is its value.
     */
    @JavascriptInterface
    public void umengLog(String eventId, String chatContent, String isOtherEnd){
        HashMap<String,String> hashMap=new HashMap<String,String>();
        hashMap.put(chatContent, isOtherEnd);
        MobclickAgent.onEvent(getActivity(), eventId,hashMap);
    }

}
