/*
 * Tests QuanziIndexActivity, a user's page opened from a name bound by
 * QuanziUtils.bindToQuanziIndex or through QuanziForwardHelper. It checks the header counts,
 * paging of the user's messages ten at a time, the follow button, the comment button, retrying
 * after a failed page, the own page with its following and followers lists, and closing when
 * signed out. bWithMessages signs in as B and shares messages, and the tests then sign in as A to
 * view B. Header fields are found inside mListView, so they live in the list's header.
 */
package com.tormevex.rtool.quanzi;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.comment.CommentActivity;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.dushu.DushuDataMan;
import com.tormevex.rtool.user.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user's page (from an avatar or name), follow and unfollow, the following and followers lists. */
@RunWith(RobolectricTestRunner.class)
public class QuanziIndexActivityTest {
    Activity host;

    @Before
    public void setUp() {
        TestEnv.startServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Signs in as B, who shares 11 book messages; returns B's user id. */
    static String bWithMessages() throws Exception {
        TestEnv.login("QQ-B", "乙");
        AtomicInteger answers = new AtomicInteger();
        // Only completions are counted and failures are ignored, so a failed share leaves the wait
        // below to time out.
        HttpModuleHandleListener l = new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object tag, Object result) {
                answers.incrementAndGet();
            }

            @Override
            public void onFail(Object tag, String msg) {
            }
        };
        // Eleven messages make one full page of ten plus one message on the second page.
        for (int i = 0; i < 11; i++) {
            DushuDataMan.getDataMan().shareBookComment("读后感" + i, "1", 0L, l);
        }
        TestEnv.await(() -> answers.get() == 11);
        // The id is read while B is still signed in, before the caller switches to A.
        return String.valueOf(UserManager.getInstance().getUser().getUserId());
    }

    /**
     * Binds the click handler to a throwaway TextView, clicks it, and builds the page from the
     * intent that was started.
     */
    QuanziIndexActivity openFromName(String userId) {
        TextView name = new TextView(host);
        QuanziUtils.bindToQuanziIndex(name, host, userId);
        name.performClick();
        return Robolectric.buildActivity(QuanziIndexActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * friendnum is how many users the page's owner follows and tofriendnum is how many follow
     * them; both must match before the wait ends.
     */
    static void awaitHead(QuanziIndexActivity page, String friends, String followers) {
        TestEnv.await(() -> text(page.mListView, R.id.friendnum).equals(friends) && text(page.mListView, R.id.tofriendnum).equals(followers));
    }

    @Test
    public void anotherUsersPageShowsCountsPagesMessagesFollowsAndComments() throws Exception {
        String b = bWithMessages();
        TestEnv.login("QQ-A", "甲");
        QuanziIndexActivity page = openFromName(b);
        // The first page holds ten messages, and the header shows all 11 in its comment count.
        TestEnv.await(() -> page.mAdapter.getCount() == 10 && text(page.mListView, R.id.userName).equals("乙"));
        assertEquals("11", text(page.mListView, R.id.commentNum));
        TextView follow = (TextView) page.mListView.findViewById(R.id.addFriendBtn);
        assertEquals("关注", follow.getText().toString());

        page.onLoadMore();
        TestEnv.await(() -> page.mAdapter.getCount() == 11);
        // A third load finds nothing more and toasts "没有更多的点评" instead of adding rows.
        page.onLoadMore();
        TestEnv.await(() -> "没有更多的点评".equals(ShadowToast.getTextOfLatestToast()));

        // Following B raises B's follower count to 1 and flips the button to "已关注"; a second click
        // undoes both.
        follow.performClick();
        awaitHead(page, "0", "1");
        assertEquals("已关注", follow.getText().toString());
        follow.performClick();
        awaitHead(page, "0", "0");
        assertEquals("关注", follow.getText().toString());

        // The comment button opens CommentActivity with B's id as targetId, B's name as title and
        // "person" as source.
        page.mListView.findViewById(R.id.commentBtn).performClick();
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(Long.parseLong(b), chat.getLongExtra("targetId", 0));
        assertEquals("乙", chat.getStringExtra("title"));
        assertEquals("person", chat.getStringExtra("source"));
    }

    @Test
    public void aPageThatFailedToLoadIsAskedForAgain() throws Exception {
        String b = bWithMessages();
        TestEnv.login("QQ-A", "甲");
        QuanziIndexActivity page = openFromName(b);
        TestEnv.await(() -> page.mAdapter.getCount() == 10);
        // The rtool.server property is pointed at an unreachable local port so that the next page
        // load fails, and the original value is restored right after the toast. The toast count is
        // compared with its value before the load, so any new toast counts as the failure.
        String server = System.getProperty("rtool.server");
        System.setProperty("rtool.server", "http://127.0.0.1:1");
        int toasts = ShadowToast.shownToastCount();
        page.onLoadMore();
        TestEnv.await(() -> ShadowToast.shownToastCount() > toasts);
        System.setProperty("rtool.server", server);
        // After a failure the same page is requested again, so the retry brings the count to 11
        // and not 10.
        page.onLoadMore();
        TestEnv.await(() -> page.mAdapter.getCount() == 11);
    }

    @Test
    public void ownPageHidesFollowAndListsFollowingAndFollowers() throws Exception {
        String b = bWithMessages();
        TestEnv.login("QQ-A", "甲");
        QuanziIndexActivity his = openFromName(b);
        awaitHead(his, "0", "0");
        his.mListView.findViewById(R.id.addFriendBtn).performClick();
        awaitHead(his, "0", "1");

        // A null user id opens A's own page, which shows A's single follow and hides the follow
        // button.
        QuanziForwardHelper.toQuanziIndexActivity(host, null);
        QuanziIndexActivity mine = Robolectric.buildActivity(QuanziIndexActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        awaitHead(mine, "1", "0");
        assertEquals(View.GONE, mine.mListView.findViewById(R.id.addFriendBtn).getVisibility());

        mine.mListView.findViewById(R.id.myFriendBtn).performClick();
        // On A's following list, B's row starts as "已关注" and toggles to "关注" and back as the
        // server answers each click.
        QuanziMyFriendActivity following = Robolectric.buildActivity(QuanziMyFriendActivity.class, shadowOf(mine).getNextStartedActivity()).setup().get();
        View row = firstRow(following, "乙");
        TextView button = (TextView) row.findViewById(R.id.addFriendBtn);
        assertEquals("已关注", button.getText().toString());
        button.performClick();
        TestEnv.await(() -> "关注".contentEquals(button.getText()));
        button.performClick();
        TestEnv.await(() -> "已关注".contentEquals(button.getText()));

        his.mListView.findViewById(R.id.hisFriendBtn).performClick();
        // The followers list is opened from B's page; A is its only row, and A's own row shows no
        // button.
        QuanziHisFriendActivity followers = Robolectric.buildActivity(QuanziHisFriendActivity.class, shadowOf(his).getNextStartedActivity()).setup().get();
        assertEquals("粉丝", text(followers.getWindow().getDecorView(), R.id.titleText));
        // the only follower is me: no button on my own row
        assertEquals(View.GONE, firstRow(followers, "甲").findViewById(R.id.addFriendBtn).getVisibility());
    }

    @Test
    public void signedOutPageCloses() {
        // No one signs in here, so the page toasts a sign-in request and finishes at once.
        QuanziIndexActivity page = openFromName("408");
        assertTrue(ShadowToast.showedToast("请先登录，才能看ta的个人主页"));
        assertTrue(page.isFinishing());
    }

    static View firstRow(Activity activity, String name) {
        ListView list = (ListView) activity.findViewById(R.id.xListView);
        // Waits for exactly one item, then idles the main looper so the list lays out its child
        // views before row 0 is read.
        TestEnv.await(() -> list.getCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(0);
        assertEquals(name, text(row, R.id.userName));
        return row;
    }
}
