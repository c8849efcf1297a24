/*
 * Robolectric tests of the app's messaging: the conversation list, chats, notifications, groups,
 * contact details and red-envelope messages. Other users' messages are injected by HTTP posts to
 * the backend's /im/send, and what the app sends out is read back with /im/fetch through inbox().
 * until() keeps stepping the driver against a ten-second wall clock until a condition holds, and
 * the row, tap and win helpers locate list rows by their exact text and views in the newest dialog
 * window. Media answers MediaStore queries for the picture test, and setUp resets the IM event
 * singleton before each test so it binds to the new Application.
 */
package com.lanrovex.doctor;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.*;
import android.widget.*;

import com.lanrovex.doctor.activity.*;
import com.lanrovex.doctor.activity.WebViewActivity;
import com.lanrovex.doctor.host.Driver;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** IM jobs: conversation list, chat, incoming messages, groups, contact details, red envelopes. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    Driver d;

    /** The MediaStore: the row the app adds (100) holds the camera's file; other rows have no local file. */
    public static class Media extends ContentProvider {
        /**
         * Path returned for the inserted row; the picture test sets it before feeding back the
         * camera result.
         */
        static String photo;
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // Only a URI ending in 100 resolves to the photo path; any other row has a null DATA
            // column, which the app treats as no local file.
            c.addRow(new Object[] {u.getLastPathSegment().equals("100") ? photo : null});
            return c;
        }
        /**
         * Every insert gets row 100, so the row the app creates for the camera is the one query()
         * resolves.
         */
        public Uri insert(Uri u, ContentValues v) { return Uri.withAppendedPath(u, "100"); }
        public String getType(Uri u) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // The returned server is not kept; these tests reach the backend through Driver.backend.
        Driver.server();
        d = new Driver();
        // the IM event singleton would keep the previous test's Application (in real life one per process)
        java.lang.reflect.Field f = RongCloudEvent.class.getDeclaredField("mRongCloudInstance");
        // Field is static, so set(null, null) clears it before init binds a new instance to this
        // test's Application.
        f.setAccessible(true);
        f.set(null, null);
        RongCloudEvent.init(d.app);
    }

    /**
     * Builds a form body from alternating key and value arguments, URL-encoding only values, and
     * parses the whole reply as JSON (the \A delimiter reads to the end). Example:
     * post("/im/fetch", "userId", "2002") sends "userId=2002".
     */
    static JSONObject post(String path, String... kv) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(Driver.backend.url() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(b.toString().getBytes("UTF-8")); }
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** Another user sends through the relay, as a patient's app would. */
    static void say(String from, String to, String type, String obj, String json) throws Exception {
        post("/im/send", "from", from, "to", to, "conversationType", type, "objectName", obj, "content", json);
    }

    static void say(String from, String text) throws Exception {
        // Plain text to user 1001 in a private chat; "医生好" goes out as content {"content":"医生好"}.
        say(from, "1001", "PRIVATE", "RC:TxtMsg", new JSONObject().put("content", text).toString());
    }

    /**
     * The "messages" array the backend returns for that user.
     */
    static JSONArray inbox(String user) throws Exception {
        return post("/im/fetch", "userId", user).getJSONArray("messages");
    }

    void until(String what, BooleanSupplier done) {
        // Checks the condition before each step, so a condition already true costs no step; after
        // ten seconds it fails with the current activity and its texts.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); d.step())
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + " on " + d.current() + " " + d.texts());
    }

    void waitText(String text) { until(text, () -> d.texts().contains(text)); }

    <T extends Activity> T at(Class<T> c) { return d.waitFor(c, 5000); }

    /**
     * The most recently posted notification, or null if none was posted.
     */
    Notification note() {
        List<Notification> l = shadowOf((NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    Notification waitNote(String text) {
        // Notification text must equal the message exactly.
        until("notification " + text, () -> note() != null && text.equals(note().extras.getString(Notification.EXTRA_TEXT)));
        return note();
    }

    /** A view of the newest shown dialog or popup. */
    View win(String id) {
        // Resolves the id name at runtime, then searches window roots from the newest down and
        // returns the first shown match.
        int rid = d.app.getResources().getIdentifier(id, "id", d.app.getPackageName());
        List<View> vs = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = vs.size() - 1; i >= 0; i--) {
            View v = vs.get(i).findViewById(rid);
            if (v != null && v.isShown()) return v;
        }
        throw new AssertionError("no window view " + id);
    }

    static List<String> texts(View v, List<String> out) {
        // Skips any view that is not VISIBLE along with its whole subtree, so hidden rows
        // contribute no text.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    void scroll(AbsListView lv, int dir) {
        // At most 50 moves of 200 px; dir -1 goes toward the top, 1 toward the end.
        for (int i = 0; i < 50 && lv.canScrollList(dir); i++) lv.scrollListBy(dir * 200);
        d.step();
    }

    /** The shown row holding this text (scrolled to the end if needed). */
    View row(String list, String text) {
        AbsListView lv = (AbsListView) d.view(list);
        // Two passes: the shown rows are checked, then the list is scrolled to the end and checked
        // again; a row matches only if one TextView equals the text exactly.
        for (int k = 0; k < 2; k++, scroll(lv, 1))
            for (int i = 0; i < lv.getChildCount(); i++) if (texts(lv.getChildAt(i), new ArrayList<String>()).contains(text)) return lv.getChildAt(i);
        throw new AssertionError("no row '" + text + "' in " + d.texts());
    }

    void tap(String list, String text) {
        AbsListView lv = (AbsListView) d.view(list);
        View v = row(list, text);
        // Uses the adapter position of the found child, so header rows do not shift the click.
        lv.performItemClick(v, lv.getPositionForView(v), 0);
        d.step();
    }

    void longTap(String list, String text) {
        ListView lv = (ListView) d.view(list);
        View v = row(list, text);
        // Calls the list's long-click listener directly, so the list must have one set.
        lv.getOnItemLongClickListener().onItemLongClick(lv, v, lv.getPositionForView(v), 0);
        d.idle(3);
    }

    void clickText(String text) {
        // Searches only the current activity's touchable views for an exact text match.
        for (View v : d.current().getWindow().getDecorView().getTouchables())
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) { v.performClick(); return; }
        throw new AssertionError("no button " + text);
    }

    String field(String id) { return ((TextView) d.view(id)).getText().toString(); }

    /**
     * Waits for the chat screen, idles so it fills, and checks the title shown.
     */
    Activity chat(String title) {
        Activity a = at(ChatMessageActivity.class);
        d.idle(3);
        assertEquals(title, field("text_title"));
        // the text field has the focus, as after the user's first touch
        shadowOf(a).setCurrentFocus(d.view("content_msg"));
        return a;
    }

    @Test
    public void conversationListReceivesNotifiesAndDeletes() throws Exception {
        d.login("13800000001");
        assertTrue(d.texts().contains("4人"));
        // The login screen's loaded figure is waited for before any message is sent.
        waitText("1480.50元");
        say("2002", "医生好");
        waitText("[1条]医生好");
        assertEquals("王芳", waitNote("医生好").extras.getString(Notification.EXTRA_TITLE));
        assertTrue((note().defaults & Notification.DEFAULT_SOUND) != 0);
        // with the sound setting off the next notification is silent
        d.click("buttom_setting");
        d.click("ll_setting");
        at(SettingActivity.class);
        d.click("mCheckSwithcButton");
        d.click("img_btback");
        d.click("buttom_home");
        Thread.sleep(1600);
        say("2002", "在吗[微笑]");
        waitText("[2条]在吗[微笑]");
        assertEquals(0, waitNote("在吗[微笑]").defaults & Notification.DEFAULT_SOUND);
        // an unknown sender is looked up through the server, cached, and notified from then on
        say("2005", "你好");
        waitText("周九");
        assertEquals("王芳", note().extras.getString(Notification.EXTRA_TITLE));
        say("2005", "再问一下");
        assertEquals("周九", waitNote("再问一下").extras.getString(Notification.EXTRA_TITLE));
        waitText("[2条]再问一下");
        // Firing the notification's intent opens that sender's chat.
        note().contentIntent.send();
        chat("周九");
        assertTrue(d.texts().containsAll(Arrays.asList("你好", "再问一下")));
        // a looked-up contact (not one of the login's) takes an alias too
        d.click("img_btmore");
        d.click("ll_modify_name");
        d.type("edt_input_name", "周阿姨");
        d.click("img_btsubmit");
        d.waitToast("备注成功", 5000);
        d.click("img_btback");
        chat("周阿姨");
        d.click("img_btback");
        at(WorkBenchActivity.class);
        // a fixed conversation offers no delete; a patient's is deleted after asking twice
        longTap("lv_news", "张医生患者群");
        // A long press on the fixed group opens no dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        longTap("lv_news", "王芳");
        win("delete").performClick();
        d.step();
        // The delete item opens a confirm dialog, and only its positive button removes the
        // conversation.
        assertEquals("确定删除？", ((TextView) win("title")).getText().toString());
        win("positive").performClick();
        d.idle(3);
        assertFalse(d.texts().contains("王芳"));
        assertTrue(d.texts().contains("周九"));
    }

    @Test
    public void chatSendsTextWithEmojiLoadsHistoryCopiesAndDeletes() throws Exception {
        d.login("13800000001");
        // Twelve messages from one sender; the chat first shows 10 of them and a pull loads the
        // other 2.
        for (int i = 1; i <= 12; i++) say("2002", "消息" + i);
        waitText("[12条]消息12");
        tap("lv_news", "王芳");
        chat("王姨");
        ListView list = (ListView) d.view("date_list");
        assertEquals(10, list.getAdapter().getCount() - 2);
        pull(list);
        assertEquals(12, list.getAdapter().getCount() - 2);
        // nothing typed: the send key stays hidden and sends nothing
        d.type("content_msg", "");
        assertEquals(View.GONE, d.view("send").getVisibility());
        d.view("send").performClick();
        d.type("content_msg", "好的");
        clickText("表情");
        d.step();
        ViewGroup pager = (ViewGroup) d.view("vp_contains");
        // Clicks the first cell of every emoji grid page, which appends one "[微笑]" to the typed
        // text.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i) instanceof GridView) ((GridView) pager.getChildAt(i)).performItemClick(null, 0, 0);
        assertEquals("好的[微笑]", field("content_msg"));
        d.click("send");
        // the first message of the month shows the celebration, once
        at(SnowPlayActivity.class);
        d.click("btn_close");
        at(ChatMessageActivity.class);
        d.idle(5);
        TextView sent = (TextView) row("date_list", "好的[微笑]").findViewById(R.id.tv_chatcontent);
        // The emoji tag is drawn as one image span in the sent bubble.
        assertEquals(1, ((Spanned) sent.getText()).getSpans(0, sent.length(), ImageSpan.class).length);
        JSONArray got = inbox("2002");
        assertEquals(1, got.length());
        // The message's content field is itself a JSON string holding the text.
        assertEquals("好的[微笑]", new JSONObject(got.getJSONObject(0).getString("content")).getString("content"));
        longTap("date_list", "好的[微笑]");
        win("copy_all").performClick();
        assertEquals("好的[微笑]", ((ClipboardManager) d.app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        longTap("date_list", "好的[微笑]");
        win("delete").performClick();
        d.idle(3);
        // Deleting from the long-press menu removes the bubble from the chat.
        assertFalse(d.texts().contains("好的[微笑]"));
        d.type("content_msg", "再见");
        d.click("send");
        d.idle(10);
        assertTrue(d.current() instanceof ChatMessageActivity);
        assertTrue(d.texts().contains("再见"));
    }

    /** Scrolls the list to its top, pulls it down and lets go. */
    void pull(ListView list) {
        // Scrolls to the top first, then presses at y 10 and drags to y 400 before releasing.
        scroll(list, -1);
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 400, 0));
        d.idle(3);
    }

    void touch(View v, int action) {
        long t = android.os.SystemClock.uptimeMillis();
        // One event at (5, 5) with the current uptime as both down and event time.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
    }

    @Test
    public void chatFromContactSendsVoiceAndPictures() throws Exception {
        d.login("13800000001");
        for (int i = 1; i <= 10; i++) say("2001", "消息" + i);
        // Waits until the IM client's private history with 2001 holds all 10 messages.
        until("10 messages", () -> io.rong.imkit.RongIM.getInstance().getRongIMClient()
                .getHistoryMessages(io.rong.imlib.model.Conversation.ConversationType.PRIVATE, "2001", -1, 20).size() == 10);
        d.click("buttom_found");
        d.idle(5);
        tap("lv_doctors_patient", "王五");
        Activity chat = chat("王五");
        d.click("voice");
        View mic = d.view("voice_start");
        // If the test created /sdcard, the recorder's folders are removed innermost first, since a
        // folder must be empty to delete.
        boolean hadSd = new File("/sdcard").exists();
        try {
            // a press shorter than a second sends nothing; a longer one sends the recorder's file
            touch(mic, MotionEvent.ACTION_DOWN);
            touch(mic, MotionEvent.ACTION_UP);
            touch(mic, MotionEvent.ACTION_DOWN);
            // 1300 ms of holding gives a one-second recording, checked below as duration 1.
            Thread.sleep(1300);
            touch(mic, MotionEvent.ACTION_UP);
        } finally {
            if (!hadSd) for (String p : new String[] {"/sdcard/MyVoiceForder/Record", "/sdcard/MyVoiceForder", "/sdcard"}) new File(p).delete();
        }
        at(SnowPlayActivity.class).finish();
        at(ChatMessageActivity.class);
        JSONArray got = inbox("2001");
        assertEquals(1, got.length());
        assertEquals("RC:VcMsg", got.getJSONObject(0).getString("objectName"));
        JSONObject voice = new JSONObject(got.getJSONObject(0).getString("content"));
        assertEquals(1, voice.getInt("duration"));
        assertTrue(voice.getString("uri").matches("/sdcard/MyVoiceForder/Record/.+\\.amr"));
        ListView list = (ListView) d.view("date_list");
        // Scrolls to the end on each poll until the voice bubble's "1''" label shows.
        until("1''", () -> { scroll(list, 1); return d.texts().contains("1''"); });
        // a camera shot (written to the MediaStore row the app made) is sent; a gallery pick without a local file is refused
        Robolectric.setupContentProvider(Media.class, "media");
        File photo = new File(d.app.getFilesDir(), "photo.png");
        Media.photo = photo.getPath();
        try (OutputStream o = new FileOutputStream(photo)) {
            // Writes a 400×300 PNG to the path Media returns for row 100.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        d.click("add");
        clickText("拍照");
        // The camera result carries no data intent; the app reads the picture from the row it
        // inserted.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        got = inbox("2001");
        // Polls the inbox for up to ten seconds while stepping, since the upload finishes
        // asynchronously.
        for (long end = System.currentTimeMillis() + 10000; got.length() == 0 && System.currentTimeMillis() < end; got = inbox("2001")) d.step();
        assertEquals(1, got.length());
        JSONObject img = new JSONObject(got.getJSONObject(0).getString("content"));
        // extra holds two numbers separated by a slash.
        assertTrue(img.getString("extra").matches("\\d+/\\d+"));
        // the picture and its thumbnail go out as the URLs they are served at, not as the sender's cache file
        for (String key : new String[] {"imageUri", "thumbUri"})
            assertEquals(200, ((HttpURLConnection) new URL(img.getString(key)).openConnection()).getResponseCode());
        // the picture reloads the last 10; a pull then prepends the 2 older ones and keeps the one that was on top in view
        until("reload", () -> list.getAdapter().getCount() - 2 == 10);
        pull(list);
        assertEquals(12, list.getAdapter().getCount() - 2);
        // After prepending 2 older messages the list's first visible position is 3, keeping the
        // previous top row in view.
        assertEquals(3, list.getFirstVisiblePosition());
        clickText("图片");
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Row 7 resolves to a null path in Media, so the app refuses it and sends nothing.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        d.waitToast("本地无法找到该图片！", 3000);
        assertEquals(0, inbox("2001").length());
        // tapping the sent picture shows it
        scroll(list, 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(R.id.img_content);
            // Clicks every shown picture view after scrolling to the end.
            if (v != null && v.isShown()) v.performClick();
        }
        at(PhotoDetailActivity.class);
        // Steps up to 20 times for the picture to load into the view.
        for (int i = 0; i < 20 && ((ImageView) d.view("image")).getDrawable() == null; i++) d.step();
        assertNotNull(((ImageView) d.view("image")).getDrawable());
    }

    @Test
    public void groupChatMentionsMembersAndOpensPrivateChat() throws Exception {
        d.login("13800000001");
        // A raw text message from 2002 to group 5001.
        say("2002", "5001", "GROUP", "RC:TxtMsg", "{\"content\":\"大家好\"}");
        waitText("[1条]大家好");
        tap("lv_news", "张医生患者群");
        Activity group = chat("张医生患者群");
        waitText("王姨");
        // one's own avatar is not cached yet: a long press asks for it instead of crashing, then mentions
        d.type("content_msg", "收到");
        d.click("send");
        at(SnowPlayActivity.class).finish();
        at(ChatMessageActivity.class);
        waitText("收到");
        row("date_list", "收到").findViewById(R.id.iv_userhead).performLongClick();
        // The first long press on one's own avatar inserts nothing; after idling the avatar is
        // known and the second one inserts "@张医生".
        assertEquals("", field("content_msg"));
        d.idle(5);
        row("date_list", "收到").findViewById(R.id.iv_userhead).performLongClick();
        assertEquals("@张医生", field("content_msg"));
        d.type("content_msg", "");
        // "@" opens the member picker: backing out inserts nothing, a picked name is appended
        d.type("content_msg", "@");
        at(SearchFriendActivity.class);
        d.click("img_btback");
        at(ChatMessageActivity.class);
        assertEquals("@", field("content_msg"));
        d.type("content_msg", "好@");
        at(SearchFriendActivity.class);
        waitText("小王");
        tap("list", "小王");
        at(ChatMessageActivity.class);
        assertEquals("好@小王", field("content_msg"));
        d.click("send");
        d.idle(5);
        // Each listed member's newest inbox message is the group message addressed to 5001.
        for (String member : new String[] {"1002", "2001", "2002"}) {
            JSONArray a = inbox(member);
            JSONObject m = a.getJSONObject(a.length() - 1);
            assertEquals("5001", m.getString("to"));
            assertEquals("好@小王", new JSONObject(m.getString("content")).getString("content"));
        }
        d.click("img_btmore");
        at(GroupMemberActivity.class);
        waitText("群成员(4人)");
        assertTrue(d.texts().containsAll(Arrays.asList("张三", "李四", "王五", "王姨")));
        row("content", "王五").findViewById(R.id.image).performClick();
        at(GroupMemberDetailsActivity.class);
        assertEquals("王五", field("text_title"));
        d.click("send");
        chat("王五");
        // Opening a private chat from the member details finishes the group chat.
        assertTrue(group.isFinishing());
    }

    @Test
    public void contactDetailsSetAliasAndClearHistory() throws Exception {
        d.login("13800000001");
        say("1002", "今天门诊");
        waitText("[1条]今天门诊");
        tap("lv_news", "李四");
        chat("李四");
        waitText("今天门诊");
        // two messages fetched in one poll show once each
        say("1002", "一号床");
        say("1002", "二号床");
        // Waits past at least one poll so both messages arrive together.
        Thread.sleep(2500);
        d.idle(5);
        assertEquals(1, Collections.frequency(d.texts(), "一号床"));
        assertEquals(1, Collections.frequency(d.texts(), "二号床"));
        d.click("img_btmore");
        at(UserDetailsActivity.class);
        // only the back key leaves the details
        d.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(d.current().isFinishing());
        assertTrue(d.texts().containsAll(Arrays.asList("李四", "个管师")));
        assertEquals("女", field("sex"));
        d.click("ll_modify_name");
        at(ModifyNameActivity.class);
        assertEquals("李四", field("edt_input_name"));
        // Pairs of input and expected toast: blank, a disallowed character, and a 21-character
        // name.
        String[][] bad = {{" ", "请输入备注名"}, {"李四#1", "用户名只能包含：中文、英文和数字"}, {"abcdefghijklmnopqrstu", "备注名过长，请修改后再试"}};
        for (String[] b : bad) {
            d.type("edt_input_name", b[0]);
            d.click("img_btsubmit");
            d.waitToast(b[1], 3000);
        }
        d.type("edt_input_name", "李老师");
        d.click("img_btsubmit");
        d.waitToast("备注成功", 5000);
        at(UserDetailsActivity.class);
        assertEquals("李老师", field("text_title"));
        // The backend stores the alias keyed by owner 1001 and contact 1002.
        assertEquals("李老师", Driver.backend.alias("1001", "1002"));
        d.click("ll_clear");
        d.waitToast("已清空聊天记录", 3000);
        d.click("img_btback");
        chat("李老师");
        assertFalse(d.texts().contains("今天门诊"));
        // the details of a user the cache lacks clear that chat too
        d.start(new Intent(d.app, UserDetailsActivity.class).putExtra("id", "2999"));
        d.click("ll_clear");
        d.waitToast("已清空聊天记录", 3000);
    }

    void tapMessage(int n) {
        ListView list = (ListView) d.view("date_list");
        // Selects adapter position n, then finds the child at that position and clicks its
        // picture, or its rich-text part when no picture is shown.
        list.setSelection(n);
        d.step();
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) if (list.getPositionForView(list.getChildAt(i)) == n) row = list.getChildAt(i);
        View part = row.findViewById(R.id.img_content);
        (part.isShown() ? part : row.findViewById(R.id.rich_ll)).performClick();
        d.step();
    }

    @Test
    public void redEnvelopeCodesInChatOpenedFromWebPage() throws Exception {
        d.login("13800000001");
        // Four picture messages whose extra names a red-envelope code; RB8888 is sent twice so the
        // second tap finds it already claimed.
        for (String code : new String[] {"RB8888", "RB8888", "RB0000", "NOPE"})
            say("2001", "1001", "PRIVATE", "RC:ImgMsg", "{\"imageUri\":\"http://localhost/x.png\",\"extra\":\"file:///ruby/" + code + "\"}");
        say("2001", "1001", "PRIVATE", "RC:ImgTextMsg", "{\"title\":\"健康资讯\",\"content\":\"春季养肝\",\"extra\":\"http://localhost/news?\"}");
        waitNote("健康资讯");
        // the web pages' startChat action: an uncached user is refused, a contact opens the chat
        d.click("doc_number");
        CordovaActivity web = at(WebViewActivity.class);
        // Reads the Cordova activity's appView field by reflection to reach its plugin manager.
        java.lang.reflect.Field f = CordovaActivity.class.getDeclaredField("appView");
        f.setAccessible(true);
        org.apache.cordova.PluginManager plugins = ((CordovaWebView) f.get(web)).getPluginManager();
        // Arguments are service, action, callback id and a JSON array of user id and name.
        plugins.exec("AndroidPlugin", "startChat", "1", "[\"2005\",\"周九\"]");
        d.waitToast("获取用户信息失败，请稍后重试", 3000);
        plugins.exec("AndroidPlugin", "startChat", "2", "[\"2001\",\"王五\"]");
        chat("王五");
        // a stranger's message (sender not cached yet) while the chat is open stays out of it
        say("1003", "打扰了");
        // Waits until the stranger's lookup lands in DoctorApp.info, then checks the message was
        // not shown.
        until("lookup of 1003", () -> DoctorApp.info.containsKey("1003"));
        assertFalse(d.texts().contains("打扰了"));
        tapMessage(1);
        at(RubyWebViewActivity.class);
        assertTrue(d.texts().containsAll(Arrays.asList("红包领取成功", "红包码：RB8888")));
        d.click("img_btback");
        at(ChatMessageActivity.class);
        tapMessage(2);
        at(RubyWebViewActivity.class);
        assertTrue(d.texts().contains("该红包已领取"));
        d.click("img_btback");
        at(ChatMessageActivity.class);
        tapMessage(3);
        Activity result = at(WebViewActivity.class);
        assertEquals(47, result.getIntent().getIntExtra("index", 0));
        assertEquals("RB0000", result.getIntent().getStringExtra("code"));
        result.finish();
        at(ChatMessageActivity.class);
        tapMessage(4);
        d.waitToast("红包不存在", 5000);
        tapMessage(5);
        Activity link = at(WebViewActivity.class);
        assertEquals(241, link.getIntent().getIntExtra("index", 0));
        assertEquals("http://localhost/news?", link.getIntent().getStringExtra("uri"));
    }
}
