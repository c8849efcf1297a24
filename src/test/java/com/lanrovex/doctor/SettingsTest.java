package com.lanrovex.doctor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import com.Dialog.ConfirmDialog;
import com.gartenix.lib.util.ValueStorage;
import com.lanrovex.doctor.activity.*;
import com.lanrovex.doctor.host.Driver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Driver d;

    @Before
    public void setUp() {
        Driver.server();
        d = new Driver();
        com.network.HttpCaller.list.clear();
    }

    /** Logs the seeded doctor in through the real screens and opens the "我" tab. */
    private void loginToMe() {
        login();
        d.idle(10);
        d.click("buttom_setting");
    }

    private void login() {
        d.launch();
        d.waitFor(GuideActivity.class, 20000);
        d.page("guide_pager", 2);
        d.click("btn_guide_start");
        d.waitFor(LoginDoctorActivity.class, 5000);
        d.type("et_input_num", "13800000001");
        d.type("et_input_pwd", "123456");
        d.click("btn_login");
        d.waitFor(WorkBenchActivity.class, 20000);
    }

    private void waitUntil(java.util.function.BooleanSupplier ok, String what) {
        for (long end = System.currentTimeMillis() + 20000; !ok.getAsBoolean(); d.step())
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what + ", toasts " + d.toasts);
    }

    private static View find(View v, Predicate<View> p) {
        for (int i = 0; !p.test(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return p.test(v) ? v : null;
    }

    private static Predicate<View> text(String t) {
        return v -> v instanceof TextView && t.equals(((TextView) v).getText().toString());
    }

    private void clickText(String t) {
        find(d.current().getWindow().getDecorView(), text(t)).performClick();
        d.step();
    }

    private static void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    private int head() {
        Object img = ((ImageView) d.view("msg_head")).getDrawable();
        return img instanceof BitmapDrawable ? ((BitmapDrawable) img).getBitmap().getWidth() : 0;
    }

    /** Picks 拍照 (take) or 从相册选择 (pick) in the avatar popup; gives back the intent the fragment started for a result. */
    private ShadowActivity.IntentForResult popup(int button) {
        d.click("msg_head");
        assertTrue(shadowOf(d.app).getLatestPopupWindow().isShowing());
        shadowOf(d.app).getLatestPopupWindow().getContentView().findViewById(button).performClick();
        d.step();
        return shadowOf(d.current()).getNextStartedActivityForResult();
    }

    /** Writes a size x size PNG where the gallery or camera would: the file of the media store row uri. */
    private Uri picture(Uri uri, int size) throws Exception {
        try (android.database.Cursor c = d.app.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            File f = new File(c.getString(0));
            f.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", f);
        }
        return uri;
    }

    @Test
    public void avatarFromGalleryAndCamera() throws Exception {
        loginToMe();
        String old = ValueStorage.getString("avatar", "");
        waitUntil(() -> head() == 48, "seeded avatar shown");
        assertNotNull(DoctorApp.caller.getmDiskLruCache().get(DoctorApp.caller.hashKeyForDisk(old)));

        ShadowActivity.IntentForResult pick = popup(R.id.btn_pick_bingli);
        assertEquals("android.intent.action.GET_CONTENT", pick.intent.getAction());
        shadowOf(d.current()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/404")));
        d.waitToast("本地无法找到该图片！", 3000);

        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "gallery.png");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri chosen = picture(d.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row), 30);
        pick = popup(R.id.btn_pick_bingli);
        shadowOf(d.current()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        d.waitToast("上传成功", 10000);
        String avatar = ValueStorage.getString("avatar", "");
        assertEquals(Driver.backend.user("1001").get("icon"), avatar);
        assertNull(DoctorApp.caller.getmDiskLruCache().get(DoctorApp.caller.hashKeyForDisk(old)));
        waitUntil(() -> head() == 30, "uploaded avatar shown");

        d.toasts.clear();
        ShadowActivity.IntentForResult shot = popup(R.id.btn_take_jubao);
        assertEquals("android.media.action.IMAGE_CAPTURE", shot.intent.getAction());
        picture((Uri) shot.intent.getParcelableExtra("output"), 20);
        shadowOf(d.current()).receiveResult(shot.intent, Activity.RESULT_OK, null);
        d.waitToast("上传成功", 10000);
        assertNotEquals(avatar, Driver.backend.user("1001").get("icon"));
        waitUntil(() -> head() == 20, "camera avatar shown");
    }

    @Test
    public void avatarUploadAnsweredWithoutSuccessFails() throws Exception {
        loginToMe();
        String old = ValueStorage.getString("avatar", "");
        java.lang.reflect.Field f = com.lanrovex.doctor.fragment.SettingFragment.class.getDeclaredField("meHandler");
        f.setAccessible(true);
        com.gartenix.lib.http.JsonHttpResponseHandler h = (com.gartenix.lib.http.JsonHttpResponseHandler)
                f.get(((WorkBenchActivity) d.current()).getSupportFragmentManager().findFragmentById(R.id.fl_content));
        // the server's answer to an upload without a picture, then an answer without a code
        h.onSuccess(new org.json.JSONObject("{\"code\":201,\"message\":\"图片为空\"}"));
        h.onSuccess(new org.json.JSONObject("{}"));
        d.idle(3);
        assertEquals(java.util.Arrays.asList("上传失败", "上传失败"), d.toasts.subList(d.toasts.size() - 2, d.toasts.size()));
        assertEquals(old, ValueStorage.getString("avatar", ""));
    }

    /** A patient writes to the doctor; gives back the notification the app posts for it. */
    private Notification patientWrites(String text) throws Exception {
        NotificationManager nm = (NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        Thread.sleep(1600);
        HttpURLConnection c = (HttpURLConnection) new URL(Driver.backend.url() + "/im/send").openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(("from=2001&to=1001&conversationType=PRIVATE&objectName=RC:TxtMsg&content="
                    + URLEncoder.encode("{\"content\":\"" + text + "\",\"extra\":\"\"}", "UTF-8")).getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        waitUntil(() -> shadowOf(nm).getNotification(0) != null, "notification for " + text);
        return shadowOf(nm).getNotification(0);
    }

    @Test
    public void settingsSwitches() throws Exception {
        loginToMe();
        d.click("ll_setting");
        d.waitFor(SettingActivity.class, 5000);

        CheckBox sound = (CheckBox) d.view("mCheckSwithcButton");
        assertTrue(sound.isChecked());
        d.click("mCheckSwithcButton");
        assertEquals("0", ValueStorage.getString("is_notifi_sound_doc", ""));
        assertEquals(0, patientWrites("静音").defaults & Notification.DEFAULT_SOUND);
        d.click("mCheckSwithcButton");
        assertEquals("1", ValueStorage.getString("is_notifi_sound_doc", ""));
        assertEquals(Notification.DEFAULT_SOUND, patientWrites("有声").defaults & Notification.DEFAULT_SOUND);

        CheckBox fee = (CheckBox) d.view("mCheckBtn_open_base_srv_pay");
        assertFalse(fee.isChecked());
        d.click("mCheckBtn_open_base_srv_pay");
        waitUntil(() -> ValueStorage.getBoolean("baseSryPay"), "base fee on");
        assertEquals("1", Driver.backend.user("1001").get("basesrv"));
        Driver.server();
        d.click("mCheckBtn_open_base_srv_pay");
        waitUntil(fee::isChecked, "refused switch turned back");
        d.idle(5);
        assertTrue(fee.isChecked());
        assertTrue(ValueStorage.getBoolean("baseSryPay"));

        assertTrue(((CheckBox) d.view("hide_income_mCheckSwithcButton")).isChecked());
        d.click("hide_income_mCheckSwithcButton");
        d.click("img_btback");
        d.waitFor(WorkBenchActivity.class, 5000);
        d.click("buttom_home");
        d.idle(5);
        assertFalse(d.texts().contains("本月收入"));
    }

    @Test
    public void bankCardListDeleteAndAdd() throws Exception {
        loginToMe();
        d.click("ll_card");
        d.waitFor(CreditCardActivity.class, 5000);
        waitUntil(() -> "删除".equals(((TextView) d.view("btn_add")).getText().toString()), "seeded card listed");
        assertEquals("6222020200112233445", ((TextView) d.view("card_num")).getText().toString());
        assertEquals("张医生", ((TextView) d.view("card_name")).getText().toString());
        assertFalse(d.view("card_num").isEnabled());

        d.click("btn_add");
        dialogButton(R.id.negative);
        d.idle(3);
        assertEquals(1, Driver.backend.cards("1001").size());
        d.click("btn_add");
        dialogButton(R.id.positive);
        d.waitToast("删除银行卡成功！", 5000);
        assertTrue(Driver.backend.cards("1001").isEmpty());
        assertEquals("添加", ((TextView) d.view("btn_add")).getText().toString());

        d.type("user_num", "110101198001010010");
        d.click("btn_add");
        d.waitToast("请填写银行卡号", 3000);
        d.type("card_num", "6217000010001234567");
        d.type("user_num", "110101198001010011");
        d.click("btn_add");
        d.waitToast("身份证校验失败，请检查后重试！", 3000);
        String bank = d.app.getResources().getStringArray(R.array.cardName)[2];
        ((Spinner) d.view("spinner_card")).setSelection(2);
        d.type("user_num", "110101198001010010");
        d.click("btn_add");
        d.waitToast("添加银行卡成功！", 5000);
        List<Map<String, String>> cards = Driver.backend.cards("1001");
        assertEquals(1, cards.size());
        assertEquals(bank, cards.get(0).get("bankName"));
        assertEquals("6217000010001234567", cards.get(0).get("bankCard"));
        assertEquals("110101198001010010", cards.get(0).get("idCard"));
        assertEquals("删除", ((TextView) d.view("btn_add")).getText().toString());
        // a card of a bank that the list lacks still shows
        ChatTest.post("/account/app/bankCardDelete.htm", "bankCardId", cards.get(0).get("id"));
        ChatTest.post("/account/app/bankCardAdd.htm", "userId", "1001", "bankName", "微众银行", "bankCard", "6236000000001234", "idCard", "");
        d.start(new Intent(d.app, CreditCardActivity.class));
        waitUntil(() -> "6236000000001234".equals(((TextView) d.view("card_num")).getText().toString()), "unlisted bank's card shown");
    }

    @Test
    public void aboutAndUpdate() throws Exception {
        loginToMe();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        d.click("ll_about");
        d.waitFor(AboutActivity.class, 5000);
        assertTrue(d.texts().contains("V1.0"));
        assertFalse(d.toasts.contains("您的软件是最新版本"));
        clickText("检查更新");
        d.waitToast("您的软件是最新版本", 5000);

        Driver.backend.setUpdateVersion(2);
        clickText("检查更新");
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog().isShowing(), "update dialog");
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text("更新至2版本")));
        dialogButton(R.id.negative);
        d.idle(5);
        clickText("检查更新");
        waitUntil(() -> ShadowDialog.getLatestDialog().isShowing(), "update dialog again");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        dialogButton(R.id.positive);
        Intent install = null;
        for (int i = 0; i < 300 && install == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            install = shadowOf(d.app).getNextStartedActivity();
        }
        assertNotNull("install intent", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "download/doctor.apk"), apk);
        assertEquals(200 * 1024, apk.length());
        assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").startsWith("PK\u0003\u0004doctor-apk-v2"));
        NotificationManager nm = (NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);
        View progress = shadowOf(nm).getNotification(100023).contentView.apply(d.app, null);
        assertEquals("下载完成", ((TextView) progress.findViewById(R.id.tv_downInfo)).getText().toString());
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.pb_notifi)).getProgress());
    }

    private String openPage(String row) {
        d.click(row);
        WebViewActivity web = d.waitFor(WebViewActivity.class, 5000);
        d.idle(3);
        String url = shadowOf((WebView) find(web.getWindow().getDecorView(), v -> v instanceof WebView)).getLastLoadedUrl();
        String out = web.getIntent().getIntExtra("index", -1) + " " + url;
        web.finish();
        d.waitFor(WorkBenchActivity.class, 5000);
        return out;
    }

    @Test
    public void incomeAndMeWebPages() {
        login();
        waitUntil(() -> d.texts().contains("1480.50元"), "this month's income");
        d.click("buttom_setting");
        String base = "file:///android_asset/www/index.html#/tab/doctor/me/";
        assertEquals("1 " + base + "earning", openPage("ll_earning"));
        assertEquals("0 " + base + "info", openPage("ll_info"));
        assertEquals("3 " + base + "assistant", openPage("ll_myassis"));
        assertEquals("2 " + base + "visit", openPage("ll_visit"));
        assertEquals("4 " + base + "qa", openPage("ll_qus"));
        assertEquals("5 https://www.wenjuan.com/s/3am6ri/", openPage("ll_tucao"));
        shadowOf((ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("4 null", openPage("ll_qus"));
        assertTrue(d.toasts.contains("网络不可用"));
    }
}
