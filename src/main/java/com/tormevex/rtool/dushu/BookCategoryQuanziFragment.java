/*
 * Lists reading circles filtered by a category picked from a grid that the title row expands and
 * collapses. After onCreateView binds the views and adapters, the first onResume fills the grid
 * from cached menus, asks the server for categories, shows cached groups for the saved choice,
 * then asks the server for fresh groups. Picking a category saves its name and runs the two group
 * loads again, and pull-to-refresh reloads categories and groups. The items list is shared:
 * topAdapter draws it, and getSelectCategory reads it to build every group query and cache key.
 */
package com.tormevex.rtool.dushu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.R;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.localbook.NewsPopupWindow;
import com.tormevex.rtool.login.UserForwardHelper;
import com.tormevex.rtool.user.UserManager;

import java.util.ArrayList;
import java.util.List;

public class BookCategoryQuanziFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    GridView gridView;
    DuShuCategoryAdapter topAdapter;
    DuShuCategoryAdapter subAdapter;
    ImageView moreIcon;
    TextView emptyTV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.dushu_category_quanzi,
                container, false);

        listViewBtn = view.findViewById(R.id.listViewBtn);
        mListView = (ListView) view.findViewById(R.id.xListView);

        // Binds the category grid and topAdapter, which refreshHeader needs in onResume, so this
        // must run before the fragment resumes.
        initMorePopWindow(view);

        // Group rows come only through refreshPullData, which appends to this adapter.
        mAdapter = new DuShuGroupAdapter<DuShuGroup>(getActivity(), groupDatas);
        mListView.setAdapter(mAdapter);
        // Image loading pauses while the list scrolls or flings, which keeps scrolling smooth.
        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        titleBar = view.findViewById(R.id.titleBar);
        moreIcon = (ImageView) view.findViewById(R.id.moreIcon);
        moreIcon.setImageResource(R.drawable.icon_down);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DuShuGroup group = mAdapter.getItem(position);
                // Opening a circle needs a logged-in user; without one the user is sent to login
                // and the circle is not opened.
                if (UserManager.getInstance().getUser() == null) {
                    ToastUtil.show("请先登录才能查看圈子");
                    UserForwardHelper.toThirdLoginActivity(getActivity());
                } else {
                    DuShuForwardHelper.toQuanziDetailActivity(getActivity(), group);
                }
            }
        });
        view.findViewById(R.id.addBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DuShuForwardHelper.toAddQuanziActivity(getActivity(), null);
            }
        });
        // Tapping the title row toggles the grid, and the arrow points down when the grid is
        // hidden and up when it is shown.
        view.findViewById(R.id.titleRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(gridView.getVisibility() == View.VISIBLE) {
                    gridView.setVisibility(View.GONE);
                    moreIcon.setImageResource(R.drawable.icon_down);
                } else {
                    gridView.setVisibility(View.VISIBLE);
                    moreIcon.setImageResource(R.drawable.icon_up);
                }
            }
        });
        emptyTV = (TextView) view.findViewById(R.id.emptyTV);
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.main_color, R.color.main_color,
                android.R.color.holo_orange_light, android.R.color.holo_red_dark);
        // Set again on every view creation so the next onResume runs the first loads for the new
        // views.
        isFirst = true;

        return view;
    }

    /**
     * Binds the category grid that is already in the inflated layout; no popup window is made
     * here.
     */
    private void initMorePopWindow(View view){
        gridView = (GridView) view.findViewById(R.id.topicList);
        topAdapter = new DuShuCategoryAdapter(getActivity(), items);
        gridView.setAdapter(topAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DuShuCategory category = topAdapter.getItem(position);
                if (category != null) {
                    // Clears every flag first so that only one category is selected.
                    for (DuShuCategory entry : items) {
                        entry.isSelected = false;
                    }

                    category.isSelected = true;
                    // The saved name is read back by pickUpCategories, so the choice survives a
                    // rebuild of items.
                    DushuDataMan.getDataMan().saveSelectCategory(category.getName());
                    // Both adapters are notified before the reload so the new highlight shows at
                    // once, and selectCategoryLoadGroups reads the choice from items.
                    topAdapter.notifyDataSetChanged();
                    mAdapter.notifyDataSetChanged();
                    selectCategoryLoadGroups();
                    // The grid collapses after a choice, matching the toggle on the title row.
                    gridView.setVisibility(View.GONE);
                    moreIcon.setImageResource(R.drawable.icon_down);
                }
            }
        });

    }


    private boolean isLoad = false;

    /**
     * The gravity argument is not used. x and y are passed to showAtLocation as the offsets.
     */
    public void showCatagoryWindow(View v, int x, int y, int gravity) {
        morepopupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x, y);
        morepopupWindow.setFocusable(true);
        morepopupWindow.setOutsideTouchable(true);
        morepopupWindow.update();
    }

    private NewsPopupWindow morepopupWindow;
    private View listViewBtn;
    private View titleBar;

    @Override
    public void onResume() {
        super.onResume();
        // Order matters: loadCache restores the saved selection into items before onLoadOldGroups
        // and onLoadGroups read it through getSelectCategory, and cached groups appear before the
        // network reply.
        if (isFirst) {
            isFirst = false;
            loadCache();
            onLoadCategory();
            onLoadOldGroups();
            onLoadGroups();
        }
    }

    /**
     * Cached groups for the new choice appear first, and then the server is asked for fresh ones.
     */
    final void selectCategoryLoadGroups() {
        onLoadOldGroups();
        onLoadGroups();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The mListView check skips the loads when this is called before onCreateView has bound
        // the views. Categories are loaded first when there are none, and groups only once
        // categories exist.
        if (isVisibleToUser && mListView != null) {
            if (items.size() < 1) {
                onLoadCategory();
            } else if (groupDatas.size() < 1) {
                onLoadGroups();
            }
        }
    }

    /**
     * Builds a header with a top grid and a sub grid. Calling it replaces gridView and topAdapter
     * with new ones.
     */
    private View getHeaderView(ViewGroup parent) {
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.dushu_category_head, parent, false);

        gridView = (GridView) view.findViewById(R.id.topicList);
        topAdapter = new DuShuCategoryAdapter(getActivity(), items);
        gridView.setAdapter(topAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DuShuCategory category = topAdapter.getItem(position);
                if (category != null) {
                    for (DuShuCategory entry : items) {
                        entry.isSelected = false;
                    }

                    category.isSelected = true;
                    DushuDataMan.getDataMan().saveSelectCategory(category.getName());
                    topAdapter.notifyDataSetChanged();
                    mAdapter.notifyDataSetChanged();
                    selectCategoryLoadGroups();
                }
            }
        });

        subGridView = (GridView) view.findViewById(R.id.subtopicList);
        subAdapter = new DuShuCategoryAdapter(getActivity(), subItems);
        subGridView.setAdapter(subAdapter);
        setOverScrollMode();

        subGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the top grid, this choice is not saved, and getSelectCategory reads only
                // items, so the reload still uses the top selection.
                DuShuCategory category = subAdapter.getItem(position);
                if (category != null) {
                    for (DuShuCategory entry : subItems) {
                        entry.isSelected = false;
                    }

                    category.isSelected = true;
                    subAdapter.notifyDataSetChanged();
                    mAdapter.notifyDataSetChanged();
                    selectCategoryLoadGroups();
                }
            }
        });

        categoryText = (TextView) view.findViewById(R.id.categoryText);
        typeText = (TextView) view.findViewById(R.id.typeText);

        return view;
    }

    /**
     * Both grids must be bound before this runs, and subGridView is bound only in getHeaderView.
     */
    @SuppressLint("NewApi")
    public void setOverScrollMode() {
        gridView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        subGridView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
    }

    private GridView subGridView;

    public void loadCache() {
        // A null result means nothing is cached, and the grid is left as it is.
        List<DuShuCategory> categorys = DushuDataMan.getDataMan().loadMenus();
        if (categorys != null) {
            refreshHeader(categorys);
        }
    }

    @Override
    public void onRefresh() {
        onLoadCategory();
        onLoadGroups();
    }

    /**
     * If several entries are flagged, the last one wins. The synthetic "全部" entry and having no
     * selection both give "", so they build the same query and cache key.
     */
    private String getSelectCategory() {
        String selectCategory = "";
        for (DuShuCategory category : items) {
            if (category.isSelected) {
                selectCategory = category.getName();
            }
        }

        if ("全部".equalsIgnoreCase(selectCategory)) {
            return "";
        }

        return selectCategory;
    }

    private void onLoadOldGroups() {
        // Reads the key listGroupsByCategorys saves under: category + "_" + type, type being "".
        String selectCategory = getSelectCategory();
        // Example: with category "X" selected the key is "X_", and with "全部" selected it is "_".
        List<DuShuGroup> groups = DushuDataMan.getDataMan().loadGroups(selectCategory + "_");
        if (groups != null) {
            refreshPullData(groups);
        }
    }

    private void onLoadGroups() {
        DushuDataMan.getDataMan().listGroupsByCategorys(getSelectCategory(), "", new HttpModuleHandleListener() {
            @Override
            public void onFail(Object request, String error) {
                mSwipeLayout.setRefreshing(false);
            }

            @Override
            public void onComplete(Object request, Object response) {
                List<DuShuGroup> data = (List<DuShuGroup>) response;
                // Only a null reply shows the empty message; an empty list hides it and adds no
                // rows.
                if (data != null) {
                    refreshPullData(data);
                    emptyTV.setVisibility(View.GONE);
                }else {
                    emptyTV.setVisibility(View.VISIBLE);
                }

                mSwipeLayout.setRefreshing(false);
            }
        });
    }

    private void onLoadCategory() {
        isLoad = true;
        // The spinner is cleared in both callbacks and again in refreshPullData, so cached loads
        // also stop it.
        mSwipeLayout.setRefreshing(true);

        DushuDataMan.getDataMan().listCategorys(new HttpModuleHandleListener() {
            @Override
            public void onFail(Object request, String error) {
                mSwipeLayout.setRefreshing(false);
            }

            @Override
            public void onComplete(Object request, Object response) {
                List<DuShuCategory> categorys = (List<DuShuCategory>) response;
                if (categorys != null) {
                    refreshHeader(categorys);
                }

                mSwipeLayout.setRefreshing(false);
            }
        });
    }

    /**
     * groups must be non-null. listViewBtn is only ever made visible here, never hidden, and the
     * spinner stops because cached loads end here too.
     */
    public void refreshPullData(List<DuShuGroup> groups) {
        if (groups.size() > 0) {
            listViewBtn.setVisibility(View.VISIBLE);
        }

        mSwipeLayout.setRefreshing(false);
        mAdapter.addAll(groups);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Refills the same items object that topAdapter holds, so notifyDataSetChanged is enough; a
     * null list is ignored.
     */
    final void refreshHeader(List<DuShuCategory> categorys) {
        if (categorys != null) {
            this.items.clear();
            this.items.addAll(pickUpCategories(categorys));

            topAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the top row: a synthetic "全部" entry first, then every category whose parentId is null
     * or negative, in input order. A category with parentId 0 is kept neither here nor by
     * pickUpTypes, which takes positive ones. The saved name is matched case-insensitively, and a
     * null saved name matches nothing. Example: given A(-1) and B(5) with "A" saved, the result is
     * [全部, A], with A selected.
     */
    private List<DuShuCategory> pickUpCategories(List<DuShuCategory> categorys) {
        List<DuShuCategory> tops = new ArrayList<DuShuCategory>();
        DuShuCategory all = new DuShuCategory();
        all.setName("全部");
        all.setParentId(0l);
        tops.add(all);

        String selectCategory = DushuDataMan.getDataMan().getSelectCategory();

        if (all.getName().equalsIgnoreCase(selectCategory)) {
            all.isSelected = true;
        }

        for (DuShuCategory category : categorys) {
            if (category.getParentId() == null || category.getParentId() < 0) {
                tops.add(category);
            }

            // Children are flagged too when their name matches, but only top entries reach items.
            if (category.getName() != null && category.getName().equalsIgnoreCase(selectCategory)) {
                category.isSelected = true;
            }
        }

        return tops;
    }

    /**
     * Keeps only categories with a positive parentId, after a "全部" entry that is already selected.
     */
    private List<DuShuCategory> pickUpTypes(List<DuShuCategory> categorys) {
        List<DuShuCategory> tops = new ArrayList<DuShuCategory>();
        DuShuCategory all = new DuShuCategory();
        all.setName("全部");
        all.setParentId(0l);
        all.isSelected = true;
        tops.add(all);

        for (DuShuCategory category : categorys) {
            if (category.getParentId() != null && category.getParentId() > 0) {
                tops.add(category);
            }
        }

        return tops;
    }

    private TextView categoryText;
    private TextView typeText;
    private String lastDigest = "";
    private long maxNewsId = 0l;
    private int fromIndex = 0;
    private int size = 10;
    private boolean pullLoadFlag = true;
    private ListView mListView;
    SwipeRefreshLayout mSwipeLayout;
    DuShuGroupAdapter<DuShuGroup> mAdapter;

    private boolean isFirst = true;
    private boolean parentCallBack = true;

    /**
     * After refreshHeader, index 0 always holds the synthetic "全部" entry.
     */
    ArrayList<DuShuCategory> items = new ArrayList<DuShuCategory>();
    ArrayList<DuShuCategory> subItems = new ArrayList<DuShuCategory>();
    private List<DuShuGroup> groupDatas = new ArrayList<DuShuGroup>();

}
