/*
 * Builds a full-width popup of up to four buttons whose labels, visibility and height depend on a
 * mode string. The three action buttons forward clicks to the caller's listener and cancel
 * dismisses the popup. A touch released above the button panel also dismisses it.
 */
package com.lanrovex.doctor.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.lanrovex.doctor.R;

public class SelectPicPopupWindow extends PopupWindow {

	private Button btn_take_photo, btn_pick_photo, btn_cancel,btn_talk_patient;
	private View mMenuView;

	/**
	 * isPatient must be non-null because equals is called on it. Mode "患者" shows all buttons, "设置"
	 * hides the talk-patient button, and any other value shows only the first button and cancel.
	 * Each mode has its own height dimension. The background 0xb0000000 is black with alpha 0xb0,
	 * that is 176 of 255.
	 */
	@SuppressWarnings("deprecation")
	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick,String isPatient) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mMenuView = inflater.inflate(R.layout.popupwindow, null);
		btn_take_photo = (Button) mMenuView.findViewById(R.id.btn_take_jubao);
		btn_pick_photo = (Button) mMenuView.findViewById(R.id.btn_pick_bingli);
		btn_talk_patient = (Button) mMenuView.findViewById(R.id.btn_talk_patient);
		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);

		if(isPatient.equals("患者")) {
			btn_take_photo.setText("举报");
			btn_pick_photo.setText("查看病例");
			btn_pick_photo.setVisibility(View.VISIBLE);
			btn_talk_patient.setVisibility(View.VISIBLE);
		}else if(isPatient.equals("设置")){
			btn_pick_photo.setVisibility(View.VISIBLE);
			btn_talk_patient.setVisibility(View.GONE);
			btn_take_photo.setText("拍照");
			btn_pick_photo.setText("从相册选择");
		}else {
			btn_take_photo.setText("举报");
			btn_pick_photo.setVisibility(View.GONE);
			btn_talk_patient.setVisibility(View.GONE);
		}

		// 取消按钮
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 销毁弹出框
				dismiss();
			}
		});
		// 设置按钮监听
		btn_pick_photo.setOnClickListener(itemsOnClick);
		// Hidden buttons keep this listener but cannot be tapped while GONE. The caller tells the
		// actions apart by view id.
		btn_take_photo.setOnClickListener(itemsOnClick);
		btn_talk_patient.setOnClickListener(itemsOnClick);

		// 设置SelectPicPopupWindow的View
		this.setContentView(mMenuView);
		// 设置SelectPicPopupWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		// 设置SelectPicPopupWindow弹出窗体的高
		if(isPatient.equals("患者")){
			this.setHeight(context.getResources().getDimensionPixelSize(R.dimen.popup_height));
		}else if(isPatient.equals("设置")){
			this.setHeight(context.getResources().getDimensionPixelSize(R.dimen.popup_height_setting));
		}else {
			this.setHeight(context.getResources().getDimensionPixelSize(R.dimen.popup_height_without));
		}

		// 设置SelectPicPopupWindow弹出窗体可点击
		this.setFocusable(true);

		// 设置SelectPicPopupWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.popupAnimation);

		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置SelectPicPopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			// Every touch is consumed by returning true, and only ACTION_UP is checked. With the
			// panel's top at 400, a release at y 250 dismisses and a release at y 500 does not.
			public boolean onTouch(View v, MotionEvent event) {

				// getTop() is in pop_layout's parent's coordinates while event.getY() is in
				// mMenuView's, so the comparison holds when mMenuView is that parent.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y=(int) event.getY();
				if(event.getAction()==MotionEvent.ACTION_UP){
					if(y<height){
						dismiss();
					}
				}
				return true;
			}
		});

	}

}
