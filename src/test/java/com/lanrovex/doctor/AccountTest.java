/*
 * Robolectric tests that drive the doctor app's account screens against a BackendServer, covering
 * registration, password recovery and password change. Each test starts from the login screen or a
 * directly started activity and fills fields and clicks views through Driver. It then checks the
 * toasts shown, the activity reached and what the server stored. Verification codes and passwords
 * are read from the server, because the app never shows them.
 */
package com.lanrovex.doctor;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.lanrovex.doctor.activities.RetrievePasswordActivity;
import com.lanrovex.doctor.activity.FindCityActivity;
import com.lanrovex.doctor.activity.FindHospitalActivity;
import com.lanrovex.doctor.activity.FindProvinceActivity;
import com.lanrovex.doctor.activity.LoginDoctorActivity;
import com.lanrovex.doctor.activity.PasswordActivity;
import com.lanrovex.doctor.activity.RegisterDoctorActivity;
import com.lanrovex.doctor.activity.RegisterDoctorCommitActivity;
import com.lanrovex.doctor.activity.RegisterSuccessActivity;
import com.lanrovex.doctor.activity.SettingActivity;
import com.lanrovex.doctor.activity.WorkBenchActivity;
import com.lanrovex.doctor.host.Driver;
import com.gartenix.lib.util.ValueStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The assertions require NEW_PHONE to start unregistered and DOCTOR to start registered with
     * password 123456.
     */
    private static final String NEW_PHONE = "13700000001", DOCTOR = "13800000001";
    private BackendServer server;
    private Driver d;

    @Before
    public void setUp() {
        server = Driver.server();
        d = new Driver();
    }

    @Test
    public void doctorRegistersAndLogsIn() {
        login();
        d.click("btn_register");
        d.waitFor(RegisterDoctorActivity.class, 5000);
        d.type("number", NEW_PHONE);
        d.click("btn_yanzheng");
        String code = awaitCode(NEW_PHONE);
        // The wrong code always differs from the real one: 111111 when the server sent 000000,
        // otherwise 000000.
        d.type("code", "000000".equals(code) ? "111111" : "000000");
        d.click("btn_next");
        d.waitToast("验证码错误", 5000);
        d.type("code", code);
        d.click("btn_next");
        d.waitFor(RegisterDoctorCommitActivity.class, 5000);
        d.type("et_input_name", "新医生");
        d.type("et_input_email", "new@example.com");
        d.click("btn_choose_hospital");
        d.waitFor(FindProvinceActivity.class, 5000);
        // The hospital is picked in three steps, province, city and hospital, each on its own
        // screen listing rows.
        pickRow("北京");
        d.waitFor(FindCityActivity.class, 5000);
        pickRow("北京市");
        d.waitFor(FindHospitalActivity.class, 5000);
        pickRow("北京肝病医院");
        d.waitFor(RegisterDoctorCommitActivity.class, 5000);
        // Back on the form, the chosen hospital's name becomes the button's text.
        assertEquals("北京肝病医院", ((Button) d.view("btn_choose_hospital")).getText().toString());
        // The department needs a row in each of two linked lists, while title and category use one
        // list each.
        choose("btn_choose_keshi", 0, 1);
        choose("btn_choose_zhicheng", 2, -1);
        choose("btn_choose_leibie", 1, -1);
        d.click("btn_commit");
        d.waitFor(RegisterSuccessActivity.class, 5000);
        // The new account's password can only be learned from the server.
        String password = server.password(NEW_PHONE);
        assertNotNull(password);
        d.click("btn_back_login");
        d.waitFor(LoginDoctorActivity.class, 5000);
        d.type("et_input_num", NEW_PHONE);
        d.type("et_input_pwd", password);
        d.click("btn_login");
        d.waitFor(WorkBenchActivity.class, 5000);
        Map<String, String> u = server.user(ValueStorage.getString("user_id"));
        // The stored user must carry every form value, including hospital_id 8 for the picked
        // hospital, with the chosen rows resolved to their names.
        assertEquals(Arrays.asList("新医生", "new@example.com", "北京肝病医院", "8", "肝病科", "主治医师", "中医"), Arrays.asList(u.get("realname"),
                u.get("email"), u.get("hospital"), u.get("hospital_id"), u.get("offices"), u.get("header"), u.get("visit_type")));
    }

    @Test
    public void registrationRefusesBadInput() {
        // Each click below must raise exactly one toast, in the order asserted: empty phone on a
        // code request, empty phone on next, missing code, then the server refusing a registered
        // phone.
        login();
        d.click("btn_register");
        d.waitFor(RegisterDoctorActivity.class, 5000);
        d.click("btn_yanzheng");
        d.click("btn_next");
        d.type("number", DOCTOR);
        d.click("btn_next");
        d.click("btn_yanzheng");
        d.waitToast("该手机号已注册", 5000);
        assertEquals(Arrays.asList("请输入手机号", "请输入手机号", "请填写验证码", "该手机号已注册"), d.toasts);
    }

    @Test
    public void registrationFormChecksInOrder() {
        // Started directly with the phone extra, which skips the code step.
        Intent i = new Intent(d.app, RegisterDoctorCommitActivity.class).putExtra("phone", NEW_PHONE);
        d.start(i);
        // Each step sets one field and expects the next check to fail, so the rows fix the form's
        // checking order. The checks run: blank name, name with a space, name too long, email
        // twice, hospital, department, title, category. The last step is the server refusing an
        // email that is already registered.
        String[][] steps = {{"et_input_name", " ", "请输入用户名"}, {"et_input_name", "新 医生", "用户名只能包含：中文、英文和数字"},
                {"et_input_name", "新医生新医生新医生新医生新", "备注名过长，请修改后再试"}, {"et_input_name", "新医生", "请正确的邮箱"},
                {"et_input_email", "new@", "请正确的邮箱"}, {"et_input_email", "zhangsan@example.com", "请选择医院"},
                {"btn_choose_hospital", "北京肝病医院", "请选择科室"}, {"btn_choose_keshi", "肝病科", "请选择职称"},
                {"btn_choose_zhicheng", "主任医师", "请选择类别"}, {"btn_choose_leibie", "西医", "该邮箱已被注册"}};
        for (String[] s : steps) {
            d.type(s[0], s[1]);
            // Cleared before each submit, so the assertion proves the submit raised only that one
            // toast; s[1] labels any failure.
            d.toasts.clear();
            d.click("btn_commit");
            d.waitToast(s[2], 5000);
            assertEquals(s[1], Arrays.asList(s[2]), d.toasts);
        }
        // No step may leave the form.
        assertTrue(d.current() instanceof RegisterDoctorCommitActivity);
    }

    @Test
    public void retrievePasswordSetsNewOne() {
        login();
        d.click("find_pwd");
        d.waitFor(RetrievePasswordActivity.class, 5000);
        d.type("number", DOCTOR);
        d.click("btn_yanzheng");
        String code = awaitCode(DOCTOR);
        d.type("code", "000000".equals(code) ? "111111" : "000000");
        clickText("提交");
        d.waitToast("验证码错误", 5000);
        // A wrong code must leave the stored password unchanged.
        assertEquals("123456", server.password(DOCTOR));
        d.type("code", code);
        clickText("提交");
        d.waitToast("验证成功，新密码将以短信形式发送，请注意查收！", 5000);
        d.waitFor(LoginDoctorActivity.class, 5000);
        String password = server.password(DOCTOR);
        // Recovery must store a new password. After that, the old one is refused and the new one
        // accepted.
        assertNotEquals("123456", password);
        d.type("et_input_num", DOCTOR);
        d.type("et_input_pwd", "123456");
        d.click("btn_login");
        d.waitToast("用户名或密码错误", 5000);
        d.type("et_input_pwd", password);
        d.click("btn_login");
        d.waitFor(WorkBenchActivity.class, 5000);
    }

    @Test
    public void retrievePasswordRefusesBadInput() {
        // Expects five toasts in order: empty phone on submit and on a code request, missing code,
        // unknown phone on a code request, and unknown phone again once a code is typed.
        login();
        d.click("find_pwd");
        d.waitFor(RetrievePasswordActivity.class, 5000);
        clickText("提交");
        d.click("btn_yanzheng");
        d.type("number", "13700000009");
        clickText("提交");
        d.click("btn_yanzheng");
        d.waitToast("该手机号未注册", 5000);
        d.type("code", "123456");
        clickText("提交");
        // Steps the app up to 100 times to wait for the last toast.
        for (int i = 0; i < 100 && d.toasts.size() < 5; i++) d.step();
        assertEquals(Arrays.asList("请输入手机号", "请输入手机号", "请填写验证码", "该手机号未注册", "该手机号未注册"), d.toasts);
    }

    @Test
    public void changePasswordLogsOut() {
        login();
        d.type("et_input_num", DOCTOR);
        d.type("et_input_pwd", "123456");
        d.click("btn_login");
        d.waitFor(WorkBenchActivity.class, 5000);
        d.click("buttom_setting");
        d.click("ll_setting");
        d.waitFor(SettingActivity.class, 5000);
        d.click("edit_password");
        d.waitFor(PasswordActivity.class, 5000);
        d.type("user_pwd_old", "123456");
        d.type("user_pwd", "654321");
        // The confirmation differs from the new password in its last digit.
        d.type("user_pwd_confim", "654320");
        clickText("保存");
        d.waitToast("两次密码输入不一致", 5000);
        d.type("user_pwd_confim", "654321");
        clickText("保存");
        d.waitToast("修改成功，请重新登录", 5000);
        d.waitFor(LoginDoctorActivity.class, 5000);
        // The change must reach the server, after which the old password is refused.
        assertEquals("654321", server.password(DOCTOR));
        d.type("et_input_pwd", "123456");
        d.click("btn_login");
        d.waitToast("用户名或密码错误", 5000);
        d.type("et_input_pwd", "654321");
        d.click("btn_login");
        d.waitFor(WorkBenchActivity.class, 5000);
    }

    @Test
    public void changePasswordChecksFields() {
        login();
        d.type("et_input_num", DOCTOR);
        d.type("et_input_pwd", "123456");
        d.click("btn_login");
        d.waitFor(WorkBenchActivity.class, 5000);
        // Opened directly rather than through the settings screen.
        d.start(new Intent(d.app, PasswordActivity.class));
        d.toasts.clear();
        // Fields are filled one per step, and each step expects the next check. The last step uses
        // a wrong old password while the new password and its confirmation match.
        String[][] steps = {{"user_pwd_old", " ", "请输入原密码"}, {"user_pwd_old", "111111", "请输入新密码"},
                {"user_pwd", "654321", "请从新输入新密码"}, {"user_pwd_confim", "654321", "原密码错误"}};
        for (String[] s : steps) {
            d.type(s[0], s[1]);
            clickText("保存");
            d.waitToast(s[2], 5000);
        }
        assertEquals(Arrays.asList("请输入原密码", "请输入新密码", "请从新输入新密码", "原密码错误"), d.toasts);
        assertTrue(d.current() instanceof PasswordActivity);
        // The refused change must leave the stored password as it was.
        assertEquals("123456", server.password(DOCTOR));
    }

    /**
     * Only opens the login screen; it does not sign in.
     */
    private void login() {
        d.start(new Intent(d.app, LoginDoctorActivity.class));
    }

    private String awaitCode(String phone) {
        // Steps the app up to 50 times until the server holds a code for phone, and fails if none
        // came.
        for (int i = 0; i < 50 && server.lastCode(phone) == null; i++) d.step();
        assertNotNull(server.lastCode(phone));
        return server.lastCode(phone);
    }

    /**
     * Waits up to 50 steps for the list's adapter, then clicks the first row whose text contains
     * text. Throws AssertionError if no row does.
     */
    private void pickRow(String text) {
        ListView list = (ListView) d.view("list");
        for (int n = 0; n < 50 && list.getAdapter() == null; n++) d.step();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowText(list, i).contains(text)) {
                list.performItemClick(null, i, i);
                d.step();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static String rowText(ListView list, int i) {
        // Builds a fresh row view from the adapter, so rows that are off screen are matched too.
        View v = list.getAdapter().getView(i, null, list);
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Walks the tree depth first and joins every TextView's text, each followed by '|'.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Opens a picker popup and chooses row first (and row second of the linked list, when >= 0). */
    private void choose(String button, int first, int second) {
        d.click(button);
        View content = shadowOf(d.app).getLatestPopupWindow().getContentView();
        // The popup content is either one ListView or a group whose first and second children are
        // the two linked lists.
        ListView a = (ListView) (content instanceof ListView ? content : ((ViewGroup) content).getChildAt(0));
        a.performItemClick(null, first, first);
        if (second >= 0) {
            ListView b = (ListView) ((ViewGroup) content).getChildAt(1);
            b.performItemClick(null, second, second);
        }
        d.step();
    }

    private void clickText(String text) {
        // Clicks the first Button, depth first in the current window, whose text equals text. A
        // missing button gives null and a NullPointerException here.
        find(d.current().getWindow().getDecorView(), text).performClick();
        d.step();
    }

    private static View find(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
