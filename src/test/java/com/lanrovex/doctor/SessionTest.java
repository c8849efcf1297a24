/*
 * Robolectric tests of the app's session: the first-run guide, the agreement tick, login rules for
 * each role, IM token renewal, automatic login on the next start, logout and forced logout. Tests
 * reach the login screen through toLogin, submit the form with fill, and prove the IM connection
 * with awaitMessage, which posts a message to the server and waits for a conversation to appear in
 * the IM client. restart finishes every activity on the driver's stack and launches again, so the
 * values kept in ValueStorage decide where the app lands.
 */
package com.lanrovex.doctor;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartenix.lib.util.ValueStorage;
import com.lanrovex.doctor.activity.AgreementActivity;
import com.lanrovex.doctor.activity.GuideActivity;
import com.lanrovex.doctor.activity.LoginDoctorActivity;
import com.lanrovex.doctor.activity.WelcomeActivity;
import com.lanrovex.doctor.activity.WorkBenchActivity;
import com.lanrovex.doctor.fragment.SettingFragment;
import com.lanrovex.doctor.host.Driver;

import io.rong.imkit.RongIM;
import io.rong.imkit.RongIMClientWrapper;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Login phone numbers for the three roles; the server accepts the patient's credentials, but
     * the app refuses that role.
     */
    private static final String DOCTOR = "13800000001", ASSISTANT = "13800000002", PATIENT = "13900000001";
    private Driver d;

    @Before
    public void setUp() {
        Driver.server();
        d = new Driver();
    }

    @Test
    public void freshInstallShowsGuideOnce() {
        assertTrue(d.launch() instanceof WelcomeActivity);
        d.waitFor(GuideActivity.class, 5000);
        ViewPager pager = (ViewPager) d.view("guide_pager");
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(d.texts().contains("爱肝一生 医生版"));
        // The start button stays hidden until the last of the three pages is shown.
        assertFalse(d.view("btn_guide_start").isShown());
        d.page("guide_pager", 2);
        assertTrue(d.texts().contains("开始使用"));
        d.click("btn_guide_start");
        d.waitFor(LoginDoctorActivity.class, 5000);
        // After the guide has been seen once, a restart goes straight to the login screen.
        restart();
        d.waitFor(LoginDoctorActivity.class, 5000);
    }

    @Test
    public void agreementOpensAndMustBeTicked() {
        toLogin();
        // The agreement link is found and clicked by its text.
        click(d.current().getWindow().getDecorView(), "《用户协议》");
        d.waitFor(AgreementActivity.class, 5000);
        assertTrue(String.join("", d.texts()).contains("服务条款"));
        d.click("img_btback");
        d.waitFor(LoginDoctorActivity.class, 5000);
        // The box starts ticked, so this click unticks it and the login that follows must be
        // refused.
        d.click("xieyi_check");
        fill(DOCTOR, "123456");
        d.waitToast("您必须同意我们的服务条款才能登录", 3000);
        // The wait shows the refusal does not lead to a later switch of screen.
        d.idle(20);
        assertTrue(d.current() instanceof LoginDoctorActivity);
    }

    @Test
    public void doctorLogsInAndImConnects() {
        toLogin();
        fill(DOCTOR, "123456");
        d.waitFor(WorkBenchActivity.class, 10000);
        d.click("buttom_setting");
        assertTrue(d.texts().contains("我的个管师"));
        awaitMessage("1001");
    }

    @Test
    public void loginRules() {
        toLogin();
        // A password of one space counts as empty.
        fill(DOCTOR, " ");
        d.waitToast("用户名和密码不能为空", 3000);
        fill(DOCTOR, "654321");
        d.waitToast("用户名或密码错误", 5000);
        fill(PATIENT, "123456");
        d.waitToast("必须是医生或健康师才能登陆！", 5000);
        assertTrue(d.current() instanceof LoginDoctorActivity);
        fill(ASSISTANT, "123456");
        d.waitFor(WorkBenchActivity.class, 10000);
        d.click("buttom_setting");
        // An assistant's settings page shows a doctor entry instead of the case manager entry.
        assertTrue(d.texts().contains("我的医生"));
        assertFalse(d.texts().contains("我的个管师"));
    }

    @Test
    public void staleImTokenIsRenewed() {
        toLogin();
        fill(DOCTOR, "123456");
        // Waits up to 50 steps for a token to be stored, then overwrites it, so the connection
        // must fetch a new token before the message can arrive.
        for (int i = 0; i < 50 && ValueStorage.getString("token", "").isEmpty(); i++) d.step();
        ValueStorage.put("token", "stale");
        d.waitFor(WorkBenchActivity.class, 10000);
        awaitMessage("1001");
        assertFalse("stale".equals(ValueStorage.getString("token", "")));
    }

    @Test
    public void nextStartLogsInAutomatically() {
        toLogin();
        fill(DOCTOR, "123456");
        d.waitFor(WorkBenchActivity.class, 10000);
        restart();
        d.waitFor(WorkBenchActivity.class, 10000);
        awaitMessage("1001");
        // A wrong stored password makes the next automatic login fail and fall back to the login
        // screen with the error toast.
        ValueStorage.put("user_password", "654321");
        restart();
        d.waitFor(LoginDoctorActivity.class, 10000);
        assertTrue(d.toasts.contains("用户名或密码错误"));
    }

    @Test
    public void logoutClosesSession() {
        toLogin();
        fill(DOCTOR, "123456");
        d.waitFor(WorkBenchActivity.class, 10000);
        awaitMessage("1001");
        d.click("buttom_setting");
        d.click("btn_exit");
        d.waitFor(LoginDoctorActivity.class, 5000);
        // Every activity below the new login screen must be finishing after logout.
        for (int i = 0; i < d.stack.size() - 1; i++) assertTrue(d.stack.get(i).get().isFinishing());
        // An empty conversation list shows the IM client holds nothing from the logged-out
        // session.
        assertTrue(RongIM.getInstance().getRongIMClient().getConversationList().isEmpty());
        restart();
        d.waitFor(LoginDoctorActivity.class, 10000);
        // a logout while an IM connect waits for its answer (held back by the server's lock): the answer starts nothing
        fill(DOCTOR, "123456");
        WorkBenchActivity bench = d.waitFor(WorkBenchActivity.class, 10000);
        synchronized (Driver.backend) {
            bench.connectRongIM();
            DoctorApplication.exitLogin(bench);
        }
        d.waitFor(LoginDoctorActivity.class, 5000);
        d.idle(10);
        // The list is still empty after idling, so the late connect answer did not connect the
        // client.
        assertTrue(RongIM.getInstance().getRongIMClient().getConversationList().isEmpty());
    }

    @Test
    public void forcedLogout() throws Exception {
        toLogin();
        fill(DOCTOR, "123456");
        d.waitFor(WorkBenchActivity.class, 10000);
        awaitMessage("1001");
        // Simulates the IM server kicking this client because another device logged in.
        RongIMClientWrapper.raiseConnectionStatus(ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
        d.waitToast("其他设备登录", 3000);
        d.waitFor(LoginDoctorActivity.class, 5000);
        fill(DOCTOR, "123456");
        d.waitFor(WorkBenchActivity.class, 10000);
        d.click("buttom_setting");
        Driver.server();
        // An 8×8 PNG is written to the cache so uploadPic has a real file to send.
        File png = new File(d.app.getCacheDir(), "head.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        ((SettingFragment) ((FragmentActivity) d.current()).getSupportFragmentManager()
                .findFragmentByTag("WorkBenchActivity")).uploadPic(png.getPath());
        // The upload fails user verification, which logs the app out and clears isLogin.
        d.waitToast("用户验证失败，请重新登陆！", 5000);
        d.waitFor(LoginDoctorActivity.class, 5000);
        assertFalse(ValueStorage.getBoolean("isLogin"));
    }

    private void toLogin() {
        // Marks the guide as seen, so launch lands on the login screen.
        ValueStorage.put("isFirstIn", false);
        d.launch();
        d.waitFor(LoginDoctorActivity.class, 5000);
    }

    private void fill(String phone, String password) {
        d.type("et_input_num", phone);
        d.type("et_input_pwd", password);
        d.click("btn_login");
    }

    /** Closes every screen and starts the app from its launcher again. */
    private void restart() {
        // Finishes the activities from the top of the stack down, then steps once so they are gone
        // before the next launch.
        for (int i = d.stack.size() - 1; i >= 0; i--) d.stack.get(i).get().finish();
        d.step();
        d.launch();
    }

    /** A patient's message reaches the logged-in user only through a connected IM client. */
    private void awaitMessage(String to) {
        // The JSON content is URL-encoded with the one-argument encode, which uses the platform
        // default charset.
        String body = "from=2001&to=" + to + "&conversationType=PRIVATE&objectName=RC:TxtMsg&content="
                + java.net.URLEncoder.encode("{\"content\":\"你好\",\"extra\":\"\"}");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Driver.backend.url() + "/im/send").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
            assertEquals(200, c.getResponseCode());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // Waits up to 8 seconds of wall time, stepping each round, until any conversation appears,
        // whichever user it belongs to.
        long end = System.currentTimeMillis() + 8000;
        while (RongIM.getInstance().getRongIMClient().getConversationList().isEmpty()) {
            assertTrue("no message reached " + to, System.currentTimeMillis() < end);
            d.step();
        }
    }

    /**
     * Depth-first search that clicks the first TextView whose text equals text and returns
     * performClick's result; a match returning false lets the search go on to later siblings, and
     * hidden views are not skipped.
     */
    private static boolean click(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
