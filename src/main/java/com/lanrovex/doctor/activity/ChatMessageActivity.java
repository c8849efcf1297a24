/*
 * Runs a one-to-one or group chat screen on the RongIM client. Text, emoji, hold-to-talk voice and
 * camera or gallery images are sent through the client, and the list shown is then refilled from
 * the client's stored history. The chats list is the only model behind ChatMsgListAdapter.
 * NewsAsyncTask replaces it with the newest 10 messages, NewsAsyncSendTask appends newer ones
 * after each send or matching broadcast, and NewsRefreshAsyncTask prepends older ones on
 * pull-to-refresh. The conversation type and id chosen in onCreate key every client call, and taps
 * on voice, image and link rows come back through playVoiceListener.
 */
package com.lanrovex.doctor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.Constants;
import com.Util.UIUtils;
import com.Util.Utils;
import com.androidquery.AQuery;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.adapter.ChatMsgListAdapter;
import com.lanrovex.doctor.adapter.FaceAdapter;
import com.lanrovex.doctor.adapter.ViewPagerAdapter;
import com.lanrovex.doctor.utils.ChatEmoji;
import com.lanrovex.doctor.utils.FaceConversionUtil;
import com.model.UserIMInfo;
import com.network.EyishengAPI;
import com.network.HttpCaller;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.ui.view.CustomListView;
import com.lanrovex.doctor.view.SelectActionPopupWindow;
import com.lanrovex.doctor.view.SelectPicPopupWindow;
import com.gartenix.lib.util.NetUtil;
import com.gartenix.lib.util.ToastUtils;
import com.gartenix.lib.util.ValueStorage;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Expects an Intent whose extras hold a serializable UserIMInfo under "info", and optionally
 * "is_irrelevant" and "_position". onCreate reads that bundle directly, so the extras must be
 * present before any other method runs.
 */
@SuppressLint("HandlerLeak")
public class ChatMessageActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Assigned the running activity in onCreate and handed out by getInstance.
	 */
	private static ChatMessageActivity mInstance;
	/**
	 * The only action added to MessageReceiver's filter in init. Its broadcasts carry an "info"
	 * extra naming the conversation a message belongs to.
	 */
	private static final String messageAction = "com.lanrovex.doctor.IM.message";
	/**
	 * Checked by MessageReceiver to redraw the list without refetching messages.
	 */
	private static final String messageUpdateAction = "com.lanrovex.doctor.IM.message.update";
	private MessageReceiver messageReceiver;
	/**
	 * Shared with ChatMsgListAdapter. Older pages are inserted at the front and newer messages
	 * appended at the end. List positions in mCustomListView run one ahead of its indices, as the
	 * long-click and delete handlers show.
	 */
	private ArrayList<Message> chats;
	private ChatMsgListAdapter adapter;
	private CustomListView mCustomListView;
	private EditText mMessageContent;
	private LinearLayout mItemPanl;
	private TextView mVoiceButton, mVoiceStart, mAddView, mSendView;
	private AQuery aq;
	private UserIMInfo info;
	/**
	 * Target of every client call: the user id for type "1" or the group id for type "2". It stays
	 * "-1" for any other type.
	 */
	private String id = "-1";
	private String name = "";
	private String mPhoneNumber;
	private SelectPicPopupWindow popupWindow;
	private SelectActionPopupWindow window;
	private ImageView mImg_back;
	private ImageView aniView;
	/**
	 * Raised just before an image send, so that only the first onProgress callback runs
	 * displayGoldView and NewsAsyncSendTask.
	 */
	private boolean isSendImageMessage = false;
	private String gold = "";
	private String rubyCode = "";
	/**
	 * PRIVATE for type "1" and GROUP for type "2". Passed with id to every send and history call.
	 */
	private Conversation.ConversationType type;
	private Dialog dialog = null;
	/**
	 * List position received from the caller and handed back unchanged by onMyBackButtonClick.
	 */
	private int mInt_resultPosition;
	private String isShowGoldView;

	/**
	 * Milliseconds between the amplitude polls that mPollTask makes while recording.
	 */
	private static final int POLL_INTERVAL = 300;
	/**
	 * Directory for recorded .amr files. startVoice creates it when it is missing.
	 */
	private static final String PATH = "/sdcard/MyVoiceForder/Record/";
	private Handler mHandler = new Handler();
	private String mFileName = null;
	private MediaPlayer mPlayer = null;

	private MediaRecorder mRecorder = null;
	private Timer mTimer;
	/**
	 * Whole seconds recorded so far. mTimer raises it once per second after a first one-second
	 * delay. stopVoice sends only when it is at least 1, and its value becomes the voice message
	 * duration.
	 */
	private int mCount = 0;

	private String topMore = "";
	private LinearLayout rcChat_popup;
	private ImageView volume;
	private String copyContent;
	private int mLongPosition;
	/**
	 * Number of messages appended since the last full reload. NewsAsyncTask resets it, and
	 * NewsRefreshAsyncTask subtracts it before its scroll arithmetic.
	 */
	private int mSendCount;
	/**
	 * Direction of the voice row now playing: true for received rows, which use the _l drawables,
	 * and false for sent rows, which use the _r drawables.
	 */
	private boolean isComMessage = false;
	/**
	 * When true, sending, calling and opening records are refused with a toast. onCreate
	 * overwrites this starting value from the "is_irrelevant" extra, which defaults to false.
	 */
	private boolean isIrrelevant = true;
	private AnimationDrawable ad;
	private ViewPager vp_face;
	private View faceview;
	private List<FaceAdapter> faceAdapters;
	private List<List<ChatEmoji>> emojis;
	private ArrayList<ImageView> pointViews;
	private ArrayList<View> pageViews;
	private LinearLayout layout_point;
	/**
	 * Index into faceAdapters for the visible emoji page. It equals the pager position minus one,
	 * because pager page 0 is a blank spacer.
	 */
	private int current = 0;
	private LinearLayout voice_rcd_hint_rcding;
	/**
	 * Set after any send or matching broadcast. onPause then resets the conversation's unread
	 * count and stores it in DoctorApp.chats.
	 */
	private boolean isSendOrReceive = false;

	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The popup is dismissed before any branch runs, so every choice, including unknown
			// ids, closes it.
			popupWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_jubao:
				startReport();
				break;
			case R.id.btn_pick_bingli:
				startPatientCase();
				break;

			case R.id.btn_talk_patient:
				startTalkPatient();
				break;
			default:
				break;
			}
		}

	};

	private View.OnClickListener itemsMoreOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			window.dismiss();
			switch (v.getId()) {
			case R.id.copy_all:
				// Copies the text that the long-click handler saved in copyContent; only text rows
				// offer this action.
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(copyContent);
				break;

			case R.id.delete:
				// List position minus one gives the chats index, so a long press at position 3
				// deletes chats[2], first from the client store and then from the list.
				int[] messageId = { chats.get(mLongPosition - 1).getMessageId() };
				RongIM.getInstance().getRongIMClient().deleteMessages(messageId);
				chats.remove(mLongPosition - 1);
				if (adapter != null)
					adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Registers the listener that onItemClick notifies before it appends each emoji.
	 */
	public void setOnCorpusSelectedListener(OnCorpusSelectedListener listener) {
		mListener = listener;
	}

	private OnCorpusSelectedListener mListener;

	/**
	 * Callback pair for emoji picks. onCorpusSelected gets the chosen emoji; onCorpusDeleted is
	 * declared for delete taps.
	 */
	public interface OnCorpusSelectedListener {

		public void onCorpusSelected(ChatEmoji emoji);

		public void onCorpusDeleted();
	}

	/**
	 * Returns the activity that onCreate stored in mInstance. While the field is still null, it
	 * constructs one under a class-level lock.
	 */
	public static ChatMessageActivity getInstance() {
		if (mInstance == null) {
			synchronized (ChatMessageActivity.class) {
				if (mInstance == null) {
					mInstance = new ChatMessageActivity();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Configures the soft keyboard, reads the conversation from the extras, and then builds the
	 * views and emoji pager before the first history load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 自动隐藏键盘
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setContentView(R.layout.layout_chat_msg);
		mInstance = this;
		Bundle bundle = getIntent().getExtras();
		// The cast needs a UserIMInfo under "info". A missing bundle or entry fails here, or at
		// the first getType call below.
		info = (UserIMInfo) bundle.get("info");
		isIrrelevant = bundle.getBoolean("is_irrelevant", false);
		mInt_resultPosition = bundle.getInt("_position");

		// Type "1" is a private chat keyed by user id. The title prefers the alias to the real
		// name. For modelid "10" seen by a MASTER user, it also adds the doctor name: an empty
		// alias, real name A and doctor B give "A(B的患者)".
		if (info.getType().equals("1")) {
			id = info.getUserid();
			if (info.getModelid().equals("10")
					&& ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR) == Constants.USER_MODEL.MASTER) {
				if (info.getAlias().toString().equals("")) {
					name = info.getRealname() + "(" + info.getDoctorName()
							+ "的患者)";
				} else {
					name = info.getAlias() + "(" + info.getDoctorName()
							+ "的患者)";
				}
			} else {
				if (info.getAlias().toString().equals("")) {
					name = info.getRealname();
				} else {
					name = info.getAlias();
				}
			}
			type = Conversation.ConversationType.PRIVATE;
			topMore = info.getRemark();
		} else if (info.getType().equals("2")) {
			// Type "2" is a group chat keyed by group id. topMore becomes the member count
			// followed by 人, for example "12人".
			id = info.getGid();
			name = info.getName();
			type = Conversation.ConversationType.GROUP;
			topMore = info.getNum() + "人";
		}

		// The order matters. findView finds the views and starts emoji loading, init needs the
		// list view and type, Init_viewPager builds pages from emojis, Init_Point needs pageViews,
		// and Init_Data attaches both to the pager.
		findView();
		init();
		Init_viewPager();
		Init_Point();
		Init_Data();
	}

	/**
	 * Reports the resume to analytics. A full reload runs only while the app-wide
	 * DoctorApp.isCleanMessage flag is set.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (DoctorApp.isCleanMessage) {
			new NewsAsyncTask().execute(0);
		}
	}

	/**
	 * Looks up the widgets and wires the voice, input and title-bar handlers. If the shared emoji
	 * lists are still empty, it starts loading them.
	 */
	private void findView() {

		mCustomListView = (CustomListView) findViewById(R.id.date_list);
		mMessageContent = (EditText) findViewById(R.id.content_msg);
		mItemPanl = (LinearLayout) findViewById(R.id.item_panl);
		mVoiceButton = (TextView) findViewById(R.id.voice);
		mVoiceStart = (TextView) findViewById(R.id.voice_start);
		mAddView = (TextView) findViewById(R.id.add);
		mSendView = (TextView) findViewById(R.id.send);
		mVoiceButton.setOnClickListener(new onVoiceButtonClickListener());
		mVoiceStart
				.setOnTouchListener(new ChatMessageActivity.onVoiceButtonTouchListener());
		voice_rcd_hint_rcding = (LinearLayout) this
				.findViewById(R.id.voice_rcd_hint_rcding);
		rcChat_popup = (LinearLayout) this.findViewById(R.id.rcChat_popup);
		volume = (ImageView) this.findViewById(R.id.volume);
		faceview = findViewById(R.id.ll_facechoose);
		layout_point = (LinearLayout) findViewById(R.id.iv_image);
		vp_face = (ViewPager) findViewById(R.id.vp_contains);
		// Touching the input closes the emoji and extras panels. Returning false lets the EditText
		// still handle the touch and raise the keyboard.
		mMessageContent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (faceview.getVisibility() == View.VISIBLE) {
					faceview.setVisibility(View.GONE);
				}
				if (mItemPanl.getVisibility() == View.VISIBLE) {
					mItemPanl.setVisibility(View.GONE);
				}
				return false;
			}
		});

		mMessageContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

				// Text made only of whitespace counts as empty and keeps the add button showing
				// instead of send.
				if (!mMessageContent.getText().toString().trim().equals("")) {
					mAddView.setVisibility(View.GONE);
					mSendView.setVisibility(View.VISIBLE);
				} else {
					mAddView.setVisibility(View.VISIBLE);
					mSendView.setVisibility(View.GONE);
				}

				// A trailing "@" in a group chat opens member search with request 801, and
				// onActivityResult appends the chosen name. The check runs on every text change.
				if (mMessageContent.getText().toString().endsWith("@")
						&& info.getType().equals("2")) {
					Intent intent = new Intent();
					intent.setClass(ChatMessageActivity.this,
							SearchFriendActivity.class);
					intent.putExtra("gid", id);
					startActivityForResult(intent, 801);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

		aq = new AQuery(this);
		// AQuery binds these clicks by method name, so onMyBackButtonClick and onMyMoreButtonClick
		// must stay public and take a single View.
		aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");

		aq.id(R.id.text_title).text(name);

		aq.id(R.id.img_btmore).visibility(View.VISIBLE)
				.clicked(this, "onMyMoreButtonClick");

		// Emoji pages come from FaceConversionUtil's shared lists. When those are empty, loading
		// starts on a new thread, so Init_viewPager later in this onCreate sees only what was
		// already loaded.
		emojis = FaceConversionUtil.getInstace().emojiLists;
		if(emojis==null||emojis.size()<1){
			new Thread(new Runnable() { 
				@Override 
				public void run() { 
					FaceConversionUtil.getInstace().getFileText(getApplication()); 
				} 
			}).start(); 
		}

	}

	/**
	 * Toggles the emoji panel. When showing it, it also hides the soft keyboard, using the focused
	 * view's window token, so a view must hold focus.
	 */
	public void hideFaceView() {
		if (faceview.getVisibility() == View.VISIBLE) {
			faceview.setVisibility(View.GONE);
		} else {
			faceview.setVisibility(View.VISIBLE);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Builds the pager pages: a transparent spacer, one 7-column grid per emoji list, and a
	 * closing spacer. Three lists give five views. With no emojis loaded there is only the first
	 * spacer.
	 */
	private void Init_viewPager() {
		pageViews = new ArrayList<View>();
		View nullView1 = new View(this);
		nullView1.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView1);

		if (emojis != null&&emojis.size()>=1) {
			faceAdapters = new ArrayList<FaceAdapter>();
			for (int i = 0; i < emojis.size(); i++) {
				GridView view = new GridView(this);
				FaceAdapter adapter = new FaceAdapter(this, emojis.get(i));
				view.setAdapter(adapter);
				faceAdapters.add(adapter);
				// Every grid reports to this activity, so onItemClick relies on current to tell
				// which page's adapter was tapped.
				view.setOnItemClickListener(this);
				view.setNumColumns(7);
				view.setBackgroundColor(Color.TRANSPARENT);
				view.setHorizontalSpacing(1);
				view.setVerticalSpacing(1);
				view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				view.setCacheColorHint(0);
				view.setPadding(5, 0, 5, 0);
				view.setSelector(new ColorDrawable(Color.TRANSPARENT));
				view.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));
				view.setGravity(Gravity.CENTER);
				pageViews.add(view);
			}

			View nullView2 = new View(this);
			nullView2.setBackgroundColor(Color.TRANSPARENT);
			pageViews.add(nullView2);
		}
	}

	/**
	 * Adds one 8-pixel dot per page, with 10-pixel side margins. Dot 1 starts highlighted to match
	 * the pager's starting page.
	 */
	private void Init_Point() {

		pointViews = new ArrayList<ImageView>();
		ImageView imageView;
		for (int i = 0; i < pageViews.size(); i++) {
			imageView = new ImageView(this);
			imageView.setBackgroundResource(R.drawable.d1);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			layoutParams.width = 8;
			layoutParams.height = 8;
			layout_point.addView(imageView, layoutParams);
			// The dots for the two spacer pages are hidden, so with five pages only dots 1 to 3
			// show.
			if (i == 0 || i == pageViews.size() - 1) {
				imageView.setVisibility(View.GONE);
			}
			if (i == 1) {
				imageView.setBackgroundResource(R.drawable.d2);
			}
			pointViews.add(imageView);
		}
	}

	/**
	 * Attaches the pages to the pager, starts on the first emoji grid, and keeps the spacer pages
	 * from staying on screen.
	 */
	private void Init_Data() {

		vp_face.setAdapter(new ViewPagerAdapter(pageViews));

		// current stays 0 here because it indexes faceAdapters, which holds no spacer.
		vp_face.setCurrentItem(1);
		current = 0;
		vp_face.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// A spacer page is never left showing. Landing on page 0 moves to page 1, and
				// landing on the last page moves back one. With five pages, selecting 4 sets
				// current to 3 for a moment; the jump to page 3 then fires this handler again,
				// which sets current to 2.
				current = arg0 - 1;
				draw_Point(arg0);
				if (arg0 == pointViews.size() - 1 || arg0 == 0) {
					if (arg0 == 0) {
						vp_face.setCurrentItem(arg0 + 1);
						pointViews.get(1).setBackgroundResource(R.drawable.d2);
					} else {
						vp_face.setCurrentItem(arg0 - 1);
						pointViews.get(arg0 - 1).setBackgroundResource(
								R.drawable.d2);
					}
				}
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			public void onPageScrollStateChanged(int arg0) {

			}

		});
	}

	/**
	 * Highlights the dot at index and clears the rest, starting at 1, so the hidden first dot is
	 * never touched.
	 */
	public void draw_Point(int index) {
		for (int i = 1; i < pointViews.size(); i++) {
			if (index == i) {
				pointViews.get(i).setBackgroundResource(R.drawable.d2);
			} else {
				pointViews.get(i).setBackgroundResource(R.drawable.d1);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// current picks the page's adapter, and arg2 picks the cell within that page.
		ChatEmoji emoji = (ChatEmoji) faceAdapters.get(current).getItem(arg2);

		// Tapping the delete icon removes text before the caret as the next comment describes.
		// When a bracketed emoji is cut, the method returns before anything is appended.
		if (emoji.getId() == R.drawable.face_del_icon) {
			int selection = mMessageContent.getSelectionStart();
			String text = mMessageContent.getText().toString();
			// The delete icon removes the one character before the caret. When the caret is at the
			// end and the text ends with "]" and holds a "[", it instead cuts back to the last "[".
			if (selection > 0) {
				String tail = text.substring(selection - 1);
				if ("]".equals(tail) && text.lastIndexOf("[") >= 0) {
					int start = text.lastIndexOf("[");
					int end = selection;
					mMessageContent.getText().delete(start, end);
					return;
				}
				mMessageContent.getText().delete(selection - 1, selection);
			}
		}
		// An emoji that has a character is first passed to mListener, then appended as a span that
		// FaceConversionUtil builds from the drawable id and the character.
		if (!TextUtils.isEmpty(emoji.getCharacter())) {
			if (mListener != null)
				mListener.onCorpusSelected(emoji);
			SpannableString spannableString = FaceConversionUtil.getInstace()
					.addFace(ChatMessageActivity.this, emoji.getId(),
							emoji.getCharacter());
			mMessageContent.append(spannableString);
		}
	}

	/**
	 * Opens SnowPlayActivity only for doctor-model users who are online. It keys a stored flag by
	 * "mIsShowGoldView" plus the current time formatted by Utils.getFormatTimeWithoutDay, and sets
	 * the flag to "1" first, so later calls with the same key skip the screen.
	 */
	public void displayGoldView() {
		if (NetUtil.isNetworkAvailable(this)) {
			String time = Utils.getFormatTimeWithoutDay(System
					.currentTimeMillis());
			isShowGoldView = ValueStorage.getString("mIsShowGoldView" + time,
					"0");
			int modelid = ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR);
			if (modelid == Constants.USER_MODEL.DOCTOR && isShowGoldView.equals("0")) {
				ValueStorage.put("mIsShowGoldView" + time, "1");
				Intent intent = new Intent();
				intent.setClass(ChatMessageActivity.this,
						SnowPlayActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Starts a recording into a new UUID-named .amr file under PATH. It begins amplitude polling,
	 * shows the recording popup, restarts the seconds counter, and then prepares and starts the
	 * recorder.
	 */
	private void startVoice() {
		// Resets the player, which stops any voice message that is playing before the microphone
		// is taken.
		mPlayer.reset();
		mFileName = PATH + UUID.randomUUID().toString() + ".amr";
		String state = Environment.getExternalStorageState();
		// An unmounted card is only logged, and recording is still attempted.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Log.i("ChatMessageActivity",
					"SD Card is not mounted,It is  " + state + ".");
		}
		File directory = new File(mFileName).getParentFile();
		if (!directory.exists()) {
			if (!directory.mkdirs()) {
				Log.i("ChatMessageActivity", "Path to file could not be created");
			}
		}
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		rcChat_popup.setVisibility(View.VISIBLE);
		// A new Timer on every press. mCount goes to 1 only after a full second, so a tap shorter
		// than that records 0 seconds.
		mTimer = new Timer();
		mCount = 0;
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mCount++;
			}
		}, 1000, 1000);
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e1) {

			// If prepare or start throws, polling, the popup and the timer are undone, so the
			// screen returns to idle.
			mHandler.removeCallbacks(mPollTask);
			rcChat_popup.setVisibility(View.GONE);
			mTimer.cancel();

		}
	}

	/**
	 * Ends polling, the popup and the timer, then stops and frees the recorder; stop errors are
	 * only printed.
	 */
	private void stopVoice() {

		mHandler.removeCallbacks(mPollTask);
		rcChat_popup.setVisibility(View.GONE);
		mTimer.cancel();
		try {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Short holds are dropped. A 0.8-second hold leaves mCount at 0 and sends nothing, and a
		// 2.5-second hold sends with duration 2.
		if (mCount >= 1) {
			sendVoiceChatMessage();
		}
	}

	/**
	 * Sends the input as a text message when the network is up and the target is not blocked by
	 * isIrrelevant. displayGoldView runs only from the client's success callback.
	 */
	public void getUserIsHasGold() {

		if (NetUtil.isNetworkAvailable(this)) {

			if (isIrrelevant) {
				Toast.makeText(this, "不能给当前用户发消息！",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Read before the input is cleared below, since clearing also fires the TextWatcher
			// that swaps the buttons back.
			final String message = mMessageContent.getText().toString();
			if (RongIM.getInstance() != null) {
				try {
					RongIM.getInstance().getRongIMClient()
							.sendMessage(type, id, TextMessage.obtain(message),
									"", "", new RongIMClient.SendMessageCallback() {

										@Override
										public void onError(Integer arg0,
												RongIMClient.ErrorCode arg1) {
										}

										@Override
										public void onSuccess(Integer arg0) {
											displayGoldView();
										}
									});
					// Set right after the call returns, before its callback, so onPause updates
					// the conversation even if this send later fails.
					isSendOrReceive = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mMessageContent.setText("");
			// Counts one appended message for the scroll arithmetic in NewsRefreshAsyncTask.
			mSendCount++;

			// Created on the main thread, so the delayed task and its AsyncTask launch run on the
			// main looper. The 500 ms delay gives the client time before the newest messages are
			// read back.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					new NewsAsyncSendTask().execute(0);

				}
			}, 500);

		} else {
			Toast.makeText(this, "当前网络不可用！",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends the file at mFileName as a voice message lasting mCount seconds. It is refused without
	 * network or when isIrrelevant is set.
	 */
	public void sendVoiceChatMessage() {

		if (NetUtil.isNetworkAvailable(this)) {
			if (isIrrelevant) {
				Toast.makeText(this, "不能给当前用户发消息！",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// The client call runs on a new thread. The send counter and the 500 ms
			// NewsAsyncSendTask are scheduled here on the calling thread.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (RongIM.getInstance() != null) {
						try {
							RongIM.getInstance()
									.getRongIMClient()
									.sendMessage(
											type,
											id,
											VoiceMessage
													.obtain(Uri.parse(mFileName),
															mCount),
											"",
											"",
											new RongIMClient.SendMessageCallback() {
												@Override
												public void onError(
														Integer arg0,
														RongIMClient.ErrorCode arg1) {
												}

												@Override
												public void onSuccess(
														Integer arg0) {
													displayGoldView();
												}
											});
							isSendOrReceive = true;
						} catch (Exception e) {

						}
					}
				}
			});
			thread.start();
			mSendCount++;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					new NewsAsyncSendTask().execute(0);
				}
			}, 500);
		} else {
			Toast.makeText(this, "当前网络不可用！",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns info, which may carry an alias updated by request 888, together with its list
	 * position. onKeyDown also calls this, passing a null view.
	 */
	public void onMyBackButtonClick(View v) {
		Intent _it = new Intent();
		Bundle _bundle = new Bundle();
		_bundle.putSerializable("info", info);
		_bundle.putInt("_position", mInt_resultPosition);
		_it.putExtras(_bundle);
		// The caller gets back info and its list position.
		ChatMessageActivity.this.setResult(RESULT_OK, _it);
		UIUtils.closeActivity(this);
	}

	/**
	 * For a private chat, opens UserDetailsActivity with request 888, whose result updates the
	 * alias and title. For a group, opens the member list. Both paths first re-derive type and
	 * topMore from info.
	 */
	public void onMyMoreButtonClick(View v) {

		if (info.getType().equals("1")) {
			type = Conversation.ConversationType.PRIVATE;
			topMore = info.getRemark();
			Intent intent = new Intent();
			intent.setClass(ChatMessageActivity.this,
					UserDetailsActivity.class);
			intent.putExtra("id", id);
			intent.putExtra("is_irrelevant", isIrrelevant);
			startActivityForResult(intent, 888);
		} else if (info.getType().equals("2")) {
			type = Conversation.ConversationType.GROUP;
			topMore = info.getNum() + "人";
			id = info.getGid();
			name = info.getName();
			Bundle bundle = new Bundle();
			bundle.putString("gid", id);
			UIUtils.startActivity(ChatMessageActivity.this,
					GroupMemberActivity.class, bundle);
		}

	}

	/**
	 * Calls the DoctorApp.info entry for id, using its username as the phone number through
	 * ACTION_CALL, and that entry must exist. An empty or null username shows a toast instead.
	 */
	public void startTalkPatient() {
		if (isIrrelevant) {
			Toast.makeText(this, "不能给当前用户打电话！",
					Toast.LENGTH_SHORT).show();
			return;
		}
		UserIMInfo info = DoctorApp.info.get(id);
		mPhoneNumber = info.getUsername();
		if (mPhoneNumber != null && !mPhoneNumber.equals("")) {
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ mPhoneNumber));
			startActivity(intent);
		} else {
			Toast.makeText(this, "该患者的电话号码为空！",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens ReportActivity for the current target id. Unlike the other popup actions, it is not
	 * blocked by isIrrelevant.
	 */
	public void startReport() {
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		UIUtils.startActivity(ChatMessageActivity.this, ReportActivity.class,
				bundle);
	}

	/**
	 * Opens PatientCaseActivity for the current target id unless isIrrelevant is set.
	 */
	public void startPatientCase() {
		if (isIrrelevant) {
			Toast.makeText(this, "不能查看当前用户病历！",
					Toast.LENGTH_SHORT).show();
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("patientid", id);
		UIUtils.startActivity(ChatMessageActivity.this,
				PatientCaseActivity.class, bundle);
	}

	/**
	 * Registers MessageReceiver, creates the player, binds chats to the adapter, wires
	 * pull-to-refresh and long-press, and ends with a full reload. It must run after type and id
	 * are set and after findView has found the list view.
	 */
	public void init() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(messageAction);
		messageReceiver = new MessageReceiver();
		registerReceiver(messageReceiver, filter);

		mPlayer = new MediaPlayer();
		chats = new ArrayList<Message>();
		adapter = new ChatMsgListAdapter(this, chats, mCustomListView, type,
				new playVoiceListener());
		mCustomListView.setAdapter(adapter);
		mCustomListView
				.setOnRefreshListener(new CustomListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						new NewsRefreshAsyncTask().execute(0);
					}
				});

		mCustomListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@SuppressLint("NewApi")
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {

						// Horizontal popup offset: 200 for text messages and for received non-text
						// rows, and -150 for sent non-text rows.
						int xWidth = 10;
						boolean isCopy = false;
						boolean isComMsg = false;

						// Saved for itemsMoreOnClick, which maps it to a chats index by
						// subtracting one.
						mLongPosition = position;
						MessageContent messageContent = chats
								.get(mLongPosition - 1).getContent();
						isComMsg = chats.get(mLongPosition - 1)
								.getMessageDirection()
								.equals(Message.MessageDirection.RECEIVE);

						// Only text messages can be copied. Their content is kept in copyContent
						// for the copy action.
						if (messageContent instanceof TextMessage) {
							TextMessage textMessage = (TextMessage) messageContent;
							copyContent = textMessage.getContent();
							if (isComMsg) {
								xWidth = 200;
							} else {
								xWidth = 200;
							}
							isCopy = true;

						} else {
							if (isComMsg) {
								xWidth = 200;
							} else {
								xWidth = -150;
							}
						}

						window = new SelectActionPopupWindow(
								ChatMessageActivity.this, isCopy,
								itemsMoreOnClick);
						if (isCopy) {

							// A copyable row without a send-time view gets the popup 100 pixels
							// higher. A row with the time view uses just its height.
							if (view.findViewById(R.id.tv_sendtime) == null) {
								window.showAsDropDown(view, xWidth, -view
										.getHeight() - 100);
							} else {
								window.showAsDropDown(view, xWidth, -view
										.getHeight());
							}
						} else {
							window.showAsDropDown(view, xWidth, -view
									.getHeight() - 100);
						}
						return true;
					}
				});
		// Older history loads only through pull-to-refresh at the top; loading more at the bottom
		// is turned off.
		mCustomListView.setCanLoadMore(false);
		mPlayer.setOnCompletionListener(new mPlayerCompletionListener());
		new NewsAsyncTask().execute(0);
	}

	/**
	 * Fetches up to 10 messages older than chats[0] and inserts them at the front. When chats is
	 * empty, the get throws inside the try, the result becomes null, and only the selection and
	 * refresh completion run.
	 */
	private class NewsRefreshAsyncTask extends
			AsyncTask<Integer, Integer, List<Message>> {
		List<Message> recentChats = new ArrayList<Message>();

		@Override
		protected List<Message> doInBackground(Integer... params) {
			if (RongIM.getInstance() != null) {
				try {
					recentChats = RongIM
							.getInstance()
							.getRongIMClient()
							.getHistoryMessages(type, id,
									chats.get(0).getMessageId(), 10);
				} catch (Exception e) {
					recentChats = null;
				}
			}
			return recentChats;
		}

		@Override
		protected void onPostExecute(final List<Message> result) {
			super.onPostExecute(result);
			// Prepending keeps the relative order of the existing rows, and the newly loaded page
			// lands above them.
			if (result != null) {
				chats.addAll(0, result);
				adapter.notifyDataSetChanged();
			}
			mCustomListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (result != null && result.size() >= 1) {
						// Takes the number of messages that came from history, chats.size() minus
						// mSendCount, modulo 10. For example, 20 gives 0 and selects position 11,
						// while 17 gives 7 and selects 8. An empty or failed fetch selects
						// position 1.
						if ((chats.size() - mSendCount) % 10 == 0) {
							mCustomListView.setSelection(11);
						} else {
							mCustomListView
									.setSelection((chats.size() - mSendCount)
											% 10 + 1);
						}
					} else {
						mCustomListView.setSelection(1);
					}
					// Called after the selection, so the header closes with the list already
					// positioned.
					mCustomListView.onRefreshComplete();
				}
			}, 0);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Appends the conversation's newest messages that come after the last one in chats; it runs
	 * after each send and each matching broadcast.
	 */
	private class NewsAsyncSendTask extends AsyncTask<Integer, Integer, Integer> {
		List<Message> sendChats = new ArrayList<Message>();

		@Override
		protected Integer doInBackground(Integer... params) {
			int result = -1;
			if (RongIM.getInstance() != null) {
				try {
					// Reads the 10 newest messages. Any failure gives null and result -1, which
					// leaves chats unchanged.
					sendChats = RongIM.getInstance().getRongIMClient()
							.getHistoryMessages(type, id, -1, 10);
				} catch (Exception e) {
					sendChats = null;
				}
			}
			if (sendChats != null && sendChats.size() > 0) {
				result = 1;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 1) {
				// Appends only messages whose id is above the last shown one, so refetching the
				// same 10 adds no duplicates. With an empty list, last is -1.
				int last = chats.isEmpty() ? -1 : chats.get(chats.size() - 1).getMessageId();
				for (Message m : sendChats) {
					if (m.getMessageId() > last) {
						chats.add(m);
					}
				}
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Full reload: replaces chats with the 10 newest messages, or empties it when none come back,
	 * and resets mSendCount.
	 */
	private class NewsAsyncTask extends AsyncTask<Integer, Integer, Integer> {
		List<Message> recentChats = new ArrayList<Message>();

		@Override
		protected Integer doInBackground(Integer... params) {
			int result = -1;
			// Passes -1 as the anchor, the same call NewsAsyncSendTask uses, to get the newest
			// page.
			if (RongIM.getInstance() != null) {
				recentChats = RongIM.getInstance().getRongIMClient()
						.getHistoryMessages(type, id, -1, 10);
			}
			if (recentChats != null && recentChats.size() > 0) {
				result = 1;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Reset because the list now holds only fetched messages, which restores the scroll
			// arithmetic's baseline.
			mSendCount = 0;
			if (result == 1) {
				chats.clear();
				chats.addAll(recentChats);
				adapter.notifyDataSetChanged();
			} else {
				chats.clear();
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Hold to talk: pressing down starts recording, lifting stops and sends, and a cancel stops
	 * without sending.
	 */
	class onVoiceButtonTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startVoice();
				break;
			case MotionEvent.ACTION_UP:
				stopVoice();
				break;
			// Same teardown as stopVoice, but without the send, for example when a parent view
			// takes over the gesture.
			case MotionEvent.ACTION_CANCEL:
				mHandler.removeCallbacks(mPollTask);
				rcChat_popup.setVisibility(View.GONE);
				mTimer.cancel();

				try {

					mRecorder.stop();
					mRecorder.release();
					mRecorder = null;
				} catch (Exception e) {
					e.printStackTrace();

				}
				break;
			}
			// Returning false leaves the button's own touch handling in place.
			return false;
		}
	}

	/**
	 * Switches between typing and hold-to-talk. Entering voice mode also closes both panels and
	 * hides the keyboard, which needs a focused view.
	 */
	class onVoiceButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			if (mMessageContent.getVisibility() == View.VISIBLE) {
				mVoiceButton
						.setBackgroundResource(R.drawable.bt_my_input_background);
				mVoiceStart.setVisibility(View.VISIBLE);
				mMessageContent.setVisibility(View.GONE);
				if (faceview.getVisibility() == View.VISIBLE) {
					faceview.setVisibility(View.GONE);
				}

				if (mItemPanl.getVisibility() == View.VISIBLE) {
					mItemPanl.setVisibility(View.GONE);
				}

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				mVoiceButton
						.setBackgroundResource(R.drawable.bt_my_voice_background);
				mVoiceStart.setVisibility(View.GONE);
				mMessageContent.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Opens RubyWebViewActivity with the server code and the rubyCode saved from the last tapped
	 * file link.
	 */
	public void startActivityHere(String code) {
		Bundle bundle = new Bundle();
		bundle.putString("code", code);
		bundle.putString("rubyCode", rubyCode);
		UIUtils.startActivity(ChatMessageActivity.this,
				RubyWebViewActivity.class, bundle);
	}

	/**
	 * Toggles the emoji panel through hideFaceView and closes the extras panel. In voice mode it
	 * also switches back to the text input.
	 */
	public void onMyExceptionalButtonClick(View v) {
		hideFaceView();
		if (mItemPanl.getVisibility() == View.VISIBLE) {
			mItemPanl.setVisibility(View.GONE);
		}
		if (mVoiceStart.getVisibility() == View.VISIBLE) {
			mVoiceStart.setVisibility(View.GONE);
			mMessageContent.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Empty text does nothing. Whitespace-only text still passes this check, although the send
	 * button is hidden for it.
	 */
	public void onMySendButtonClick(View v) {
		if (mMessageContent.getText() == null
				|| TextUtils.isEmpty(mMessageContent.getText().toString())) {
		} else {
			getUserIsHasGold();
		}
	}

	/**
	 * Toggles the extras panel, hiding the keyboard when it opens, and always closes the emoji
	 * panel.
	 */
	public void onMyAddButtonClick(View v) {

		if (mItemPanl.getVisibility() == View.VISIBLE) {
			mItemPanl.setVisibility(View.GONE);
		} else {
			mItemPanl.setVisibility(View.VISIBLE);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		if (faceview.getVisibility() == View.VISIBLE) {
			faceview.setVisibility(View.GONE);
		}

	}

	public void onMyCarmerButtonClick(View v) {
		startCamera();
	}

	public void onMyPhotoButtonClick(View v) {
		startPhoto();
	}

	/**
	 * MediaStore row created by startCamera. getPicOriginaPath falls back to it when the camera
	 * result has no data URI, which is common once EXTRA_OUTPUT is given.
	 */
	Uri photoUri = null;

	/**
	 * Inserts an image row titled with the current time in the yyyy_MM_dd_HH_mm_ss pattern and
	 * asks the camera to write into it. The result returns with request 800.
	 */
	private void startCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		SimpleDateFormat timeStampFormat = new SimpleDateFormat(
				"yyyy_MM_dd_HH_mm_ss");
		String filename = timeStampFormat.format(new Date());
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, filename);
		photoUri = this.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(intent, 800);
	}

	/**
	 * Lets the user pick any image type from a content provider; the result returns with request
	 * 900.
	 */
	private void startPhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, 900);
	}

	/**
	 * Requests 800 and 900 both go to getPicOriginaPath. Request 801 appends the picked member
	 * name, and request 888 applies a new alias. Results other than RESULT_OK are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (800 == requestCode
				&& resultCode == Activity.RESULT_OK) {

			getPicOriginaPath(data);

		} else if (900 == requestCode
				&& resultCode == Activity.RESULT_OK) {

			getPicOriginaPath(data);

		} else if (801 == requestCode
				&& resultCode == Activity.RESULT_OK) {

			// Appends to the existing text, so the typed "@" stays in front of the name. The caret
			// then moves to the end.
			String nickName = data.getExtras().getString("name");
			mMessageContent.setText(mMessageContent.getText() + nickName);
			int length = mMessageContent.getText().toString().length();
			mMessageContent.setSelection(length);

		} else if (888 == requestCode
				&& resultCode == Activity.RESULT_OK) {

			String title = data.getExtras().getString("name");
			info.setAlias(title);

			aq = new AQuery(this);
			// Rebuilds the title with the same alias and doctor-name rules as onCreate. The name
			// field is left as it was, and groups get no update.
			if (info.getType().equals("1")) {
				id = info.getUserid();
				if (info.getModelid().equals("10")
						&& ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR) == Constants.USER_MODEL.MASTER) {
					if (info.getAlias().toString().equals("")) {
						aq.id(R.id.text_title).text(
								info.getRealname() + "(" + info.getDoctorName()
										+ "的患者)");
					} else {
						aq.id(R.id.text_title).text(
								info.getAlias() + "(" + info.getDoctorName()
										+ "的患者)");
					}
				} else {
					if (info.getAlias().toString().equals("")) {
						aq.id(R.id.text_title).text(info.getRealname());
					} else {
						aq.id(R.id.text_title).text(info.getAlias());
					}
				}

				type = Conversation.ConversationType.PRIVATE;
				topMore = info.getRemark();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Resolves the picked or captured image to a file path through MediaStore's DATA column, then
	 * sends it on a background thread. The data URI is used when present, otherwise photoUri.
	 * Every send rewrites the same source.jpg and thumb.jpg in the cache directory.
	 */
	public void getPicOriginaPath(Intent data) {
		Uri originalUri = null;
		try {

			// The whole body sits in a try, so any failure on the main thread, such as a null
			// cursor, ends in the image-not-found toast below.
			if (NetUtil.isNetworkAvailable(this)) {
				if (isIrrelevant) {
					Toast.makeText(this, "不能给当前用户发消息！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// If this branch runs, originalUri is set, so the photoUri branch below is
				// skipped.
				if (data != null && data.getData() != null) {
					originalUri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(originalUri, proj, null, null,
							null);

					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					final String path = cursor.getString(column_index);
					if (path == null) {
						Toast.makeText(this, "本地无法找到该图片！",
								Toast.LENGTH_SHORT).show();
						return;
					}
					// Decoding, writing files and sending all happen off the main thread. The send
					// counter below is raised before this thread finishes.
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {

							try {

								File imageFileSource = new File(getCacheDir(),
										"source.jpg");
								File imageFileThumb = new File(getCacheDir(),
										"thumb.jpg");

								BitmapFactory.Options o2;
								BitmapFactory.Options o3;
								int sampleSize = 1;
								Bitmap bmpThumb = null;

								try {

									o2 = new BitmapFactory.Options();
									o2.inJustDecodeBounds = true;
									BitmapFactory.decodeFile(path, o2);
									// Decodes only the bounds first, then picks a sample size that
									// keeps the decoded image at or below 819200 pixels. See
									// computeSampleSize.
									sampleSize = computeSampleSize(o2, -1,
											819200);

									o3 = new BitmapFactory.Options();
									o3.inJustDecodeBounds = false;
									o3.inInputShareable = true;
									o3.inPurgeable = true;
									o3.inSampleSize = sampleSize;
									o3.inTempStorage = new byte[16384];
									Bitmap bmpSource = BitmapFactory
											.decodeFile(path, o3);
									// Replaces an existing cache entry keyed by the source file's
									// URL with the newly decoded bitmap. When no entry exists,
									// nothing is added.
									if (HttpCaller.list
											.containsKey("file://"
													+ imageFileSource
															.getAbsoluteFile())) {
										HttpCaller.list
												.remove("file://"
														+ imageFileSource
																.getAbsoluteFile());
										HttpCaller.list
												.put("file://"
														+ imageFileSource
																.getAbsoluteFile(),
														bmpSource);
									}
									imageFileSource.createNewFile();
									FileOutputStream fosSource = new FileOutputStream(
											imageFileSource);
									bmpSource
											.compress(
													Bitmap.CompressFormat.JPEG,
													100, fosSource);
									fosSource.close();

									// Fits the image inside 160 by 160 while keeping its aspect
									// ratio. A 1200 by 900 source scales by 160/1200 to 160 by
									// 120, and the extra becomes "160/120".
									Matrix m = new Matrix();
									m.setRectToRect(
											new RectF(0, 0, bmpSource
													.getWidth(), bmpSource
													.getHeight()), new RectF(0,
													0, 160, 160),
											Matrix.ScaleToFit.CENTER);
									bmpThumb = Bitmap.createBitmap(bmpSource, 0,
											0, bmpSource.getWidth(),
											bmpSource.getHeight(), m, true);

									imageFileThumb.createNewFile();
									FileOutputStream fosThumb = new FileOutputStream(
											imageFileThumb);
									bmpThumb.compress(Bitmap.CompressFormat.JPEG,
											100, fosThumb);
									fosThumb.close();
								} catch (IOException e) {
									// After an IOException, bmpThumb may still be null. The
									// getWidth call below then throws, and the outer catch drops
									// the send.
									e.printStackTrace();
								}

								ImageMessage imgMsg = ImageMessage.obtain(
										Uri.fromFile(imageFileThumb),
										Uri.fromFile(imageFileSource));
								imgMsg.setExtra(bmpThumb.getWidth() + "/"
										+ bmpThumb.getHeight());

								isSendImageMessage = true;
								RongIM.getInstance()
										.getRongIMClient()
										.sendImageMessage(
												type,
												id,
												imgMsg,
												"",
												"",
												new RongIMClient.SendImageMessageCallback() {
													@Override
													public void onAttached(
															Message message) {
													}

													@Override
													public void onError(
															Message message,
															RongIMClient.ErrorCode code) {
														// Both end states reload the whole list, so the
														// image row shows its final status.
														new NewsAsyncTask()
																.execute(0);
													}

													@Override
													public void onSuccess(
															final Message message) {
														new NewsAsyncTask()
																.execute(0);
													}

													@Override
													public void onProgress(
															Message arg0,
															int arg1) {
														// Only the first progress callback acts, because it
														// lowers the flag. Later ones are ignored.
														if (isSendImageMessage) {
															displayGoldView();
															new NewsAsyncSendTask()
																	.execute(0);
															isSendImageMessage=false;
														}
													}
												});
								isSendOrReceive = true;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					thread.start();
					// Counted as soon as the thread starts, before the image is stored.
					mSendCount++;
				}

				// Reached only when the result carried no data URI, which uses the row that
				// startCamera inserted. This copy also checks for a RongIM instance before
				// building the files.
				if (originalUri == null && photoUri != null) {
					originalUri = photoUri;
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(originalUri, proj, null, null,
							null);

					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					final String path = cursor.getString(column_index);
					if (path == null) {
						Toast.makeText(this, "本地无法找到该图片！",
								Toast.LENGTH_SHORT).show();
						return;
					}
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							RongIM instance = RongIM.getInstance();
							try {
								if (instance != null) {
									File imageFileSource = new File(getCacheDir(),
											"source.jpg");
									File imageFileThumb = new File(getCacheDir(),
											"thumb.jpg");

									BitmapFactory.Options o2;
									BitmapFactory.Options o3;
									int sampleSize = 1;
									Bitmap bmpThumb = null;

									try {

										o2 = new BitmapFactory.Options();
										o2.inJustDecodeBounds = true;
										BitmapFactory.decodeFile(path, o2);
										sampleSize = computeSampleSize(o2, -1,
												819200);

										o3 = new BitmapFactory.Options();
										o3.inJustDecodeBounds = false;
										o3.inInputShareable = true;
										o3.inPurgeable = true;
										o3.inSampleSize = sampleSize;
										o3.inTempStorage = new byte[16384];
										Bitmap bmpSource = BitmapFactory
												.decodeFile(path, o3);
										if (HttpCaller.list
												.containsKey("file://"
														+ imageFileSource
																.getAbsoluteFile())) {
											HttpCaller.list
													.remove("file://"
															+ imageFileSource
																	.getAbsoluteFile());
											HttpCaller.list
													.put("file://"
															+ imageFileSource
																	.getAbsoluteFile(),
															bmpSource);
										}
										imageFileSource.createNewFile();
										FileOutputStream fosSource = new FileOutputStream(
												imageFileSource);
										bmpSource
												.compress(
														Bitmap.CompressFormat.JPEG,
														100, fosSource);
										fosSource.close();

										Matrix m = new Matrix();
										m.setRectToRect(new RectF(0, 0, bmpSource
												.getWidth(), bmpSource
												.getHeight()), new RectF(0, 0,
												160, 160), Matrix.ScaleToFit.CENTER);
										bmpThumb = Bitmap.createBitmap(bmpSource,
												0, 0, bmpSource.getWidth(),
												bmpSource.getHeight(), m, true);

										imageFileThumb.createNewFile();
										FileOutputStream fosThumb = new FileOutputStream(
												imageFileThumb);
										bmpThumb.compress(
												Bitmap.CompressFormat.JPEG, 100,
												fosThumb);
										fosThumb.close();
									} catch (IOException e) {
										e.printStackTrace();
									}

									ImageMessage imgMsg = ImageMessage.obtain(
											Uri.fromFile(imageFileThumb),
											Uri.fromFile(imageFileSource));
									imgMsg.setExtra(bmpThumb.getWidth() + "/"
											+ bmpThumb.getHeight());

									isSendImageMessage = true;
									RongIM.getInstance()
											.getRongIMClient()
											.sendImageMessage(
													type,
													id,
													imgMsg,
													"",
													"",
													new RongIMClient.SendImageMessageCallback() {
														@Override
														public void onAttached(
																Message message) {
														}

														@Override
														public void onError(
																Message message,
																RongIMClient.ErrorCode code) {
															new NewsAsyncTask()
																	.execute(0);
														}

														@Override
														public void onSuccess(
																final Message message) {
															new NewsAsyncTask()
																	.execute(0);
														}

														@Override
														public void onProgress(
																Message arg0,
																int arg1) {
															if (isSendImageMessage) {
																displayGoldView();
																new NewsAsyncSendTask()
																		.execute(0);
																isSendImageMessage = false;
															}

														}
													});
									isSendOrReceive = true;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					thread.start();
					mSendCount++;
				}
			} else {
				// Without network nothing is sent, whether the image came from the gallery or the
				// camera.
				Toast.makeText(this, "当前网络不可用！",
						Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e1) {
			// Any failure on this thread, such as a missing cursor or column, is reported as a
			// missing image.
			Toast.makeText(this, "本地无法找到该图片！",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A broadcast whose "info" names this conversation, by user id for type "1" or by group id
	 * otherwise, counts as one appended message and triggers NewsAsyncSendTask. The broadcast must
	 * carry extras, or reading them throws.
	 */
	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			UserIMInfo msgInfo = (UserIMInfo) intent.getExtras().getSerializable(
					"info");
			if (action.equals(messageAction) && msgInfo != null
					&& (msgInfo.getType().equals("1") ? msgInfo.getUserid()
							: msgInfo.getGid()).equals(id)) {
				mSendCount++;
				isSendOrReceive = true;
				new NewsAsyncSendTask().execute(0);
			} else {
				// The update action only redraws the current rows. It falls back to a full reload
				// when the adapter is missing.
				if (action.equals(messageUpdateAction)) {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} else {
						new NewsAsyncTask().execute(0);
					}
				}
			}
		}
	}

	/**
	 * When playback ends, returns the playing row to its static frame on the side chosen by
	 * isComMessage.
	 */
	class mPlayerCompletionListener implements MediaPlayer.OnCompletionListener {

		@Override
		public void onCompletion(MediaPlayer arg0) {
			if (aniView != null) {
				if (isComMessage) {
					aniView.setBackgroundResource(R.drawable.audio3_l);
				} else {
					aniView.setBackgroundResource(R.drawable.audio3_r);
				}
			}
		}
	}

	/**
	 * Callbacks from ChatMsgListAdapter for voice taps, image and link taps, and @-mentions.
	 */
	class playVoiceListener implements
			ChatMsgListAdapter.playVoiceMessageListener {

		@Override
		public void playVoice(Uri uri, ImageView view, boolean isComMsg) {
			if (uri == null) {
				return;
			} else {
				// Returns the previously animating row to its static frame first. Its side comes
				// from the old isComMessage, so this runs before the field is overwritten.
				if (aniView != null) {
					if (isComMessage) {
						aniView.setBackgroundResource(R.drawable.audio3_l);
					} else {
						aniView.setBackgroundResource(R.drawable.audio3_r);
					}
				}
				aniView = view;
				isComMessage = isComMsg;
				try {
					mPlayer.reset();
					mPlayer.setDataSource(ChatMessageActivity.this, uri);
					mPlayer.prepare();
					mPlayer.start();
					if (isComMessage) {
						aniView.setBackgroundResource(R.drawable.audio_list_l);
					} else {
						aniView.setBackgroundResource(R.drawable.audio_list_r);
					}
					// The list drawables must be AnimationDrawables, or this cast throws.
					ad = (AnimationDrawable) aniView.getBackground();
					ad.start();

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Chooses by prefix. "http" opens WebViewActivity with index 241. "display" drops its
		 * first 7 characters, so "display/sdcard/a.jpg" gives "/sdcard/a.jpg". "file" starts the
		 * getRuby lookup. Any other prefix does nothing.
		 */
		@Override
		public void displayImage(String photouri) {
			if (photouri.startsWith("http")) {
				Intent intent = new Intent();
				intent.setClass(ChatMessageActivity.this, WebViewActivity.class);
				intent.putExtra("index", 241);
				intent.putExtra("uri", photouri);
				startActivity(intent);
			} else if (photouri.startsWith("display")) {
				if (adapter != null) {
					adapter.onPause();
					adapter.onDestroy();
				}
				Intent intent = new Intent();
				intent.setClass(ChatMessageActivity.this,
						PhotoDetailActivity.class);
				// The adapter is paused and destroyed before the viewer opens.
				intent.putExtra("photoUri", photouri.substring(7));
				startActivity(intent);
			} else if (photouri.startsWith("file")) {
				rubyCode = photouri.substring(photouri.lastIndexOf("/") + 1);
				Log.e("222", rubyCode);
				EyishengAPI.getRuby(
						ValueStorage.getString("user_id", ""),
						ValueStorage.getString("user_name"), rubyCode,
						meRubyHandler);
				if (dialog != null) {
					dialog.dismiss();
				}
				dialog = ToastUtils.showToastDialogNoClose(
						ChatMessageActivity.this, "正在获取红包...", ToastUtils.TOAST_LOADING, true);
			}
		}

		/**
		 * The same "http" and "file" handling as displayImage, without the "display" case.
		 */
		@Override
		public void displayRichView(String uri) {
			if (uri.startsWith("http")) {
				Intent intent = new Intent();
				intent.setClass(ChatMessageActivity.this, WebViewActivity.class);
				intent.putExtra("index", 241);
				intent.putExtra("uri", uri);
				startActivity(intent);
			} else if (uri.startsWith("file")) {
				rubyCode = uri.substring(uri.lastIndexOf("/") + 1);
				Log.e("222", rubyCode);
				EyishengAPI.getRuby(
						ValueStorage.getString("user_id", ""),
						ValueStorage.getString("user_name"), rubyCode,
						meRubyHandler);
				if (dialog != null) {
					dialog.dismiss();
				}
				dialog = ToastUtils.showToastDialogNoClose(
						ChatMessageActivity.this, "正在获取红包...", ToastUtils.TOAST_LOADING, true);
			}
		}

		/**
		 * Appends the nickname, moves the caret to the end, and makes the input focusable so
		 * typing can continue.
		 */
		@Override
		public void atOtherText(String nickName, boolean isIcon) {
			mMessageContent.setText(mMessageContent.getText() + nickName);
			int length = mMessageContent.getText().toString().length();
			mMessageContent.setSelection(length);
			mMessageContent.setFocusable(true);
			mMessageContent.setFocusableInTouchMode(true);
			mMessageContent.performClick();
		}
	}

	/**
	 * Re-posts itself every POLL_INTERVAL ms. startVoice posts it, and stopVoice or a cancel
	 * removes it; otherwise it keeps running.
	 */
	private Runnable mPollTask = new Runnable() {
		public void run() {
			double amp = getAmplitude();
			updateDisplay(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);

		}
	};

	/**
	 * Handles the getRuby reply. The loading dialog is closed whenever the response has a "code"
	 * field, and also on any parse error or failure.
	 */
	JsonHttpResponseHandler meRubyHandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				if (response.has("code")) {
					if (dialog != null) {
						dialog.dismiss();
					}

					// Codes "-1", "400035", "400005" and "400001" show the server's "data" text.
					// "400031" and "0" open RubyWebViewActivity, "400032" opens WebViewActivity
					// with index 47 and rubyCode, and any other code does nothing.
					if (response.getString("code").equals("-1")
							|| response.getString("code").equals("400035")
							|| response.getString("code").equals("400005")
							|| response.getString("code").equals("400001")) {
						Toast.makeText(ChatMessageActivity.this,
								response.getString("data"), Toast.LENGTH_SHORT)
								.show();
					} else if (response.getString("code").equals("400031")) {
						startActivityHere("400031");
					} else if (response.getString("code").equals("400032")) {
						Intent intent = new Intent();
						intent.setClass(ChatMessageActivity.this,
								WebViewActivity.class);
						intent.putExtra("index", 47);
						intent.putExtra("code", rubyCode);
						startActivity(intent);
					} else if (response.getString("code").equals("0")) {
						startActivityHere("0");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}

		// Both failure overloads show the same toast and close the dialog.
		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			Toast.makeText(ChatMessageActivity.this, "红包获取失败",
					Toast.LENGTH_SHORT).show();
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			Toast.makeText(ChatMessageActivity.this, "红包获取失败",
					Toast.LENGTH_SHORT).show();
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Unregisters the receiver registered in init and releases the player. Both calls assume that
	 * init has run.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(messageReceiver);
		if (mPlayer.isPlaying()) {
			mPlayer.stop();
		}
		mPlayer.release();
		if (adapter != null) {
			adapter.onDestroy();
		}
	}

	/**
	 * Pauses analytics and the adapter. Only after a send or receive, a background thread sets the
	 * conversation's unread count to 0 and stores it in DoctorApp.chats.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (isSendOrReceive) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Conversation conversation = RongIM.getInstance()
							.getRongIMClient()
							.getConversation(type, id);
					if (conversation != null) {
						conversation.setUnreadMessageCount(0);
						if (DoctorApp.chats != null) {
							boolean isContain = false;
							// Replaces every entry with the same target id. When none matches, the
							// conversation is inserted at the front.
							for (int i = 0; i < DoctorApp.chats.size(); i++) {
								if (DoctorApp.chats.get(i).getTargetId()
										.equals(id)) {
									DoctorApp.chats.set(i, conversation);
									isContain = true;
								}
							}
							if (!isContain) {
								DoctorApp.chats.add(0, conversation);
							}
						}
					}
				}
			});
			thread.start();
		}
		if (adapter != null) { 
			adapter.onPause();
			}
	}

	/**
	 * Scales the recorder's peak amplitude since the last call into display steps. For example,
	 * 6500 gives 5.0. Without a recorder it returns 0.
	 */
	public double getAmplitude() {
		if (mRecorder != null) {
			return (mRecorder.getMaxAmplitude() / 1300.0);
		} else {
			return 0;

		}
	}

	/**
	 * Truncates the level to an int. Levels 0 to 13 show amp1 to amp14, and 14 or more show amp15.
	 * For example, 5.0 shows amp6.
	 */
	private void updateDisplay(double signalEMA) {
		switch ((int) signalEMA) {
		case 0:
			volume.setImageResource(R.drawable.amp1);
			break;
		case 1:
			volume.setImageResource(R.drawable.amp2);
			break;
		case 2:
			volume.setImageResource(R.drawable.amp3);
			break;
		case 3:
			volume.setImageResource(R.drawable.amp4);
			break;
		case 4:
			volume.setImageResource(R.drawable.amp5);
			break;
		case 5:
			volume.setImageResource(R.drawable.amp6);
			break;
		case 6:
			volume.setImageResource(R.drawable.amp7);
			break;
		case 7:
			volume.setImageResource(R.drawable.amp8);
			break;
		case 8:
			volume.setImageResource(R.drawable.amp9);
			break;
		case 9:
			volume.setImageResource(R.drawable.amp10);
			break;
		case 10:
			volume.setImageResource(R.drawable.amp11);
			break;
		case 11:
			volume.setImageResource(R.drawable.amp12);
			break;
		case 12:
			volume.setImageResource(R.drawable.amp13);
			break;
		case 13:
			volume.setImageResource(R.drawable.amp14);
			break;
		default:
			volume.setImageResource(R.drawable.amp15);
			break;
		}
	}

	/**
	 * Back closes an open emoji panel and returns before the default handling, so the activity
	 * stays.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& faceview.getVisibility() == View.VISIBLE) {
			faceview.setVisibility(View.GONE);
			return false;
		}
		// Otherwise back first sets the result through onMyBackButtonClick, then passes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onMyBackButtonClick(null);
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Turns the raw factor into a usable inSampleSize. Values up to 8 are rounded up to a power of
	 * two, and larger values are rounded up to a multiple of 8.
	 */
	public int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			// For example, 12 becomes (12 + 7) / 8 * 8 = 16, and 3 doubles from 1 to 2 to 4.
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * Finds the smallest factor that meets the pixel budget, limited by a side-length bound. A
	 * value of -1 turns off either limit, and with no side limit the bound is 128.
	 */
	private int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		// For a 3000 by 4000 image and 819200 pixels: 12000000 / 819200 ≈ 14.65, whose square root
		// ≈ 3.83, rounded up to 4. computeSampleSize keeps 4, which decodes at 750 by 1000.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
				.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		// With both limits off the factor is 1. Otherwise the bound of the one active limit is
		// returned, and the decode path always passes a side length of -1, so the budget decides.
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}
}
