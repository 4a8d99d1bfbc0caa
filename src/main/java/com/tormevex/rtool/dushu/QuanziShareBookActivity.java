/*
 * Shows the books shared in a circle, passed as the "quanzi" extra, in a grid. On the first resume
 * the cached list stored under "quanzi_sharebook_" plus the circle id is shown first, and then a
 * fresh list is requested through listQuanziShareBook. Both lists go to the adapter's addBooks. A
 * tap opens the book detail page unless the adapter is in edit mode.
 */
package com.tormevex.rtool.dushu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.book.BookDetailActivity;
import com.tormevex.rtool.book.BooIndexAdapter;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;

import java.util.ArrayList;
import java.util.List;

public class QuanziShareBookActivity extends EToolActivity implements SwipeRefreshLayout.OnRefreshListener{

    private GridView gridView;
    BooIndexAdapter<Book> mAdapter;
    private ArrayList<Book> items = new ArrayList<Book>();
    private boolean isFirst  = true;
    private TextView editTitle;

    private DuShuGroup quanzi;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dushu_quanzi_book_list);

        gridView = (GridView) findViewById(R.id.topicList);
        gridView.setEmptyView(findViewById(R.id.TextView_empty));
        editTitle = (TextView) findViewById(R.id.editTitle);

        quanzi = (DuShuGroup) getIntent().getSerializableExtra("quanzi");

       setOverScrollMode();
        gridView.setEmptyView(findViewById(R.id.TextView_empty));

        mAdapter = new BooIndexAdapter(this, items);
        mAdapter.setEditTitle(editTitle);
        gridView.setAdapter(mAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode taps are left to the adapter and no detail page opens.
                if(!mAdapter.isEditable()){
                    Book item = mAdapter.getItem(position);
                    if(item!=null){
                        BookDetailActivity.openBookDetail(item,QuanziShareBookActivity.this);
                    }
                }
            }
        });

    }

    /**
     * The lint suppression covers a view call that needs a newer API level than the project
     * minimum.
     */
    @SuppressLint("NewApi")
    public void setOverScrollMode(){
        gridView.setOverScrollMode(gridView.OVER_SCROLL_NEVER);
    }

    @Override
    public void onResume(){
        super.onResume();
        if(isFirst){
            isFirst = false;
            // The cached list goes in first so the grid has content before the network reply.
            onLoadOld();
            onLoad();
        }

    }

    /**
     * toTop scrolls to the first book and requests a fresh list.
     */
    public void toTop() {
        if (gridView != null) {
            gridView.setSelection(0);
            onLoad();
        }
    }

    private void onLoadOld() {
        // For a circle with id 7 the cache key is "quanzi_sharebook_7".
        List<Book> books = DushuDataMan.getDataMan().loadBook("quanzi_sharebook_" + quanzi.getId());
        if (books != null) {
            refreshData(books);
        }

    }

    private void onLoad() {

        DushuDataMan.getDataMan().listQuanziShareBook(quanzi.getId(),new HttpModuleHandleListener() {
            @Override
            public void onFail(Object key, String message) {

            }

            @Override
            public void onComplete(Object key, Object result) {
                List<Book> books = (List) result;
                if(books!=null){
                    refreshData(books);
                }

            }
        });

    }

    @Override
    public void onRefresh() {

    }

    public void refreshData(List<Book> books) {
        mAdapter.addBooks(books);
    }

    public interface DeleteBookListener{
        void deleteBook();
    }

}
