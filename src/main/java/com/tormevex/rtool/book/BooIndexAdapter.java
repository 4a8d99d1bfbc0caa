/*
 * Grid adapter over Book items. addBooks swaps in a new set of rows, and getView reuses or
 * inflates a cell, then fills in the title and loads the cover through ImageLoader2.
 */
package com.tormevex.rtool.book;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.book.data.BookDataMan;
import com.tormevex.rtool.util.ImageLoader2;

import java.util.List;

/** Shelf grid of online books: cover and title per cell. addBooks replaces the rows. */
public class BooIndexAdapter<T> extends AbstractListAdapter<Book> {
    private TextView editTitle;

    public BooIndexAdapter(Context context, List<Book> items) {
        super(context, items);
    }

    public void setEditTitle(TextView editTitle) {
        this.editTitle = editTitle;
    }

    /**
     * Reads the static flag in BookDataMan, so every adapter sees the same value.
     */
    public boolean isEditable() {
        return BookDataMan.editable;
    }

    public void addBooks(List<Book> books) {
        // The list is cleared before anything is added, so a null argument leaves the grid empty.
        items.clear();
        if (books != null) {
            items.addAll(books);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A layout is inflated only when the grid gives no recycled cell.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.book_index_item, parent, false);
        }
        // Positions passed by the grid stay below getCount, so getItem returns a real book here.
        Book book = getItem(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(book.getTitle());
        ImageLoader2.display((ImageView) convertView.findViewById(R.id.mainimage), book.getMainImage());
        return convertView;
    }
}
