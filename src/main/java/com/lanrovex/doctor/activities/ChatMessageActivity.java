/*
 * Shows a chat with the user or group passed in the "info" extra, loading its history from RongIM
 * and sending text, recorded voice and picked or captured images. onCreate reads the target, wires
 * the views, registers a broadcast receiver and then calls init(), which starts the first history
 * load; the emoji pager is built from FaceConversionUtil's lists. Every send, and every broadcast
 * for this target, raises mSendCount and runs NewsAsyncSendTask, which puts the newest stored
 * message at the front of chats. Pull-to-refresh appends older pages to the end of chats. chats is
 * kept newest first, and the list view shows it reversed below a header row. onPause moves this
 * conversation to the front of DoctorApplication.chats with its unread count set to zero, but only
 * once something was sent or received.
 */
package com.lanrovex.doctor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.Constants;
import com.androidquery.AQuery;
import com.lanrovex.doctor.AsyncTaskBase;
import com.lanrovex.doctor.DoctorApplication;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.activity.PhotoDetailActivity;
import com.lanrovex.doctor.activity.SnowPlayActivity;
import com.lanrovex.doctor.RongCloudEvent;
import com.lanrovex.doctor.data.model.User;
import com.lanrovex.doctor.utils.FaceConversionUtil;
import com.model.UserIMInfo;
import com.Util.Utils;
import com.lanrovex.doctor.utils.ChatEmoji;
import com.lanrovex.doctor.view.ChatMsgListAdapter;
import com.lanrovex.doctor.view.ChatMsgListAdapter.playVoiceMessageListener;
import com.gartenix.lib.ui.view.CustomListView;
import com.gartenix.lib.ui.view.CustomListView.OnRefreshListener;
import com.lanrovex.doctor.adapter.FaceAdapter;
import com.lanrovex.doctor.view.LoadingView;
import com.lanrovex.doctor.view.SelectActionPopupWindow;
import com.lanrovex.doctor.view.SelectPicPopupWindow;
import com.lanrovex.doctor.adapter.ViewPagerAdapter;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.util.NetUtil;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient.Conversation;
import io.rong.imlib.RongIMClient.ConversationType;
import io.rong.imlib.RongIMClient.Message;
import io.rong.imlib.RongIMClient.MessageContent;
import io.rong.imlib.RongIMClient.MessageDirection;
import io.rong.message.TextMessage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The activity is itself the item listener for every emoji GridView page, so onItemClick below
 * receives taps from all pages.
 */
@SuppressLint("HandlerLeak")
public class ChatMessageActivity extends Activity implements OnItemClickListener{
	private CustomListView mCustomListView;
	private LoadingView mLoadingView;
	private ChatMsgListAdapter adapter;
	/**
	 * Newest-first list that the adapter reads; it is passed by reference in init(), so each
	 * change here must be followed by adapter.notifyDataSetChanged() on the main thread.
	 */
	private ArrayList<Message> chats;
	private MessageReceiver messageReceiver;
	/**
	 * Only broadcasts carrying exactly this action reach MessageReceiver.onReceive; a sender using
	 * another string is never seen.
	 */
	private String messageAction = "com.lanrovex.doctor.IM.message";
	
	private SharedPreferences sp;
	
	/**
	 * Target id of the conversation; "-1" only until onCreate copies it from the extra, and every
	 * SDK call and intent in this class uses it.
	 */
	private String id = "-1";
	private String name = "";
	private ConversationType type;
	
	private EditText mMessageContent;
	private LinearLayout mItemPanl;
	private TextView mVoiceButton;
	private TextView mVoiceStart;
	private LinearLayout voice_rcd_hint_rcding;
	private LinearLayout rcChat_popup;
	private ImageView volume;
	/**
	 * Remark from the User extra, handed to the "more" popup.
	 */
	private String topMore = "";
	private SelectPicPopupWindow popupWindow;
	private SelectActionPopupWindow window;
	/**
	 * Text of the last long-pressed text message, read later by the copy action.
	 */
	private String copyContent;
	
	private AQuery aq;
	
	/**
	 * Path of the current recording, set by startVoice and read again later by the worker thread
	 * in sendVoiceChatMessage.
	 */
	private String mFileName = null;
	/**
	 * Created anew for each recording and cancelled when the finger is lifted or the gesture is
	 * cancelled.
	 */
	private Timer mTimer;
	
	private MediaPlayer mPlayer = null;
	private MediaRecorder mRecorder = null;
	/**
	 * Whole seconds recorded. The timer adds one every 1000 ms starting one second after the
	 * press, so a 2.5 s press ends at 2; the same value is sent as the voice length.
	 */
	private int mCount = 0;
	private static final int POLL_INTERVAL = 300;
	/**
	 * Icon of the voice bubble that is playing now, so its animation can be swapped back to the
	 * still icon when playback ends or another clip starts.
	 */
	private ImageView aniView;
	/**
	 * List position of the last long press, kept so the delete action can find the same message
	 * after the popup closes.
	 */
	private int mLongPosition;
	private AnimationDrawable ad;
	/**
	 * Created during field setup on the main thread, so mPollTask and its volume updates run on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	// 录音时定时刷新音量显示
	private Runnable mPollTask = new Runnable() {
		@Override
		public void run() {
			double amp = getAmplitude();
			updateDisplay(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};
	
	/**
	 * Direction of the clip in aniView; true selects the left-side icons and false the right-side
	 * ones.
	 */
	private boolean isComMessage = false;
	
	/**
	 * Optional; only onCorpusSelected is invoked in this class, and only when it is non-null.
	 */
	private OnCorpusSelectedListener mListener;
	private View faceview;
	// 表情布局
	private ViewPager vp_face;
	// 圆点布局
	private LinearLayout layout_point;
	// 表情列表
	private List<List<ChatEmoji>> emojis;
	// 放表情的集合
	private ArrayList<View> pageViews;
	// 放圆点的集合
	private ArrayList<ImageView> pointViews;
	//表情列表
	private List<FaceAdapter> faceAdapters;
	
	public void setOnCorpusSelectedListener(OnCorpusSelectedListener listener) {
		mListener = listener;
	}
	
	/**
	 * Index into faceAdapters for the visible emoji page. Pager page n uses adapter n-1 because
	 * page 0 is a blank spacer.
	 */
	private int current = 0;
	
	private TextView mAddView;
	private TextView mSendView;
	
	/**
	 * "0" or "1" flag for the current period, read from preferences in displayGoldView.
	 */
	private String isShowGoldView;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ADJUST_RESIZE keeps the input bar above the keyboard, and STATE_HIDDEN keeps the
		// keyboard closed when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.layout_chat_msg);
		
		// Requires a User under the "info" extra; with no extras getExtras() returns null and this
		// line throws.
		User info = (User) this.getIntent().getExtras().get("info");
		id = info.getId();
		name = info.getName();
		type = info.getType();
		topMore = info.getRemark();
		
		sp = this.getSharedPreferences("doctor_user", Context.MODE_PRIVATE);
		
		// Must run after name is read, because the title is set from it, and before init(), which
		// hands mCustomListView to the adapter.
		findView();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(messageAction);
		messageReceiver = new MessageReceiver();
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(messageReceiver, filter);
		
		// init() creates the adapter that every later task and send call uses, so it has to run
		// before any of them.
		init();
		
		// Order matters: the pages must exist before one dot is made per page, and both before the
		// pager gets its adapter.
		Init_viewPager();
		Init_Point();
		Init_Data();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
	
	private void findView() {
		mCustomListView = (CustomListView) findViewById(R.id.date_list);
		mLoadingView = (LoadingView) findViewById(R.id.loading);
		
		mMessageContent = (EditText) findViewById(R.id.content_msg);
		mItemPanl = (LinearLayout) findViewById(R.id.item_panl);
		mVoiceButton = (TextView) findViewById(R.id.voice);
		mVoiceStart = (TextView) findViewById(R.id.voice_start);
		mAddView = (TextView) findViewById(R.id.add);
		mSendView = (TextView) findViewById(R.id.send);
		
		mVoiceButton.setOnClickListener(new onVoiceButtonClickListener());
		mVoiceStart.setOnTouchListener(new onVoiceButtonTouchListener());
		voice_rcd_hint_rcding = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding);
		rcChat_popup = (LinearLayout) findViewById(R.id.rcChat_popup);
		volume = (ImageView) findViewById(R.id.volume);
		
		//表情控件
		faceview = findViewById(R.id.ll_facechoose); 
		layout_point=(LinearLayout)findViewById(R.id.iv_image);
		vp_face=(ViewPager)findViewById(R.id.vp_contains);
		
		// Touching the text field closes the emoji and item panels; returning false lets the
		// EditText still take focus and place the cursor.
		mMessageContent.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent motionevent) {
				if (faceview.getVisibility() == View.VISIBLE) {
					faceview.setVisibility(View.GONE);
				}
				if (mItemPanl.getVisibility() == View.VISIBLE) {
					mItemPanl.setVisibility(View.GONE);
				}
				return false;
			}
		});
		
		// Trimmed text decides which button shows, so text of only spaces still shows the add
		// button rather than send.
		mMessageContent.addTextChangedListener(new TextWatcher(){//检测文本框变化,有文字显示发送按钮
			  @Override
			  public void onTextChanged(CharSequence s, int start, int before, int count) {
			    if(!mMessageContent.getText().toString().trim().equals("")){
			    	mAddView.setVisibility(View.GONE);
			    	mSendView.setVisibility(View.VISIBLE);
			    }
			    else{
			    	mAddView.setVisibility(View.VISIBLE);
			    	mSendView.setVisibility(View.GONE);
			    }
			  }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		aq = new AQuery(this);
		
		// Handlers are bound by method name as a string, so renaming onMyBackButtonClick or
		// onMyMoreButtonClick silently breaks these buttons.
		aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");
        aq.id(R.id.text_title).text(name);
        aq.id(R.id.img_btjubao).visibility(View.VISIBLE).clicked(this, "onMyMoreButtonClick");
        
        // When the emoji lists are not yet parsed, parsing starts on a background thread; the
        // pager built later in this same onCreate may then have no emoji pages.
        emojis = FaceConversionUtil.getInstace().emojiLists;
        if (emojis == null || emojis.size() < 1) {
        	new Thread(new Runnable() {
        		
        		@Override
        		public void run() {
        			FaceConversionUtil.getInstace().getFileText(getApplication());
        		}
        	}).start();
        }
	}
	
	/**
	 * Despite its name this toggles the emoji panel, and on opening it also hides the soft
	 * keyboard.
	 */
	public void hideFaceView() {
		if (faceview.getVisibility() == View.VISIBLE) {
			faceview.setVisibility(View.GONE);
		} else {
			faceview.setVisibility(View.VISIBLE);
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	// 加载viewpager
	private void Init_viewPager() {
		// Pages are laid out as a blank spacer, one grid per emoji list, then a second spacer;
		// with 3 lists that is 5 pages, indexes 0 to 4. With no lists only the first spacer is
		// added and faceAdapters stays null.
		pageViews = new ArrayList<View>();

		View nullView1 = new View(this);
		// 设置透明背景
		nullView1.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView1);
		if (emojis == null || emojis.size() < 1) return;

		faceAdapters = new ArrayList<FaceAdapter>();
		for (int i = 0; i < emojis.size(); i++) {
			GridView view = new GridView(this);
			FaceAdapter adapter = new FaceAdapter(this, emojis.get(i));
			view.setAdapter(adapter);
			faceAdapters.add(adapter);
			view.setOnItemClickListener(this);
			// Seven emojis per row in each page.
			view.setNumColumns(7);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setHorizontalSpacing(1);
			view.setVerticalSpacing(1);
			view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			view.setCacheColorHint(0);
			view.setPadding(5, 0, 5, 0);
			view.setSelector(new ColorDrawable(Color.TRANSPARENT));
			view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			view.setGravity(Gravity.CENTER);
			pageViews.add(view);
		}

		View nullView2 = new View(this);
		// 设置透明背景
		nullView2.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView2);
	}

	// 加载点
	private void Init_Point() {

		// One dot per page; the dots for the two spacer pages are hidden, and dot 1 starts
		// highlighted because Init_Data opens on page 1.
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
			if (i == 0 || i == pageViews.size() - 1) {
				imageView.setVisibility(View.GONE);
			}
			if (i == 1) {
				imageView.setBackgroundResource(R.drawable.d2);
			}
			pointViews.add(imageView);
		}

	}

	// 填充数据
	private void Init_Data() {
		vp_face.setAdapter(new ViewPagerAdapter(pageViews));

		// Opens on the first real page, which matches current = 0, that is faceAdapters[0].
		vp_face.setCurrentItem(1);
		current = 0;
		vp_face.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// Page to adapter mapping: page 3 uses faceAdapters[2]. On a spacer page this
				// briefly becomes -1 or points past the last adapter.
				current = arg0 - 1;
				// 描绘分页点
				draw_Point(arg0);
				// 如果是第一屏或者是最后一屏禁止滑动时的动画处理
				if (arg0 == pointViews.size() - 1 || arg0 == 0) {
					if (arg0 == 0) {
						vp_face.setCurrentItem(arg0 + 1);// 第二屏 会再次实现该回调方法实现跳转.
						pointViews.get(1).setBackgroundResource(R.drawable.d2);
					} else {
						vp_face.setCurrentItem(arg0 - 1);// 倒数第二屏
						pointViews.get(arg0 - 1).setBackgroundResource(
								R.drawable.d2);
					}

				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	// 绘制的分页的点
	public void draw_Point(int index) {
		// Starts at 1 because dot 0 belongs to the hidden leading spacer; only the dot at index is
		// shown as selected.
		for (int i = 1; i < pointViews.size(); i++) {
			if (index == i) {
				pointViews.get(i).setBackgroundResource(R.drawable.d2);
			} else {
				pointViews.get(i).setBackgroundResource(R.drawable.d1);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The emoji is taken from the adapter of the visible page, so current must already be up
		// to date when the tap arrives.
		ChatEmoji emoji = (ChatEmoji) faceAdapters.get(current).getItem(
				position);
		// Delete key. text2 is everything from one character before the cursor to the end. So it
		// equals "]" only when the cursor sits at the end right after a closing bracket, and then,
		// if the text holds a "[", the span from the last "[" to the cursor goes as one emoji code.
		// Otherwise only the character before the cursor is removed.
		if (emoji.getId() == R.drawable.face_del_icon) {
			int selection = mMessageContent.getSelectionStart();
			String text = mMessageContent.getText().toString();
			if (selection > 0) {
				String text2 = text.substring(selection - 1);
				if ("]".equals(text2) && text.lastIndexOf("[") >= 0) {
					int start = text.lastIndexOf("[");
					int end = selection;
					mMessageContent.getText().delete(start, end);
					return;
				}
				mMessageContent.getText().delete(selection - 1, selection);
			}
		}
		// Any emoji with a character code is shown as an image span through FaceConversionUtil and
		// appended at the end of the text, not at the cursor; the listener is told first.
		if (!TextUtils.isEmpty(emoji.getCharacter())) {
			if (mListener != null)
				mListener.onCorpusSelected(emoji);
			SpannableString spannableString = FaceConversionUtil.getInstace().addFace(this, emoji.getId(), emoji.getCharacter());
			mMessageContent.append(spannableString);

		}
	}

	/**
	 * 表情选择监听
	 * 
	 */
	public interface OnCorpusSelectedListener {

		/**
		 * Only this callback is invoked in this class; onCorpusDeleted is never called here.
		 */
		void onCorpusSelected(ChatEmoji emoji);

		void onCorpusDeleted();
	}

	
	/**
	 * Opens SnowPlayActivity at most once per preference key, and only with network and a doctor
	 * model. A missing modelid counts as doctor. The key ends with Utils.getFormatTimeWithoutDay
	 * of now, so a new key, and a new showing, comes only when that string changes.
	 */
	public void displayGoldView() {
		if (NetUtil.isNetworkAvailable(ChatMessageActivity.this)) {
			
			isShowGoldView = sp.getString("mIsShowGoldView" + Utils.getFormatTimeWithoutDay(System.currentTimeMillis()), "0");  
			int modelid = sp.getInt("modelid", Constants.USER_MODEL.DOCTOR);
			
			if (modelid == Constants.USER_MODEL.DOCTOR && isShowGoldView.equals("0")) {
				//修改状态
				sp.edit().putString("mIsShowGoldView" + Utils.getFormatTimeWithoutDay(System.currentTimeMillis()), "1").commit();
				
				Intent intent = new Intent();
				intent.setClass(ChatMessageActivity.this, SnowPlayActivity.class);
				startActivity(intent);
			}
		}
	}
	
	private void startVoice() {
		// Resetting the player stops any voice clip that is playing before the microphone starts.
		mPlayer.reset();
		// Each recording gets a new random .amr file under PATH.
		mFileName = PATH + UUID.randomUUID().toString() + ".amr";
		String state = Environment.getExternalStorageState();
		// An unmounted card is only logged; the recorder is still set up and its failure is caught
		// below.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Log.i("ChatMessageActivity", "SD Card is not mounted,It is  " + state + ".");
		}
		File directory = new File(mFileName).getParentFile();
		if (!directory.exists() && !directory.mkdirs()) {
			Log.i("ChatMessageActivity", "Path to file could not be created");
		}

		mHandler.postDelayed(mPollTask, POLL_INTERVAL);

		rcChat_popup.setVisibility(View.VISIBLE);
		mTimer = new Timer();

		mCount = 0;
		// First tick comes after 1000 ms, so mCount counts completed seconds only.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mCount++;
			}
		}, 1000, 1000);

		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// If prepare() or start() throws, the volume polling, the popup and the timer are undone,
		// leaving the screen as it was before the press.
		try {
			mRecorder.prepare();
			mRecorder.start();

		} catch (Exception e) {
			Log.e("ChatMessageActivity", "prepare() failed");
			mHandler.removeCallbacks(mPollTask);
			rcChat_popup.setVisibility(View.GONE);
			mTimer.cancel();
		}
	}
	
	/**
	 * UI and timers are torn down before the recorder, so they are cleared even when stop()
	 * throws.
	 */
	private void stopVoice() {
		mHandler.removeCallbacks(mPollTask);
		rcChat_popup.setVisibility(View.GONE);
		mTimer.cancel();
		// MediaRecorder.stop() throws when recording never started or captured no data; the catch
		// keeps that from crashing the touch handler.
		try {
			
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
					
			} catch (Exception e) {
				e.printStackTrace();
			}
		// Presses shorter than one second leave mCount at 0 and send nothing; the file stays on
		// disk.
		if (mCount >= 1) {
			sendVoiceChatMessage();
		}
	}
	
	/**
	 * Messages added at the front of chats since the screen opened, from sends and matching
	 * broadcasts. Refresh subtracts it from chats.size() to count only the history pages.
	 */
	private int mSendCount;
	
	/**
	 * Despite its name this sends the text in the input field; the adapter is passed to the SDK as
	 * the send callback.
	 */
	public void getUserIsHasGold() {
    	if (!NetUtil.isNetworkAvailable(ChatMessageActivity.this)) {
    		Toast.makeText(ChatMessageActivity.this, "当前网络不可用！", Toast.LENGTH_SHORT).show();
    	} else {
    		String message = mMessageContent.getText().toString();
    		if (RongIM.getInstance() != null) {
				try {
					RongIM.getInstance().sendTextMessage(type, id, message,adapter);
					isSendOrReceive = true;
					
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    		// Clearing the field makes the TextWatcher swap the send button back to add.
    		mMessageContent.setText("");
    		mSendCount++;
    		Handler h = new Handler();
    		// 500 ms later the newest stored message is fetched and put at the front of chats.
    		h.postDelayed(new Runnable() {
    			
    			@Override
    			public void run() {
    				new NewsAsyncSendTask(mLoadingView).execute(ZERO);
    			}
    		}, 500);
    		
    		displayGoldView();
    	}
    }
	
	public void sendVoiceChatMessage() {
    	if (!NetUtil.isNetworkAvailable(ChatMessageActivity.this)) {
    		Toast.makeText(ChatMessageActivity.this, "当前网络不可用！", Toast.LENGTH_SHORT).show();
    	} else {
    		// The send runs on a worker thread that reads mFileName and mCount when it runs, not
    		// when the thread is created.
    		Thread mThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					if (RongIM.getInstance() != null) {
			    		try {
			    			RongIM.getInstance().sendVoiceMessage(type, id, mFileName, mCount,adapter);
			    			isSendOrReceive = true;
						} catch (Exception e) {
							
						}
			    	}
				}
			});
    		mThread.start();
    		mSendCount++;
    		Handler h = new Handler();
    		h.postDelayed(new Runnable() {
    			
    			@Override
    			public void run() {
    				new NewsAsyncSendTask(mLoadingView).execute(ZERO);
    			}
    		}, 500);
    		
    		displayGoldView();
    		
    		h.postDelayed(new Runnable() {
    			
    			@Override
    			public void run() {
    				File file = new File(mFileName);
					file.exists();
    			}
    		}, 2000);
    	}
    }
	
	public void onMyBackButtonClick(View v) {
		finish();
	}
	
	public void onMyMoreButtonClick(View v) {
		// Shown anchored to the bottom panel; the remark is handed to the popup.
		popupWindow = new SelectPicPopupWindow(this, itemsOnClick, topMore); 
		popupWindow.showAtLocation((View) ChatMessageActivity.this.findViewById(R.id.bottom_panl),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The popup is dismissed before any action, so every choice closes it.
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
	
	private String mPhoneNumber;
	
	public void startTalkPatient() {
		// The number comes from the username of the cached IM user info for this id; ACTION_CALL
		// dials straight away and needs the CALL_PHONE permission.
		UserIMInfo userIMInfo = RongCloudEvent.getInstance().getIMUserInfo(id);
		mPhoneNumber = userIMInfo.getUsername();
		if (mPhoneNumber != null && !mPhoneNumber.equals("")) {
			//用intent启动拨打电话
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mPhoneNumber));
			startActivity(intent);
		} else {
			Toast.makeText(ChatMessageActivity.this, "该患者的电话号码为空！", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void startReport() {
		Intent intent = new Intent();
		intent.setClass(ChatMessageActivity.this, ReportActivity.class);
		// The report screen takes the target under "id", while the case screen below expects
		// "patientid".
		intent.putExtra("id", id);
		startActivity(intent);
	}
	
	public void startPatientCase() {
		Intent intent = new Intent();
		intent.setClass(ChatMessageActivity.this, PatientCaseActivity.class);
		intent.putExtra("patientid", id);
		startActivity(intent);
	}
	
	public void init() {
		// The player is created once here and reused for every clip; playVoice resets it before
		// each one.
		mPlayer = new MediaPlayer();	
		chats = new ArrayList<Message>();
		adapter = new ChatMsgListAdapter(this, chats,mCustomListView, type, new playVoiceListener());
		mCustomListView.setAdapter(adapter);
		mCustomListView.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Pulling down loads the next older page.
				new NewsRefreshAsyncTask().execute(ZERO);
			}
		});
		mCustomListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@SuppressLint("NewApi")
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				// Saved for the delete action, which runs after the popup closes.
				mLongPosition = position;
				// 列表倒序显示且首项为下拉头，换算为 chats 下标
				MessageContent msg_content = chats.get(chats.size() - 1 - (position - 1) % chats.size()).getContent();
				boolean isComMsg = chats.get(chats.size() - 1 - (position - 1) % chats.size()).getMessageDirection().equals(MessageDirection.RECEIVE);
				int offset_x;
				boolean isCopy; 
				// Only text messages offer copying. The offsets are pixels passed to
				// showAsDropDown, and only non-text messages sent by this user shift left by 150.
				if (msg_content instanceof TextMessage) {
					TextMessage tm = (TextMessage) msg_content;
					copyContent =  tm.getContent();
					isCopy = true;
					if (isComMsg) {
						offset_x = 200;
					} else {
						offset_x = 200;
					}
				} else {
					isCopy = false;
					if (isComMsg) {
						offset_x = 200;
					} else {
						offset_x = -150;
					}
				}
				window = new SelectActionPopupWindow(ChatMessageActivity.this, isCopy, itemsMoreOnClick);
				if (isCopy) {
					// Rows without a send-time view place the popup 100 pixels higher.
					if (view.findViewById(R.id.tv_sendtime) == null) {
						window.showAsDropDown(view, offset_x, -view.getHeight() - 100);
					} else {
						window.showAsDropDown(view, offset_x, -view.getHeight());
					}
    			} else {
					window.showAsDropDown(view, offset_x, -view.getHeight() - 100);
    			}
				return true;
			}
		});
		// Older pages arrive only through pull-to-refresh, not by scrolling to the end.
		mCustomListView.setCanLoadMore(false);
		mPlayer.setOnCompletionListener(new mPlayerCompletionListener());
		// First load: up to 10 latest messages appended to the empty list, with the loading view
		// shown.
		new NewsAsyncTask(mLoadingView).execute(ZERO);
	}

	
	private View.OnClickListener itemsMoreOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			window.dismiss();
			switch (v.getId()) {
			case R.id.delete:
				int[] ids = new int[1];
				// Recomputes the chats index from mLongPosition with the same formula as the long
				// press, so the same message is removed from the SDK store and from the list.
				int msgid = chats.get(chats.size() - 1 - (mLongPosition - 1) % chats.size()).getMessageId();
				ids[0] = msgid;
				RongIM.getInstance().getRongIMClient().deleteMessages(ids);
				chats.remove(chats.size() - 1 - (mLongPosition - 1) % chats.size());
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			case R.id.copy_all:
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies the text saved at the long press, not the row under the finger now.
				cmb.setText(copyContent);
				break;
			default:
				break;
			}
		}
	};
	
	
	/**
	 * Playback end swaps the animation for the still icon matching the clip's direction.
	 */
	class mPlayerCompletionListener implements OnCompletionListener{

		@Override
		public void onCompletion(MediaPlayer mp) {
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
	 * Switches between typing and hold-to-talk; in voice mode the emoji and item panels close and
	 * the keyboard is hidden.
	 */
	class onVoiceButtonClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if (mMessageContent.getVisibility() == View.VISIBLE) {
				mVoiceButton.setBackgroundResource(R.drawable.bt_my_input_background);
				mVoiceStart.setVisibility(View.VISIBLE);
				mMessageContent.setVisibility(View.GONE);
				
				if (faceview.getVisibility() == View.VISIBLE) {
					faceview.setVisibility(View.GONE);
				}
				if (mItemPanl.getVisibility() == View.VISIBLE) {
					mItemPanl.setVisibility(View.GONE);
				}
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				mVoiceButton.setBackgroundResource(R.drawable.bt_my_voice_background);
				mVoiceStart.setVisibility(View.GONE);
				mMessageContent.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	/**
	 * Press starts recording and release stops and sends it; a cancelled gesture tears down the
	 * same state without sending. Returning false leaves the touch to the view too.
	 */
	class onVoiceButtonTouchListener implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startVoice();
				break;
			case MotionEvent.ACTION_UP:
				stopVoice();
				break;
			case MotionEvent.ACTION_MOVE:
				break;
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
			return false;
		}
		
	}
	
	/**
	 * Emoji button: toggles the emoji panel, closes the item panel, and puts back the text field
	 * if voice mode was on.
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
	
	public void onMySendButtonClick(View v) {
		// Only non-empty text is sent.
		if (mMessageContent.getText() != null && !TextUtils.isEmpty(mMessageContent.getText().toString())) {
			getUserIsHasGold();
		}
	}
	
	/**
	 * Toggles the item panel, hiding the keyboard when it opens, and always closes the emoji
	 * panel.
	 */
	public void onMyAddButtonClick(View v) {
		if (mItemPanl.getVisibility() == View.VISIBLE) {
			mItemPanl.setVisibility(View.GONE);
		} else {
			mItemPanl.setVisibility(View.VISIBLE);
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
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
	
	Uri photoUri = null;
	/**
	 * An empty MediaStore row is inserted first so the camera writes into its Uri; photoUri keeps
	 * it for the result handler, which falls back to it when the returned Intent has no data Uri.
	 */
	private void startCamera() {
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	    String filename = timeStampFormat.format(new Date());
	    ContentValues values = new ContentValues();
	    values.put(MediaStore.Images.Media.TITLE, filename);
	    photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(intent, 800);

	}
	
	private void startPhoto() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		/* 使用Intent.ACTION_GET_CONTENT这个Action */
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Any image type; the result comes back with request code 900.
		intent.setType("image/*");
		/* 取得相片后返回本画面 */
		startActivityForResult(intent, 900);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		// Camera (800) and gallery (900) results share one path; canceled results and other codes
		// are ignored.
		if ( 800 == requestCode ){
			if (resultCode == Activity.RESULT_OK) {
				getPicOriginaPath(data);
			}
		} else if (900 == requestCode){
			if (resultCode == Activity.RESULT_OK) {
				getPicOriginaPath(data);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Turns the chosen image into a file path through the MediaStore DATA column and sends it. The
	 * returned data Uri is used first, and photoUri only when there is none.
	 */
	public void getPicOriginaPath(Intent data) {
		try {
			if (!NetUtil.isNetworkAvailable(ChatMessageActivity.this)) {
	    		Toast.makeText(ChatMessageActivity.this, "当前网络不可用！", Toast.LENGTH_SHORT).show();
	    	} else {
				Uri originalUri = null;
				if (data != null  && data.getData() != null) {
					originalUri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(originalUri, proj, null, null, null);
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					final String path = cursor.getString(column_index);
					// A row without a file path shows a toast and sends nothing.
					if (path == null) {
						Toast.makeText(ChatMessageActivity.this, "本地无法找到该图片！", 2000).show();
						return;
					}
					
					Thread mThread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								RongIM.getInstance().sendImageMessage(type, id, path,adapter);
								isSendOrReceive = true;
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					
					mThread.start();
					// Counted and followed by the same 500 ms newest-message fetch as text sends.
					mSendCount++;
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							new NewsAsyncSendTask(mLoadingView).execute(ZERO);
						}
					}, 500);
				} 
				// Only reached when the result had no data Uri, as with the camera writing to
				// photoUri.
				if (originalUri == null && photoUri != null) {
					originalUri = photoUri;
					
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(originalUri, proj, null, null, null);
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					final String path = cursor.getString(column_index);
					if (path == null) {
						Toast.makeText(ChatMessageActivity.this, "本地无法找到该图片！", 2000).show();
						return;
					}
					
					Thread mThread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							if (RongIM.getInstance() != null) {
								try {
									RongIM.getInstance().sendImageMessage(type, id, path,adapter);
									isSendOrReceive = true;
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
					
					mThread.start();
					mSendCount++;
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							new NewsAsyncSendTask(mLoadingView).execute(ZERO);
						}
					}, 500);
				}
				
				// Runs after either branch, even when neither sent anything.
				displayGoldView();

	    	}
		} catch (Exception e) {
			Toast.makeText(ChatMessageActivity.this, "本地无法找到该图片！", 2000).show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(messageReceiver);
		
		if (mPlayer.isPlaying()) {
			mPlayer.stop();
			mPlayer.release();
		}
		
		if(adapter != null){
			// The adapter gets its own cleanup call on destroy, as it does on pause below.
			adapter.onDestroy();
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
		// Only when something was sent or received: on a worker thread the conversation's unread
		// count is zeroed and it is moved to the front of DoctorApplication.chats, matched by
		// target id, or added at the front if it is not there.
		if (isSendOrReceive) {
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					Conversation temp = RongIM.getInstance().getRongIMClient().getConversation(type, id);
					temp.setUnreadMessageCount(0);
					
					if (DoctorApplication.chats != null) {
						boolean isContain = false;
						// id is replaced by the conversation's own target id before the match.
						id = temp.getTargetId();
						//判断集合中是否已经存在该会话
						for (int i = 0; i < DoctorApplication.chats.size(); i++) {
							if (DoctorApplication.chats.get(i).getTargetId().equals(id)) {
								DoctorApplication.chats.remove(i);
								DoctorApplication.chats.add(0, temp);
								isContain = true;
							} 
						}
						if (!isContain) {
							DoctorApplication.chats.add(0, temp);
						}
					} else {
						DoctorApplication.chats = new ArrayList<Conversation>();
						DoctorApplication.chats.add(0, temp);
					}
				}
			});
			
			t.start();
		}
		
		if(adapter != null){
			adapter.onPause();
		}
	}
	
	/**
	 * Handles broadcasts for this chat only. For user type "2" the group id is compared with id,
	 * for other types the user id, and a match fetches the newest message.
	 */
	class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			UserIMInfo mUser = (UserIMInfo) intent.getSerializableExtra("info");
			if (action.equals(messageAction)) {
				if (mUser != null && id.equals("2".equals(mUser.getType()) ? mUser.getGid() : mUser.getUserid())) {
					mSendCount++;
					isSendOrReceive = true;
					new NewsAsyncSendTask(mLoadingView).execute(ZERO);
				}
				
			}
		}

	}
	
	private boolean isSendOrReceive = false; 
	/**
	 * Fetches the single newest message, with -1 as the starting id as in the first load, and puts
	 * it at index 0 because chats is newest first. The result is always 1.
	 */
	private class NewsAsyncSendTask extends AsyncTaskBase {
		
		List<Message> sendChats = new ArrayList<Message>();
		
		public NewsAsyncSendTask(LoadingView progress) {
			super(progress, false);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int result = 1;
			if (RongIM.getInstance() != null) {
				try {
					sendChats = RongIM.getInstance().getHistoryMessages(type, id, -1, 1);
				} catch (Exception e) {
					e.printStackTrace();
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
			chats.addAll(0, sendChats);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}
	
	/**
	 * First page: up to 10 messages appended to chats.
	 */
	private class NewsAsyncTask extends AsyncTaskBase {
		
		List<Message> recentChats = new ArrayList<Message>();
		
		public NewsAsyncTask(LoadingView progress) {
			super(progress, true);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int result = -1;
			if (RongIM.getInstance() != null) {
				recentChats = RongIM.getInstance().getHistoryMessages(type, id, -1, 10);
			}
			
			if (recentChats.size() > 0) {
				result = 1;
			} 
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			chats.addAll(recentChats);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}
	
	/**
	 * Loads the next 10 older messages and appends them, then restores the scroll position once
	 * the list has updated.
	 */
	private class NewsRefreshAsyncTask extends AsyncTask<Integer, Integer, List<Message>> {
		
		List<Message> recentChats = new ArrayList<Message>();

		@Override
		protected List<Message> doInBackground(Integer... params) {
			if (RongIM.getInstance() != null && !chats.isEmpty()) {
				// Older page: 10 messages before the id of the last element, the oldest loaded so
				// far. An empty chats has no such element, so nothing is loaded.
				recentChats = RongIM.getInstance().getHistoryMessages(type, id, chats.get(chats.size() - 1).getMessageId(), 10);
			}
			return recentChats;
		}

		@Override
		protected void onPostExecute(final List<Message> result) {
			super.onPostExecute(result);
			if(result != null){
				chats.addAll(recentChats);
				adapter.notifyDataSetChanged();
			}
			// Posted so the selection is applied after the list has taken in the new rows.
			mCustomListView.postDelayed(new Runnable(){

				@Override
				public void run() {
					// chats.size() - mSendCount counts the history messages loaded. Example: 23
					// gives 23 % 10 = 3, so row 4 is selected (3 new rows plus the header); 30
					// gives 0, so row 11 for a full page; an empty result keeps row 1.
					if(result.size() < 1) {
						mCustomListView.setSelection(1);
					} else if ((chats.size() - mSendCount) % 10 == 0) {
						mCustomListView.setSelection(11);
					} else {
						mCustomListView.setSelection((chats.size() - mSendCount) % 10 + 1);
					}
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
	 * MediaRecorder.getMaxAmplitude() returns the peak since the last call, from 0 to 32767, so
	 * dividing by 1300 gives about 0 to 25 per 300 ms poll; with no recorder it is 0.
	 */
	public double getAmplitude() {  
        if (mRecorder != null)  
            return (mRecorder.getMaxAmplitude() / 1300.0);
        else  
            return 0;  
  
    }
	
	/**
	 * The value is cut to an int and each pair of steps maps to one image. Example: amplitude 5200
	 * gives 4.0 and shows amp3; 12 or more shows amp7.
	 */
	private void updateDisplay(double signalEMA) { 
		switch ((int) signalEMA) {
            case 0:
            case 1:
            	volume.setImageResource(R.drawable.amp1);
                break;
            case 2:
            case 3:
            	volume.setImageResource(R.drawable.amp2);

                break;
            case 4:
            case 5:
            	volume.setImageResource(R.drawable.amp3);
                break;
            case 6:
            case 7:
            	volume.setImageResource(R.drawable.amp4);
                break;
            case 8:
            case 9:
            	volume.setImageResource(R.drawable.amp5);
                break;
            case 10:
            case 11:
            	volume.setImageResource(R.drawable.amp6);
                break;
            default:
            	volume.setImageResource(R.drawable.amp7);
                break;
        }
	}
	
	/**
	 * Adapter callbacks for taps on voice, image and rich-content messages.
	 */
	class playVoiceListener implements playVoiceMessageListener {

		@Override
		public void playVoice(Uri uri, ImageView view, boolean isComMsg) {
			if (uri != null) {
				// The clip being replaced gets its still icon back before the new one takes
				// aniView.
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
					// The audio_list drawables must be animation lists; otherwise this cast throws
					// ClassCastException, which none of the catches below handles.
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

		@Override
		public void displayImage(String photouri) {
			Intent intent = new Intent();
			intent.setClass(ChatMessageActivity.this, PhotoDetailActivity.class);
			// The viewer gets the photo as a string extra.
			intent.putExtra("photoUri", photouri);
			startActivity(intent);
		}

		@Override
		public void displayRichView(String uri) {
			//查看该URL对应的富文本信息
			if (uri.startsWith("http")) {
				Intent intent = new Intent();
				intent.setClass(ChatMessageActivity.this, WebViewActivity.class);
				intent.putExtra("index", 241);
				intent.putExtra("uri",uri);
				startActivity(intent);
				
			}
		}
		
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the emoji panel is open, back only closes it and the activity stays; otherwise the
		// activity finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (faceview.getVisibility() == View.VISIBLE) {
				faceview.setVisibility(View.GONE);
				return false;
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Recordings are written under this fixed directory, which startVoice creates when missing.
	 */
	private static final String PATH = "/sdcard/MyVoiceForder/Record/";
	private static final int ZERO = 0;
	    
}
