/*
 * Lists books recorded as read in the local database and lets the user open one, delete one, or
 * clear them all. The list is reloaded from the database on every resume and after a single
 * delete, and onLoad sets historyReadList and the adapter together. The long-press handler reads
 * historyReadList while the tap handler reads the adapter, so both must describe the same rows.
 */
package com.tormevex.rtool.book;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.localbook.data.HSQLDataMan;
import com.tormevex.rtool.ui.listview.EListView;
import com.tormevex.rtool.view.ConfirmDialog;
import com.tormevex.rtool.view.ListDialog;

import java.util.ArrayList;
import java.util.List;

public class HistoryReadActivity extends EToolActivity implements SwipeRefreshLayout.OnRefreshListener, EListView.XListViewListener {

    String query;
    String showQuery;
    List<Book> historyReadList = new ArrayList<>();
    HistoryReadAdapter mAdapter;
    private EListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_read_list);

        mListView = (EListView) findViewById(R.id.xListView);
        mAdapter = new HistoryReadAdapter(this, new ArrayList<Book>());
        mListView.setAdapter(mAdapter);
        mListView.setPullLoadEnable(false);
        // Both pulls are turned off, and reloading happens in onResume instead.
        mListView.setPullRefreshEnable(false);
        mListView.setXListViewListener(this);
        // Image loading pauses while the list scrolls and while it flings.
        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

        query = getIntent().getStringExtra("type");
        showQuery = getIntent().getStringExtra("showType");

        findViewById(R.id.clearAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing deletes every stored entry first and then empties the adapter in place,
                // so the rows vanish without a database reload.
                ConfirmDialog cd = new ConfirmDialog(HistoryReadActivity.this, "清除历史阅读", "将会删除所有本地缓存的历史阅读，确定吗？");
                cd.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void handle() {
                        HSQLDataMan.getDbDataManager().deleteHistoryRead();
                        clearData();
                        ToastUtil.show(HistoryReadActivity.this,"已清除");
                    }
                });
                cd.show();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Row positions run one ahead of the data, so position 1 maps to the first book; a
                // null item is ignored.
                Book book = mAdapter.getItem(position - 1);
                if (book != null) {
                    BookDetailActivity.openBookDetail(book, HistoryReadActivity.this);
                }
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the list from the last onLoad, with the same one-row offset as a tap.
                final Book book = historyReadList.get(position - 1);

                if (book == null) {
                    return false;
                } else {
                    List<String> items = new ArrayList<String>();
                    items.add("删除");
                    ListDialog listDialog = new ListDialog(HistoryReadActivity.this, items);
                    listDialog.setItemClickListener(new ListDialog.ItemClickListener() {
                        @Override
                        public void click(int i, String item) {
                            if (i == 0) {
                                HSQLDataMan.getDbDataManager().deleteHistoryRead(book);
                                // After one entry is deleted the whole list is read again, so the
                                // deleted row disappears.
                                onLoad();
                            }
                        }
                    });
                    listDialog.show();

                }

                return true;
            }
        });
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and still passes the key on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up books read in other screens since this one was last shown.
        onLoad();
    }

    final void onLoad() {
        // The field is replaced with the fresh query result before it goes to the adapter, which
        // keeps long-press lookups in step with what is shown.
        historyReadList = HSQLDataMan.getDbDataManager().listHistoryRead();
        mAdapter.updateTailNews(historyReadList);
    }

    public void clearData() {
        // Empties only the adapter; historyReadList keeps its rows until the next onLoad.
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }
}
