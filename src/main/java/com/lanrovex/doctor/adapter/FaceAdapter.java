/*
 * Turns each ChatEmoji into an ImageView whose drawable is the resource id from getId(), reusing
 * views that the grid hands back.
 */
package com.lanrovex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanrovex.doctor.utils.ChatEmoji;

import java.util.List;

/** One page of the emoji grid: an image cell for each emoji. */
public class FaceAdapter extends BaseAdapter {
	private Context context;
	private List<ChatEmoji> data;

	public FaceAdapter(Context context, List<ChatEmoji> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is an ImageView; anything else is replaced by a
		// new one.
		ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		// 36 dp converted to pixels, so at a density of 2.0 each cell is 72 px high and as wide as
		// its column.
		int size = (int) (36 * context.getResources().getDisplayMetrics().density);
		iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// getId() is used directly as the drawable resource id.
		iv.setImageResource(data.get(position).getId());
		return iv;
	}
}
