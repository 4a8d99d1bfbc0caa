/*
 * Exercises book comments through the screens and DushuDataMan against the stub server. The tests
 * cover posting from a book's detail into a circle, refused posts, deleting from the "我的书评" list,
 * the discovery feed with its cache and likes, the nearby feed with distances and paging, and the
 * rebinding of reused feed rows. commentScreen and post open AddBookCommentActivity for a book id
 * and publish through it; the other navigation helpers come from the static import of Dushu.
 * DbSupport's context and the PositionMgr instance are static fields. setUp therefore clears both,
 * and tearDown clears the rtool.location property, so no test sees another test's cache or
 * location.
 */
package com.tormevex.rtool.dushu;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tormevex.rtool.GsonHolder;
import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.book.BookDetailActivity;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.comment.CommentDataMan;
import com.tormevex.rtool.quanzi.QuanziIndexActivity;
import com.tormevex.rtool.quanzi.DbSupport;
import com.tormevex.rtool.util.FileUploader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import stubserver.ReplacementServer;

import static com.tormevex.rtool.TestEnv.call;
import static com.tormevex.rtool.dushu.Dushu.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Book comments: posting one from the book detail, my comments, the discovery feed and the nearby feed. */
@RunWith(RobolectricTestRunner.class)
public class BookMsgTest {
    @Before
    public void setUp() {
        TestEnv.startServer();
        // the message cache and the location client are process-wide: start each test without them
        ReflectionHelpers.setStaticField(DbSupport.class, "dbContext", null);
        ReflectionHelpers.setStaticField(PositionMgr.class, "positionMgr", null);
    }

    @After
    public void tearDown() {
        // The nearby test sets rtool.location to place its posts; clearing it stops that location
        // from reaching the next test.
        System.clearProperty("rtool.location");
    }

    static AddBookCommentActivity commentScreen(long bookId) {
        // The Book is built from JSON through the app's Gson with only its id set, and that is
        // enough for the screen to post against.
        Intent intent = new Intent().putExtra("book", GsonHolder.getInstance().getGson().fromJson("{\"id\":" + bookId + "}", Book.class));
        return Robolectric.buildActivity(AddBookCommentActivity.class, intent).setup().get();
    }

    /**
     * Publishes through the screen and waits until the screen finishes itself. The toast then
     * tells that the finish followed a successful post.
     */
    static void post(long bookId, String text) {
        AddBookCommentActivity add = commentScreen(bookId);
        ((TextView) add.findViewById(R.id.content)).setText(text);
        add.findViewById(R.id.submitBtn).performClick();
        TestEnv.await(add::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postsACommentFromTheBookDetailIntoACircle() throws Exception {
        TestEnv.login("QQNOTE01", "书评人");
        // The id returned for the new circle is used at the end to read that group's messages
        // back.
        Long circle = circle("论语读书会", "每周一章", "文学", "古典");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BookDetailActivity.openBookDetail(1L, host);
        TestEnv.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        BookDetailActivity detail = opened(host, BookDetailActivity.class);
        detail.findViewById(R.id.addCommentBtn).performClick();
        AddBookCommentActivity add = opened(detail, AddBookCommentActivity.class);
        assertEquals("论语", text(add, R.id.imgHintText));
        // Picking a circle needs the user's groups to be loaded first, so the wait comes before
        // the tap that opens the picker.
        TestEnv.await(() -> !DushuDataMan.getDataMan().loadGroups("mygroups").isEmpty());
        add.quanziText.performClick();
        pick("论语读书会");
        ((TextView) add.findViewById(R.id.content)).setText("学而时习之，不亦说乎");
        add.findViewById(R.id.submitBtn).performClick();
        TestEnv.await(add::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        // Opening the detail again shows the new comment in its list. Pulling page 0 of the circle
        // returns it as the group's first message.
        BookDetailActivity.openBookDetail(1L, host);
        BookDetailActivity again = opened(host, BookDetailActivity.class);
        TestEnv.await(() -> contents(again.findViewById(R.id.xListView)).contains("学而时习之，不亦说乎"));
        List<BookMsg> inCircle = call(l -> DushuDataMan.getDataMan().pullBookMsgByGroup(String.valueOf(circle), 0, l));
        assertEquals("学而时习之，不亦说乎", inCircle.get(0).getContent());
    }

    @Test
    public void anEmptyCommentIsRefusedAndWithoutALoginTheScreenCloses() throws Exception {
        // Signed out, the screen toasts and finishes during setup. Signed in, text made only of
        // spaces is refused with a toast and the screen stays open.
        AddBookCommentActivity loggedOut = commentScreen(1);
        assertTrue(loggedOut.isFinishing());
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        TestEnv.login("QQNOTE02", "书评人");
        AddBookCommentActivity add = commentScreen(1);
        ((TextView) add.findViewById(R.id.content)).setText("   ");
        add.findViewById(R.id.submitBtn).performClick();
        assertEquals("请填写点评", ShadowToast.getTextOfLatestToast());
        assertTrue(!add.isFinishing());
    }

    @Test
    public void myBookCommentsOpenFromTheMineListAndOneIsDeleted() throws Exception {
        // Another user's comment on book 3 must not appear here. The list is expected to hold
        // exactly this user's two comments, newest first.
        TestEnv.login("QQNOTE03", "别人");
        post(3, "别人的书评");
        TestEnv.login("QQNOTE04", "书评人");
        post(1, "第一条书评");
        post(2, "第二条书评");
        BookMallTabActivity launcher = Robolectric.buildActivity(BookMallTabActivity.class).setup().get();
        launcher.findViewById(R.id.mineBtn).performClick();
        pick("我的书评");
        MyNoteActivity notes = opened(launcher, MyNoteActivity.class);
        ListView list = (ListView) notes.findViewById(R.id.xListView);
        TestEnv.await(() -> contents(list).equals(Arrays.asList("第二条书评", "第一条书评")));
        // Each delete goes through the row's menu and a confirmation. The list shrinks to the
        // remaining comment and then to empty.
        row(list, "第二条书评", true);
        pick("删除");
        confirm();
        TestEnv.await(() -> contents(list).equals(Arrays.asList("第一条书评")));
        row(list, "第一条书评", true);
        pick("删除");
        confirm();
        TestEnv.await(() -> contents(list).isEmpty());
    }

    @Test
    public void discoveryShowsNewCommentsThenTheCachedOnesAndLikes() throws Exception {
        TestEnv.login("QQNOTE05", "书评人");
        // Eleven comments are created directly through the data manager. text is a new local on
        // each pass, so each lambda captures its own value.
        for (int i = 1; i <= 11; i++) {
            String text = "书评" + i;
            call(l -> DushuDataMan.getDataMan().shareBookComment(text, "1", 0L, l));
        }
        BookMallTabActivity launcher = Robolectric.buildActivity(BookMallTabActivity.class).setup().get();
        // Tab 4 is the discovery page. Its first load toasts how many new messages arrived (11); a
        // refresh after one more post reports 1 and puts that post on top.
        DiscoveryFragment tab = tab(launcher, 4, DiscoveryFragment.class);
        ListView list = (ListView) tab.getView().findViewById(R.id.xListView);
        TestEnv.await(() -> contents(list).size() == 11);
        assertEquals("刷新11条信息", ShadowToast.getTextOfLatestToast());
        post(2, "新的书评");
        tab.onRefresh();
        TestEnv.await(() -> contents(list).size() == 12);
        assertEquals("刷新1条信息", ShadowToast.getTextOfLatestToast());
        assertEquals("新的书评", contents(list).get(0));

        View row = rowOf(list, "新的书评");
        row.findViewById(R.id.zanImage).performClick();
        // Adapter item 1 is the first message, because the wrapping adapter puts the list header
        // at position 0. The like is tracked in CommentDataMan under this message's id.
        String id = String.valueOf(((BookMsg) list.getAdapter().getItem(1)).getId());
        TestEnv.await(() -> CommentDataMan.getCommentDataMan().isUps(id));
        assertEquals("1人赞", ((TextView) row.findViewById(R.id.zanText)).getText().toString());
        row.findViewById(R.id.zanImage).performClick();
        TestEnv.await(() -> !CommentDataMan.getCommentDataMan().isUps(id));
        // On the row, the author's name opens the person's page, and a plain tap opens the book
        // detail after an asynchronous step. The page's add button opens ShareBookActivity.
        row.findViewById(R.id.userName).performClick();
        assertEquals(QuanziIndexActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        row.performClick();
        TestEnv.await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals(BookDetailActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        tab.getView().findViewById(R.id.addBtn).performClick();
        assertEquals(ShareBookActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // With the server stopped, a new launcher's discovery page shows cached messages: 10 at
        // first, newest first. onLoadMore then reads the rest from the cache, ending with the two
        // oldest posts, "书评2" and "书评1".
        ReplacementServer.stop();
        BookMallTabActivity offline = Robolectric.buildActivity(BookMallTabActivity.class).setup().get();
        DiscoveryFragment cached = tab(offline, 4, DiscoveryFragment.class);
        ListView cachedList = (ListView) cached.getView().findViewById(R.id.xListView);
        assertEquals(10, contents(cachedList).size());
        assertEquals("新的书评", contents(cachedList).get(0));
        cached.onLoadMore();
        assertEquals(Arrays.asList("书评2", "书评1"), contents(cachedList).subList(10, 12));
    }

    @Test
    public void nearbyListsCommentsByDistanceInPagesOnceThereIsALocation() throws Exception {
        TestEnv.login("QQNOTE06", "书评人");
        // Two posts are placed at two different locations through the rtool.location property. The
        // ten comments that follow are shared while the second location is still set.
        System.setProperty("rtool.location", "39.9087,116.3975,北京市东城区");
        post(1, "北京的书评");
        System.setProperty("rtool.location", "31.2304,121.4737,上海市黄浦区");
        post(2, "上海的书评");
        for (int i = 1; i <= 10; i++) {
            String text = "附近" + i;
            call(l -> DushuDataMan.getDataMan().shareBookComment(text, "3", 0L, l));
        }
        BookMallTabActivity launcher = Robolectric.buildActivity(BookMallTabActivity.class).setup().get();
        ShareAndNearFragment tab = tab(launcher, 5, ShareAndNearFragment.class);
        // no fix has come yet
        ReflectionHelpers.setStaticField(PositionMgr.class, "positionMgr", null);
        // Opening the nearby sub-tab without a position toasts the location error and shows the
        // empty view. The NearFragment is found among the tab's child fragments.
        tab.getView().findViewById(R.id.webTab).performClick();
        idle();
        NearFragment near = null;
        for (android.support.v4.app.Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (f instanceof NearFragment) {
                near = (NearFragment) f;
            }
        }
        // (the discovery page beside it may toast its own refresh after this)
        assertTrue(ShadowToast.showedToast("无法获取位置信息，请查看手机定位设置"));
        assertEquals(View.VISIBLE, near.getView().findViewById(R.id.emptyView).getVisibility());

        // Once a location exists, a refresh loads the first page of 10, nearest first at "0米". The
        // next page brings the last two, ending with the far post, whose distance is formatted in
        // the 1000 km range.
        near.onRefresh();
        ListView list = (ListView) near.getView().findViewById(R.id.xListView);
        TestEnv.await(() -> contents(list).size() == 10);
        assertEquals(View.GONE, near.getView().findViewById(R.id.emptyView).getVisibility());
        assertEquals("0米", ((BookMsg) list.getAdapter().getItem(1)).getDistance());
        near.onLoadMore();
        TestEnv.await(() -> contents(list).size() == 12);
        // Adapter item 12 is the twelfth message, because position 0 is the header.
        BookMsg far = (BookMsg) list.getAdapter().getItem(12);
        assertEquals("北京的书评", far.getContent());
        assertTrue(far.getDistance(), far.getDistance().matches("10\\d\\d\\.\\d公里"));

        // a refresh while a later page is still coming starts again from the first page
        NearFragment shown = near;
        // onLoadMore is called and then onRefresh straight after. Once isLoad drops, the list
        // holds just the first page's 10 rows, not 10 plus the late page.
        shown.onLoadMore();
        shown.onRefresh();
        TestEnv.await(() -> !shown.isLoad);
        assertEquals(10, contents(list).size());
    }

    @Test
    public void recycledFeedRowsShowOnlyTheirOwnBookAndLikeOnlyTheirOwnMessage() throws Exception {
        TestEnv.login("QQNOTE07", "书友");
        List<String> urls = new ArrayList<String>();
        // Two book files are uploaded and submitted as local books at one location. The feeds then
        // show two messages, one for a book with an author and one for a book without.
        for (String json : new String[]{"{\"title\":\"山居笔记\",\"author\":\"余秋雨\"}", "{\"title\":\"湖畔小记\"}"}) {
            File book = File.createTempFile("book", ".json", RuntimeEnvironment.getApplication().getCacheDir());
            Files.write(book.toPath(), json.getBytes("UTF-8"));
            urls.add(new JSONObject(FileUploader.upload("http://files.example/filesystem/file.s", new HashMap(), new File[]{book})).getString("file0"));
        }
        assertEquals("操作成功", call(l -> DushuDataMan.getDataMan().submitLocalBooks(urls, "31.2304,121.4737", null, l)));
        BookMallTabActivity launcher = Robolectric.buildActivity(BookMallTabActivity.class).setup().get();
        ListView discovery = (ListView) tab(launcher, 4, DiscoveryFragment.class).getView().findViewById(R.id.xListView);
        TestEnv.await(() -> contents(discovery).size() == 2);
        // The ListView wraps the feed adapter in a HeaderViewListAdapter. Unwrapping it lets
        // getView be called with the adapter's own positions, without the header.
        DiscoveryAdapter feed = (DiscoveryAdapter) ((HeaderViewListAdapter) discovery.getAdapter()).getWrappedAdapter();
        View row = rebound(feed, discovery);
        // a message of another kind than a book comment
        feed.addAll(Arrays.asList(GsonHolder.getInstance().getGson().fromJson("{\"id\":99999,\"type\":\"note\",\"upStrs\":\"0\"}", BookMsg.class)));
        // The same reused row is rebound to a message of type "note" at position 2. Tapping its
        // like must leave the count at "0人赞", so the tap acts only on the message the row now
        // shows.
        feed.getView(2, row, discovery).findViewById(R.id.zanImage).performClick();
        assertEquals("0人赞", ((TextView) row.findViewById(R.id.zanText)).getText().toString());

        ShareAndNearFragment share = tab(launcher, 5, ShareAndNearFragment.class);
        share.getView().findViewById(R.id.webTab).performClick();
        idle();
        ListView near = (ListView) share.getView().findViewById(R.id.xListView);
        TestEnv.await(() -> contents(near).size() == 2);
        // The nearby list gets the same rebinding check through its own wrapped adapter.
        rebound((ArrayAdapter<BookMsg>) ((HeaderViewListAdapter) near.getAdapter()).getWrappedAdapter(), near);
    }

    /** Binds the row of the book with an author, then rebinds it to the book without one; returns it. */
    static View rebound(ArrayAdapter<BookMsg> feed, ListView list) {
        // The position of the book with an author is looked up rather than assumed; the other book
        // is at 1 - authored.
        int authored = "山居笔记".equals(feed.getItem(0).getTitle()) ? 0 : 1;
        View row = feed.getView(authored, null, list);
        assertEquals("余秋雨", ((TextView) row.findViewById(R.id.tAuthor)).getText().toString());
        feed.getView(1 - authored, row, list);
        // Reusing the row for the book with no author must clear tAuthor to an empty string
        // instead of keeping the previous author.
        assertEquals("", ((TextView) row.findViewById(R.id.tAuthor)).getText().toString());
        return row;
    }

    static View rowOf(ListView list, String text) {
        // Only the children currently laid out are searched. A row that is not among them is not
        // found, and the AssertionError names the missing text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text);
    }
}
