/*
 * Binds Book objects to rows of one inflated layout. Each row shows the author, title, subtitle
 * and cover image, and it can toggle the book's favorite record through the shared database
 * manager or open a list of books of the same type. Rows are recycled, with a holder kept in the
 * view tag, so every bind resets the text, icon, visibility and click listeners for the current
 * item. Callers add later pages to the end with updateTailNews or newer items to the front with
 * addNews; clear empties the list without a redraw.
 */
package com.tormevex.rtool.book;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.book.db.BookHSQLDataMan;
import com.tormevex.rtool.util.ImageLoader2;

import java.util.List;

public class QueryBookAdapter extends AbstractListAdapter<Book> {
    public String keyword;


    public QueryBookAdapter(Context context, List<Book> list) {
        super(context, list);

    }

    /**
     * With a single view type, any recycled row can be rebound to any position.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * attachToRoot is false so the list view, not this call, adds the row to parent.
     */
    public View createView(int index, ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(
                R.layout.book_query_row, parent, false);
    }


    /**
     * Appends a page to the end. notifyDataSetChanged runs even when newsList is null, so the list
     * is redrawn either way.
     */
    public void updateTailNews(List<Book> newsList) {
        if (newsList != null) {
            this.items.addAll(newsList);
        }
        notifyDataSetChanged();

    }

    /**
     * Inserts at index 0 and keeps the given order; for example, items [c, d] plus [a, b] gives
     * [a, b, c, d]. A null list changes nothing and skips the redraw.
     */
    public void addNews(List<Book> list) {
        if (list != null) {
            this.items.addAll(0, list);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Child views are looked up only when a new row is inflated; a recycled view already
        // carries its ViewHolder in the tag.
        if (view == null) {
            view = createView(position, parent);
            ViewHolder vh = new ViewHolder();
            if (view != null) {
                vh.author = (TextView) view.findViewById(R.id.author);
                vh.title = (TextView) view.findViewById(R.id.title);
                vh.subtitle = (TextView) view.findViewById(R.id.subtitle);
                vh.mainimage = (ImageView) view.findViewById(R.id.mainimage);
                vh.saveBtn = (ImageView) view.findViewById(R.id.saveBtn);
                vh.typeBtn = (TextView) view.findViewById(R.id.typeBtn);

                view.setTag(vh);
            }
        }

        final Book item = getItem(position);

        if (view != null) {
            // The cast holds only for views built by this method, since only they get a ViewHolder
            // tag.
            final ViewHolder tag = (ViewHolder) view.getTag();

            String title = item.getTitle();

            // The author line is set to empty text when the book has none, so a recycled row does
            // not keep the previous book's author.
            if (!TextUtils.isEmpty(item.getAuthor())) {
                tag.author.setText("作者：" + item.getAuthor());
            } else {
                tag.author.setText("");
            }
            if (tag.title != null) {
                tag.title.setText(title);
            }
            if (tag.subtitle != null) {
                tag.subtitle.setText(item.getSubtitle());
            }

            if (tag.mainimage != null) {
                ImageLoader2.display(tag.mainimage, item.getMainImage());
            }

            if (tag.saveBtn != null) {
                // The listener is replaced on each bind because it captures item; a listener left
                // from an earlier bind would act on a different book.
                tag.saveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each click asks the database again, so the toggle follows the stored
                        // state rather than the icon: a stored book is deleted and shown as
                        // save_no, and a missing one is saved and shown as save.
                        if (BookHSQLDataMan.getDbDataManager().isExistBook(item.getId())) {
                            BookHSQLDataMan.getDbDataManager().deleteFavoriteBook(item);
                            tag.saveBtn.setImageResource(R.drawable.save_no);
                        } else {
                            BookHSQLDataMan.getDbDataManager().saveFavoriteBook(item);
                            tag.saveBtn.setImageResource(R.drawable.save);
                        }
                    }
                });

                // The icon comes from the database at bind time, for the same recycling reason, so
                // a reused row shows this book's state.
                if (BookHSQLDataMan.getDbDataManager().isExistBook(item.getId())) {
                    tag.saveBtn.setImageResource(R.drawable.save);
                } else {
                    tag.saveBtn.setImageResource(R.drawable.save_no);
                }
            }

            if (tag.typeBtn != null) {
                tag.typeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast requires the adapter to have been built with an Activity as its
                        // context.
                        BookForwardHelper.toQueryTypeBookActivity((Activity) getContext(), item.getTypeCode(), item.getType());
                    }
                });

                // VISIBLE is set explicitly because a recycled row may have been hidden for a book
                // without a type.
                if (TextUtils.isEmpty(item.getType())) {
                    tag.typeBtn.setVisibility(View.GONE);
                } else {
                    tag.typeBtn.setText(item.getType());
                    tag.typeBtn.setVisibility(View.VISIBLE);
                }
            }


        }
        return view;
    }

    /**
     * Only empties the list; callers must call notifyDataSetChanged themselves, as clearData in
     * the query activities does.
     */
    @Override
    public void clear() {
        this.items.clear();
    }

    /**
     * Caches a row's child views so getView avoids repeated findViewById calls. A field is null
     * when the layout has no view with that id.
     */
    class ViewHolder {
        TextView author;
        TextView title;
        TextView subtitle;
        ImageView mainimage;
        ImageView saveBtn;
        TextView typeBtn;

    }
}
