/*
 * Lists a book's chapters from a caller-owned list, bypassing `ArrayAdapter`'s own storage, and
 * colors each row by day/night mode and by whether the chapter is selected. Each row view is
 * inflated once and reused through a `ViewHolder` tag.
 */
package com.tormevex.rtool.localbook;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.book.data.SystemDataMan;
import com.tormevex.rtool.localbook.data.LocalBookChapter;

import java.util.List;

public class LocalBookChapterNavigationAdapter<T> extends ArrayAdapter<LocalBookChapter> {
    /**
     * The same list object the caller passed in, so caller changes show once the adapter is
     * notified.
     */
    private List<LocalBookChapter> items;

    public LocalBookChapterNavigationAdapter(Context context, List<LocalBookChapter> items) {
        // No objects are given to the base class, so its storage stays empty and every count and
        // item comes from `items` through the overrides below.
        super(context, 0);

        this.items = items;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public LocalBookChapter getItem(int position) {
        // Positions outside 0 to `size-1` give null.
        if (position >= 0 && position < getCount()) {
            return items.get(position);
        }
        return null;
    }

    public View createView(int position, ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(R.layout.book_navigation_item, parent, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = createView(position, parent);

            // Built only when a view is inflated and stored as its tag; recycled views reuse it.
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(holder);
        }

        LocalBookChapter chapter = getItem(position);
        if (convertView != null) {
            ViewHolder holder = (ViewHolder) convertView.getTag();

            String title = chapter.getName();

            if (holder.title != null)
                holder.title.setText(title);

            // A value of 1 selects the dark background; any other value uses white.
            int dayNight = SystemDataMan.getSystemDataMan().getDayNight();

            holder.title.setTextColor(0xff666666);
            if (dayNight == 1) {
                convertView.setBackgroundColor(0xff28282a);
                // A selected chapter gets the same highlight color in both modes; only the
                // background and the unselected text color change.
                if (chapter.isSelected())
                    holder.title.setTextColor(Color.parseColor("#ff757a"));
                else
                    holder.title.setTextColor(Color.parseColor("#FF8F969B"));

            }
            else {
                convertView.setBackgroundColor(0xffffffff);
                if (chapter.isSelected())
                    holder.title.setTextColor(Color.parseColor("#ff757a"));
                else
                    holder.title.setTextColor(Color.parseColor("#ff333333"));

            }

        }

        return convertView;
    }


    class ViewHolder {
        TextView title;
        ImageView mainimage;
        TextView label1;
        TextView label2;
        TextView source;
        TextView subtitle;
        TextView time;
        TextView viewTimesText;
    }

}
