/*
 * Grid adapter over hot-word items. Each cell inflates or reuses a keyword row and shows the
 * item's category text.
 */
package com.tormevex.rtool.book;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormevex.rtool.R;

import java.util.List;

/** Hot search words grid of the search screen. */
public class BookHotwordAdapter<T> extends AbstractListAdapter<BookCategoryItem> {

    public BookHotwordAdapter(Context context, List<BookCategoryItem> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled row is reused when the grid provides one.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.news_query_keyword_row, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(getItem(position).getCategory());
        return convertView;
    }
}
