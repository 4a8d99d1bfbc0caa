/*
 * Lists plain strings, one per row of news_query_history_row, placing each string in the row's
 * title view and reusing a ViewHolder stored as the view tag.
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

public class HistoryWordAdapter<T> extends AbstractListAdapter<String> {
    public HistoryWordAdapter(Context context, List<String> list) {
        super(context, list);
    }

    public View createView(int position, ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(R.layout.news_query_history_row, parent, false);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = createView(position, parent);
            // Only the holder's title is filled; its other fields stay null, and getView reads
            // nothing but title.
            ViewHolder holder = new ViewHolder();
            if (convertView != null) {
                holder.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            }
        }

        final String item = getItem(position);
        if (convertView != null) {
            // Recycled rows skip inflation and reuse the holder tagged when they were first
            // created.
            ViewHolder tag = (ViewHolder) convertView.getTag();
            tag.title.setText(item);
        }
        return convertView;
    }

    class ViewHolder {
        ImageView mainimage;
        TextView title;
        TextView label1;
        TextView label2;
        ImageView operateIcon;
        View bgPanel;
    }
}
