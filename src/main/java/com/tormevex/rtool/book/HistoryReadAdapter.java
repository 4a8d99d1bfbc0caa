/*
 * Binds a list of books to rows of one layout, filling author, title, subtitle, cover image, a
 * favorite toggle and a type label. updateTailNews replaces the data and addNews prepends to it,
 * and getView then binds each row through a cached ViewHolder. The favorite icon and its click
 * handler both look up the book id in BookHSQLDataMan, so each row reflects the database rather
 * than state kept on the Book.
 */
package com.tormevex.rtool.book;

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

public class HistoryReadAdapter extends AbstractListAdapter<Book> {
    public String keyword;

    public HistoryReadAdapter(Context context, List<Book> list) {
        super(context, list);
    }

    /**
     * One view type lets getView assume every recycled convertView came from history_read_row and
     * carries a ViewHolder tag.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public View createView(int position, ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(R.layout.history_read_row, parent, false);
    }

    /**
     * Replaces all items; a null list keeps the current items but still redraws.
     */
    public void updateTailNews(List<Book> list) {
        if (list != null) {
            items.clear();
            items.addAll(list);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Prepends, so new books show at the top; a null list changes nothing and sends no
     * notification.
     */
    public void addNews(List<Book> list) {
        if (list != null) {
            items.addAll(0, list);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is built and attached only when a row is first inflated; recycled rows reuse
        // the tag set here.
        if (convertView == null) {
            convertView = createView(position, parent);

            ViewHolder holder = new ViewHolder();
            if (convertView != null) {
                holder.author = (TextView) convertView.findViewById(R.id.author);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
                holder.mainimage = (ImageView) convertView.findViewById(R.id.mainimage);
                holder.saveBtn = (ImageView) convertView.findViewById(R.id.saveBtn);
                holder.typeBtn = (TextView) convertView.findViewById(R.id.typeBtn);
                convertView.setTag(holder);
            }
        }

        final Book item = getItem(position);
        if (convertView != null) {
            final ViewHolder tag = (ViewHolder) convertView.getTag();
            String titleStr = item.getTitle();
            // A missing author clears the text so a recycled row doesn't keep the previous book's
            // author.
            if (!TextUtils.isEmpty(item.getAuthor()))
                tag.author.setText("作者：" + item.getAuthor());
            else
                tag.author.setText("");
            if (tag.title != null) {
                tag.title.setText(titleStr);
            }
            if (tag.subtitle != null) {
                tag.subtitle.setText(item.getSubtitle());
            }
            if (tag.mainimage != null) {
                ImageLoader2.display(tag.mainimage, item.getMainImage());
            }
            if (tag.saveBtn != null) {
                // Reattached on every bind because it captures this row's item and holder. Each
                // click rechecks the database and flips between delete and save, setting the icon
                // to match.
                tag.saveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (BookHSQLDataMan.getDbDataManager().isExistBook(item.getId())) {
                            BookHSQLDataMan.getDbDataManager().deleteFavoriteBook(item);
                            tag.saveBtn.setImageResource(R.drawable.save_no);
                        } else {
                            BookHSQLDataMan.getDbDataManager().saveFavoriteBook(item);
                            tag.saveBtn.setImageResource(R.drawable.save);
                        }
                    }
                });
                // Set from the database on each bind, since a recycled view may still show another
                // book's state.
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
                    }
                });

                // A null or empty type hides the label instead of leaving a blank tag.
                if (TextUtils.isEmpty(item.getType())) {
                    tag.typeBtn.setVisibility(View.GONE);
                } else {
                    tag.typeBtn.setText(item.getType());
                    tag.typeBtn.setVisibility(View.VISIBLE);
                }
            }

        }
        return convertView;
    }

    /**
     * Empties the backing list without notifying, so the caller must refresh the view itself.
     */
    @Override
    public void clear() {
        items.clear();
    }

    /**
     * Holds the child views found once per inflated row.
     */
    class ViewHolder {
        TextView author;
        TextView title;
        TextView subtitle;
        ImageView saveBtn;
        ImageView mainimage;
        TextView typeBtn;
    }
}
