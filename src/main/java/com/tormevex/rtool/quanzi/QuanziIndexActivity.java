/*
 * Shows one person's profile page: a header with avatar, name, friend and comment counts and a
 * follow toggle, above a paged list of that person's book messages. onCreate builds the layout and
 * an inflated header, wires the click handlers, then fills the header from the logged-in user or
 * finishes when nobody is logged in. The first onResume starts both the first page load and the
 * profile summary request. Later pages come from the list's load-more callback, while swipe
 * refresh re-pulls only the summary. The userId read from the intent feeds every request until
 * refreshHeadDetail clears it for the viewer's own page, and the summary's user id is kept for
 * starting a chat.
 */
package com.tormevex.rtool.quanzi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tormevex.rtool.ChatHelper;
import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.dushu.BookMsg;
import com.tormevex.rtool.dushu.DiscoveryAdapter;
import com.tormevex.rtool.dushu.DushuDataMan;
import com.tormevex.rtool.util.BitmapUtil;
import com.tormevex.rtool.util.ImageLoader2;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.ui.listview.EListView;
import com.tormevex.rtool.user.User;
import com.tormevex.rtool.user.UserManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own swipe-refresh listener and its own list load-more listener; both are
 * registered at the end of onCreate.
 */
public class QuanziIndexActivity extends EToolActivity implements SwipeRefreshLayout.OnRefreshListener, EListView.XListViewListener {

    SwipeRefreshLayout mSwipeLayout;
    EListView mListView;
    DiscoveryAdapter mAdapter;
    TextView userName;
    /**
     * Taken from the "userId" intent extra and passed to the summary request, the two friend-list
     * screens and the message paging; refreshHeadDetail sets it to null when the summary reports
     * the viewer's own page.
     */
    String userId;
    /**
     * Stays null until the first summary arrives, and the comment button checks it before starting
     * a chat.
     */
    Long indexUserId;
    private ImageView headBgImage;
    private ImageView userImage;
    private TextView desc;
    private View listViewBtn;
    /**
     * Makes onResume start the initial loads only once, so coming back from a chat or a friend
     * list does not reload the page.
     */
    private boolean firstFlag = true;
    Handler handler = new Handler();
    private int type = 1;

    private int index = 0;
    private String channel = "index";
    private int from = 0;
    private List<BookMsg> list = new ArrayList<BookMsg>();
    private int page = -1;
    private TextView addFriendBtn;
    private Long menuId;
    private String menuName;

    private View headerView;
    private TextView friendnum;
    private TextView tofriendnum;
    private TextView commentNum;

    private static int LOAD_SIZE = 20;

    public QuanziIndexActivity() {

    }

    public QuanziIndexActivity(int type) {
        this.type = type;
    }

    /**
     * Empties the adapter and redraws the list.
     */
    public void clearData() {
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Prepends a batch and reveals noListViewBtn; a null or empty batch is ignored and leaves the
     * button as it was.
     */
    public void refreshPullDataAtHead(List<BookMsg> datas) {
        if (datas != null && datas.size() >= 1) {
            listViewBtn.setVisibility(View.VISIBLE);
            mAdapter.addAllAtHead(datas);
        }
    }

    /**
     * Appends a batch and redraws; a null or empty batch is ignored.
     */
    public void refreshPullData(List<BookMsg> datas) {
        if (datas != null && datas.size() >= 1) {
            listViewBtn.setVisibility(View.VISIBLE);
            mAdapter.addAll(datas);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
        setContentView(R.layout.quanzi_index);
        userId = getIntent().getStringExtra("userId");
        listViewBtn = findViewById(R.id.noListViewBtn);
        desc = (TextView) findViewById(R.id.desc);
        mListView = (EListView) findViewById(R.id.xListView);
        // The adapter is built over the list field.
        mAdapter = new DiscoveryAdapter(this, list);

        // The header is inflated with no parent so it can be attached through addHeaderView below,
        // which is why its views are looked up in headerView rather than in the activity.
        headerView = LayoutInflater.from(QuanziIndexActivity.this).inflate(R.layout.quanzi_head, null);
        userImage = (ImageView) headerView.findViewById(R.id.userImage);
        userName = (TextView) headerView.findViewById(R.id.userName);
        friendnum = (TextView) headerView.findViewById(R.id.friendnum);
        tofriendnum = (TextView) headerView.findViewById(R.id.tofriendnum);
        commentNum = (TextView) headerView.findViewById(R.id.commentNum);

        View myFriendBtn = headerView.findViewById(R.id.myFriendBtn);
        myFriendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // userId may already be null here if the summary said this is the viewer's own
                // page.
                QuanziForwardHelper.toQuanziMyFriendActivity(QuanziIndexActivity.this, userId);
            }
        });
        View hisFriendBtn = headerView.findViewById(R.id.hisFriendBtn);
        hisFriendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuanziForwardHelper.toQuanziHisFriendActivity(QuanziIndexActivity.this, userId);
            }
        });

        View commentBtn = headerView.findViewById(R.id.commentBtn);
        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens without a logged-in user; before a summary has loaded, a toast
                // is shown instead of opening a chat, and the chat uses whatever name the header
                // currently shows.
                User user = UserManager.getInstance().getUser();
                if (user != null) {
                    if (indexUserId != null) {
                        ChatHelper.startChat(QuanziIndexActivity.this,
                                indexUserId, userName.getText().toString(), "person");
                    } else {
                        ToastUtil.show("\u6682\u672a\u83b7\u53d6\u4e3b\u9875\u4fe1\u606f");
                    }
                }
            }
        });

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // no action on avatar or name click
            }
        };
        addFriendBtn = (TextView) headerView.findViewById(R.id.addFriendBtn);
        userImage.setOnClickListener(listener);
        userName.setOnClickListener(listener);
        headBgImage = (ImageView) headerView.findViewById(R.id.mainimage);
        mListView.addHeaderView(headerView);
        mListView.setAdapter(mAdapter);
        // Image loading is paused while the list scrolls and while it flings.
        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        // The list's own pull-to-refresh is off because the SwipeRefreshLayout handles refresh;
        // pull-load stays on for paging.
        mListView.setPullRefreshEnable(false);
        mListView.setPullLoadEnable(true);
        mListView.setXListViewListener(this);
        TextView titleText = (TextView) findViewById(R.id.titleText);
        if (menuName != null) {
            titleText.setText(menuName);
        }

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_dark);
        Bitmap bitmap = BitmapUtil.loadBitmap(this, R.drawable.quanzi_head_bg);
        headBgImage.setImageBitmap(bitmap);
        // The logged-in user's avatar and nickname fill the header until the summary overwrites
        // them.
        initUserInfo();
    }

    private void initUserInfo() {
        User user = UserManager.getInstance().getUser();
        // Without a logged-in user the page cannot be shown, so a toast is shown and the activity
        // finishes.
        if (user == null) {
            ToastUtil.show("\u8bf7\u5148\u767b\u5f55\uff0c\u624d\u80fd\u770bta\u7684\u4e2a\u4eba\u4e3b\u9875");
            finish();
        } else {
            if (!TextUtils.isEmpty(user.getHeadImgUrl())) {
                ImageLoader2.display(userImage, user.getHeadImgUrl(), 1000);
            }
            if (!TextUtils.isEmpty(user.getNickname())) {
                userName.setText(user.getNickname());
            }
        }

    }

    /**
     * Called on first resume, on swipe refresh and after a follow or unfollow succeeds; the swipe
     * spinner is stopped on success and on failure, and a null summary leaves the header
     * unchanged.
     */
    final void pullIndexInfo() {
        QuanziDataMan.getDataMan().pullMyIndex(userId, new HttpModuleHandleListener() {
            @Override
            public void onFail(Object cancel, String failMesg) {
                mSwipeLayout.setRefreshing(false);
            }

            @Override
            public void onComplete(Object cancel, Object data) {
                IndexSummary indexSummary = (IndexSummary) data;
                if (indexSummary != null)
                    refreshHeadDetail(indexSummary);
                mSwipeLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Type 0 shows the first label in white and type 1 the second label in 0xffbe1029; any other
     * type leaves the button's visibility and handler untouched. The self check runs afterwards,
     * so on the viewer's own page the button is hidden even when type is 0 or 1.
     */
    final void refreshHeadDetail(IndexSummary indexSummary) {
        friendnum.setText(String.valueOf(indexSummary.getFriendCount()));
        tofriendnum.setText(String.valueOf(indexSummary.getToFriendCount()));
        commentNum.setText(String.valueOf(indexSummary.getPersonCommentCount()));
        if (!TextUtils.isEmpty(indexSummary.getUserName())) {
            userName.setText(indexSummary.getUserName());
        }
        if (!TextUtils.isEmpty(indexSummary.getUserPhotoUrl())) {
            ImageLoader2.display(userImage, indexSummary.getUserPhotoUrl(), 1000);
        }
        if (indexSummary.getType() == 0 || indexSummary.getType() == 1) {
            addFriendBtn.setVisibility(View.VISIBLE);
            if (indexSummary.getType() == 0) {
                //已关注
                addFriendBtn.setText("\u5df2\u5173\u6ce8");
                addFriendBtn.setTextColor(Color.WHITE);
            } else {
                addFriendBtn.setText("\u5173\u6ce8");
                addFriendBtn.setTextColor(0xffbe1029);
            }
            bindAddFriend(indexSummary);
        }
        indexUserId = indexSummary.getUserId();
        if (indexSummary.self()) {
            addFriendBtn.setVisibility(View.GONE);
            userId = null;
        }

        // The viewer's own id is stored in UserManager on every summary.
        UserManager.getInstance().setSelfUserId(indexSummary.getSelfUserId());
    }

    /**
     * The click decides by the captured summary's type: 0 unfollows and any other value follows. A
     * success re-pulls the summary, which rebinds the button with the new type, while a failure
     * changes nothing on screen. For example, with type 1 a click calls addFriend, and the new
     * summary with type 0 then makes the next click call deleteFriend.
     */
    private void bindAddFriend(final IndexSummary indexSummary) {
        addFriendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (indexSummary.getType() == 0) {
                    QuanziDataMan.getDataMan().deleteFriend(String.valueOf(indexSummary.getUserId()), new HttpModuleHandleListener() {
                        @Override
                        public void onFail(Object cancel, String failMesg) {

                        }

                        @Override
                        public void onComplete(Object cancel, Object data) {
                            pullIndexInfo();
                        }
                    });
                } else {
                    QuanziDataMan.getDataMan().addFriend(String.valueOf(indexSummary.getUserId()), new HttpModuleHandleListener() {
                        @Override
                        public void onFail(Object cancel, String failMesg) {

                        }

                        @Override
                        public void onComplete(Object cancel, Object data) {
                            pullIndexInfo();
                        }
                    });
                }

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("indexfragment");
        // Runs the first page load and the summary request only on the first resume.
        if (firstFlag) {
            firstFlag = false;
            loadQueryMore();
            pullIndexInfo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("indexfragment");
    }

    /**
     * page starts at -1 and is raised before the request, so the first call asks for page 0. A
     * failed request rolls it back, so the next load asks for the same page again.
     */
    private void loadQueryMore() {
        page++;
        DushuDataMan.getDataMan().pullBookMsgByPersonId(userId, page, new HttpModuleHandleListener() {
            @Override
            public void onFail(Object cancel, String failMesg) {
                page--;
                ToastUtil.show("\u52a0\u8f7d\u5931\u8d25");
                mListView.stopLoadMore();
            }

            @Override
            public void onComplete(Object cancel, Object data) {
                List books = (List) data;
                // An empty or null page ends paging: a toast is shown and pull-load is turned off,
                // so onLoadMore is not triggered again. For example, if page 2 comes back empty,
                // page stays at 2 and no further requests follow.
                if (books == null || books.size() == 0) {
                    ToastUtil.show("\u6ca1\u6709\u66f4\u591a\u7684\u70b9\u8bc4");
                    mListView.setPullLoadEnable(false);
                } else {
                    // Non-empty pages are appended after the rows already shown.
                    mAdapter.updateTailNews(books);
                }
                mListView.stopLoadMore();
            }
        });
    }

    @Override
    public void onLoadMore() {
        loadQueryMore();
    }


    @Override
    public void onRefresh() {
        pullIndexInfo();
    }
}
