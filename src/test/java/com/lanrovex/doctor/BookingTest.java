/*
 * Robolectric UI tests that log in through the guide and login screens, open the bookings tab and
 * check the list rows on screen against the booking records held by the backend. Each row is
 * flattened into one space-joined string by text(), and tests match those strings or tap a button
 * inside the first row containing a given text. status() reads a booking's status code straight
 * from server.bookings(), so each action is checked on both sides. setUp takes the server from
 * Driver.server() and builds a new Driver before every test, and each test starts with login().
 */
package com.lanrovex.doctor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrovex.doctor.activity.BookingMasterActivity;
import com.lanrovex.doctor.activity.GuideActivity;
import com.lanrovex.doctor.activity.LoginDoctorActivity;
import com.lanrovex.doctor.activity.WorkBenchActivity;
import com.lanrovex.doctor.fragment.BookingFragment;
import com.lanrovex.doctor.host.Driver;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BookingTest {
    /**
     * Backend handle that status() reads; its booking list is what the app's confirm and cancel
     * taps change.
     */
    private BackendServer server;
    private Driver d;

    @Before
    public void setUp() {
        server = Driver.server();
        d = new Driver();
    }

    /**
     * Pages the guide to index 2, starts, logs in with the given phone and the fixed password,
     * then waits up to 20 s for the workbench and idles 5 steps so its first loads finish.
     */
    private void login(String phone) {
        d.launch();
        d.waitFor(GuideActivity.class, 20000);
        d.page("guide_pager", 2);
        d.click("btn_guide_start");
        d.waitFor(LoginDoctorActivity.class, 5000);
        d.type("et_input_num", phone);
        d.type("et_input_pwd", "123456");
        d.click("btn_login");
        d.waitFor(WorkBenchActivity.class, 20000);
        d.idle(5);
    }

    /** Texts of each shown list row, one string a row. */
    private List<String> rows() {
        // Only rows that hold a patient-name or doctor-name view are kept, so other children of
        // the list (rows without either id) are not counted.
        List<String> out = new ArrayList<String>();
        ListView lv = (ListView) d.view("lv_doctors_patient");
        // A hidden list yields an empty result, so an emptied tab asserts size 0 instead of
        // reading stale children.
        if (!lv.isShown()) return out;
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            View name = row.findViewById(R.id.tv_item_patient_name);
            if (name == null) name = row.findViewById(R.id.tv_item_doctor_name);
            if (name != null) out.add(text(row));
        }
        return out;
    }

    /**
     * Depth-first join of every TextView's text with single spaces; empty texts are skipped in
     * groups, and a non-text leaf gives "". Example: a row holding "小王", "(小王)" and "乙肝" gives "小王
     * (小王) 乙肝".
     */
    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            String t = text(((ViewGroup) v).getChildAt(i));
            if (t.length() > 0) b.append(b.length() > 0 ? " " : "").append(t);
        }
        return b.toString();
    }

    /** Clicks the view with the given id in the first row whose texts contain the given text. */
    private void clickInRow(String rowText, int id) {
        clickInRow(rowText, id, 1);
    }

    /**
     * Matches on substring, so the first row whose joined text contains rowText wins; id 0 clicks
     * the row itself at its adapter position (first visible + child index), otherwise the view
     * with that id is clicked times times before one step.
     */
    private void clickInRow(String rowText, int id, int times) {
        ListView lv = (ListView) d.view("lv_doctors_patient");
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            if (text(row).contains(rowText)) {
                if (id == 0) lv.performItemClick(row, lv.getFirstVisiblePosition() + i, 0);
                else for (int n = 0; n < times; n++) row.findViewById(id).performClick();
                d.step();
                return;
            }
        }
        throw new AssertionError("no row " + rowText + " in " + rows());
    }

    /**
     * Returns the first shown child whose joined text contains rowText, or fails listing the
     * current rows.
     */
    private View row(String rowText) {
        ListView lv = (ListView) d.view("lv_doctors_patient");
        for (int i = 0; i < lv.getChildCount(); i++) if (text(lv.getChildAt(i)).contains(rowText)) return lv.getChildAt(i);
        throw new AssertionError("no row " + rowText + " in " + rows());
    }

    /**
     * Linear scan of the server's booking maps by their "id" entry; an unknown id gives null.
     */
    private String status(String id) {
        for (Map<String, String> b : server.bookings()) if (id.equals(b.get("id"))) return b.get("status");
        return null;
    }

    /**
     * Ten driver steps, enough here for a tab switch and its reply to be applied before
     * assertions.
     */
    private void settle() {
        for (int i = 0; i < 10; i++) d.step();
    }

    @Test
    public void doctorConfirmsAndCancelsBookings() {
        login("13800000001");
        d.click("buttom_medical");
        settle();
        assertTrue(d.texts().contains("我的预约"));
        List<String> waiting = rows();
        assertEquals(waiting.toString(), 2, waiting.size());
        // Waiting rows read name, alias, illness, date with weekday and half-day, then the cancel
        // and confirm buttons.
        assertTrue(waiting.get(0), waiting.get(0).matches("小王 \\(小王\\) 乙肝 \\d{4}-\\d\\d-\\d\\d\\(周. 上午\\) 取消 确认"));
        assertTrue(waiting.get(1), waiting.get(1).matches("王姨 \\(王阿姨\\) 脂肪肝 \\d{4}-\\d\\d-\\d\\d\\(周. 下午\\) 取消 确认"));
        d.click("btn_sured");
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).contains("老刘 (老刘) 肝硬化"));

        d.click("btn_waiting_sure");
        // Two taps on one confirm button: the first reply confirms, the second gets the
        // already-handled toast, and the record ends at "01".
        clickInRow("小王", R.id.tv_sure, 2);
        d.waitToast("确认预约成功", 5000);
        d.waitToast("该预约已处理", 5000);
        assertEquals("01", status("1"));
        assertEquals(1, rows().size());
        d.click("btn_sured");
        assertEquals(2, rows().size());
        assertTrue(rows().toString().contains("小王"));

        d.click("btn_waiting_sure");
        // Cancelling the last waiting row sets "02" and empties the tab, so the empty-content
        // image is shown.
        clickInRow("王姨", R.id.tv_cancle);
        d.waitToast("取消预约成功", 5000);
        assertEquals("02", status("2"));
        assertEquals(0, rows().size());
        assertTrue(d.view("img_nocontent").isShown());
    }

    @Test
    public void twoQuickTapsOnTwoRowsEachHandleTheirOwnBooking() throws Exception {
        login("13800000001");
        d.click("buttom_medical");
        settle();
        // both taps are sent before the first reply shrinks the list
        View cancel = row("王姨").findViewById(R.id.tv_cancle);
        row("小王").findViewById(R.id.tv_sure).performClick();
        // Real sleeps let each request reach the server while the UI thread has not been stepped.
        Thread.sleep(500);
        cancel.performClick();
        Thread.sleep(500);
        settle();
        assertEquals("01", status("1"));
        assertEquals("02", status("2"));
        assertEquals(0, rows().size());
        d.click("btn_sured");
        assertEquals(2, rows().size());
    }

    @Test
    public void aReplyAfterLeavingTheTabIsDropped() {
        login("13800000001");
        d.click("buttom_medical");
        settle();
        row("小王").findViewById(R.id.tv_cancle).performClick();
        d.click("buttom_home");
        settle();
        // The server still records the cancel, and the home tab's text shows nothing went wrong
        // when the reply came in after leaving.
        assertEquals("02", status("1"));
        assertTrue(d.texts().contains("张医生患者群"));
    }

    @Test
    public void assistantViewsADoctorsBookingsReadOnly() {
        login("13800000002");
        d.click("buttom_medical");
        settle();
        // The assistant's login lists one row per doctor with patient counts instead of bookings.
        assertEquals("[张医生的患者(4人), 赵医生的患者(1人)]", rows().toString());
        clickInRow("张医生", 0);
        d.waitFor(BookingMasterActivity.class, 5000);
        settle();
        assertTrue(d.texts().contains("预约提醒"));
        List<String> waiting = rows();
        assertEquals(waiting.toString(), 2, waiting.size());
        assertTrue(waiting.get(0), waiting.get(0).startsWith("小王 (小王) 乙肝") && waiting.get(0).endsWith(" 上午) 等待确认"));
        assertTrue(waiting.get(1), waiting.get(1).startsWith("王阿姨 (王阿姨) 脂肪肝") && waiting.get(1).endsWith(" 下午) 等待确认"));
        clickInRow("小王", 0);
        // Tapping a booking row in the read-only view neither leaves the activity nor changes the
        // booking's status from "00".
        assertTrue(d.current() instanceof BookingMasterActivity);
        assertEquals("00", status("1"));
        d.click("btn_sured");
        assertEquals(1, rows().size());
        assertTrue(rows().get(0), rows().get(0).startsWith("老刘 (老刘) 肝硬化") && rows().get(0).endsWith("已确认"));
        d.click("img_btback");
        d.waitFor(WorkBenchActivity.class, 5000);
    }

    @Test
    public void assistantHeaderShortcutOpensBookingsTab() {
        login("13800000002");
        assertTrue(d.texts().contains("2人"));
        d.click("help_doc_number");
        settle();
        WorkBenchActivity w = (WorkBenchActivity) d.current();
        // The header shortcut puts BookingFragment into fl_content and disables the bookings tab
        // button as the current one.
        assertTrue(w.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof BookingFragment);
        assertFalse(d.view("buttom_medical").isEnabled());
        assertTrue(d.view("buttom_home").isEnabled());
        assertEquals("[张医生的患者(4人), 赵医生的患者(1人)]", rows().toString());
    }
}
