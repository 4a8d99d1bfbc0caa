/*
 * Shows a swipe-refreshable list of comments fetched through CommentDataMan for the logged-in
 * user, with an optional "userId" extra passed along to the fetch. onCreate reads the "source" and
 * "userId" extras, gives a MyCommentAdapter the same list object the activity fills, and starts
 * the first load. Pull-to-refresh and each successful delete call refreshComments again, which
 * replaces the shared list in reverse order, notifies the adapter and hides both refresh
 * indicators. Tapping a row opens a chat for the comment's target, and long-pressing offers
 * deletion only when no userId extra was given.
 */
package com.tormevex.rtool.comment;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.tormevex.rtool.ChatHelper;
import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.user.User;
import com.tormevex.rtool.user.UserManager;
import com.tormevex.rtool.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

public class MyCommentActivity extends EToolActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Forwarded unchanged to the comment fetch and to ChatHelper.open on item clicks; null when
     * the intent carries no "source" extra.
     */
    String source;
    /**
     * Null means no other user was requested, which is the only case where long-press deletion is
     * offered; the value is also forwarded to listMyComment.
     */
    String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so the caller receives RESULT_OK however the screen is later closed.
        this.setResult(Activity.RESULT_OK);
        try {
            // Window features must be requested before setContentView adds content, hence this
            // order; any failure is swallowed so the layout still loads.
            this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
            this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        } catch (Exception e) {

        }
        setContentView(R.layout.my_comment_list);
        source = getIntent().getStringExtra("source");
        userId = getIntent().getStringExtra("userId");
        commentList = (ListView) findViewById(R.id.commentList);
        // The adapter holds this same list, so refreshComments only mutates list and calls
        // notifyDataSetChanged.
        adapter = new MyCommentAdapter(this, list);
        commentList.setAdapter(adapter);
        refreshComments();

        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                final Comment item = list.get(position);
                if (item != null) {
                    try {
                        ChatHelper.open(item.getTargetId(), source);
                    } catch (NumberFormatException e) {

                    }
                }
            }
        });
        commentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                final Comment item = list.get(position);
                if (item != null) {
                    // Deletion goes through a confirmation dialog; deleteComment runs only when
                    // the user confirms.
                    if (null == userId) {
                        ConfirmDialog d = new ConfirmDialog(MyCommentActivity.this, "删除操作", "你确定要删除此评论吗?");
                        d.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void handle() {
                                deleteComment(item);
                            }
                        });
                        d.show();
                        // Consumed, so lifting the finger does not also open the row's target.
                        return true;
                    }
                }
                // Reached for a null row or when another user's comments are shown, leaving the
                // long press unconsumed.
                return false;
            }
        });
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        // The swipe spinner cycles through these four colour resources.
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_red_dark);
        refreshDrawable = (ImageView) findViewById(R.id.refreshDrawable);

        refreshDrawable.setBackgroundResource(R.drawable.refreshdrawable);
        rocketAnimation = (AnimationDrawable) refreshDrawable.getBackground();

        // Starting and stopping at once leaves the frame animation not running.
        rocketAnimation.start();
        rocketAnimation.stop();
    }

    public void deleteComment(Comment comment) {
        HttpModuleHandleListener lis = new HttpModuleHandleListener() {

            @Override
            public void onFail(Object key, String responseString) {
            }

            @Override
            public void onComplete(Object key, Object result) {
                // A successful delete reloads the whole list instead of removing the row locally;
                // onFail leaves the list unchanged.
                refreshComments();

            }
        };
        // The numeric comment id is sent in its decimal string form.
        CommentDataMan.getCommentDataMan().deleteComment(String.valueOf(comment.getId()), lis);
    }

    ListView commentList;
    List<Comment> list = new ArrayList<>();
    MyCommentAdapter adapter;
    ImageView refreshDrawable;
    private AnimationDrawable rocketAnimation;
    SwipeRefreshLayout mSwipeLayout;

    public void refreshComments() {
        User currentUser = UserManager.getInstance().getUser();
        // With nobody logged in, nothing is fetched and the refresh indicators are not reset here.
        if (null == currentUser)
            return;
        HttpModuleHandleListener lis = new HttpModuleHandleListener() {

            @Override
            public void onFail(Object key, String responseString) {
                // Only stops the indicators; the rows already shown are kept.
                try {
                    mSwipeLayout.setRefreshing(false);
                    refreshDrawable.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }

            @Override
            public void onComplete(Object key, Object result) {
                // A null result keeps the old rows, but the indicators are still stopped below.
                List<Comment> comments = (List<Comment>) result;
                if (comments != null) {
                    list.clear();
                    // Copies from last to first, so a result [A, B, C] is shown as [C, B, A].
                    for (int i = comments.size() - 1; i >= 0; --i) {
                        list.add(comments.get(i));
                    }
                    adapter.notifyDataSetChanged();
                }
                mSwipeLayout.setRefreshing(false);
                refreshDrawable.setVisibility(View.GONE);
            }
        };
        CommentDataMan.getCommentDataMan().listMyComment(
                currentUser.getOpenId(), currentUser.getLoginType(), source, lis, userId);
    }

    @Override
    public void loginBack(View v) {
        // Closes the screen; the result stays the RESULT_OK set in onCreate.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reuses the same load path as the first load.
        refreshComments();
    }
}
