/*
 * Fills a timeline list with one row per MonthRec, mapping each display position to a reversed
 * index into the backing list. Each row shows a month label, an upload time and connector lines,
 * and gets a freshly rebuilt strip of thumbnails. Each thumbnail is inflated from a small item
 * layout and captioned from the record's name list. It is loaded through the shared HttpCaller
 * with caseview passed along, and opens PhotoDetailActivity with its URL when tapped. Rows are
 * recycled through a ViewHolder kept in the row's tag.
 */
package com.lanrovex.doctor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrovex.doctor.R;
import com.model.MonthRec;
import com.lanrovex.doctor.activity.PhotoDetailActivity;
import com.network.HttpCaller;

import java.util.List;

public class MonthAdapter extends BaseAdapter  {

    private List<MonthRec> list;
    private Context ctx;
    /**
     * One HttpCaller built from the constructor's context serves every thumbnail load of every
     * row.
     */
    public HttpCaller caller;
    private View caseview;

    @Override
    public int getCount() {
        return list.size();
    }

    public MonthAdapter(List<MonthRec> monthRec_list, Context context,View caseview) {
        this.list = monthRec_list;
        this.ctx = context;
        this.caseview = caseview;
        caller = new HttpCaller(context);
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Row binding reverses the index: with 3 records, display position 0 reads record 2 and
     * position 2 reads record 0. Connector visibility is decided from the display position, not
     * from the reversed index.
     */
    @SuppressLint({ "ViewHolder", "InflateParams" })
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // items are shown in reverse order
        int currentPosition = (list.size() - 1) - (position % list.size());
        ViewHolder holder = null;
        if (convertView == null) {
            // 通过inflate(加载)一个布局文件，来创建一个View对象
            convertView = LayoutInflater.from(ctx).inflate(
                    R.layout.month_item, null);
            holder = new ViewHolder();
            holder.styleUp = (TextView) convertView.findViewById(R.id.tv_month_style_up);
            holder.styleBottom = (TextView) convertView
                    .findViewById(R.id.tv_month_style_bottom);
            holder.tvMonth = (TextView) convertView.findViewById(R.id.tv_month);
            holder.uploadName = (TextView) convertView.findViewById(R.id.tv_month_upload_name);
            holder.uploadData = (TextView) convertView.findViewById(R.id.tv_month_upload_date);
            holder.pic = (LinearLayout) convertView.findViewById(R.id.pic_ll);
            // 将holder和convertView绑定在一起
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The connector lines are hidden at the ends of the timeline: both lines for a single row,
        // the upper line on the first row, and the lower line on the last row. Middle rows show both.
        if (list.size() == 1) {
            holder.styleUp.setVisibility(View.INVISIBLE);
            holder.styleBottom.setVisibility(View.INVISIBLE);
        } else {
            holder.styleUp.setVisibility(View.VISIBLE);
            holder.styleBottom.setVisibility(View.VISIBLE);
            if (position == 0) {
                // 当为第一个item或者为最后一个item时，调整styleUp和style
                // Bottom上下线都隐藏一个
                holder.styleUp.setVisibility(View.INVISIBLE);
                holder.styleBottom.setVisibility(View.VISIBLE);
            }
            // With two or more rows these two checks cannot both match, so the first and last rows
            // each keep exactly one line.
            if (position == list.size() - 1) {
                holder.styleUp.setVisibility(View.VISIBLE);
                holder.styleBottom.setVisibility(View.INVISIBLE);
            }
        }
        final MonthRec monthRec = list.get(currentPosition);
        List<String> img_list = monthRec.getPic_list();
        List<String> img_name = monthRec.getName();
        holder.tvMonth.setText(String.valueOf(monthRec.getMonth()));
        holder.uploadName.setText("病历夹");
        holder.uploadData.setText("上传时间："+ monthRec.getUploadTime());
        // The reversed record index is stored on the upload-date view's tag.
        holder.uploadData.setId(0);
        holder.uploadData.setTag(currentPosition);
        // The row may be a recycled view still holding another record's thumbnails, so they are
        // cleared before this record's are added.
        holder.pic.removeAllViews();
        // Names are read at the same index as pictures, so getName() needs at least as many
        // entries as getPic_list().
        for(int i =0;i<img_list.size();i++){

            // The URL plus the current time forms a key that is set as the image's tag and passed
            // unchanged to loadBitmaps, so both hold the same string; e.g. URL u at time 1700
            // gives "u/1700".
            long time = System.currentTimeMillis();
            View item = LayoutInflater.from(ctx).inflate(R.layout.layout_month_item, null);
            holder.image = (ImageView) item.findViewById(R.id.image);
            holder.name = (TextView) item.findViewById(R.id.name);

            holder.image.setTag(img_list.get(i)+"/"+time);

            // Copied to a final local so the click listener can capture this thumbnail's index.
            final int y = i;
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent();
                    intent.setClass(ctx, PhotoDetailActivity.class);
                    intent.putExtra("photoUri",img_list.get(y));
                    ctx.startActivity(intent);

                }
            });
            holder.name.setText(img_name.get(i));
            holder.pic.addView(item);
            // The thumbnail view is added to the strip before its bitmap load is started.
            caller.loadBitmaps(holder.image, img_list.get(i),caseview,img_list.get(i)+"/"+time,"0");

        }
        return convertView;
    }

    /**
     * image and name are overwritten for each thumbnail, so after binding they point at the row's
     * last thumbnail.
     */
    class ViewHolder {
        public TextView styleUp;
        public TextView styleBottom;
        public TextView tvMonth;
        public TextView uploadName;
        public TextView uploadData;
        public LinearLayout pic;
        public ImageView image;
        public TextView name;
    }


}
