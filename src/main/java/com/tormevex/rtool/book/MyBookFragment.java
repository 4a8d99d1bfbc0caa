/*
 * Fragment form of the bookshelf grid: it inflates book_index, binds books through a
 * BooIndexAdapter and reloads them in onLoad from the cached index list and the database
 * favorites. Each onResume reloads, then, while BookDataMan reports the first default index as
 * pending, fetches default books, saves each as a favorite and reloads again. A tap opens the
 * detail page outside edit mode; a long press offers a removal action.
 */
package com.tormevex.rtool.book;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.book.data.BookDataMan;
import com.tormevex.rtool.book.data.BooksList;
import com.tormevex.rtool.book.db.BookHSQLDataMan;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.view.ListDialog;

import java.util.ArrayList;
import java.util.List;

public class MyBookFragment extends Fragment {
    private View headBar;
    private View editCloseBtn;
    private GridView gridView;
    BooIndexAdapter<Book> mAdapter;
    ArrayList<Book> items = new ArrayList<Book>();
    private TextView editTitle;
    private boolean isFirst = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.book_index, container, false);

        headBar = contentView.findViewById(R.id.headBar);
        editCloseBtn = contentView.findViewById(R.id.editCloseBtn);

        gridView = (GridView) contentView.findViewById(R.id.topicList);
        gridView.setEmptyView(contentView.findViewById(R.id.TextView_empty));
        editTitle = (TextView) contentView.findViewById(R.id.editTitle);
        setOverScrollMode();
        gridView.setEmptyView(contentView.findViewById(R.id.TextView_empty));
        mAdapter = new BooIndexAdapter<Book>(getActivity(), items);
        mAdapter.setEditTitle(editTitle);
        gridView.setAdapter(mAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Taps are ignored while the adapter is editable.
                if (mAdapter.isEditable()) {

                } else {
                    Book book = mAdapter.getItem(position);
                    if (book != null) {
                        BookDetailActivity.openBookDetail(book, getActivity());
                    }
                }

            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                                           View view, int position, long id) {

                // The book is read from the fragment's own items list, the one handed to the
                // adapter at construction; a null entry returns false so the long press is not
                // consumed.
                final Book book = items.get(position);
                if (book == null) return false;
                List<String> actions = new ArrayList<String>();
                actions.add("从书架移除");
                ListDialog listDialog = new ListDialog(getActivity(), actions);
                listDialog.setItemClickListener(new ListDialog.ItemClickListener() {
                    @Override
                    public void click(int index, String text) {
                        // Index 0 is the only entry in the action list, the remove-from-shelf
                        // action; after deleting, onLoad rebuilds the grid from the updated
                        // database.
                        if (index == 0) {
                            BookHSQLDataMan.getDbDataManager().deleteFavoriteBook(book);
                            onLoad();
                        }
                    }
                });
                listDialog.show();

                return true;
            }
        });

        return contentView;
    }

    private void pullDefaultIndexBooks() {
        // Runs only while BookDataMan reports the first default index as pending. onFail does
        // nothing, so the flag setter is not called and a later onResume calls this check again.
        if (BookDataMan.getBookDataMan().isFirstDefaultBookIndex()) {
            BookDataMan.getBookDataMan().pullDefaultIndexBooks(new HttpModuleHandleListener() {
                @Override
                public void onFail(Object code, String msg) {

                }

                @Override
                public void onComplete(Object req, Object data) {
                    // The flag is set before the null check, so it is recorded even when the
                    // request completes with no list.
                    BookDataMan.getBookDataMan().setFirstDefaultBookIndex(1);

                    // The listener hands back an untyped Object, cast here to a book list; every
                    // returned book is saved as a favorite before onLoad reloads the grid.
                    List<Book> books = (List<Book>) data;
                    if (books != null) {
                        for (Book book : books) {
                            BookHSQLDataMan.getDbDataManager().saveFavoriteBook(book);
                        }

                        onLoad();
                    }
                }
            });
        }
    }

    @SuppressLint("NewApi")
    public void setOverScrollMode() {
        gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Local data is shown first so the grid fills without waiting for the fetch, whose
        // completion, when it returns books, calls onLoad again.
        onLoad();
        pullDefaultIndexBooks();
    }

    public void toTop() {
        if (gridView != null) {
            gridView.setSelection(0);
            onLoad();
        }
    }

    /**
     * Passes the cached index list, when present, then the database favorites to refreshData in
     * that order; favorites are passed even if null.
     */
    final void onLoad() {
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
