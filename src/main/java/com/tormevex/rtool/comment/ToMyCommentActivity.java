/*
 * Lists comments addressed to the logged-in user and lets a tap open the commented target.
 * onCreate reads the "source" extra, binds the adapter to a shared list, and loads data through
 * CommentDataMan.listToMyComment. A swipe-to-refresh runs the same load again. Each result
 * replaces the list contents in reversed order, and both callbacks stop the refresh indicators.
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

import java.util.ArrayList;
import java.util.List;

/**
 * 我的评论界面
 */
public class ToMyCommentActivity extends EToolActivity implements SwipeRefreshLayout.OnRefreshListener {
    private ListView commentList;

    ImageView refreshDrawable;
    /**
     * The adapter holds this same instance, so refreshComments clears and refills it in place
     * rather than replacing it.
     */
    List<Comment> list= new ArrayList<Comment>();

    MyCommentAdapter adapter;
    private String userId;
    String source;
    SwipeRefreshLayout mSwipeLayout;
    private AnimationDrawable rocketAnimation;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else, so the caller gets RESULT_OK however the screen is closed.
        setResult(Activity.RESULT_OK);
        try {
            // Window features must be requested before setContentView; if the request throws, it
            // is ignored and the screen loads without the progress feature.
            getWindow().requestFeature(Window.FEATURE_PROGRESS);
            getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        } catch (Exception e) {
        }
        setContentView(R.layout.to_my_comment_list);
        source = getIntent().getStringExtra("source");
        userId = getIntent().getStringExtra("userId");

        commentList = (ListView) findViewById(R.id.commentList);
        adapter = new MyCommentAdapter(this, list);
        commentList.setAdapter(adapter);
        refreshComments();
        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position indexes this list directly, because the adapter was built on
                // the same instance.
                Comment comment = list.get(i);
                if (comment != null) {
                    try {
                        // A NumberFormatException from opening the target is swallowed, so the tap
                        // does nothing.
                        ChatHelper.openTarget(comment.getTargetId(), source);
                    } catch (NumberFormatException e) {
                    }

                }
            }
        });
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_dark);

        refreshDrawable = (ImageView) findViewById(R.id.refreshDrawable);
        refreshDrawable.setBackgroundResource(R.drawable.refreshdrawable);
        rocketAnimation = (AnimationDrawable) refreshDrawable.getBackground();

        rocketAnimation.start();
        rocketAnimation.stop();

    }

    public void refreshComments() {
        User user = UserManager.getInstance().getUser();
        // With no logged-in user, no request is made and the list keeps its current contents.
        if (user != null)
            CommentDataMan.getCommentDataMan().listToMyComment(user.getOpenId(), user.getLoginType(),
                    source,
                    new HttpModuleHandleListener() {
                        @Override
                        public void onComplete(Object o, Object result) {
                            // The listener passes the result as Object, so it is cast back to the
                            // comment list here.
                            List<Comment> list = (List<Comment>) result;
                            // A null result leaves the shown comments as they are, but the
                            // indicators below are still turned off.
                            if (list != null) {
                                ToMyCommentActivity.this.list.clear();
                                int size = list.size();
                                // Copied back to front, so a server list [a, b, c] is shown as [c,
                                // b, a].
                                for (int i = (size - 1); i >= 0; i--) {
                                    Comment c = list.get(i);
                                    ToMyCommentActivity.this.list.add(c);
                                }

                                adapter.notifyDataSetChanged();

                            }
                            mSwipeLayout.setRefreshing(false);
                            refreshDrawable.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFail(Object o, String s) {
                            // Any exception while resetting the indicators is ignored.
                            try {
                                mSwipeLayout.setRefreshing(false);
                                refreshDrawable.setVisibility(View.GONE);
                            } catch (Exception e) {
                            }
                        }
                    });
    }


    /**
     * Takes a View so it can act as a click handler; it closes the screen.
     */
    public void loginBack(View v) {
        finish();
    }


    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }

    public void finish() {
        super.finish();
    }

    @Override
    public void onRefresh() {
        refreshComments();
    }
}
