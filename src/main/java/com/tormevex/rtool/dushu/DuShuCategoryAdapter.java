/*
 * Draws each DuShuCategory from AbstractListAdapter's list as a title cell. The cell's background
 * and text colour show whether the category is selected.
 */
package com.tormevex.rtool.dushu;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.book.AbstractListAdapter;

import java.util.List;

public class DuShuCategoryAdapter extends AbstractListAdapter<DuShuCategory> {

    public DuShuCategoryAdapter(Context context, List<DuShuCategory> results) {
        super(context, results);
    }

    class ViewHolder {
        TextView title;
        ImageView mainimage;
    }

    public View createView(int position, ViewGroup viewGroup) {
        LayoutInflater myInflater = LayoutInflater.from(getContext());
        return myInflater.inflate(R.layout.dushu_category_row, viewGroup, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // Views are looked up only for a freshly inflated row and cached as its tag; recycled rows
        // reuse that tag.
        if (convertView == null) {
            convertView = createView(position, viewGroup);
            holder = new ViewHolder();
            if (convertView != null) {
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.mainimage = (ImageView) convertView.findViewById(R.id.mainimage);
                convertView.setTag(holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DuShuCategory category = getItem(position);
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
            String name = category.getName();
            holder.title.setText(name);
            // isSelected is read as a field. Selected cells get the checked drawable and white
            // text; others get the normal drawable and grey 0xff808080. Both branches set both
            // values, so a recycled row never keeps the previous category's look.
            if (category.isSelected) {
                holder.title.setBackgroundResource(R.drawable.dushu_query_category_checked);
                holder.title.setTextColor(Color.WHITE);
            }else{
                holder.title.setBackgroundResource(R.drawable.dushu_query_category_normal);
                holder.title.setTextColor(0xff808080);
            }
        }

        return convertView;
    }
}
