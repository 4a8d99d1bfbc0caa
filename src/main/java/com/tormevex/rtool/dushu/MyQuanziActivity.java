/*
 * Shows the groups returned by listMyGroups in a pull-to-refresh list. A tap opens a group's
 * detail, and a long press followed by confirmation deletes it. Only the first onResume loads
 * data: cached groups under the "mygroups" key first, then a server pull. Later reloads come from
 * a swipe or a successful delete. Both paths end in refreshPullData, which hands the rows to the
 * adapter and clears the spinner. Opening a group needs a signed-in user; otherwise a toast is
 * shown and the login screen opens instead.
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
import com.tormevex.rtool.login.UserForwardHelper;
import com.tormevex.rtool.user.UserManager;
import com.tormevex.rtool.view.ConfirmDialog;
import com.tormevex.rtool.view.ListDialog;

import java.util.ArrayList;
import java.util.List;

public class MyQuanziActivity extends EToolActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set to false on the first resume, so coming back to this screen keeps the current rows
     * instead of reloading them.
     */
    private boolean isFirst = true;
    List<DuShuGroup> groupDatas = new ArrayList<DuShuGroup>();
    DuShuGroupAdapter<DuShuGroup> mAdapter;
    private View listViewBtn;
    // xListView
    private ListView mListView;
    android.support.v4.widget.SwipeRefreshLayout mSwipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dushu_my_quanzi);
        listViewBtn = findViewById(R.id.listViewBtn);
        mListView = (ListView) findViewById(R.id.xListView);
        mAdapter = new DuShuGroupAdapter<DuShuGroup>(this, groupDatas);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DuShuGroup group = mAdapter.getItem(position);
                if (UserManager.getInstance().getUser() == null) {
                    ToastUtil.show("请先登录才能查看圈子");
                    UserForwardHelper.toThirdLoginActivity(MyQuanziActivity.this);
                } else {
                    DuShuForwardHelper.toQuanziDetailActivity(MyQuanziActivity.this, group);
                }
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Indexes groupDatas, the list given to the adapter at construction, by the
                // pressed row. The null check covers only a null entry.
                final DuShuGroup group = groupDatas.get(position);
                if (group == null) return false;
                final List<String> sList = new ArrayList<String>();
                sList.add("删除");
                ListDialog dialog = new ListDialog(MyQuanziActivity.this, sList);
                dialog.setItemClickListener(new ListDialog.ItemClickListener() {
                    @Override
                    public void click(int position, String btn) {
                        // Index within sList; 0 is its single delete entry.
                        if (position == 0) {
                            ConfirmDialog confirmDialog = new ConfirmDialog(MyQuanziActivity.this, "删除圈子", "删除圈子将无法恢复，确定吗?");
                            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void handle() {
                                    // group is captured as final, so the id sent is that of the
                                    // long-pressed row even if the list changes while the dialogs
                                    // are open.
                                    deleteQuanzi(group.getId());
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

    final void deleteQuanzi(final Long id) {
        DushuDataMan.getDataMan().deleteMyQuanzi(id, new HttpModuleHandleListener() {
            @Override
            public void onFail(Object req, String error) {
                ToastUtil.show("删除失败");
            }

            @Override
            public void onComplete(Object request, Object ret) {
                // The deleted group is not removed locally; the whole list is pulled again.
                onLoadGroups();
            }
        });
    }

    private void onLoadOld() {
        List<DuShuGroup> list = DushuDataMan.getDataMan().loadGroups("mygroups");
        // Only a null result is skipped; an empty list is still passed on.
        if (list != null) {
            refreshPullData(list);
        }
    }

    public void onResume() {
        super.onResume();
        if (isFirst) {
            isFirst = false;
            onLoadOld();
            // The cache is read before the request starts, so stored groups can show while the
            // server responds.
            onLoadGroups();
        }
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        onLoadGroups();
    }

    final void onLoadGroups() {
        // Unlike onLoad in the notes screen, this does not turn the spinner on; both callbacks
        // only turn it off, so a spinner appears only when a swipe started the load.
        DushuDataMan.getDataMan().listMyGroups(new HttpModuleHandleListener() {
            @Override
            public void onFail(Object req, String error) {
                mSwipeLayout.setRefreshing(false);
            }

            @Override
            public void onComplete(Object request, Object result) {
                List<DuShuGroup> ret = (List<DuShuGroup>) result;
                // A null result leaves the current rows, and the spinner is cleared either way.
                if (ret != null) {
                    refreshPullData(ret);
                }
                mSwipeLayout.setRefreshing(false);
            }
        });
    }

    public void refreshPullData(List<DuShuGroup> pullData) {
        // pullData must not be null because size() is called on it; both callers check for null
        // first. The button is shown for any non-empty result and is not hidden here for an empty
        // one.
        if (pullData.size() > 0) {
            listViewBtn.setVisibility(View.VISIBLE);
        }
        mSwipeLayout.setRefreshing(false);
        mAdapter.addAll(pullData);
        mAdapter.notifyDataSetChanged();
    }
}
