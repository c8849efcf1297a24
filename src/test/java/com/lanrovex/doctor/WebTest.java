package com.lanrovex.doctor;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.gartenix.lib.util.ValueStorage;
import com.lanrovex.doctor.activity.ChatMessageActivity;
import com.lanrovex.doctor.activity.PatientCaseActivity;
import com.lanrovex.doctor.activity.WebViewActivity;
import com.lanrovex.doctor.activity.WorkBenchActivity;
import com.lanrovex.doctor.host.Driver;
import com.model.UserIMInfo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * In-app pages differ only by the hash route appended here, so a route such as
     * doctor/me/earning is compared as PAGE plus that suffix.
     */
    private static final String PAGE = "file:///android_asset/www/index.html#/tab/";
    private BackendServer server;
    private Driver d;
    /**
     * The PluginResult the plug-in sent during the latest exec; exec resets it to null first, so a
     * result from an earlier action never carries over.
     */
    private PluginResult result;

    @Before
    public void setUp() {
        // The server instance is kept so that server.url() and server.records() below read from
        // the one Driver.server() gave back.
        server = Driver.server();
        d = new Driver();
    }

    @Test
    public void pagesOpenForTheirCallers() throws Exception {
        // Checks that the bundled page has a section for each route the app opens, and that
        // cordova.js carries the exec bridge the plug-in calls go through.
        String page = asset("www/index.html");
        for (String route : new String[]{"info", "earning", "visit", "assistant", "doctors", "qa", "referral", "bonus"})
            assertTrue(route, page.contains("<section id=\"" + route + "\""));
        assertTrue(asset("www/cordova.js").contains("cordova.exec"));
        d.login("13800000001");
        d.click("doc_number");
        assertEquals(PAGE + "doctor/me/earning", web().getUrl());
        back();
        d.click("buttom_found");
        // Tapping the image of the row showing 王五 is expected to open the referral route ending in
        // that patient's id, 2001.
        tap("lv_doctors_patient", R.id.img_item_patient, "王五");
        assertEquals(PAGE + "doctor/me/referral/2001", web().getUrl());
        assertTrue(exec("startChat", "[\"2001\",\"患者\"]"));
        d.waitFor(ChatMessageActivity.class, 5000);
        // The extra holds an article link; tapping the message is expected to open it with the
        // doctor's uid appended, turning .../news? into .../news?uid=1001.
        send("RC:ImgTextMsg", "{\"title\":\"文章\",\"content\":\"肝病常识\",\"imageUri\":\"\",\"extra\":\"" + server.url() + "/news?\"}");
        tap("date_list", R.id.rich_ll, null);
        assertEquals(server.url() + "/news?uid=1001", web().getUrl());
        back();
        send("RC:ImgMsg", "{\"imageUri\":\"" + server.url() + "/files/icon_2001.png\",\"thumbUri\":\"\",\"extra\":\"file:///ruby/RB0000\"}");
        tap("date_list", R.id.img_content, null);
        assertEquals(PAGE + "me/bonus-result/RB0000", web().getUrl());
        back();
        // With no active network, the same tap is expected to give a toast and open no web screen.
        shadowOf((ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap("date_list", R.id.rich_ll, null);
        d.waitToast("网络不可用", 3000);
        assertNull(web());
    }

    @Test
    public void pluginActionsFromThePage() throws Exception {
        d.login("13800000001");
        d.click("buttom_setting");
        d.click("ll_info");
        assertEquals(PAGE + "doctor/me/info", web().getUrl());
        assertTrue(exec("getAuth", "[]"));
        // getAuth answers one JSON array in a fixed order: "doctor", the stored auth value, user
        // id 1001, the login phone, the name, then 1002.
        assertEquals(new JSONArray().put("doctor").put(ValueStorage.getString("auth", "")).put("1001").put("13800000001")
                .put("张医生").put("1002").toString(), result.getMessage());
        // An action the plug-in does not know returns false instead of throwing.
        assertFalse(exec("getAuthority", "[]"));
        assertTrue(exec("umengLog", "[\"share_qrcode\",\"user_id\",\"1001\"]"));
        // Too few arguments make execute throw JSONException, and badArgs checks that this leaves
        // the web screen in place.
        badArgs("umengLog", "[\"share_qrcode\"]");

        // Unknown user or group ids return false with a toast, while the known group 5001 opens a
        // chat whose info carries that gid.
        assertFalse(exec("startChat", "[\"9999\",\"无名\"]"));
        d.waitToast("获取用户信息失败，请稍后重试", 3000);
        assertFalse(exec("startGroupChat", "[\"5999\",\"无名群\"]"));
        d.waitToast("获取组信息失败，请稍后重试", 3000);
        assertTrue(exec("startGroupChat", "[\"5001\",\"张医生患者群\"]"));
        UserIMInfo group = (UserIMInfo) d.waitFor(ChatMessageActivity.class, 5000).getIntent().getSerializableExtra("info");
        assertEquals("5001", group.getGid());
        back();
        assertTrue(exec("viewHistory", "[\"2001\"]"));
        assertEquals("2001", d.waitFor(PatientCaseActivity.class, 5000).getIntent().getStringExtra("patientid"));
        back();
        badArgs("viewHistory", "[]");

        // the URLs the local page (assets/www/index.html) builds for the logged-in doctor
        String qr = server.url() + "/files/qr_1001.png", link = server.url() + "/doctor/1001";
        // The share button is expected to toast the doctor's name followed by the link.
        shareQR(qr, link, R.id.share);
        d.waitToast("分享: 张医生医生的介绍[爱肝一生]" + link, 3000);
        // The device's media store, which takes a pre-Q app's _data column (Robolectric's own refuses it).
        final List<ContentValues> gallery = new ArrayList<ContentValues>();
        // Each insert stores its values and answers the uri with the row count appended, so
        // gallery.get(0) holds the _data path of the first saved picture.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { gallery.add(v); return Uri.withAppendedPath(u, "" + gallery.size()); }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        shareQR(qr, link, R.id.save);
        d.waitToast("图片已保存至文件夹“LanrovexDownload”", 5000);
        File saved = new File(gallery.get(0).getAsString(MediaStore.Images.Media.DATA));
        assertEquals("LanrovexDownload/qr_1001.png", saved.getParentFile().getName() + "/" + saved.getName());
        assertTrue(saved.length() > 0);
        // A second save of the same picture is expected to report 图片已保存 instead of the first-save
        // message.
        shareQR(qr, link, R.id.save);
        d.waitToast("图片已保存", 5000);
        shareQR(server.url() + "/files/none.png", link, R.id.save);
        d.waitToast("保存失败！", 5000);
        // Clearing the toasts means the second wait can only be met by a fresh 保存失败！ from the
        // repeated failing save.
        d.toasts.clear();
        shareQR(server.url() + "/files/none.png", link, R.id.save);
        d.waitToast("保存失败！", 5000);
        badArgs("shareQRCode", "[\"" + qr + "\"]");

        assertTrue(exec("html5Log", "[\"06\",\"0099\"]"));
        badArgs("html5Log", "[\"06\"]");
        // historyBack leaves the web screen; the record of the html5Log call made just before is
        // then read back with login 2.
        assertTrue(exec("historyBack", "[]"));
        d.waitFor(WorkBenchActivity.class, 3000);
        assertEquals("2", record("06", "0099").get("login"));
    }

    @Test
    public void loginAndChatAreRecorded() throws Exception {
        d.login("13800000001");
        d.click("buttom_setting");
        d.click("ll_myassis");
        assertTrue(exec("html5Log", "[\"06\",\"doctor/me/assistant\"]"));
        assertTrue(exec("startChat", "[\"1002\",\"个管师\"]"));
        assertEquals("1002", ((UserIMInfo) d.waitFor(ChatMessageActivity.class, 5000).getIntent().getSerializableExtra("info")).getUserid());
        // Three stored records are read: the login one (site 02, handle 0003), one for 06/0028,
        // and the html5Log page one. Their fields differ, for example modelid 0 at login but 12
        // afterwards, and type 1 for the 0028 record against 2 for the page record.
        Map<String, String> login = record("02", "0003"), me = record("06", "0028"), page = record("06", "doctor/me/assistant");
        assertEquals("13800000001", login.get("username"));
        assertEquals("1", login.get("login"));
        assertEquals("0", login.get("modelid"));
        assertEquals("1001", me.get("userid"));
        assertEquals("2", me.get("login"));
        assertEquals("12", me.get("modelid"));
        assertEquals("1", me.get("type"));
        assertEquals("2", page.get("type"));
        // Every record must carry app 2, non-empty phone and mac values, and a timestamp in
        // seconds within 600 s of the test's clock.
        for (Map<String, String> r : new Map[]{login, me, page}) {
            assertEquals("2", r.get("app"));
            assertFalse(r.get("phone").isEmpty());
            assertFalse(r.get("mac").isEmpty());
            assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(r.get("timestamp"))) < 600);
        }
    }

    /**
     * Finishes the top screen and steps once so the screen below becomes current before the next
     * lookup.
     */
    private void back() {
        d.current().finish();
        d.step();
    }

    /** The first record the server stored for site/handle (waits for it). */
    private Map<String, String> record(String site, String handle) {
        // Polls for up to 50 steps, since the app's report may reach the server after the action;
        // the first match in server order wins.
        for (int n = 0; n < 50; n++, d.step())
            for (Map<String, String> r : server.records()) if (site.equals(r.get("site")) && handle.equals(r.get("handle"))) return r;
        throw new AssertionError("no record " + site + "/" + handle + " in " + server.records());
    }

    /** Clicks view id of the first list row that shows it (and the text, if given). */
    private void tap(String listId, int id, String text) {
        ListView list = (ListView) d.view(listId);
        Class<?> from = d.current().getClass();
        // Retries for up to 100 steps because the adapter may be missing or empty until its data
        // loads.
        for (int n = 0; n < 100; n++, d.step()) {
            ListAdapter a = list.getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) {
                // Each row is built fresh with no convertView, so the click runs on a detached
                // copy that carries whatever listeners getView set; the list's own children are
                // not used.
                View row = a.getView(i, null, list), v = row == null ? null : row.findViewById(id);
                if (v != null && v.getVisibility() == View.VISIBLE && (text == null || has(row, text))) {
                    v.performClick();
                    // After the click, steps up to 30 times until another screen class is current
                    // or the no-network toast appears, so callers can check the outcome right
                    // away.
                    for (int k = 0; k < 30 && from.isInstance(d.current()) && !d.toasts.contains("网络不可用"); k++) d.step();
                    return;
                }
            }
        }
        throw new AssertionError("no row with " + text);
    }

    private static boolean has(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private CordovaWebView web() throws Exception {
        // Reads CordovaActivity's private appView by reflection from the WebViewActivity that
        // waitFor gives back, waiting up to 5 s for it.
        java.lang.reflect.Field f = CordovaActivity.class.getDeclaredField("appView");
        f.setAccessible(true);
        return (CordovaWebView) f.get(d.waitFor(WebViewActivity.class, 5000));
    }

    /** Runs an action as the page's cordova.exec lands: the AndroidPlugin service of the web view's plug-in manager. */
    private boolean exec(String action, String args) throws Exception {
        CordovaWebView view = web();
        result = null;
        // Calls the plug-in as a page's cordova.exec would, with a callback that keeps the result
        // and does not pass it on. The return value is execute's own flag for an action it
        // handles.
        boolean valid = view.getPluginManager().getPlugin("AndroidPlugin").execute(action, args, new CallbackContext("cb", view) {
            @Override
            public void sendPluginResult(PluginResult r) {
                result = r;
            }
        });
        // One step lets work the action posts to the main thread, such as toasts or new screens,
        // run before the caller checks.
        d.step();
        return valid;
    }

    private void badArgs(String action, String args) throws Exception {
        try {
            exec(action, args);
            fail(action + " took " + args);
        } catch (JSONException expected) {
            // Rejected arguments must not have moved the app to another screen.
            assertTrue(d.current() instanceof WebViewActivity);
        }
    }

    private void shareQR(String img, String link, int button) throws Exception {
        // shareQRCode takes four strings: image URL, link, doctor name and title. It is expected
        // to show a dialog whose share or save button is then clicked.
        assertTrue(exec("shareQRCode", new JSONArray().put(img).put(link).put("张医生").put("我的二维码").toString()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        d.step();
    }

    private void send(String type, String content) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/im/send").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("from=2001&to=1001&conversationType=PRIVATE&objectName=" + type + "&content="
                    + URLEncoder.encode(content, "UTF-8")).getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
    }

    private String asset(String name) throws Exception {
        try (InputStream in = d.app.getAssets().open(name); Scanner s = new Scanner(in, "UTF-8")) {
            // \A matches only at the start of input, so the Scanner returns the whole asset as one
            // token.
            return s.useDelimiter("\\A").next();
        }
    }
}
