/*
 * Drives the book-mall launcher with Robolectric against a server that setUp starts for each test.
 * It covers the category and circle tabs, creating and editing a circle, the circle screen, the
 * user's own and favourite circles, the login gate, the cached list and view recycling. Tests sign
 * users in through TestEnv and create circles directly through DushuDataMan where the creation
 * screen is not under test. They then reach screens with the Dushu helpers and wait on loads with
 * TestEnv.await. A started screen is only recorded on the starting activity's shadow, so each tap
 * that starts one is followed by opened or getNextStartedActivity before the next such tap.
 */
package com.tormevex.rtool.dushu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.ListView;

import com.tormevex.rtool.GsonHolder;
import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.book.BookDetailActivity;
import com.tormevex.rtool.book.QueryCategoryBookActivity;
import com.tormevex.rtool.book.QueryTypeBookActivity;
import com.tormevex.rtool.comment.CommentDataMan;
import com.tormevex.rtool.login.LoginMainActivity;
import com.tormevex.rtool.quanzi.QuanziIndexActivity;
import com.tormevex.rtool.user.UserManager;
import com.tormevex.rtool.util.FileUploader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import stubserver.ReplacementServer;

import static com.tormevex.rtool.TestEnv.call;
import static com.tormevex.rtool.dushu.Dushu.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Categories and circles: the two tabs, creating and editing a circle, the circle screen, my and favourite circles. */
@RunWith(RobolectricTestRunner.class)
public class CircleTest {
    /**
     * Built fresh for each test; its pager gives the tabs, and the screens it starts are read back
     * from its shadow.
     */
    BookMallTabActivity launcher;

    @Before
    public void setUp() {
        // Started before the launcher is built so that anything the launcher requests during setup
        // can reach it.
        TestEnv.startServer();
        launcher = Robolectric.buildActivity(BookMallTabActivity.class).setup().get();
    }

    @Test
    public void categoriesTabListsHeadersWithTheirTypesAndOpensTheirBooks() {
        // Page 2 of the pager holds the category tab; tab fails the test if no fragment of that
        // class is attached.
        BookCategoryFragment tab = tab(launcher, 2, BookCategoryFragment.class);
        GridView grid = (GridView) tab.getView().findViewById(R.id.topicList);
        // Waits for the adapter to fill, then idles so the grid lays out the rows that find walks.
        TestEnv.await(() -> grid.getAdapter().getCount() > 0);
        idle();
        // each header fills a row of four, its types follow padded to whole rows
        assertEquals(24, grid.getAdapter().getCount());
        // A header cell starts a category query with its own type key, while a type cell under it
        // starts a type query; both intents are taken from the launcher in the order they were
        // started.
        find(grid, "文学").performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(QueryCategoryBookActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("wenxue", intent.getStringExtra("type"));
        find(grid, "古典").performClick();
        intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(QueryTypeBookActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("gudian", intent.getStringExtra("type"));
    }

    @Test
    public void createsACircleListsItByCategoryAndTheOwnerEditsIt() throws Exception {
        // Each test here signs in under an account id no other test uses.
        TestEnv.login("QQCIRCLE01", "圈主");
        BookCategoryQuanziFragment tab = tab(launcher, 3, BookCategoryQuanziFragment.class);
        // Waits until the tab's category items number four; selectCategory later scans them by
        // name.
        TestEnv.await(() -> tab.items.size() == 4);
        tab.getView().findViewById(R.id.addBtn).performClick();
        AddQuanziActivity add = opened(launcher, AddQuanziActivity.class);
        ((TextView) add.findViewById(R.id.title)).setText("论语读书会");
        ((TextView) add.findViewById(R.id.content)).setText("每周读一章");
        // The category is chosen before the type, as the type picker refuses to open without one
        // (see the validation test below).
        add.categoryText.performClick();
        pick("文学");
        add.typeText.performClick();
        pick("古典");
        // takePhoto answers the camera request; answering the crop request that follows with
        // RESULT_OK starts the cover upload, whose result lands in imgUrl.
        ShadowActivity.IntentForResult crop = takePhoto(add);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        shadowOf(add).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        TestEnv.await(() -> add.imgUrl != null);
        add.findViewById(R.id.submitBtn).performClick();
        // The screen finishes itself once the circle is accepted.
        TestEnv.await(add::isFinishing);

        // onRefresh reloads the list so the new circle can appear.
        tab.onRefresh();
        ListView list = (ListView) tab.getView().findViewById(R.id.xListView);
        TestEnv.await(() -> shows(list, "论语读书会"));
        // A new circle shows zero followers and its type in its row.
        assertTrue(shows(list, "0人关注") && shows(list, "古典"));
        // Filtering by a category the circle is not in empties the list, and switching back to its
        // own category brings it back.
        selectCategory(tab, "小说");
        TestEnv.await(() -> list.getAdapter().getCount() == 0);
        selectCategory(tab, "文学");
        TestEnv.await(() -> shows(list, "论语读书会"));

        // A plain tap opens the circle; for its owner the edit button appears once the details
        // load.
        row(list, "论语读书会", false);
        QuanziDetailActivity circle = opened(launcher, QuanziDetailActivity.class);
        TestEnv.await(() -> shows(circle, "编辑"));
        circle.findViewById(R.id.editQuanZiBtn_head).performClick();
        AddQuanziActivity edit = opened(circle, AddQuanziActivity.class);
        // The edit screen opens prefilled with the circle's current type.
        assertEquals("古典", edit.typeText.getText().toString());
        ((TextView) edit.findViewById(R.id.title)).setText("论语精读会");
        edit.findViewById(R.id.submitBtn).performClick();
        TestEnv.await(edit::isFinishing);
        tab.onRefresh();
        TestEnv.await(() -> shows(list, "论语精读会"));
    }

    @Test
    public void circleScreenShowsItsDetailMessagesMembersAndBooksAndFollows() throws Exception {
        TestEnv.login("QQCIRCLE02", "圈主");
        // The owner creates the circle and shares a book comment into it, then a second user signs
        // in and views it without owning it.
        Long id = circle("西游读书会", "取经路上", "小说", "神魔");
        // call turns DushuDataMan's listener-based request into a returned result, here the
        // server's message text.
        assertEquals("操作成功", call(l -> DushuDataMan.getDataMan().shareBookComment("大闹天宫", "3", id, l)));
        TestEnv.login("QQCIRCLE03", "书友");
        BookCategoryQuanziFragment tab = tab(launcher, 3, BookCategoryQuanziFragment.class);
        ListView groups = (ListView) tab.getView().findViewById(R.id.xListView);
        TestEnv.await(() -> shows(groups, "西游读书会"));
        row(groups, "西游读书会", false);
        QuanziDetailActivity circle = opened(launcher, QuanziDetailActivity.class);
        // Waits for both the shared message and the recommend count before the rest of the header
        // is checked.
        TestEnv.await(() -> shows(circle, "大闹天宫") && shows(circle, "推荐：1"));
        assertEquals("取经路上", text(circle, R.id.introText));
        assertTrue(shows(circle, "圈子书评") && shows(circle, "关注：0") && shows(circle, "0人赞"));
        // The edit button stays hidden for a user who does not own the circle.
        assertEquals(View.GONE, circle.findViewById(R.id.editQuanZiBtn_head).getVisibility());

        circle.findViewById(R.id.zanImage).performClick();
        // The like on the first message is confirmed through CommentDataMan having that message id
        // as liked; only then is the row checked for one like.
        TestEnv.await(() -> CommentDataMan.getCommentDataMan().isUps(String.valueOf(circle.mAdapter.getItem(0).getId())));
        assertTrue(shows(circle, "1人赞"));

        // Following flips the header button and the follower count, and adds the follower's avatar
        // as the only child of bookContainer; tapping that avatar starts QuanziIndexActivity.
        circle.findViewById(R.id.addFriendBtn_header).performClick();
        TestEnv.await(() -> "已关注".equals(text(circle, R.id.addFriendBtn_header)));
        assertEquals("关注：1", text(circle, R.id.guanzhuLabel));
        ViewGroup avatars = (ViewGroup) circle.findViewById(R.id.bookContainer);
        assertEquals(1, avatars.getChildCount());
        avatars.getChildAt(0).performClick();
        assertEquals(QuanziIndexActivity.class.getName(), shadowOf(circle).getNextStartedActivity().getComponent().getClassName());

        // The member list holds both owner and follower; tapping a member row starts
        // QuanziIndexActivity, which is read from the members screen.
        circle.findViewById(R.id.moreUserBtn).performClick();
        QuanziGroupFriendActivity members = opened(circle, QuanziGroupFriendActivity.class);
        ListView memberList = (ListView) members.findViewById(R.id.xListView);
        TestEnv.await(() -> shows(memberList, "圈主") && shows(memberList, "书友"));
        row(memberList, "圈主", false);
        Intent page = shadowOf(members).getNextStartedActivity();
        assertEquals(QuanziIndexActivity.class.getName(), page.getComponent().getClassName());

        // The shared-book screen lists the one shared book; its click starts BookDetailActivity
        // only after a wait, and peekNextStartedActivity leaves the intent in place for the
        // assertion.
        circle.findViewById(R.id.bookMall).performClick();
        QuanziShareBookActivity books = opened(circle, QuanziShareBookActivity.class);
        GridView grid = (GridView) books.findViewById(R.id.topicList);
        TestEnv.await(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        TestEnv.await(() -> shadowOf(books).peekNextStartedActivity() != null);
        assertEquals(BookDetailActivity.class.getName(), shadowOf(books).getNextStartedActivity().getComponent().getClassName());

        // A second tap unfollows, restoring the button text and a zero count.
        circle.findViewById(R.id.addFriendBtn_header).performClick();
        TestEnv.await(() -> "关注".equals(text(circle, R.id.addFriendBtn_header)));
        assertEquals("关注：0", text(circle, R.id.guanzhuLabel));
    }

    @Test
    public void myCirclesDeleteAndFavouriteCirclesOpenFromTheMineList() throws Exception {
        TestEnv.login("QQCIRCLE05", "红楼主");
        // The first user owns one circle; the second owns another and joins the first, so each
        // list below holds exactly one circle.
        Long id = circle("红楼读书会", "大观园", "文学", "古典");
        TestEnv.login("QQCIRCLE06", "书友");
        circle("三国读书会", "煮酒论英雄", "小说", "");
        call(l -> DushuDataMan.getDataMan().addToGroup(String.valueOf(id), l));

        // The mine button opens a list dialog whose lines start the own-circle and
        // favourite-circle screens.
        launcher.findViewById(R.id.mineBtn).performClick();
        pick("我的圈子");
        MyQuanziActivity mine = opened(launcher, MyQuanziActivity.class);
        ListView list = (ListView) mine.findViewById(R.id.xListView);
        TestEnv.await(() -> shows(list, "三国读书会"));
        assertEquals(1, list.getAdapter().getCount());
        // The circle is kept before deletion so it can be opened directly afterwards.
        DuShuGroup deleted = mine.groupDatas.get(0);
        // A long press offers the delete line, and deleting needs a confirm.
        row(list, "三国读书会", true);
        pick("删除");
        confirm();
        TestEnv.await(() -> list.getAdapter().getCount() == 0);
        // Opening the deleted circle makes the detail screen show a toast and finish itself.
        DuShuForwardHelper.toQuanziDetailActivity(mine, deleted);
        QuanziDetailActivity gone = opened(mine, QuanziDetailActivity.class);
        TestEnv.await(gone::isFinishing);
        assertEquals("未能进入圈子", ShadowToast.getTextOfLatestToast());

        launcher.findViewById(R.id.mineBtn).performClick();
        pick("收藏的圈子");
        FavorQuanziActivity favour = opened(launcher, FavorQuanziActivity.class);
        ListView favoured = (ListView) favour.findViewById(R.id.xListView);
        TestEnv.await(() -> shows(favoured, "红楼读书会"));
        assertEquals(1, favoured.getAdapter().getCount());
        row(favoured, "红楼读书会", false);
        // The favourite row starts the detail screen with the circle in the serializable "quanzi"
        // extra, carrying the joined circle's id.
        assertEquals(id, ((DuShuGroup) shadowOf(favour).getNextStartedActivity().getSerializableExtra("quanzi")).getId());
    }

    @Test
    public void aCircleNeedsALoginAndTheCachedListShowsWithoutTheServer() throws Exception {
        TestEnv.login("QQCIRCLE07", "圈主");
        circle("水浒读书会", "替天行道", "小说", "武侠");
        // Clearing the user signs out while the circle stays listed, so the tab still shows it but
        // refuses to open it.
        UserManager.getInstance().clear();
        BookCategoryQuanziFragment tab = tab(launcher, 3, BookCategoryQuanziFragment.class);
        ListView list = (ListView) tab.getView().findViewById(R.id.xListView);
        TestEnv.await(() -> shows(list, "水浒读书会"));
        row(list, "水浒读书会", false);
        // Without a login the tap shows a toast and starts the login screen instead of the circle.
        assertEquals("请先登录才能查看圈子", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginMainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // With the server stopped, a new launcher shows the circle right after setup with no
        // await, so the row comes from what the earlier online load kept.
        ReplacementServer.stop();
        BookMallTabActivity offline = Robolectric.buildActivity(BookMallTabActivity.class).setup().get();
        BookCategoryQuanziFragment cached = tab(offline, 3, BookCategoryQuanziFragment.class);
        assertTrue(shows(cached.getView(), "水浒读书会"));
    }

    @Test
    public void aNewCircleNeedsAMainCategoryForATypeANameADescriptionAndACover() throws Exception {
        // Built with no login; each step below fails a different check of the submit, in the order
        // the screen makes them.
        AddQuanziActivity add = Robolectric.buildActivity(AddQuanziActivity.class).setup().get();
        add.typeText.performClick();
        assertEquals("请选择主分类", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.submitBtn).performClick();
        assertEquals("请填写圈子名称", ShadowToast.getTextOfLatestToast());
        ((TextView) add.findViewById(R.id.title)).setText("诗词会");
        add.findViewById(R.id.submitBtn).performClick();
        assertEquals("请填写圈子描述", ShadowToast.getTextOfLatestToast());
        ((TextView) add.findViewById(R.id.content)).setText("每日一首");
        add.findViewById(R.id.submitBtn).performClick();
        assertEquals("图片不能为空", ShadowToast.getTextOfLatestToast());
        // None of these failures finishes the screen.
        assertTrue(!add.isFinishing());

        // a cover whose upload fails says so and closes the loading dialog
        ReplacementServer.stop();
        shadowOf(add).receiveResult(takePhoto(add).intent, Activity.RESULT_OK, new Intent());
        TestEnv.await(() -> "图片上传失败，请重新操作".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed upload the loading dialog is gone and imgUrl stays null, so a submit
        // would still find no cover.
        assertTrue(!add.progressDialog.isShowing() && add.imgUrl == null);
    }

    /** Takes a cover photo with the camera and returns the crop the screen then asks for. */
    static ShadowActivity.IntentForResult takePhoto(AddQuanziActivity add) throws Exception {
        // The cover button opens a chooser whose "拍照" line asks the camera for a result.
        add.addBookImage.performClick();
        click(add, "拍照");
        ShadowActivity.IntentForResult camera = shadowOf(add).getNextStartedActivityForResult();
        // A 40 by 40 JPEG is written to the file in add.image before the camera result is
        // delivered, so the screen has a picture to read.
        try (FileOutputStream out = new FileOutputStream(add.image)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // The crop request is returned for the caller to check or answer; answering it starts the
        // upload.
        return shadowOf(add).getNextStartedActivityForResult();
    }

    @Test
    public void aRecycledCircleRowShowsNoPictureOfTheCircleBefore() throws Exception {
        TestEnv.login("QQCIRCLE08", "圈主");
        // One circle gets an uploaded cover while the other is created with an empty image, so
        // their rows differ in picture.
        File cover = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.jpg");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The upload answers with JSON whose file0 entry is used as the circle's image.
        String img = new JSONObject(FileUploader.upload("http://files.example/filesystem/file.s", null, new File[]{cover})).getString("file0");
        assertEquals("操作成功", call(l -> DushuDataMan.getDataMan().createGroup(null, "诗经读书会", "风雅颂", img, "文学", "古典", l)));
        circle("楚辞读书会", "离骚", "文学", "古典");
        BookCategoryQuanziFragment tab = tab(launcher, 3, BookCategoryQuanziFragment.class);
        ListView list = (ListView) tab.getView().findViewById(R.id.xListView);
        TestEnv.await(() -> list.getAdapter().getCount() == 2);
        // List order is not assumed; the pictured circle's position is found by name.
        int pictured = "诗经读书会".equals(tab.mAdapter.getItem(0).getName()) ? 0 : 1;
        // A row built without a convertView loads the cover; the same view is then rebound to the
        // circle without one, and must show book_no_image rather than keep the old picture.
        View row = tab.mAdapter.getView(pictured, null, list);
        ImageView picture = (ImageView) row.findViewById(R.id.mainimage);
        TestEnv.await(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.book_no_image);
        tab.mAdapter.getView(1 - pictured, row, list);
        assertEquals(R.drawable.book_no_image, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRecycledMessageRowShowsNoAuthorAndLikesNothingOfTheMessageBefore() throws Exception {
        TestEnv.login("QQCIRCLE09", "圈主");
        Long id = circle("论语读书会", "每周一章", "文学", "古典");
        // Sharing a book comment gives the circle one message with an author.
        call(l -> DushuDataMan.getDataMan().shareBookComment("学而时习之", "1", id, l));
        BookCategoryQuanziFragment tab = tab(launcher, 3, BookCategoryQuanziFragment.class);
        ListView groups = (ListView) tab.getView().findViewById(R.id.xListView);
        TestEnv.await(() -> shows(groups, "论语读书会"));
        row(groups, "论语读书会", false);
        QuanziDetailActivity circle = opened(launcher, QuanziDetailActivity.class);
        TestEnv.await(() -> circle.mAdapter.getCount() == 1);
        ListView list = (ListView) circle.findViewById(R.id.xListView);
        View row = circle.mAdapter.getView(0, null, list);
        assertEquals("孔子弟子", ((TextView) row.findViewById(R.id.tAuthor)).getText().toString());
        // a message of another kind than a book comment, with no like count
        circle.mAdapter.addAll(Arrays.asList(GsonHolder.getInstance().getGson().fromJson("{\"id\":99999,\"type\":\"note\"}", BookMsg.class)));
        // The first row's view is rebound to the new message and its like tapped; the row must
        // show an empty author and zero likes rather than keep the first message's values.
        circle.mAdapter.getView(1, row, list).findViewById(R.id.zanImage).performClick();
        assertEquals("", ((TextView) row.findViewById(R.id.tAuthor)).getText().toString());
        assertEquals("0人赞", ((TextView) row.findViewById(R.id.zanText)).getText().toString());
    }

    /**
     * Opens the category picker from the title bar and clicks each grid position whose item in
     * tab.items has the name, taking grid positions to follow the order of tab.items; an unknown
     * name clicks nothing.
     */
    static void selectCategory(BookCategoryQuanziFragment tab, String name) {
        tab.getView().findViewById(R.id.titleRL).performClick();
        GridView grid = tab.gridView;
        for (int i = 0; i < tab.items.size(); i++) {
            if (name.equals(tab.items.get(i).getName())) {
                grid.performItemClick(null, i, i);
            }
        }
        idle();
    }
}
