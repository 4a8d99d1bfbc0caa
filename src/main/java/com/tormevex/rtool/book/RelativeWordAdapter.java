/*
 * Shows a list of strings, one per row, each in the title view of the query_relative_row layout.
 * Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.tormevex.rtool.book;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevex.rtool.R;

import java.util.List;

public class RelativeWordAdapter<T> extends AbstractListAdapter<String> {


    public RelativeWordAdapter(Context context, List<String> list) {
        super(context, list);
    }


    public View createView(int index, ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(
                R.layout.query_relative_row, parent, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A holder is built only for a newly inflated row; a recycled convertView already carries
        // one, so rebinding just sets the text.
        if (convertView == null) {
            convertView = createView(position, parent);
            ViewHolder vh = new ViewHolder();
            if (convertView != null) {
                vh.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(vh);
            }
        }

        String item = getItem(position);

        if (convertView != null) {
            ViewHolder tag = (ViewHolder) convertView.getTag();
            tag.title.setText(item);
        }

        return convertView;
    }

    /**
     * getView assigns only title; the other fields are never set in this adapter and stay null.
     */
    class ViewHolder {
        TextView title;
        TextView label1;
        TextView label2;
        View bgPanel;
        ImageView mainimage;
        ImageView operateIcon;
    }
}
