/*
 * Shows the signed-in user's book notes in a pull-to-refresh list and lets each one be deleted. On
 * every resume, loadOldData fills the list from the local database cache and onLoad then asks the
 * server for the current notes. Both feed refreshPullData, which refills the shared list in place
 * and notifies the adapter. A long press opens a one-entry menu and then a confirm dialog, and
 * only after confirmation does deleteBookMsg call the server; its success starts a fresh onLoad.
 * onLoad turns the swipe spinner on, and either network callback turns it off.
 */
package com.tormevex.rtool.dushu;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.user.User;
import com.tormevex.rtool.user.UserManager;
import com.tormevex.rtool.view.ConfirmDialog;
import com.tormevex.rtool.view.ListDialog;

import java.util.ArrayList;
import java.util.List;

public class MyNoteActivity extends EToolActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Prefix of the local cache key; loadOldData appends the user id to it.
     */
    private String channel = "user_index";
    /**
     * Rows handed to the adapter at creation. They are only cleared and refilled, never
     * reassigned, so the instance given to the adapter stays the one being filled.
     */
    List<BookMsg> list = new ArrayList<>();
    View listViewBtn;
    // xListView
    private ListView mListView;
    SwipeRefreshLayout mSwipeLayout;
    DiscoveryAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dushu_my_note);

        listViewBtn = findViewById(R.id.listViewBtn);
        mListView = (ListView) findViewById(R.id.xListView);
        mAdapter = new DiscoveryAdapter(this, list);
        mListView.setAdapter(mAdapter);
        // Pauses image loading while the list is scrolled or flung.
        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookMsg msg = mAdapter.getItem(position);
                ToastUtil.show(msg.getTitle());
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the backing list at the pressed row. The null check covers a null entry
                // stored in the list.
                final BookMsg msg = list.get(position);
                if (msg == null) return false;
                final List<String> sList = new ArrayList<String>();
                sList.add("删除");
                ListDialog dialog = new ListDialog(MyNoteActivity.this, sList);
                dialog.setItemClickListener(new ListDialog.ItemClickListener() {
                    @Override
                    public void click(int position, String btn) {
                        // This position is the index in sList, not the list row; 0 is its only
                        // entry, the delete option.
                        if (position == 0) {
                            ConfirmDialog confirmDialog = new ConfirmDialog(MyNoteActivity.this, "删除书评", "删除书评将无法恢复，确定吗?");
                            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void handle() {
                                    // msg was captured as final at long-press time, so the id sent
                                    // is that of the pressed row even if the list is refreshed
                                    // while the dialogs are open.
                                    deleteBookMsg(msg.getId());
                                }
                            });
                            confirmDialog.show();
                        }
                    }
                });
                dialog.show();
                return true;
            }
        });

        mSwipeLayout = (android.support.v4.widget.SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.main_color, R.color.main_color, android.R.color.holo_orange_light, android.R.color.holo_red_dark);
    }

    final void deleteBookMsg(final Long id) {
        DushuDataMan.getDataMan().deleteBookMsg(id, new HttpModuleHandleListener() {
            @Override
            public void onFail(Object req, String error) {
                ToastUtil.show("删除失败");
            }

            @Override
            public void onComplete(Object request, Object ret) {
                // The deleted row is not removed locally; the list is rebuilt from a full server
                // pull.
                onLoad();
            }
        });
    }

    public void onResume() {
        super.onResume();
        loadOldData();
        // Cached rows are shown first so the screen has content while the request runs. This
        // happens on every resume, not only the first.
        onLoad();
    }

    private void loadOldData() {
        String userId = "";
        User user = UserManager.getInstance().getUser();
        if (user != null) {
            // With user id 42 the key becomes "user_index42"; with no signed-in user it is just
            // "user_index".
            userId = String.valueOf(user.getUserId());
        }

        List<BookMsg> list = DuShuHSQLDataMan.getDbDataManager().listBookMsg(channel + userId, 0, 1000);
        // A null or empty cache result leaves the rows already shown.
        if (list != null && list.size() > 0) {
            refreshPullData(list);
        }
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        onLoad();
    }

    final void onLoad() {
        // The spinner is turned on here so that loads started from onResume or after a delete also
        // show it, not only a swipe.
        mSwipeLayout.setRefreshing(true);
        DushuDataMan.getDataMan().pullMyNoteMsg(new HttpModuleHandleListener() {
            @Override
            public void onFail(Object req, String error) {
                mSwipeLayout.setRefreshing(false);
            }

            @Override
            public void onComplete(Object request, Object ret) {
                List<BookMsg> pullData = (List<BookMsg>) ret;
                // The button is hidden on every successful response. refreshPullData shows it
                // again only when the result has rows, so an empty result leaves it hidden.
                listViewBtn.setVisibility(View.GONE);
                mSwipeLayout.setRefreshing(false);
                // A null result skips this branch, and refreshPullData ignores it, so the previous
                // rows stay.
                if (pullData != null && pullData.isEmpty()) {
                    // No notes left on the server (the last one was deleted): no rows are shown.
                    list.clear();
                    mAdapter.notifyDataSetChanged();
                }
                refreshPullData(pullData);
            }
        });
    }

    public void refreshPullData(List<BookMsg> pullData) {
        // Null or empty input is ignored, which is why onLoad clears the list itself when the
        // server returns an empty one.
        if (pullData == null || pullData.size() < 1) {
            return;
        }

        listViewBtn.setVisibility(View.VISIBLE);

        mSwipeLayout.setRefreshing(false);

        this.list.clear();
        this.list.addAll(pullData);
        mAdapter.notifyDataSetChanged();
    }
}
