/*
 * Shows the user's books in a grid: onLoad pushes the cached index list from BookDataMan and then
 * the favorites list from BookHSQLDataMan into a BooIndexAdapter, which also receives the
 * edit-title view. Loading runs on every onResume and on toTop, so the grid is refreshed each time
 * the screen returns to the front. Tapping a book opens its detail page unless the adapter is in
 * edit mode.
 */
package com.tormevex.rtool.book;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.book.data.BookDataMan;
import com.tormevex.rtool.book.data.BooksList;
import com.tormevex.rtool.book.db.BookHSQLDataMan;

import java.util.ArrayList;
import java.util.List;

public class MyBookActivity extends EToolActivity {
    private View headBar;
    private GridView gridView;
    BooIndexAdapter<Book> mAdapter;
    private ArrayList<Book> items = new ArrayList<Book>();
    private TextView editTitle;
    private boolean isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_favorite_index);
        headBar = findViewById(R.id.headBar);
        gridView = (GridView) findViewById(R.id.topicList);
        gridView.setEmptyView(findViewById(R.id.TextView_empty));
        editTitle = (TextView) findViewById(R.id.editTitle);
        setOverScrollMode();

        mAdapter = new BooIndexAdapter<Book>(MyBookActivity.this, items);
        mAdapter.setEditTitle(editTitle);
        gridView.setAdapter(mAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // While the adapter is editable, taps are ignored here and no detail page opens.
                if (mAdapter.isEditable()) {

                } else {
                    Book book = mAdapter.getItem(position);
                    // The null check skips positions for which the adapter returns no book.
                    if (book != null) {
                        BookDetailActivity.openBookDetail(book, MyBookActivity.this);
                    }
                }

            }
        });
    }

    @SuppressLint("NewApi")
    public void setOverScrollMode() {
        gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public void onResume() {
        super.onResume();
        onLoad();
    }

    public void toTop() {
        if (gridView != null) {
            gridView.setSelection(0);
            onLoad();
        }
    }

    /**
     * Both sources go through refreshData in a fixed order: the cached index list first, only when
     * it and its data are non-null, then the favorites list read from the database, which is
     * passed even if null.
     */
    private void onLoad() {
        BooksList booksList = BookDataMan.getBookDataMan().getCacheLastIndexBook();
        if (booksList != null && booksList.getDatas() != null) refreshData(booksList.getDatas());
        List<Book> favoriteSimpleBook = BookHSQLDataMan.getDbDataManager().listFavoriteSimpleBook();
        refreshData(favoriteSimpleBook);
    }

    public void refreshData(List<Book> datas) {
        mAdapter.addBooks(datas);
    }

    public static interface DeleteBookListener {
        public void deleteBook();
    }
}
