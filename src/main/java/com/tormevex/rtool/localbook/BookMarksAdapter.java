/*
 * Adapts a list of BookMark items to list rows, using the book_navigation_item layout and showing
 * each bookmark's label as the row title. Rows are recycled through a ViewHolder kept in the
 * view's tag. Colours follow SystemDataMan's day/night value and the item's selected flag.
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
import com.tormevex.rtool.book.data.BookMark;
import com.tormevex.rtool.book.data.SystemDataMan;

import java.util.List;

public class BookMarksAdapter<T> extends ArrayAdapter<BookMark> {
    private List<BookMark> items;

    /**
     * Passes resource 0 to ArrayAdapter because getView inflates its own layout. The items live in
     * this class's own list rather than in ArrayAdapter's storage, so getCount and getItem are
     * overridden to read them.
     */
    public BookMarksAdapter(Context context, List<BookMark> items) {
        super(context, 0);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public BookMark getItem(int position) {
        // Out-of-range positions, negative or at least getCount(), give null instead of throwing.
        if (position < 0 || position >= getCount()) {
            return null;
        }
        return items.get(position);
    }

    public View createView(int position, ViewGroup parent) {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        return mInflater.inflate(R.layout.book_navigation_item, parent, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a newly inflated row gets a ViewHolder; a recycled row already carries one in its
        // tag from when it was created.
        if (convertView == null) {
            convertView = createView(position, parent);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(viewHolder);
        }

        BookMark item = getItem(position);

        if (convertView != null) {
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            String title = item.getLabel();

            if (viewHolder.title != null) {
                viewHolder.title.setText(title);
            }

            // A day/night value of 1 gives the dark background 0xff28282A, and any other value
            // gives white. A selected bookmark uses the same "#ff757a" title colour in both modes,
            // and the two branches differ only in the unselected title colour.
            int dayMode = SystemDataMan.getSystemDataMan().getDayNight();
            viewHolder.title.setTextColor(0xff666666);
            if (dayMode == 1) {
                if (item.isSelected()) {
                    viewHolder.title.setTextColor(Color.parseColor("#ff757a"));
                    convertView.setBackgroundColor(0xff28282A);
                } else {
                    viewHolder.title.setTextColor(Color.parseColor("#FF8F969B"));
                    convertView.setBackgroundColor(0xff28282A);
                }

            } else {
                if (item.isSelected()) {
                    viewHolder.title.setTextColor(Color.parseColor("#ff757a"));
                    convertView.setBackgroundColor(0xffffffff);
                } else {
                    viewHolder.title.setTextColor(Color.parseColor("#ff333333"));
                    convertView.setBackgroundColor(0xffffffff);
                }
            }
        }

        return convertView;
    }

    class ViewHolder {
        TextView source;
        TextView title;
        TextView subtitle;
        TextView time;
        TextView viewTimesText;
        TextView label1;
        TextView label2;
        ImageView mainimage;
    }
}
