/*
 * Renders a group's members in a MyGridView as avatar-and-name cells. Each cell's avatar loads
 * through DoctorApp.caller with the grid as container, and tapping it opens
 * GroupMemberDetailsActivity with that member's UserIMInfo.
 */
package com.lanrovex.doctor.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Util.UIUtils;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.activity.GroupMemberDetailsActivity;
import com.lanrovex.doctor.view.MyGridView;
import com.model.UserIMInfo;

import java.util.List;

public class GroupMemberAdapter extends BaseAdapter {
    private Context      context;
    private List<UserIMInfo> groupMemberList;
    private MyGridView gridView;

    public GroupMemberAdapter(Context context, MyGridView gridView, List<UserIMInfo> groupMemberList) {
        // With a null context every field stays null, including the member list, so getCount would
        // fail on such an adapter.
        if (null == context) {
            return;
        }
        this.context = context;
        this.groupMemberList = groupMemberList;
        this.gridView = gridView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        long time = System.currentTimeMillis();
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.layout_group_member_item, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            holder.name = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // An empty alias falls back to the real name. getAlias() must not return null here.
        if ( groupMemberList.get(position).getAlias().equals("") )
            holder.name.setText(groupMemberList.get(position).getRealname());
        else
            holder.name.setText(groupMemberList.get(position).getAlias());

        // The tag and the key passed to loadBitmaps are both icon + "/" + time, so they match for
        // this bind.
        holder.imageView.setTag(groupMemberList.get(position).getIcon() + "/" + time);
        ImageView imgView = holder.imageView;
        DoctorApp.caller.loadBitmaps(imgView, groupMemberList.get(position).getIcon(), gridView, groupMemberList.get(position).getIcon() + "/" + time, "0", "1", "0");
        
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The member is read from the list at tap time, so it reflects the list as it is
                // then, by the position bound earlier.
                UserIMInfo info = groupMemberList.get(position);
                Bundle bundle = new Bundle();
                bundle.putSerializable("details", info);
                UIUtils.startActivity(context, GroupMemberDetailsActivity.class, bundle);

            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        return groupMemberList.size();
    }

    @Override
    public Object getItem(int position) {
        return groupMemberList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        public ImageView imageView;
        public TextView name;
    }
}
