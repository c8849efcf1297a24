/*
 * Builds a focusable, content-sized popup from the action layout offering delete and, when isCopy
 * is true, copy-all with its divider. Both actions report to the caller's click listener.
 */
package com.lanrovex.doctor.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanrovex.doctor.R;

public class SelectActionPopupWindow extends PopupWindow {

	private View mMenuView;
	private TextView mDeleteVeiw;
	private TextView mCopyAllVeiw;
	private TextView mDivVeiw;

	/**
	 * isCopy is unboxed, so it must be non-null. The background is ColorDrawable(0), a fully
	 * transparent colour, because the literal is octal zero.
	 */
	@SuppressWarnings("deprecation")
	public SelectActionPopupWindow(Activity context,Boolean isCopy, View.OnClickListener itemsOnClick) {

		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mMenuView = inflater.inflate(R.layout.action_popupwindow, null);
		mDeleteVeiw = (TextView) mMenuView.findViewById(R.id.delete);
		mCopyAllVeiw = (TextView) mMenuView.findViewById(R.id.copy_all);
		mDivVeiw = (TextView) mMenuView.findViewById(R.id.div);

		if(isCopy){
			mCopyAllVeiw.setVisibility(View.VISIBLE);
			mDivVeiw.setVisibility(View.VISIBLE);
		}else{
			mCopyAllVeiw.setVisibility(View.GONE);
			mDivVeiw.setVisibility(View.GONE);
		}

		// 设置按钮监听
		mDeleteVeiw.setOnClickListener(itemsOnClick);
		// Both views share one listener, so the caller tells delete from copy-all by the clicked
		// view's id. The divider gets no listener.
		mCopyAllVeiw.setOnClickListener(itemsOnClick);

		// 设置弹出窗体的View
		this.setContentView(mMenuView);

		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		// 设置弹出窗体可点击
		this.setFocusable(true);

		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(0000000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);

	}

}
