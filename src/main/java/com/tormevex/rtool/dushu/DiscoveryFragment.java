/*
 * Shows the messages of one channel in a list fed from two sources. One is cached rows read page
 * by page from DuShuHSQLDataMan; the other is a network pull through DushuDataMan. Pulled rows are
 * prepended and saved to the local database under the channel. The list field is the adapter's own
 * list, so list.size() shows how many rows are displayed. onCreateView must run before onResume or
 * a visible hint triggers loading, because loading uses the views it sets up.
 */
package com.tormevex.rtool.dushu;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tormevex.rtool.R;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.ui.listview.EListView;
import com.tormevex.rtool.ui.listview.EListView.XListViewListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull-down refresh comes from SwipeRefreshLayout (onRefresh); bottom load-more comes from the
 * EListView listener (onLoadMore).
 */
public class DiscoveryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, XListViewListener {
    private EListView mListView;
    SwipeRefreshLayout mSwipeLayout;
    private boolean firstFlag = true;
    private String lastDigest = "";
    private DiscoveryAdapter mAdapter;
    Handler handler = new Handler();

    /**
     * Key for reading cached pages and saving pulled messages; defaults to "index".
     */
    String channel = "index";
    private int type = 1;
    View listViewBtn;
    TextView desc;

    public DiscoveryFragment() {
    }

    /**
     * The framework recreates fragments through the no-argument constructor, which keeps the
     * default channel and type.
     */
    public DiscoveryFragment(String channel, int type) {
        this.channel = channel;
        this.type = type;
    }


    private int index = 0;
    /**
     * Number of rows read per database page.
     */
    private static int LOAD_SIZE = 10;
    /**
     * Offset of the next database page. It grows by each page read and by each pull, so a pull of
     * 3 followed by a page of 10 leaves it at 13.
     */
    int from = 0;


    /**
     * Handed to the adapter by reference, so rows the adapter adds appear here.
     */
    private List<BookMsg> list = new ArrayList<BookMsg>();

    /**
     * Reads up to LOAD_SIZE cached rows starting at from. A null or empty page turns load-more off
     * until onCreateView runs again. stopLoadMore runs in both cases to end the footer state.
     */
    private void loadOldData() {
        List<BookMsg> newslist = DuShuHSQLDataMan.getDbDataManager().listBookMsg(channel, from, LOAD_SIZE);
        if (newslist != null && newslist.size() > 0) {
            refreshPullData(newslist);
            from += newslist.size();
        } else {
            mListView.setPullLoadEnable(false);
        }
        mListView.stopLoadMore();
    }

    /**
     * Shows the spinner, then requests new messages; both callbacks turn the spinner off.
     */
    private void onLoad() {
        mSwipeLayout.setRefreshing(true);
        DushuDataMan.getDataMan().pullQuanziMsg(new HttpModuleHandleListener() {
            @Override
            public void onFail(Object task, String msg) {
                desc.setText("当前列表没有内容");
                mSwipeLayout.setRefreshing(false);
            }

            @Override
            public void onComplete(Object task, Object results) {
                // Results are cast unchecked, so the listener expects a List<BookMsg>.
                List<BookMsg> newslist = (List<BookMsg>) results;
                if (newslist != null) {
                    if (newslist.size() > 0) {
                        // A toast appears only when at least one message arrived.
                        ToastUtil.show("刷新" + newslist.size() + "条信息");
                    }
                    refreshPullDataAtHead(newslist);
                    // from grows by the pulled count, so later database paging counts these rows
                    // too.
                    from += newslist.size();
                    DuShuHSQLDataMan.getDbDataManager().saveActicles(newslist, channel);
                }
                // Hidden after every completed pull, whatever the count.
                listViewBtn.setVisibility(View.GONE);
                mSwipeLayout.setRefreshing(false);
            }
        });
    }

    public void clearData() {
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Null or empty results are ignored; otherwise listViewBtn is shown and the rows are
     * prepended.
     */
    public void refreshPullDataAtHead(List<BookMsg> results) {
        if (results != null && results.size() >= 1) {
            listViewBtn.setVisibility(View.VISIBLE);
            mAdapter.addAllAtHead(results);
        }
    }

    /**
     * Like refreshPullDataAtHead but appends, and also stops the swipe spinner.
     */
    public void refreshPullData(List<BookMsg> results) {
        if (results != null && results.size() >= 1) {
            listViewBtn.setVisibility(View.VISIBLE);
            mSwipeLayout.setRefreshing(false);
            mAdapter.addAll(results);
            mAdapter.notifyDataSetChanged();
        }
    }

    private Long menuId;
    private String menuName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dushu_discovery_index, container, false);
        listViewBtn = rootView.findViewById(R.id.noListViewBtn);
        desc = (TextView) rootView.findViewById(R.id.desc);
        mListView = (EListView) rootView.findViewById(R.id.xListView);
        // The adapter gets this fragment's list itself, not a copy.
        mAdapter = new DiscoveryAdapter(getActivity(), list);
        // Top refresh is handled by mSwipeLayout, so the list's own pull-to-refresh is off and
        // only bottom load-more stays on.
        mListView.setPullRefreshEnable(false);
        mListView.setPullLoadEnable(true);
        mListView.setAdapter(mAdapter);
        mListView.setXListViewListener(this);
        // The two true flags pause Universal Image Loader while scrolling and while flinging.
        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        addBtn = rootView.findViewById(R.id.addBtn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DuShuForwardHelper.toShareBookActivity(getActivity());
            }
        });
        TextView titleText = (TextView) rootView.findViewById(R.id.titleText);
        if (menuName != null) {
            titleText.setText(menuName);
        }

        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.main_color, R.color.main_color,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_dark);
        return rootView;
    }

    private View addBtn;

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so MobclickAgent times this page.
        MobclickAgent.onPageStart("indexfragment");
        if (list.size() < 1) {
            loadOldData();
            if (list.size() < 1) {
                onLoad();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can arrive before onCreateView, when mListView is still null. A pull
        // still running (from onResume) keeps its spinner on and is not sent twice.
        if (isVisibleToUser && mListView != null) {
            if (list.size() < 1 && !mSwipeLayout.isRefreshing()) {
                onLoad();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("indexfragment");
    }

    @Override
    public void onLoadMore() {
        loadOldData();
    }

    @Override
    public void onRefresh() {
        onLoad();
    }

}
