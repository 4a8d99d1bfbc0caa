/*
 * Calls QuanziDataMan directly against the stub server. It covers the circle feed pulled in rounds
 * that return only messages newer than the last pull, the per-user feed, the highest and hottest
 * lists with their cached getters, like counts, following and followers, index summaries and
 * profile caching. TestEnv.call turns each listener-based pull into a blocking call that returns
 * the result, or a string starting "fail: " on failure. Messages are posted with
 * MyCommentActivityTest.add, which returns the new id.
 */
package com.tormevex.rtool.quanzi;

import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.comment.CommentDataMan;
import com.tormevex.rtool.user.User;
import com.tormevex.rtool.user.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static com.tormevex.rtool.TestEnv.call;
import static com.tormevex.rtool.comment.MyCommentActivityTest.add;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** QuanziDataMan as a caller uses it: circle feeds with cursors and caches, like counts, friends, user index and credit. */
@RunWith(RobolectricTestRunner.class)
public class QuanziDataManTest {
    /**
     * A single shared instance, so feed cursors and caches persist between calls within a test.
     */
    final QuanziDataMan dm = QuanziDataMan.getDataMan();

    @Before
    public void setUp() {
        TestEnv.startServer();
    }

    /**
     * getSay is read as a map, and the posted text sits under "content".
     */
    static Object content(QuanziMsg msg) {
        return ((Map) msg.getSay()).get("content");
    }

    @Test
    public void feedsKeepTheirCursorsAndCachesAndCountLikes() throws Exception {
        TestEnv.login("QQ-A", "甲");
        // 0 as the second argument adds a new message, and the newest comes back first in the
        // feed.
        long first = add("一", 0), second = add("二", 0);
        List<QuanziMsg> latest = call(dm::pullQuanziMsg);
        assertEquals(2, latest.size());
        assertEquals("二", content(latest.get(0)));
        // A second pull with nothing new returns an empty list, so the feed keeps a cursor between
        // pulls.
        assertEquals(0, ((List) call(dm::pullQuanziMsg)).size());
        // The third message is added with first's id as its second argument, and first later tops
        // the hottest list.
        long third = add("回复 : 三", first);
        // Only the one message added since the last pull comes back.
        List<QuanziMsg> newer = call(dm::pullQuanziMsg);
        assertEquals(1, newer.size());
        assertEquals(third, newer.get(0).getId());

        String me = String.valueOf(UserManager.getInstance().getUser().getUserId());
        // The per-user feed keeps its own cursor: all three of this user's messages come back
        // first, then none.
        assertEquals(3, ((List) call(l -> dm.pullQuanziMsg(me, l))).size());
        assertEquals(0, ((List) call(l -> dm.pullQuanziMsg(me, l))).size());

        // Liking is asynchronous, so the test waits until isUps reports the like before asking for
        // the lists.
        CommentDataMan.getCommentDataMan().addUpComment(String.valueOf(second));
        TestEnv.await(() -> CommentDataMan.getCommentDataMan().isUps(String.valueOf(second)));
        List<QuanziMsg> highest = call(dm::pullHighestQuanziMsg);
        assertEquals(second, highest.get(0).getId());
        // The getters return what the last pull stored, with no further request.
        assertEquals(second, dm.getHighestQuanziMsg().get(0).getId());
        assertEquals(first, ((List<QuanziMsg>) call(dm::pullHotestQuanziMsg)).get(0).getId());
        assertEquals("一", content(dm.getHotestQuanziMsg().get(0)));

        // Likes come back keyed by message id as a string: 1 for second and 0 for first.
        Map<String, Integer> ups = call(l -> dm.pullQuanziMsgUps(highest, l));
        assertEquals(Integer.valueOf(1), ups.get(String.valueOf(second)));
        assertEquals(Integer.valueOf(0), ups.get(String.valueOf(first)));
    }

    @Test
    public void friendsIndexAndCredit() throws Exception {
        TestEnv.login("QQ-A", "甲");
        User user = UserManager.getInstance().getUser();
        // Follows user 408, whom the stub server names "书虫阿木".
        call(l -> dm.addFriend("408", l));
        List<Friend> following = call(l -> dm.pullMyFriends(null, l));
        assertEquals(1, following.size());
        assertEquals(Long.valueOf(408), following.get(0).getUserId());
        assertEquals("书虫阿木", following.get(0).getUserName());
        // Type is 0 while A follows 408 and becomes 1 after unfollowing, as checked below.
        assertEquals(0, following.get(0).getType());
        List<Friend> followers = call(l -> dm.pullHisFriends("408", l));
        assertEquals(user.getUserId(), followers.get(0).getUserId());

        IndexSummary his = call(l -> dm.pullMyIndex("408", l));
        assertEquals("书虫阿木", his.getUserName());
        assertEquals(0, his.getType());
        // 408's follower count is 1, namely A. A null id gives A's own index, where self() is
        // true.
        assertEquals(1, his.getToFriendCount());
        assertFalse(his.self());
        IndexSummary own = call(l -> dm.pullMyIndex(null, l));
        assertTrue(own.self());
        assertEquals(1, own.getFriendCount());

        call(l -> dm.deleteFriend("408", l));
        assertEquals(0, ((List) call(l -> dm.pullMyFriends(null, l))).size());
        assertEquals(1, ((IndexSummary) call(l -> dm.pullMyIndex("408", l))).getType());

        // No profile is cached until pullProfile has run, and afterwards getUserProfile returns
        // it.
        assertNull(dm.getUserProfile(user.getOpenId()));
        assertNotNull(call(l -> dm.pullProfile(user.getOpenId(), l)));
        assertNotNull(dm.getUserProfile(user.getOpenId()));
    }

    @Test
    public void myFeedNeedsASignedInUser() {
        // No one signs in during this test, so the per-user feed fails with a "fail: " answer and
        // a sign-in toast.
        Object answer = call(l -> dm.pullQuanziMsg("408", l));
        assertTrue(String.valueOf(answer).startsWith("fail: "));
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }
}
