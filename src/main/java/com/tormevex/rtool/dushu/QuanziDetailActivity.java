/*
 * Shows one group's detail screen: a list header with the group's picture, name, description,
 * follower and recommendation counts, a row of member avatars above it, a list of book messages,
 * and a title bar that fades in as the list scrolls. The group arrives as a serialized intent
 * extra and is drawn at once. On the first resume, a locally stored copy and then a server copy
 * each replace it and redraw through refreshUserInfo, while onLoad fetches the first page of
 * messages. Follow, unfollow and pull-to-refresh all end by fetching the detail again, so the
 * buttons reflect the server state.
 */
package com.tormevex.rtool.dushu;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.book.DensityUtil;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.util.ImageLoader2;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.quanzi.QuanziUtils;
import com.tormevex.rtool.ui.listview.EListView;
import com.tormevex.rtool.user.User;
import com.tormevex.rtool.view.CollapsibleTextView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class QuanziDetailActivity extends SwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener, EListView.XListViewListener {
    private static int LOAD_SIZE = 10;
    /**
     * Guards onResume so the cache load, detail fetch and first message page run only on the first
     * resume, not each time the activity returns to the foreground.
     */
    private boolean firstFlag = true;
    Handler handler = new Handler();
    DuShuGroup quanzi;

    QuanziDetailAdapter mAdapter;
    /**
     * Backing list handed to the adapter in onCreate; refreshPullData replaces its contents in
     * place.
     */
    private List<BookMsg> list = new ArrayList<BookMsg>();
    private String channel = "index";
    /**
     * Running total of messages received by onLoad.
     */
    int from = 0;
    /**
     * Page index for onLoad, which increments it before requesting, so the first request asks for
     * page 0.
     */
    private int page = -1;
    private ListView mListView;

    TextView teamNameText;
    View divider;
    TextView addFriendBtn;
    TextView editQuanZiBtn;

    private TextView editQuanZiBtn_head;
    private ImageView headBgImage;
    private TextView addFriendBtn_header;
    /**
     * Inflates the list header, passing the list as parent only for layout parameters, and caches
     * its views in fields that refreshUserInfo fills later, so this must run before the first
     * refreshUserInfo.
     */
    private View getHeaderView(ViewGroup parent) {
        View v = LayoutInflater.from(this).inflate(R.layout.dushu_quanzi_detail_head, parent, false);
        userImage = (ImageView) v.findViewById(R.id.userImage);
        userName = (TextView) v.findViewById(R.id.userName);
        shupingLabel = (TextView) v.findViewById(R.id.shupingLabel);
        // Do-nothing listener for the avatar and name below; setting it makes those views
        // clickable without any action.
        View.OnClickListener emptyclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        };
        HorizontalScrollView mHorScrollView = (HorizontalScrollView) v.findViewById(R.id.horizon_listview);

        mHorScrollView.setHorizontalScrollBarEnabled(false);

        v.findViewById(R.id.bookMall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the quanzi field at click time, when it holds the intent copy or a
                // refreshed one.
                DuShuForwardHelper.toQuanziShareBookActivity(QuanziDetailActivity.this, quanzi);
            }
        });

        addFriendBtn_header = (TextView) v.findViewById(R.id.addFriendBtn_header);
        guanzhuLabel=(TextView)v.findViewById(R.id.guanzhuLabel);
        tuijianshujiLabel=(TextView)v.findViewById(R.id.tuijianshujiLabel);
        editQuanZiBtn_head = (TextView) v.findViewById(R.id.editQuanZiBtn_head);
        // editQuanZiBtnListener is initialized with the object's fields, before onCreate runs, so
        // it already exists here even though it is declared further down.
        editQuanZiBtn_head.setOnClickListener(editQuanZiBtnListener);

        userImage.setOnClickListener(emptyclick);
        userName.setOnClickListener(emptyclick);
        headBgImage = (ImageView) v.findViewById(R.id.mainimage);

        v.findViewById(R.id.moreUserBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipped while no group is loaded.
                if (quanzi == null) {
                    return;
                }

                DuShuForwardHelper.toQuanziGroupFriendActivity(QuanziDetailActivity.this, quanzi);
            }
        });

        return v;
    }

    private LinearLayout personContainer;

    /**
     * Rebuilds the member avatar row from scratch each time, so repeated refreshes do not stack
     * duplicate avatars; a null user list leaves the row empty.
     */
    private void initPersonContainer(LinearLayout container, List<User> users) {
        container.removeAllViews();

        if (users == null) {
            return;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(this);

        for (int i = 0; i < users.size(); i++) {
            final User user = users.get(i);

            View view = layoutInflater.inflate(R.layout.dushu_quanzi_detail_person, container, false);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            // Margins are raw pixels, 3 on each side, not density-scaled like the 60dp image size
            // below.
            layoutParams.setMargins(3, 0, 3, 0);
            view.setLayoutParams(layoutParams);

            container.addView(view);
            ImageView personImage = (ImageView) view.findViewById(R.id.mainimage);
            ImageLoader2.display(personImage, user.getHeadImgUrl(), DensityUtil.dip2px(this, 60));

            if (view != null) {
                // Each avatar's click is bound to that user's id through QuanziUtils.
                QuanziUtils.bindToQuanziIndex(view, this, String.valueOf(user.getId()));
            }
        }
    }

    private ImageView userImage;
    private TextView userName;
    private TextView shupingLabel;
    private TextView guanzhuLabel;
    private TextView tuijianshujiLabel;
    RelativeLayout titleContainer_bg;
    private String menuName;
    private Long menuId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dushu_quanzi_detail);

        mListView = (ListView) findViewById(R.id.xListView);

        mAdapter = new QuanziDetailAdapter(this, list);

        // The header is added before setAdapter, which older platform versions require for
        // addHeaderView.
        View head = getHeaderView(mListView);
        mListView.addHeaderView(head);
        mListView.setAdapter(mAdapter);
        // The caller must put a DuShuGroup under the "quanzi" extra, because refreshUserInfo at
        // the end of onCreate dereferences it.
        quanzi = (DuShuGroup) getIntent().getSerializableExtra("quanzi");

        // The member row lives in the activity layout, not in the header.
        personContainer= (LinearLayout) findViewById(R.id.bookContainer);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                BookMsg msg = mAdapter.getItem(position-1);//减1是因为ListView加了顶部header

                if (msg == null) {
                    return;
                }
            }
        });

        // Title-bar copies of the name and buttons, whose alpha the scroll listener drives.
        titleContainer_bg = (RelativeLayout) findViewById(R.id.titleContainer_bg);
        divider = findViewById(R.id.divider);
        addFriendBtn=(TextView) findViewById(R.id.addFriendBtn);
        editQuanZiBtn=(TextView) findViewById(R.id.editQuanZiBtn);
        teamNameText=(TextView) findViewById(R.id.teamNameText);

        descText = (CollapsibleTextView) findViewById(R.id.descText);

        addFriendBtn.setOnClickListener(addFriendBtnListener);
        editQuanZiBtn.setOnClickListener(editQuanZiBtnListener);

        TextView titleText = (TextView) findViewById(R.id.titleText);
        if(menuName != null){
            titleText.setText(menuName);
        }

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Remembers the first visible position for getScrollY.
                mCurrentfirstVisibleItem = firstVisibleItem;

                // Records the height and top of the topmost visible row under its adapter
                // position, so getScrollY can later sum rows that have scrolled out of view;
                // positions skipped during a fast scroll never get an entry.
                View firstView = view.getChildAt(0);
                if (firstView != null) {
                    ItemRecod itemRecod = (ItemRecod) recordSp.get(firstVisibleItem);
                    if (itemRecod == null) {
                        itemRecod = new ItemRecod();
                    }
                    itemRecod.height = firstView.getHeight();
                    itemRecod.top = firstView.getTop();
                    recordSp.append(firstVisibleItem, itemRecod);
                }

                int scroll = getScrollY();

                // Alpha grows linearly at 0.005 per pixel and reaches 1.0 after 200 pixels of
                // scroll; at 50 pixels the bar is at 0.25.
                titleContainer_bg.setAlpha((float) (scroll * 0.005));
                teamNameText.setAlpha((float) (scroll * 0.005));
                divider.setAlpha((float) (scroll * 0.005));
                addFriendBtn.setAlpha((float) (scroll * 0.005));
                editQuanZiBtn.setAlpha((float) (scroll * 0.005));

            }
        });


        findViewById(R.id.backIV).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                finish();

            }
        });

        // Draws the group passed in the intent immediately, before any cache or network data
        // arrives.
        refreshUserInfo();
    }

    int mCurrentfirstVisibleItem = 0;

    /**
     * Estimates the list's vertical scroll offset, which ListView does not expose directly. It
     * sums the recorded heights of all positions above the first visible one, then adds how far
     * that row's top sits above the list. Example: a header recorded at height 400, with position
     * 1 first visible at top -30, gives 400 - (-30) = 430. Unrecorded positions count as height 0.
     */
    final int getScrollY() {
        int height = 0;
        for (int i = 0; i < mCurrentfirstVisibleItem; i++) {
            ItemRecod itemRecod = (ItemRecod) recordSp.get(i);
            if (itemRecod != null) {
                height += itemRecod.height;
            }
        }
        ItemRecod itemRecod = (ItemRecod) recordSp.get(mCurrentfirstVisibleItem);
        if (itemRecod == null) {
            itemRecod = new ItemRecod();
        }
        // A missing record yields top 0, so only the summed heights count.
        return height - itemRecod.top;
    }

    /**
     * Snapshot of one row's size and offset, taken in onScroll.
     */
    class ItemRecod {
        int height = 0;
        int top = 0;
    }

    /**
     * Keyed by adapter position, with the header at 0; entries are overwritten as rows scroll back
     * into view and never removed.
     */
    SparseArray recordSp = new SparseArray(0);

    /**
     * Requests the next page of the group's messages. Results are prepended through
     * refreshPullDataAtHead and also saved to the local database under a key built from the group
     * id. Failures are ignored and leave page already advanced.
     */
    private void onLoad() {
        page++;

        DushuDataMan.getDataMan().pullBookMsgByGroup(String.valueOf(quanzi.getId()),page, new HttpModuleHandleListener() {
            @Override
            public void onFail(Object req, String error) {

            }

            @Override
            public void onComplete(Object req, Object resp) {
                List<BookMsg> bookMsgs = (List<BookMsg>) resp;

                // A null response changes nothing, not even the label; an empty list sets the
                // no-reviews label.
                if (bookMsgs != null){
                    refreshPullDataAtHead(bookMsgs);

                    from += bookMsgs.size();
                    DuShuHSQLDataMan.getDbDataManager().saveActicles(bookMsgs, "quanzi_msg_group_" + quanzi.getId());
                }
            }
        });
    }


    /**
     * Empties the adapter and redraws the list.
     */
    public void clearData() {
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Prepends a page to the adapter and sets the header label to "圈子书评" when the page has at
     * least one message, and to "暂无书评" otherwise.
     */
    public void refreshPullDataAtHead(List<BookMsg> bookMsgs) {
        if (bookMsgs != null && bookMsgs.size() >= 1) {
            shupingLabel.setText("圈子书评");
            mAdapter.addAllAtHead(bookMsgs);
        }else{
            shupingLabel.setText("暂无书评");
        }
    }
    /**
     * Replaces the backing list wholesale with a non-empty page; null or empty input keeps the
     * current messages.
     */
    public void refreshPullData(List<BookMsg> bookMsgs) {
        if (bookMsgs != null && bookMsgs.size() >= 1) {
            this.list.clear();
            this.list.addAll(bookMsgs);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        pullQuanziDetail();
    }

    @Override
    public void onLoadMore() {
    }


    /**
     * Fetches the group from the server. A null result means the group cannot be opened, so the
     * activity shows "未能进入圈子" and closes. Network failures are silent and keep the current data.
     */
    final void pullQuanziDetail() {
        DushuDataMan.getDataMan().detailGroup(quanzi.getId(), new HttpModuleHandleListener() {
            @Override
            public void onFail(Object req, String error) {

            }

            @Override
            public void onComplete(Object req, Object resp) {
                DuShuGroup qz = (DuShuGroup) resp;

                if (qz == null) {
                    ToastUtil.show("未能进入圈子");
                    finish();
                    return;
                }

                // Replacing the field makes later clicks and refreshes use the server copy.
                quanzi = qz;

                refreshUserInfo();
            }
        });
    }

    /**
     * Synchronous load of a locally stored copy, drawn only if one exists, so a missing cache
     * keeps the intent copy on screen.
     */
    public void loadOldQuanziDetail() {
        DuShuGroup qz = DushuDataMan.getDataMan().loadGroup(quanzi.getId());

        if (qz != null) {
            quanzi = qz;
            refreshUserInfo();
        }
    }


    /**
     * Redraws every group-derived view from the quanzi field, rebinding all views each time so it
     * can run repeatedly as newer copies arrive.
     */
    final void refreshUserInfo() {
        initPersonContainer(personContainer,quanzi.users);

        // An empty image, name or remark leaves the previous content in place rather than clearing
        // it.
        if (!TextUtils.isEmpty(quanzi.getImgUrl())) {
            ImageLoader2.display(userImage, quanzi.getImgUrl(), 1000);
        }
        if (!TextUtils.isEmpty(quanzi.getName())) {
            userName.setText(quanzi.getName());
            teamNameText.setText(quanzi.getName());
        }
        if (!TextUtils.isEmpty(quanzi.getRemark())) {
            descText.setDesc(quanzi.getRemark(), TextView.BufferType.NORMAL);
        }
        Log.d("sp","quanzi.getJoinNum():"+quanzi.getJoinNum());
        // A null join count shows "关注：0".
        if(!TextUtils.isEmpty(String.valueOf(quanzi.getJoinNum()))&&quanzi.getJoinNum()!=null){
            guanzhuLabel.setText("关注："+quanzi.getJoinNum());
        }else{
            guanzhuLabel.setText("关注：0");
        }
        Log.d("sp","quanzi.getBookShareNum():"+quanzi.getBookShareNum());
        if(!TextUtils.isEmpty(String.valueOf(quanzi.getBookShareNum()))&&quanzi.getBookShareNum()!=null) {
            tuijianshujiLabel.setText("推荐："+quanzi.getBookShareNum());
        }else{
            tuijianshujiLabel.setText("推荐：0");
        }

        Log.d("sp","quanzi.join refresh:"+quanzi.join);
        // Joined groups show "已关注" in dark gray and others show "关注" in red, on both the title-bar
        // and header buttons.
        if (quanzi.join) {
            addFriendBtn.setText("已关注");
            addFriendBtn.setTextColor(0xff333333);
            addFriendBtn_header.setText("已关注");
            addFriendBtn_header.setTextColor(0xff333333);
        } else {
            addFriendBtn.setText("关注");
            addFriendBtn.setTextColor(0xffbe1029);
            addFriendBtn_header.setText("关注");
            addFriendBtn_header.setTextColor(0xffbe1029);
        }

        // When belong() is true, the follow buttons are hidden and the edit buttons shown;
        // otherwise the reverse.
        if (quanzi.belong()) {
            addFriendBtn.setVisibility(View.GONE);
            addFriendBtn_header.setVisibility(View.GONE);
            editQuanZiBtn_head.setVisibility(View.VISIBLE);
            editQuanZiBtn.setVisibility(View.VISIBLE);

        } else {
            editQuanZiBtn_head.setVisibility(View.GONE);
            editQuanZiBtn.setVisibility(View.GONE);
            addFriendBtn.setVisibility(View.VISIBLE);
            addFriendBtn_header.setVisibility(View.VISIBLE);
        }

        // Set again on every refresh, with the same listener as the title-bar button.
        addFriendBtn_header.setOnClickListener(addFriendBtnListener);
    }

    /**
     * Toggles membership from the current join flag: it adds when not joined and removes when
     * joined. On success it fetches the detail again, so the new join flag and counts come from
     * the server rather than being flipped locally. On failure it shows "关注圈子失败" in both branches.
     */
    private View.OnClickListener addFriendBtnListener=new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.d("sp","quanzi.join:"+quanzi.join);
            if (!quanzi.join) {//未加群
                //加群
                DushuDataMan.getDataMan().addToGroup(String.valueOf(quanzi.getId()), new HttpModuleHandleListener() {
                    @Override
                    public void onFail(Object req, String error) {
                        ToastUtil.show("关注圈子失败");
                    }

                    @Override
                    public void onComplete(Object req, Object resp) {
                        pullQuanziDetail();
                    }
                });

            } else {//退群
                DushuDataMan.getDataMan().removeFromGroup(String.valueOf(quanzi.getId()), new HttpModuleHandleListener() {
                    @Override
                    public void onFail(Object req, String error) {
                        ToastUtil.show("关注圈子失败");
                    }

                    @Override
                    public void onComplete(Object req, Object resp) {
                        pullQuanziDetail();
                    }
                });
            }
        }
    };


    private View.OnClickListener editQuanZiBtnListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the edit screen with the current group.
            DuShuForwardHelper.toAddQuanziActivity(QuanziDetailActivity.this, quanzi);
        }
    };
    private CollapsibleTextView descText;


    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("indexfragment");

        if (firstFlag) {
            firstFlag = false;

            // The cache comes first for a fast redraw, then the server detail, which overwrites it
            // when it arrives; the message page is requested alongside.
            loadOldQuanziDetail();
            pullQuanziDetail();
            onLoad();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("indexfragment");
    }
}
