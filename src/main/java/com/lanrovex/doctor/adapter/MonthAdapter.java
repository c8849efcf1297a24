/*
 * Lists monthly medical-record uploads in reverse list order, one row per month. Each row has a
 * timeline line above and below, the month and upload time, and a strip of thumbnails. Thumbnails
 * load through DoctorApp.caller with caseview as container, and tapping one opens
 * PhotoDetailActivity with the full-size image URI.
 */
package com.lanrovex.doctor.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Util.UIUtils;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.activity.PhotoDetailActivity;
import com.model.MonthRec;

import java.util.List;

public class MonthAdapter extends BaseAdapter{
	private List<MonthRec> list;
	private Context ctx;
	private View caseview;

	@Override
	public int getCount() {
        // An empty list gives zero rows, so getView is never called and the modulo below never
        // divides by zero.
        return list.size();
	}
		
	public MonthAdapter(List<MonthRec> monthRec_list, Context context, View caseview) {
		this.list = monthRec_list;
		ctx = context;
		this.caseview = caseview;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({"ViewHolder", "InflateParams"})
	@Override
	public View getView(int position, View view, ViewGroup parent) {
        // 倒序显示
        int currentPosition = list.size() - 1 -position % list.size();

        ViewHolder vh;
        if (view == null) {
            view = LayoutInflater.from(ctx).inflate(R.layout.month_item, null);
            vh = new ViewHolder();
            vh.styleUp = (TextView) view.findViewById(R.id.tv_month_style_up);
            vh.styleBottom = (TextView) view.findViewById(R.id.tv_month_style_bottom);
            vh.tvMonth = (TextView) view.findViewById(R.id.tv_month);
            vh.uploadName = (TextView) view.findViewById(R.id.tv_month_upload_name);
            vh.uploadData = (TextView) view.findViewById(R.id.tv_month_upload_date);
            vh.pic = (LinearLayout) view.findViewById(R.id.pic_ll);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        // The first row hides the upper line and the last row hides the lower line. A single row
        // hides both. Other rows show both, also in a row view that held the first or last row.
        if (list.size() == 1) {
            vh.styleUp.setVisibility(View.INVISIBLE);
            vh.styleBottom.setVisibility(View.INVISIBLE);
        } else {
            vh.styleUp.setVisibility(View.VISIBLE);
            vh.styleBottom.setVisibility(View.VISIBLE);
            if (position == 0) {
                vh.styleUp.setVisibility(View.INVISIBLE);
                vh.styleBottom.setVisibility(View.VISIBLE);
            }
            if (position == list.size() - 1) {
                vh.styleUp.setVisibility(View.VISIBLE);
                vh.styleBottom.setVisibility(View.INVISIBLE);
            }
        }
        MonthRec monthRec = list.get(currentPosition);
        final List<String> img_list = monthRec.getPic_list();
        final List<String> thumb_img_list = monthRec.getThumb_pic_list();
        List<String> img_name = monthRec.getName();
        vh.tvMonth.setText(String.valueOf(monthRec.getMonth()));
        vh.uploadName.setText("病历夹");
        vh.uploadData.setText("上传时间：" + monthRec.getUploadTime());
        // The upload date view gets id 0 and is tagged with the list index it now shows.
        vh.uploadData.setId(0);
        vh.uploadData.setTag(currentPosition);

        // Thumbnails of the month a reused row view showed before are dropped, then this month's are built.
        if (vh.pic != null) {
            vh.pic.removeAllViews();
            // getThumb_pic_list() and getName() must have at least as many entries as
            // getPic_list(), because all three are read with the same index.
            for (int i = 0; i < img_list.size(); i++) {
                long time = System.currentTimeMillis();
                final View view1 = LayoutInflater.from(ctx).inflate(R.layout.layout_month_item, null);
                // vh.image and vh.name are overwritten on each pass, so after the loop they hold
                // the last thumbnail's views.
                vh.image = (ImageView) view1.findViewById(R.id.image);
                vh.name = (TextView) view1.findViewById(R.id.name);
                vh.image.setTag(thumb_img_list.get(i) + "/" + time);
                final int y = i;
                vh.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        // Opens the full image from pic_list, not the thumbnail URL shown in the
                        // strip.
                        bundle.putString("photoUri", img_list.get(y));
                        UIUtils.startActivity(ctx, PhotoDetailActivity.class, bundle);
                    }
                });
                vh.name.setText(img_name.get(i));
                vh.pic.addView(view1);
                DoctorApp.caller.loadBitmaps(vh.image, thumb_img_list.get(i), caseview, thumb_img_list.get(i) + "/" + time, "0", "0", "0");
            }
        }
      	return view;
	}
	class ViewHolder{
        public TextView styleUp;
        public TextView styleBottom;
      	public TextView tvMonth;
      	public TextView uploadName;
      	public TextView uploadData;
        public LinearLayout pic;

        public TextView name;
        public ImageView image;
      }
}
