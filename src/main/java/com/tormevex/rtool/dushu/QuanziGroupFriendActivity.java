/*
 * Lists the members of a circle passed as the "group" intent extra. The first onResume,
 * pull-to-refresh and the adapter's refresh callback all call onLoad. onLoad requests the members
 * by group id through DushuDataMan and replaces the contents of items, which the
 * QuanziFriendListAdapter displays. Tapping a member opens that user's circle index page.
 */
package com.tormevex.rtool.dushu;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.quanzi.Friend;
import com.tormevex.rtool.quanzi.QuanziForwardHelper;
import com.tormevex.rtool.quanzi.QuanziFriendListAdapter;
import com.tormevex.rtool.ui.listview.EListView;

import java.util.ArrayList;
import java.util.List;

public class QuanziGroupFriendActivity extends EToolActivity implements QuanziFriendListAdapter.FriendRefreshListener,EListView.XListViewListener{

    /**
     * The adapter displays this same list, so it is changed in place and followed by
     * notifyDataSetChanged rather than being replaced.
     */
    private List<Friend> items = new ArrayList<Friend>();

    private DuShuGroup group;

    QuanziFriendListAdapter mAdapter;
    Handler handler = new Handler();


    private ListView mListView;
    private TextView desc;
    private View listViewBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dushu_quanzi_friend_list);

        group = (DuShuGroup) getIntent().getSerializableExtra("group");

        listViewBtn = findViewById(R.id.noListViewBtn);

        desc = (TextView) findViewById(R.id.desc);
        mListView = (ListView) findViewById(R.id.xListView);
        mAdapter = new QuanziFriendListAdapter(this, items, mListView);
        mAdapter.setFriendRefreshListener(this);
        mListView.setAdapter(mAdapter);

        // The two true flags pause image loading during both scrolling and flinging.
        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Friend item = mAdapter.getItem(position);
                if (item != null) {
                    QuanziForwardHelper.toQuanziIndexActivity(QuanziGroupFriendActivity.this, String.valueOf(item.getUserId()));
                }
            }
        });
        mAdapter.friendlist = false;
    }

    @Override
    public void loginBack(View view) {
        finish();
    }

    @Override
    public void onRefresh() {
        onLoad();
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void refreshFriends() {
        onLoad();
    }

    /**
     * Loading only on the first resume keeps a return to this screen from requesting the list
     * again.
     */
    private boolean isFirstFlag = true;

    @Override
    public void onResume() {
        super.onResume();
        if (isFirstFlag) {
            isFirstFlag = false;
            onLoad();
        }
    }

    private void onLoad() {

        // On failure a toast is shown and the current list stays as it was.
        desc.setText("正在加载...");
        DushuDataMan.getDataMan().pullGroupFriends(String.valueOf(group.getId()), new HttpModuleHandleListener() {
            @Override
            public void onFail(Object key, String message) {
                ToastUtil.show("加载失败");
            }

            @Override
            public void onComplete(Object key, Object result) {
                // The result is cast unchecked, so the data layer must deliver a List of Friend
                // for this key.
                List<Friend> friendList = (List<Friend>) result;
                refreshPullData(friendList);
            }
        });

    }
    public void clearData() {
        items.clear();
        mAdapter.notifyDataSetChanged();
    }

    public void refreshPullData(List<Friend> friends) {
        // A null result leaves the list and the empty-state button unchanged. Any non-null list,
        // even an empty one, hides the button and replaces every item.
        if (friends != null) {
            listViewBtn.setVisibility(View.GONE);

            items.clear();
            items.addAll(friends);
            mAdapter.notifyDataSetChanged();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
