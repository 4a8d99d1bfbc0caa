/*
 * Shows the user's favorite groups in a pull-to-refresh list. On the first resume it shows the
 * groups cached under "favorgroups" at once, then asks the network for a fresh list. That list, or
 * any later refresh, replaces the rows through the adapter. Tapping a row opens the group's detail
 * for a logged-in user and sends anyone else to login. The adapter shares groupDatas, so the rows
 * always equal that list's contents.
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

import java.util.ArrayList;
import java.util.List;

public class FavorQuanziActivity extends EToolActivity implements SwipeRefreshLayout.OnRefreshListener {
    private ListView mListView;
    DuShuGroupAdapter<DuShuGroup> mAdapter;
    private View listViewBtn;
    /**
     * Owned by the adapter after onCreate; it changes only through mAdapter.addAll.
     */
    private List<DuShuGroup> groupDatas = new ArrayList<DuShuGroup>();
    SwipeRefreshLayout mSwipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dushu_favor_quanzi);
        listViewBtn = findViewById(R.id.listViewBtn);
        mListView = (ListView) findViewById(R.id.xListView);
        mAdapter = new DuShuGroupAdapter<DuShuGroup>(this, groupDatas);
        mListView.setAdapter(mAdapter);
        // Image loading pauses while the list scrolls or flings and resumes when it stops.
        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DuShuGroup group = mAdapter.getItem(position);
                // Without a logged-in user the tap shows a notice and opens the login screen
                // instead of the group.
                if (UserManager.getInstance().getUser() == null) {
                    ToastUtil.show("请先登录才能查看圈子");
                    UserForwardHelper.toThirdLoginActivity(FavorQuanziActivity.this);
                } else {
                    DuShuForwardHelper.toQuanziDetailActivity(FavorQuanziActivity.this, group);
                }
            }
        });

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.main_color, R.color.main_color, android.R.color.holo_orange_light, android.R.color.holo_red_dark);
    }

    private boolean isFirst = true;

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume loads. Coming back from a detail screen keeps the list as it was.
        if (isFirst) {
            isFirst = false;
            // The cache is read first, so rows appear before the network answers. The network
            // result then replaces them.
            onLoadOld();
            onLoadGroups();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        onLoadGroups();
    }

    private void onLoadOld() {
        List<DuShuGroup> dsGroups = DushuDataMan.getDataMan().loadGroups("favorgroups");
        if (dsGroups != null) {
            refreshPullData(dsGroups);
        }
    }

    private void onLoadGroups() {
        DushuDataMan.getDataMan().listFavorGroups(new HttpModuleHandleListener() {
            @Override
            public void onFail(Object requestData, String errorString) {
                // A failed load keeps the current rows and only stops the refresh spinner.
                mSwipeLayout.setRefreshing(false);
            }

            @Override
            public void onComplete(Object requestData, Object resultData) {
                List<DuShuGroup> dsGroups = (List<DuShuGroup>) resultData;
                // A null result leaves the rows unchanged; the spinner stops either way.
                if (dsGroups != null) {
                    refreshPullData(dsGroups);
                }
                mSwipeLayout.setRefreshing(false);
            }
        });
    }

    public void refreshPullData(List<DuShuGroup> items) {
        // The button appears once any group is shown and is not hidden again here, even when a
        // later list is empty.
        if (items.size() > 0) {
            listViewBtn.setVisibility(View.VISIBLE);
        }
        mSwipeLayout.setRefreshing(false);
        mAdapter.addAll(items);
        mAdapter.notifyDataSetChanged();
    }
}
