package com.tormevex.rtool.book;

import android.content.Context;

import com.tormevex.rtool.book.data.Book;

import java.util.List;

/** Related books grid on the detail screen: the same cover-and-title cells as the shelf. */
public class RelevantBookAdapter extends BooIndexAdapter<Book> {

    public RelevantBookAdapter(Context context, List<Book> items) {
        super(context, items);
    }
}
