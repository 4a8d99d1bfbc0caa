/*
 * Shows books shared near the user's location in an EListView inside a SwipeRefreshLayout, backed
 * by a NearAdapter that shares this fragment's list. onLoad reads the current position string from
 * PositionMgr and asks DushuDataMan for one page; each completed page is appended and page
 * advances by one. Load-more calls onLoad, and so does becoming visible with an empty list, while
 * a swipe refresh first resets page and clears the rows. page and isLoad are the shared state:
 * isLoad keeps to one request at a time, and page picks the next page and also marks answers that
 * arrive after a refresh.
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
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class NearFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, EListView.XListViewListener {

    EListView mListView;
    SwipeRefreshLayout mSwipeLayout;
    TextView desc;
    
    private NearAdapter mAdapter;
    private boolean firstFlag = true;
    private String lastDigest = "";

    Handler handler = new Handler();

    private String channel = "index";
    private static int LOAD_SIZE = 10;

    private int index = 0;
    private int from = 0;
    /**
     * Passed to NearAdapter, which keeps and changes this same list, so its size is the number of
     * rows shown.
     */
    private List<BookMsg> list = new ArrayList<BookMsg>();

    private View addBtn;


    private View emptyView;
    private Long menuId;
    private String menuName;

    /**
     * Without a position, shows the empty view and asks PositionMgr for a fix. The fix arrives
     * asynchronously and is used by the next onLoad call.
     */
    private void onLoad() {
        String position = PositionMgr.getPositionMgr(getActivity()).getPosition();
        if (position == null){
            ToastUtil.show("无法获取位置信息，请查看手机定位设置");
            emptyView.setVisibility(View.VISIBLE);
            mSwipeLayout.setRefreshing(false);
            PositionMgr.getPositionMgr(getActivity()).requestLocation();
        } else {
            emptyView.setVisibility(View.GONE);
            mSwipeLayout.setRefreshing(true);
            // isLoad stops overlapping load-more requests; both callbacks reset it, and so does a
            // refresh.
            if(!isLoad) {
                isLoad= true;
                // A refresh resets page; an answer for a page asked before it is dropped.
                final int asked = page;
                DushuDataMan.getDataMan().pullRoundBookMsg(position, page, new HttpModuleHandleListener() {
                    @Override
                    public void onFail(Object o, String s) {
                        if (asked != page) return;

                        // A failure leaves page unchanged, so the next load asks for the same page
                        // again.
                        desc.setText("当前列表没有内容");
                        mSwipeLayout.setRefreshing(false);
                        mListView.stopLoadMore();
                        isLoad = false;

                    }

                    @Override
                    public void onComplete(Object o, Object result) {
                        if (asked != page) return;
                        List<BookMsg> lists = (List<BookMsg>) result;

                        if (lists != null) {
                            int size = lists.size();
                            refreshPullDataAtHead(lists);
                        }

                        mListView.stopLoadMore();
                        listViewBtn.setVisibility(View.GONE);
                        mSwipeLayout.setRefreshing(false);
                        isLoad = false;
                        // page advances after any completed answer, even an empty or null one.
                        page += 1;
                    }
                });
            }
        }
    }

    /**
     * Next page to request, starting at 0; onComplete advances it and onRefresh resets it.
     */
    int page = 0;

    boolean isLoad = false;

    public void clearData() {
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Appends after the existing rows through NearAdapter.addAll; null or empty input changes
     * nothing.
     */
    public void refreshPullDataAtHead(List<BookMsg> newslist) {
        if (newslist == null || newslist.size() < 1)
            return;
        mAdapter.addAll(newslist);
        listViewBtn.setVisibility(View.VISIBLE);

    }

    /**
     * Also appends. Unlike refreshPullDataAtHead it stops the refresh spinner, but only when there
     * are rows to add.
     */
    public void refreshPullData(List<BookMsg> newslist) {

        if (newslist == null || newslist.size() < 1)
            return;
        mSwipeLayout.setRefreshing(false);

        mAdapter.addAll(newslist);
        mAdapter.notifyDataSetChanged();
        listViewBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.near_fragment, container, false);
        emptyView = v.findViewById(R.id.emptyView);

        listViewBtn = v.findViewById(R.id.noListViewBtn);
        desc = (TextView)v.findViewById(R.id.desc);
        mListView = (EListView) v.findViewById(R.id.xListView);

        mAdapter = new NearAdapter(getActivity(), list);
        // Pull-down is handled by the SwipeRefreshLayout wired below to onRefresh; the list itself
        // only reports load-more.
        mListView.setPullRefreshEnable(false);
        mListView.setPullLoadEnable(true);
        mListView.setAdapter(mAdapter);

        mListView.setXListViewListener(this);

        // Pauses Universal Image Loader tasks while the list scrolls or flings.
        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

        addBtn = v.findViewById(R.id.addBtn);

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DuShuForwardHelper.toShareBookActivity(getActivity());
            }
        });

        TextView titleText = (TextView)v.findViewById(R.id.titleText);
        if(menuName != null) {
            titleText.setText(menuName);
        }


        mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.main_color,
                R.color.main_color,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_dark
        );
        // Starts a fix early, so a position may already be stored when the first onLoad runs.
        PositionMgr.getPositionMgr(getActivity()).requestLocation();

        return v;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so analytics times the page under the same name.
        MobclickAgent.onPageStart("indexfragment");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only once the view exists (mListView is set in onCreateView) and no rows are
        // shown, so coming back to the page keeps existing rows without fetching again.
        if(isVisibleToUser) {
            if(mListView != null && list.size() < 1){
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
        // Uses the same path as the first load; page decides which page comes next.
        onLoad();
    }

    /**
     * page is reset and rows are cleared before onLoad, so the first page starts a fresh list; a
     * request still pending no longer holds it back.
     */
    @Override
    public void onRefresh() {
        page = 0;
        isLoad = false;
        mAdapter.clearAll();
        onLoad();
    }


    View listViewBtn;

}
