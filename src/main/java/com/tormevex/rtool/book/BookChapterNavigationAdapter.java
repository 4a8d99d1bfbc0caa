/*
 * Shows chapter names in a navigation list, colored by each chapter's selected flag and the
 * day/night value from SystemDataMan. getCount and getItem read the list passed to the
 * constructor, which is held by reference, so changes the caller makes show at the next redraw.
 * The parent gets resource 0 because views come from createView. Each bind reads the day/night
 * value again, so a mode change applies to rows as they are redrawn.
 */
package com.tormevex.rtool.book;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.book.data.BookChapter;
import com.tormevex.rtool.book.data.SystemDataMan;

import java.util.List;

public class BookChapterNavigationAdapter<T> extends ArrayAdapter<BookChapter> {

    private List<BookChapter> items;

    public BookChapterNavigationAdapter(Context context, List<BookChapter> chapters) {
        super(context, 0);
        this.items = chapters;
    }

    public int getCount() {
        return items.size();
    }

    public BookChapter getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        if (position < 0 || position >= getCount()) {
            return null;
        }

        return items.get(position);
    }

    public View createView(int position, ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(R.layout.book_navigation_item, parent, false);
    }


    public View getView(int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = createView(position, parent);
            ViewHolder holder = new ViewHolder();

            holder.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        }

        BookChapter item = getItem(position);
        if (convertView != null) {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            String content = item.getName();
            if (holder.title != null) {
                holder.title.setText(content);
            }
            int dayNight = SystemDataMan.getSystemDataMan().getDayNight();
            // A default grey is set first; every branch below then replaces it.
            holder.title.setTextColor(Color.parseColor("#FF666666"));
            // When getDayNight returns 1, both states use the 0xFF28282A background and differ
            // only in text color; any other value uses white. A selected chapter gets the same
            // text color in both modes.
            if (dayNight == 1) {
            if (item.isSelected()) {
                    holder.title.setTextColor(Color.parseColor("#ff757a"));
                convertView.setBackgroundColor(0xFF28282A);
            } else {
                    holder.title.setTextColor(Color.parseColor("#FF8F969B"));
                convertView.setBackgroundColor(0xFF28282A);
            }

            } else {

                if (item.isSelected()) {
                    holder.title.setTextColor(Color.parseColor("#ff757a"));
                    convertView.setBackgroundColor(0xffffffff);
                } else {
                    holder.title.setTextColor(Color.parseColor("#ff333333"));
                    convertView.setBackgroundColor(0xffffffff);
                }
            }

        }

        return convertView;
    }

    class ViewHolder {
        ImageView mainimage;
        TextView title;
        TextView subtitle;
        TextView source;

        TextView label1;
        TextView label2;
        TextView time;
        TextView viewTimesText;
    }

}
