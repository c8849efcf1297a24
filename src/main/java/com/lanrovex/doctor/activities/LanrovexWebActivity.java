/*
 * Hosts a WebView screen inside a slide-out side menu. onCreate injects the views, configures the
 * WebView and loads the URL and title from the launching Intent. upDataWeb performs every direct
 * page load: it appends auth, device and version query parameters, fills in the stored auth token
 * only when the target host matches the host of HttpManager.eYishengHtmlApi, and records the
 * result in mCurrentUrl. Menu clicks close the menu and call upDataWeb with paths chosen by the
 * acount value. NoticesWebViewClient shows the shared loading dialog when a page starts and
 * dismisses it when the page finishes or fails, and pages reach startChat through the "me"
 * JavaScript bridge.
 */
package com.lanrovex.doctor.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrovex.doctor.BaseActivity;
import com.lanrovex.doctor.DoctorApplication;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.data.model.UserInfo;
import com.network.HttpManager;
import com.lanrovex.doctor.widget.slidemenu.SlideMenu;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.gartenix.lib.util.BuildUtil;
import com.gartenix.lib.util.ImageUtil;
import com.gartenix.lib.util.L;
import com.gartenix.lib.util.NetUtil;
import com.gartenix.lib.util.ToastUtils;

import io.rong.imkit.RongIM;

import java.util.Timer;

public class LanrovexWebActivity extends BaseActivity {

    private static final String TAG = LanrovexWebActivity.class.getSimpleName();

    @ViewInject(R.id.notices_webview)
    private WebView mWebView;

    @ViewInject(R.id.tv_title)
    private TextView titleTextview;

    @ViewInject(R.id.ly_more)
    private View mHelperView;

    private int contentType = 0;
    private Dialog dialog;
    /**
     * Full URL, query included, of the last load started by upDataWeb. onBackPressed compares the
     * WebView's original URL against it to decide whether to finish instead of going back.
     */
    private String mCurrentUrl = "";
    /**
     * Holds -1 until onCreate reads it from the application. The menu handlers only branch on 11
     * and 12, and initView only checks 15, so for any other value most web menu items load
     * nothing.
     */
    private int acount = -1;
    /**
     * Created while the activity is constructed, so it runs on the main thread. A message with
     * what == 1 dismisses the loading dialog, and startChat posts its UI work here.
     */
    private Handler mHandler = new Handler() {
        /**
         * Subclasses must implement this to receive messages.
         *
         * @param msg
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    dialog.dismiss();
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    @ViewInject(R.id.slideMenu)
    private SlideMenu mSlideMenu;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        Log.d(TAG, "oncreate");
        setContentView(R.layout.activity_main);
        // Must follow setContentView so that the @ViewInject fields and @OnClick handlers resolve
        // against the inflated activity layout.
        ViewUtils.inject(this);

        // Read before initView, because initView decides whether to hide the helper entry from
        // this value.
        acount = ((DoctorApplication) getApplication()).getAcount();
        // Built before initView because initView calls initUserMore, which passes these options to
        // ImageLoader.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .cacheInMemory(true).cacheOnDisc(true)
                .displayer(new FadeInBitmapDisplayer(100))
                .build();

        // initView creates the loading dialog, and the offline branch of upDataWeb (reached from
        // initData) dismisses it, so this order is required.
        initView();
        initData();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {

        mSlideMenu.isScroll = false;
        // Each call inflates one layout into the slide menu and injects its annotated views and
        // click handlers.
        setSlideRole(R.layout.activity_web_notices);
        setSlideRole(R.layout.layout_user_more);

        // Only an acount of 15 hides the helper entry.
        if (acount != -1 && acount == 15) {
            mHelperView.setVisibility(View.GONE);
        }

        Log.d("dddd", (mSlideMenu == null) + "");
        Log.d("dddd", (mWebView == null) + "");
        // Stays hidden until onPageFinished makes it visible, so nothing shows behind the loading
        // dialog before the first page completes.
        mWebView.setVisibility(View.GONE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new NoticesWebViewClient());

        // Exposes this activity's @JavascriptInterface methods, such as startChat, to page scripts
        // as the global object me. This relies on JavaScript being enabled above.
        mWebView.addJavascriptInterface(this, "me");
        initUserMore();

        findViewById(R.id.iv_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mSlideMenu.isOpen()) {
                    mSlideMenu.open(false, true);
                } else {
                    mSlideMenu.close(true);
                }
            }
        });

        // Dismisses any earlier dialog before the field is replaced, so an old one is not left on
        // screen.
        if (dialog != null) {
            dialog.dismiss();
        }

        // Created here but shown by onPageStarted. onPageFinished, either error callback, the
        // offline branch of upDataWeb and mHandler's what == 1 message dismiss it.
        dialog = ToastUtils.showToastDialogNoClose(LanrovexWebActivity.this,
                getResources().getString(R.string.loading),
                ToastUtils.TOAST_LOADING, true);
        dialog.setCanceledOnTouchOutside(true);

    }

    /**
     * With attachToRoot true, inflate returns mSlideMenu itself, so every call injects over the
     * whole menu, including views added earlier. Does nothing if mSlideMenu was not injected.
     */
    public void setSlideRole(int layout) {
        if (mSlideMenu != null) {
            ViewUtils.inject(this, getLayoutInflater().inflate(layout,
                    mSlideMenu, true));
        }
    }

    private void initData() {
        Intent intent = getIntent();
        String loadURL = intent.getStringExtra("loadURL");
        String title = intent.getStringExtra("title");
        upDataWeb(loadURL, title, 0);
    }

    private void upDataWeb(String loadURL, String title, int layoutId) {
        // No load starts when offline and no page callback will follow, so the dialog is dismissed
        // here. The title is still set below.
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            dialog.dismiss();
            Toast.makeText(LanrovexWebActivity.this,
                    getResources().getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
        } else {
        	SharedPreferences sp = getSharedPreferences("doctor_user", MODE_PRIVATE);
        	// The stored token is sent only to the API host. Any other host gets an empty auth
        	// value.
        	String auth = isApiHost(loadURL) ? sp.getString("auth", "") : "";
        	// For a loadURL on the API host, a stored token T and app version V, this gives
        	// loadURL?auth=T&device=android&name=doctor_info&app_version=V.
        	String url = loadURL + "?auth=" + auth 
                    + "&device=android" + "&name=doctor_info&app_version=" + BuildUtil.getAppVersionName();
            mCurrentUrl = url;
            mWebView.loadUrl(url);
        }

        titleTextview.setText(title);
    }

    /**
     * Compares hosts only and ignores case, so scheme, port and path do not matter. Returns false
     * for a null url, a null base, or a base with no parsable host. A relative url has a null
     * host, so it never matches.
     */
    private boolean isApiHost(String url) {
        if (url == null || HttpManager.eYishengHtmlApi == null) {
            return false;
        }
        String baseHost = Uri.parse(HttpManager.eYishengHtmlApi).getHost();
        String targetHost = Uri.parse(url).getHost();
        return baseHost != null && baseHost.equalsIgnoreCase(targetHost);
    }

    @ViewInject(R.id.to_user_info)
    private ImageView userHeader;
    @ViewInject(R.id.user_name_tv)
    private TextView userNameTv;

    private DisplayImageOptions options;

    /**
     * Only starts the avatar load, and imgLoaderListener draws the result. onResume repeats this
     * same load shortly afterwards.
     */
    private void initUserMore() {
        if (!TextUtils.isEmpty(UserInfo.loginUser.avatar)) {
            ImageLoader.getInstance().loadImage(UserInfo.loginUser.avatar,
                    options, imgLoaderListener);
        }
    }

    private Timer timer;
    private long timeout = 10000;

    private ImageLoadingListener imgLoaderListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String arg0, View arg1) {

        }

        @Override
        public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

        }

        @Override
        public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
            L.d("mAvatar.getMeasuredHeight():"
                    + userHeader.getMeasuredHeight());
            // Skips drawing until userHeader has been measured, because createScaledBitmap rejects
            // a size of 0.
            if (arg2 != null && userHeader.getMeasuredHeight() > 0) {

                // Scales the image to a square with the view's height as its side. For example, a
                // header 120 px tall gives 120x120, and half the width (60) plus white are then
                // passed to ImageUtil.toRoundBitmapWitchBord.
                Bitmap tempBitmap = Bitmap
                        .createScaledBitmap(arg2,
                                userHeader.getMeasuredHeight(),
                                userHeader.getMeasuredHeight(), false);
                Bitmap bmap = ImageUtil.toRoundBitmapWitchBord(tempBitmap,
                        tempBitmap.getWidth() / 2, Color.WHITE);
                // createScaledBitmap can return the source bitmap itself when no scaling is
                // needed. Only a separate copy is recycled, so the loader's bitmap stays usable.
                if (tempBitmap != arg2) {
                    tempBitmap.recycle();
                }
                userHeader.setImageBitmap(null);
                userHeader.setImageBitmap(bmap);

            }
        }

        @Override
        public void onLoadingCancelled(String arg0, View arg1) {

        }
    };

    /**
     * xUtils binds this handler to the listed ids. Each web item closes the menu, then loads a
     * path appended to HttpManager.eYishengHtmlApi, with acount 12 and 11 choosing different
     * paths. to_user_info and to_settings open activities without closing the menu.
     */
    @OnClick({R.id.to_user_info, R.id.ly_hospital, R.id.ly_mycustom,
            R.id.ly_online, R.id.ly_more, R.id.healthconsult, R.id.ly_mymessage,
            R.id.ly_myacount, R.id.to_settings})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.to_user_info:
                // With any other acount value, tapping the header does nothing.
                if (acount == 12) {
                    startIntent(MyInfoActivity.class);
                } else if (acount == 11) {
                    startIntent(MyHelperInfoActivity.class);
                }
                break;
            case R.id.ly_hospital:
                mSlideMenu.close(true);

                if (acount == 12) {
                    upDataWeb(HttpManager.eYishengHtmlApi
                            + HttpManager.MY_HOSPITAL, "我的诊所", 0);
                } else if (acount == 11) {
                    upDataWeb(HttpManager.eYishengHtmlApi
                            + HttpManager.HELPER_MY_HOSPITAL, "我的诊所", 0);
                }

                break;
            case R.id.ly_mycustom:
                mSlideMenu.close(true);
                if (acount == 12) {
                    upDataWeb(HttpManager.eYishengHtmlApi
                            + HttpManager.MY_CUSTOM, "我的会员", 0);
                } else if (acount == 11) {
                    upDataWeb(HttpManager.eYishengHtmlApi
                            + HttpManager.HELPER_MY_CUSTOM, "我的会员", 0);
                }
                break;
            case R.id.ly_online:
                mSlideMenu.close(true);

                // The conversation list opens only when RongIM returns an instance.
                if (RongIM.getInstance() != null) {
                    RongIM.getInstance().startConversationList(
                            LanrovexWebActivity.this);
                }
                break;
            case R.id.ly_more:
                mSlideMenu.close(true);

                // Unlike the other web items, this one loads the same path whatever acount is.
                upDataWeb(HttpManager.eYishengHtmlApi
                        + HttpManager.MY_MYHELPER, "我的健康师", 0);

                break;
            case R.id.healthconsult:
                mSlideMenu.close(true);
                if (acount == 12) {
                    upDataWeb(HttpManager.eYishengHtmlApi
                            + HttpManager.MY_HEALTH_INFO, "健康咨询", 0);
                } else if (acount == 11) {
                    upDataWeb(HttpManager.eYishengHtmlApi
                            + HttpManager.HELPER_MY_HEALTH_INFO, "健康咨询", 0);
                }

                break;
            case R.id.ly_mymessage:
                mSlideMenu.close(true);
                if (acount == 12) {
                    upDataWeb(HttpManager.eYishengHtmlApi
                            + HttpManager.MY_MESSAGE, "我的消息", 0);
                } else if (acount == 11) {
                    upDataWeb(HttpManager.eYishengHtmlApi
                            + HttpManager.HELPER_MY_MESSAGE, "我的消息", 0);
                }

                break;
            case R.id.ly_myacount:
                mSlideMenu.close(true);

                if (acount == 12) {
                    upDataWeb(HttpManager.eYishengHtmlApi + HttpManager.MY_INFO,
                            "我的账号", 0);
                } else if (acount == 11) {
                    upDataWeb(HttpManager.eYishengHtmlApi
                            + HttpManager.HELPER_INFO, "我的账号", 0);
                }

                break;
            case R.id.to_settings:
                startIntent(SettingActivity.class);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onresume");

        // Posted with a 20 ms delay on the main thread, so it runs after the messages already
        // queued. It refreshes the avatar and real name from UserInfo.loginUser on every resume.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!TextUtils.isEmpty(UserInfo.loginUser.avatar)) {
                    ImageLoader.getInstance().loadImage(UserInfo.loginUser.avatar,
                            options, imgLoaderListener);
                }

                userNameTv.setText(UserInfo.loginUser.realname);
            }
        }, 20);
    }

    /**
     * openWx shows a fixed toast on this activity.
     */
    final class DemoJavaScriptInterface {
        public void openWx() {
            Toast.makeText(LanrovexWebActivity.this, "调用成功", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Controls the loading dialog, the visibility of the WebView and link routing for every load
     * in mWebView.
     */
    class NoticesWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {

            // Dismisses the dialog so a failed load does not leave it on screen.
            dialog.dismiss();
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("furuiweb", "test-----------" + description);

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            dialog.dismiss();
            // The default WebViewClient behaviour cancels the request, so a page with a
            // certificate error does not load.
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * Links whose host differs from the API host, or that have no host, go to the system
         * through ACTION_VIEW and do not load here. API-host links load exactly as given, without
         * upDataWeb's parameters, and leave mCurrentUrl unchanged. Both branches return true, so
         * the WebView never loads the url itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view,
                                                final String url) {
            L.d("");
            if (!isApiHost(url)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    view.loadUrl(url);
                }
            });

            return true;
        }

        /**
         * Notify the host application that a page has started loading. This
         * method is called once for each main frame load so a page with iframes
         * or framesets will call onPageStarted one time for the main frame.
         * This also means that onPageStarted will not be called when the
         * contents of an embedded frame changes, i.e. clicking a link whose
         * target is an iframe. It is possible for an error to occur during the
         * initial load of a page so we allow a loading URL to be interrupted by
         * loading a new url. If a new url is loaded, the async blocked
         * WebResource handlers will be discarded.
         *
         * @param view    The WebView that is initiating the callback.
         * @param url     The url to be loaded.
         * @param favicon The favicon for this page if it already exists in the
         *                database.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
            Log.d("furuiweb", "start-----------" + url);
            // Shown for each main-frame load, including loads reached by going back or following
            // links.
            dialog.show();
            // Any page URL containing /account/login raises this alert, and its button calls
            // DoctorApplication.exitLogin with this activity.
            if (url.contains("/account/login")) {
                new AlertDialog.Builder(LanrovexWebActivity.this)
                        .setTitle(getResources().getString(R.string.app_name))
                        .setMessage(
                                "\r\n"
                                        + "您的登陆已经失效，为了您的账户安全，请您重新登陆。"
                                        + "\r\n")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {

                                    @SuppressLint("NewApi")
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Here dialog is the alert's own DialogInterface
                                        // parameter, which shadows the loading-dialog field.
                                        dialog.dismiss();
                                        DoctorApplication.exitLogin(LanrovexWebActivity.this);
                                    }

                                }).show();
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // The first finished page reveals the WebView that initView hid.
            mWebView.setVisibility(View.VISIBLE);
            dialog.dismiss();

            super.onPageFinished(view, url);
            Log.d("furuiweb", "over-----------" + url);
        }

        @Override
        public void onLoadResource(WebView arg0, String arg1) {
            L.d("");

            super.onLoadResource(arg0, arg1);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            boolean returnboolean;
            // The Back key moves back through WebView history when possible and is consumed. Every
            // other key gets the default handling.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    && view.canGoBack()) {
                view.goBack();
                returnboolean = true;
            } else {
                returnboolean = super.shouldOverrideKeyEvent(view, event);
            }

            return returnboolean;

        }

    }

    /**
     * Closes the screen with the same slide animation that onBackPressed uses.
     */
    public void onBackClick(View view) {
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    /**
     * Finishes when the shown page's original URL equals mCurrentUrl, so Back from a page loaded
     * through the menu exits. For example, after initData loads A and the menu loads B, Back on B
     * finishes, but after a link from B to C, Back returns to B. With no history to go back to, it
     * also finishes.
     */
    @Override
    public void onBackPressed() {
        Log.d("ddurl", mWebView.getOriginalUrl() + "");
        if (mWebView.getOriginalUrl() != null
                && mWebView.getOriginalUrl().equals(mCurrentUrl)) {
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
        } else {

            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onpause");
    }

    /**
     * Page scripts call this as me.startChat(userId, userName). Bridge calls arrive on a WebView
     * background thread, so the chat is started from mHandler on the main thread, and only if
     * RongIM has an instance.
     */
    @JavascriptInterface
    public void startChat(final String userId, final String userName) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                Log.d("chatTest", "进入方法了");
                if (RongIM.getInstance() != null) {
                    Log.d("chatTest", "发起聊天了");
                    RongIM.getInstance().startPrivateChat(
                            LanrovexWebActivity.this, userId, userName);
                }

            }
        });

    }
}
