/*
 * Robolectric tests that drive the doctor app against a backend server: the patient list's tabs,
 * name search, disease filter and follow stars, the assistant's per-doctor lists, pull-to-refresh,
 * case photos by month, reporting and calling. Each test logs in by phone number, clicks views by
 * resource id name, then checks the visible texts with shows and hides. Rows are located by their
 * text with find, climbed to the child of their AbsListView by row, and tapped through
 * performItemClick by tapRow. Follow state is read back from the server through followed, and
 * changes made outside the app are posted straight to the server's HTTP routes.
 */
package com.lanrovex.doctor;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.Util.UIUtils;
import com.gartenix.lib.util.ValueStorage;
import com.lanrovex.doctor.adapter.MonthAdapter;
import com.lanrovex.doctor.activity.*;
import com.lanrovex.doctor.host.Driver;
import com.model.MonthRec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatientTest {
    /**
     * Backend handle from Driver.server(); the tests read its follow lists and stored reports and
     * build request URLs from its url().
     */
    backend.BackendServer server;
    Driver d;

    @Before
    public void setUp() {
        // Runs before every test, so each test gets the server handle and a new Driver.
        server = Driver.server();
        d = new Driver();
    }

    @Test
    public void doctorSortsSearchesFiltersAndFollowsPatients() {
        d.login("13800000001");
        d.click("buttom_found");
        d.idle(5);
        // The followed tab comes up first: its rows show, while the unfollowed and no-money
        // patients stay hidden until their tabs are picked.
        shows("王五", "刘八");
        hides("王姨", "陈七");
        d.click("btn_patient_unattentioned");
        shows("王姨");
        hides("王五", "陈七");
        d.click("btn_patient_nomoney");
        shows("陈七");
        hides("王姨", "王五");
        d.click("btn_patient_attentioned");
        ((SearchView) d.view("sv")).setQuery("老", false);
        shows("刘八");
        hides("王五");
        ((SearchView) d.view("sv")).setQuery("", false);
        d.click("tv_search_type");
        pop("pop_disease_hbv");
        shows("王五");
        hides("刘八");
        d.click("tv_search_type");
        pop("pop_disease_all");
        shows("王五", "刘八");
        // a double tap on the star: the server answers the second unfollow with 321 and its message
        View star = row("王五").findViewById(R.id.img_star);
        star.performClick();
        star.performClick();
        d.waitToast("尚未关注该患者", 5000);
        d.idle(3);
        // Only one patient is still followed by doctor 1001, so the first tap unfollowed and the
        // second was refused without undoing it.
        assertEquals(Arrays.asList("2004"), server.followed("1001"));
        hides("王五");
        d.click("btn_patient_unattentioned");
        shows("王姨", "王五");
        row("王姨").findViewById(R.id.img_star).performClick();
        d.idle(3);
        hides("王姨");
        // Following from the unfollowed tab adds the patient back on the server, giving two
        // followed ids in this order.
        assertEquals(Arrays.asList("2002", "2004"), server.followed("1001"));
        d.click("btn_patient_attentioned");
        shows("刘八", "王姨");
        // the filter's row listener outlives a tab switch: the tapped row must be the one shown
        d.click("btn_patient_nomoney");
        tapRow("陈七");
        // The opened chat must carry the tapped patient's id, 2003, in its info extra.
        assertEquals("2003", ((com.model.UserIMInfo) d.waitFor(ChatMessageActivity.class, 5000)
                .getIntent().getSerializableExtra("info")).getUserid());
    }

    @Test
    public void assistantOpensDoctorsPatientsAndSearches() throws Exception {
        d.login("13800000002");
        d.click("buttom_found");
        d.idle(5);
        // The assistant's list has one row per doctor, with the patient count in the title.
        shows("张医生的患者(4人)", "赵医生的患者(1人)");
        tapRow("张医生的患者(4人)");
        d.waitFor(PersonMasterPatientActivity.class, 5000);
        d.idle(5);
        shows("王五(小王)", "王芳(王阿姨)", "陈七(小陈)", "刘八(老刘)");
        // a pull reloads the first page in place
        ChatTest.post("/doctor/mark_name", "auth", ValueStorage.getString("auth"), "userid", "2001", "alias", "大王");
        pull("lv_doctors_patient_list");
        shows("大王(小王)", "王芳(王阿姨)", "陈七(小陈)", "刘八(老刘)");
        hides("王五(小王)");
        d.click("img_btback");
        d.waitFor(WorkBenchActivity.class, 5000);
        d.click("search");
        d.idle(3);
        shows("张医生的患者(4人)", "赵医生的患者(1人)");
        // A search narrows the first doctor's group from 4 patients to 2, and its title count
        // follows.
        d.type("edt_search", "小");
        d.click("search");
        d.idle(5);
        shows("张医生的患者(2人)", "赵医生的患者(1人)");
        tapRow("张医生的患者(2人)");
        d.waitFor(PersonMasterPatientActivity.class, 5000);
        d.idle(3);
        shows("大王(小王)", "陈七(小陈)");
        hides("刘八(老刘)");
        d.click("img_btback");
        d.waitFor(WorkBenchActivity.class, 5000);
        d.click("tv_search_type");
        // Filtering by this disease leaves only the second doctor's group, under both of the first
        // doctor's earlier titles.
        pop("pop_disease_hav");
        d.idle(5);
        shows("赵医生的患者(1人)");
        hides("张医生的患者(2人)", "张医生的患者(4人)");
        // a pull brings the plain list back: a tap opens the tapped row's doctor
        pull("lv_doctors_patient");
        shows("张医生的患者(4人)", "赵医生的患者(1人)");
        tapRow("张医生的患者(4人)");
        // The row tapped after the pull must open doctor 1001's patients, not a row left from the
        // filtered list.
        assertEquals("1001", d.waitFor(PersonMasterPatientActivity.class, 5000).getIntent().getStringExtra("doctorid"));
    }

    @Test
    public void pullToRefreshReloadsTheFirstPage() throws Exception {
        d.login("13800000001");
        d.click("buttom_found");
        d.idle(5);
        // The follow happens on the server only, so the list can pick it up only through the pull.
        attention("set_attention", "2002");
        pull("lv_doctors_patient");
        shows("王五", "王姨");
        // The refreshed first page replaces the rows instead of being appended, so an already
        // shown patient appears exactly once.
        assertEquals(1, Collections.frequency(d.texts(), "王五"));
        // a name search typed and cleared leaves the list able to refresh
        ((SearchView) d.view("sv")).setQuery("老", false);
        ((SearchView) d.view("sv")).setQuery("", false);
        // An unfollow from outside the app, followed by a pull, must remove the row from the
        // followed tab.
        attention("delete_attention", "2001");
        pull("lv_doctors_patient");
        shows("刘八", "王姨");
        hides("王五");
    }

    @Test
    public void twoQuickUnfollowsThenAPullOnTheUnfollowedTab() throws Exception {
        d.login("13800000001");
        d.click("buttom_found");
        d.idle(5);
        // both taps are sent before the first reply moves its row
        View second = row("刘八").findViewById(R.id.img_star);
        // The second star is looked up before the first tap, while its row is still in place.
        row("王五").findViewById(R.id.img_star).performClick();
        Thread.sleep(500);
        second.performClick();
        Thread.sleep(500);
        d.idle(3);
        // Both unfollows reached the server, leaving doctor 1001 with no followed patients.
        assertEquals(Arrays.asList(), server.followed("1001"));
        d.click("btn_patient_unattentioned");
        shows("王姨", "王五");
        // the followed tab is empty now; the reply still shows the unfollowed tab's rows
        pull("lv_doctors_patient");
        shows("王姨", "王五");
    }

    @Test
    public void aMonthRowViewReusedForAnotherMonthShowsThatMonthsPictures() {
        // Month 3 with one picture and month 1 with another are given in that order; position 0
        // must show month 1's picture.
        MonthAdapter adapter = new MonthAdapter(Arrays.asList(month(3, "处方"), month(1, "化验单")), d.app, new ListView(d.app));
        View row = adapter.getView(0, null, null);
        assertEquals(Arrays.asList("化验单"), texts(row.findViewById(R.id.pic_ll), new ArrayList<String>()));
        // The first row is passed back as convertView, so reuse must replace the old month's
        // pictures rather than keep them beside the new ones.
        row = adapter.getView(1, row, null);
        assertEquals("3", ((TextView) row.findViewById(R.id.tv_month)).getText().toString());
        assertEquals(Arrays.asList("处方"), texts(row.findViewById(R.id.pic_ll), new ArrayList<String>()));
    }

    /**
     * Builds a MonthRec whose name, picture and thumbnail lists each hold one entry, so the three
     * lists stay the same length.
     */
    static MonthRec month(int m, String picture) {
        MonthRec r = new MonthRec();
        r.setMonth(m);
        r.setName(new ArrayList<String>(Arrays.asList(picture)));
        r.setPic_list(new ArrayList<String>(Arrays.asList("")));
        r.setThumb_pic_list(new ArrayList<String>(Arrays.asList("")));
        return r;
    }

    /**
     * Adds the text of every TextView under v into out, depth-first in child order, and returns
     * out; unlike find, it does not skip hidden views.
     */
    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Follows or unfollows a patient on the server, as the doctor's other device would. */
    void attention(String route, String patient) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/doctor/" + route).openConnection();
        c.setDoOutput(true);
        // Only the auth value is URL-encoded into the form body; the patient id goes in as given.
        c.getOutputStream().write(("patientid=" + patient + "&auth=" + URLEncoder.encode(ValueStorage.getString("auth"), "UTF-8")).getBytes("UTF-8"));
        // Reading the response code sends the request and waits for the answer; anything but 200
        // fails the test.
        assertEquals(200, c.getResponseCode());
    }

    /** Pulls the list down from its top and lets go. */
    @Test
    public void casePhotosByMonthOpenTheBigPicture() {
        d.login("13800000001");
        Bundle b = new Bundle();
        b.putString("patientid", "2001");
        UIUtils.startActivity(d.current(), PatientCaseActivity.class, b);
        d.waitFor(PatientCaseActivity.class, 5000);
        d.idle(5);
        // The year header follows the device clock, so the expected text is built from the current
        // year.
        String year = Calendar.getInstance().get(Calendar.YEAR) + "年";
        shows(year, "3", "1", "处方", "化验单", "B超");
        hides("CT");
        // Month 3 must be listed above month 1.
        assertTrue(d.texts().indexOf("3") < d.texts().indexOf("1"));
        // The first tap on the year header collapses its months, and the second tap opens them
        // again.
        tapRow(year);
        hides("处方");
        tapRow(year);
        shows("处方");
        ((ViewGroup) find("处方").getParent()).findViewById(R.id.image).performClick();
        d.waitFor(PhotoDetailActivity.class, 5000);
        // Loops up to 50 times while the big picture's ImageView still has no drawable.
        for (int i = 0; i < 50 && ((ImageView) d.view("image")).getDrawable() == null; i++) d.step();
        assertEquals(64, ((BitmapDrawable) ((ImageView) d.view("image")).getDrawable()).getBitmap().getWidth());
        d.click("img_btback");
        d.waitFor(PatientCaseActivity.class, 5000);
        d.click("img_btback");
        d.waitFor(WorkBenchActivity.class, 5000);
        b.putString("patientid", "2002");
        UIUtils.startActivity(d.current(), PatientCaseActivity.class, b);
        d.waitFor(PatientCaseActivity.class, 5000);
        d.idle(5);
        // Patient 2002 has no case records, so the empty-state text is shown.
        shows("暂无病历");
    }

    @Test
    public void reportAUserAndAGroup() {
        d.login("13800000001");
        d.click("buttom_found");
        d.idle(5);
        tapRow("王五");
        d.waitFor(ChatMessageActivity.class, 5000);
        d.click("img_btmore");
        d.waitFor(UserDetailsActivity.class, 5000);
        d.click("ll_myreport");
        d.waitFor(ReportActivity.class, 5000);
        // Submitting with no reason ticked is refused with a toast and stays on the report screen.
        d.click("img_btsubmit");
        d.waitToast("请最少选择一项举报原因", 3000);
        d.click("check_first");
        d.click("check_third");
        d.click("ll_appointment");
        d.waitFor(ReportDetailsActivity.class, 5000);
        d.type("content", "冒充医生");
        d.click("img_btback");
        d.waitFor(ReportActivity.class, 5000);
        shows("冒充医生");
        d.click("img_btsubmit");
        d.waitToast("提交成功", 5000);
        // The TreeMap sorts the stored report's keys, so the string does not depend on the map's
        // order; the first and third boxes give type 1,3.
        assertEquals("{by_report_id=2001, content=冒充医生, reporter=1001, type=1,3}", new TreeMap<>(server.reports().get(0)).toString());
        // Three backs leave the report, user details and chat screens.
        for (int i = 0; i < 3; i++) d.click("img_btback");
        d.waitFor(WorkBenchActivity.class, 5000);
        d.click("buttom_home");
        d.idle(5);
        tapRow("张医生患者群");
        d.waitFor(ChatMessageActivity.class, 5000);
        d.click("img_btmore");
        d.waitFor(GroupMemberActivity.class, 5000);
        d.click("ll_myreport");
        d.waitFor(ReportActivity.class, 5000);
        d.click("check_six");
        d.click("img_btsubmit");
        d.waitToast("提交成功", 5000);
        // The group report is stored second, naming the group and the sixth reason.
        assertEquals("5001", server.reports().get(1).get("by_report_id"));
        assertEquals("6", server.reports().get(1).get("type"));
    }

    @Test
    public void callAPatient() throws Exception {
        d.login("13800000001");
        // A message from patient 2005 is posted first, so the app holds that user's info before
        // the chat is opened from outside the list.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/im/send").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("from=2005&to=1001&conversationType=PRIVATE&objectName=RC:TxtMsg&content="
                + URLEncoder.encode("{\"content\":\"医生您好\",\"extra\":\"\"}", "UTF-8")).getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        d.click("buttom_found");
        d.idle(5);
        tapRow("王五");
        d.waitFor(ChatMessageActivity.class, 5000);
        d.click("img_btmore");
        d.waitFor(UserDetailsActivity.class, 5000);
        d.view("ll_talk").performClick();
        // The call intent is only recorded by Robolectric's shadow application, so the test reads
        // it from there.
        Intent call = shadowOf(d.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000001", call.getDataString());
        // a web page opens the chat of another doctor's patient (the plug-in's startChat): no calls from there
        d.click("img_btback");
        // Loops up to 50 times until DoctorApp.info holds user 2005, brought in by the earlier
        // message.
        for (int i = 0; i < 50 && !DoctorApp.info.containsKey("2005"); i++) d.step();
        Bundle b = new Bundle();
        b.putSerializable("info", DoctorApp.info.get("2005"));
        // is_irrelevant is true when 2005 is missing from default_info, which is the case the call
        // refusal depends on.
        b.putBoolean("is_irrelevant", !DoctorApp.default_info.containsKey("2005"));
        UIUtils.startActivity(d.current(), ChatMessageActivity.class, b);
        d.step();
        d.click("img_btmore");
        d.waitFor(UserDetailsActivity.class, 5000);
        shows("周九", "普通会员");
        d.click("ll_talk");
        d.waitToast("不能给当前用户打电话！", 3000);
    }

    /**
     * Steps once so pending UI work runs, then asserts each text is visible; the failure message
     * lists all visible texts.
     */
    void shows(String... texts) {
        d.step();
        for (String t : texts) assertTrue(t + " not in " + d.texts(), d.texts().contains(t));
    }

    void hides(String... texts) {
        d.step();
        for (String t : texts) assertFalse(t + " in " + d.texts(), d.texts().contains(t));
    }

    /**
     * Feeds the list a down, a move 390 pixels lower at the same x, and an up, 50 ms apart,
     * straight to onTouchEvent without dispatch, then idles for the reload.
     */
    void pull(String id) {
        View lv = d.view(id);
        long t = android.os.SystemClock.uptimeMillis();
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 400, 0));
        d.idle(5);
    }

    /**
     * Resolves the id by name at runtime and clicks it inside the most recently shown popup, so
     * the click that opened the popup must come just before.
     */
    void pop(String id) {
        shadowOf(d.app).getLatestPopupWindow().getContentView()
                .findViewById(d.app.getResources().getIdentifier(id, "id", d.app.getPackageName())).performClick();
        d.idle(3);
    }

    /**
     * Searches the current activity's decor view and fails the test, listing the visible texts,
     * when nothing matches.
     */
    View find(String text) {
        View v = find(d.current().getWindow().getDecorView(), text);
        assertNotNull(text + " not in " + d.texts(), v);
        return v;
    }

    /**
     * Depth-first search for the first shown TextView whose text equals text exactly; a hidden
     * view's whole subtree is skipped, so rows of a collapsed group or of another tab are not
     * found.
     */
    static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Climbs from the label to the view directly inside its AbsListView, which is the row
     * getPositionForView and performItemClick expect; the text must lie inside a list.
     */
    View row(String text) {
        View v = find(text);
        while (!(v.getParent() instanceof AbsListView)) v = (View) v.getParent();
        return v;
    }

    /**
     * performItemClick with the row's position runs the list's item listener as a real tap would,
     * with id 0.
     */
    void tapRow(String text) {
        View r = row(text);
        AbsListView list = (AbsListView) r.getParent();
        list.performItemClick(r, list.getPositionForView(r), 0);
        d.step();
    }
}
