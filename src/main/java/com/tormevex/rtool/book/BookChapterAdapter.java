/*
 * Binds chapters to rows of book_chapter_row on top of AbstractListAdapter's items list. getView
 * inflates a row only when there is no recycled view, caches its subviews in a ViewHolder, and
 * rebinds text and listeners on every call. Each row's download button is shown only while
 * BookDataMan reports no cache for bookId and that chapter, so the owner must set bookId before
 * rows are drawn. clear and updateTailNews both change items, but only updateTailNews notifies.
 */
package com.tormevex.rtool.book;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.book.data.BookChapter;
import com.tormevex.rtool.book.data.BookDataMan;
import com.tormevex.rtool.book.data.BookDownloadDataMan;
import com.tormevex.rtool.util.ToastUtil;

import java.util.List;

public class BookChapterAdapter extends AbstractListAdapter<BookChapter> {

    public String keyword;
    /**
     * Defaults to 0L until the owning screen assigns the real id.
     */
    public Long bookId = 0L;

    public BookChapterAdapter(Context context, List<BookChapter> items) {
        super(context, items);
    }

    /**
     * One row type means any recycled view can serve any position.
     */
    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        return 0;
    }


    public View createView(int position, ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(R.layout.book_chapter_row, parent, false);
    }

    /**
     * Appends to the end; a null list changes nothing but still triggers a redraw.
     */
    public void updateTailNews(List<BookChapter> lst) {
        if (lst != null) {
            items.addAll(lst);
        }
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = createView(position, parent);
            ViewHolder holder = new ViewHolder();

            // The holder is attached only if inflation returned a view; later binding reads it
            // back from the tag.
            if (convertView != null) {
                holder.author = (TextView) convertView.findViewById(R.id.author);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
                holder.mainimage = (ImageView) convertView.findViewById(R.id.mainimage);
                holder.saveBtn = (ImageView) convertView.findViewById(R.id.saveBtn);
                holder.downloadBtn = (ImageView) convertView.findViewById(R.id.downloadBtn);
                convertView.setTag(holder);
            }
        }

        final BookChapter item = getItem(position);
        if (convertView != null) {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // The chapter name fills both title and subtitle; the author view shows the size
            // string instead.
            String content = item.getName();
            if (holder.author != null) {
                holder.author.setText(item.toBookSizeStr());
            }
            holder.title.setText(content);
            holder.subtitle.setText(content);

            if (holder.saveBtn != null) {
                holder.saveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }

            if (holder.downloadBtn != null) {
                // Set again on every bind so the click captures this position's chapter, not the
                // one a recycled row last showed.
                holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtil.show("开始下载，请稍等");
                        BookDownloadDataMan.getDownloadDataMan().cacheBookChapter(item, bookId);
                    }
                });


                // Worked out on each bind: once a chapter's cache exists, the next redraw hides
                // its button; until then it stays visible.
                if (BookDataMan.getBookDataMan().isExistBookChapterCache(bookId, item.getChapter())) {
                    holder.downloadBtn.setVisibility(View.GONE);
                } else {
                    holder.downloadBtn.setVisibility(View.VISIBLE);
                }
            }

        }

        return convertView;
    }

    /**
     * Does not notify; clearData notifies itself, and loadData relies on the updateTailNews call
     * that follows.
     */
    public void clear() {
        items.clear();
    }

    class ViewHolder {
        ImageView mainimage;
        TextView title;
        TextView subtitle;
        TextView author;
        ImageView saveBtn;
        ImageView downloadBtn;
    }

}
