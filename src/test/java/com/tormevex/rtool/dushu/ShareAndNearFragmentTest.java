/*
 * Tests the share tab, page 5 of the launcher's pager, and the my-shared-books screen against the
 * server that TestEnv starts. setUp signs in, writes two small book JSON files to the cache
 * directory, uploads them through FileUploader and submits the returned file0 values as local
 * books. Each test therefore starts with two shared books before the launcher is built. The tests
 * open and delete those books, switch the tab's inner pages, check that sharing needs a login and
 * that the books show again when the tab is left and reopened.
 */
package com.tormevex.rtool.dushu;

import android.content.Intent;
import android.widget.GridView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.book.BookDetailActivity;
import com.tormevex.rtool.book.MyBookFragment;
import com.tormevex.rtool.localbook.LoadLocalBookActivity;
import com.tormevex.rtool.login.LoginMainActivity;
import com.tormevex.rtool.user.UserManager;
import com.tormevex.rtool.util.FileUploader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.tormevex.rtool.TestEnv.call;
import static com.tormevex.rtool.dushu.Dushu.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** My shared books: the first page of the share tab and the screen from the "我的" list; the tab strip; the share buttons. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndNearFragmentTest {
    BookMallTabActivity launcher;

    @Before
    public void setUp() throws Exception {
        TestEnv.startServer();
        TestEnv.login("QQSHARE01", "分享者");
        List<String> urls = new ArrayList<String>();
        for (String title : new String[]{"山居笔记", "湖畔小记"}) {
            // Each file holds a book title and one chapter, written under the app's cache
            // directory.
            File book = new File(RuntimeEnvironment.getApplication().getCacheDir(), title + ".json");
            try (FileWriter out = new FileWriter(book)) {
                out.write("{\"title\":\"" + title + "\",\"chapters\":[{\"title\":\"一\",\"content\":\"山中无甲子\"}]}");
            }
            urls.add(new JSONObject(FileUploader.upload("http://files.example/filesystem/file.s", new HashMap(), new File[]{book})).getString("file0"));
        }
        // Both uploads are submitted in one call before the launcher is built, so the share tab
        // can list them when it first loads.
        assertEquals("操作成功", call(l -> DushuDataMan.getDataMan().submitLocalBooks(urls, null, null, l)));
        launcher = Robolectric.buildActivity(BookMallTabActivity.class).setup().get();
    }

    @Test
    public void mySharedBooksOpenAndDeleteAndTheTabsSwitchPages() {
        ShareAndNearFragment tab = tab(launcher, 5, ShareAndNearFragment.class);
        GridView grid = (GridView) tab.getView().findViewById(R.id.topicList);
        // Waits for both books before tapping position 0, whose BookDetailActivity start comes
        // only after a wait.
        TestEnv.await(() -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 0, 0);
        TestEnv.await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals(BookDetailActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // The long press goes straight to the grid's listener with a null view; delete then needs
        // a confirm, leaving one book.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        pick("删除");
        confirm();
        TestEnv.await(() -> grid.getAdapter().getCount() == 1);

        // webTab and localTab move the inner contentPager to pages 1 and 0; the add button starts
        // LoadLocalBookActivity with this fragment's name in fromWhere.
        tab.getView().findViewById(R.id.webTab).performClick();
        idle();
        assertEquals(1, tab.contentPager.getCurrentItem());
        tab.getView().findViewById(R.id.addBtn).performClick();
        Intent share = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoadLocalBookActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("ShareAndNearFragment", share.getStringExtra("fromWhere"));
        tab.getView().findViewById(R.id.localTab).performClick();
        idle();
        assertEquals(0, tab.contentPager.getCurrentItem());

        // The same shared books are reached from the mine dialog, now down to the one left.
        launcher.findViewById(R.id.mineBtn).performClick();
        pick("我分享的书");
        MyShareBookActivity mine = opened(launcher, MyShareBookActivity.class);
        GridView mineGrid = (GridView) mine.findViewById(R.id.topicList);
        TestEnv.await(() -> mineGrid.getAdapter().getCount() == 1);
    }

    @Test
    public void sharingNeedsALogin() {
        UserManager.getInstance().clear();
        ShareAndNearFragment tab = tab(launcher, 5, ShareAndNearFragment.class);
        // With no user, addBtn1 shows a toast and starts the login screen instead of sharing.
        tab.getView().findViewById(R.id.addBtn1).performClick();
        assertEquals("请先登录，才能分享图书", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginMainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSharedBooksShowAgainWhenTheTabIsLeftAndOpenedAgain() {
        tab(launcher, 5, ShareAndNearFragment.class);
        // Leaving for page 0 and coming back must list both books again in the fragment that tab
        // then returns.
        tab(launcher, 0, MyBookFragment.class);
        ShareAndNearFragment again = tab(launcher, 5, ShareAndNearFragment.class);
        GridView grid = (GridView) again.getView().findViewById(R.id.topicList);
        TestEnv.await(() -> grid.getAdapter().getCount() == 2);
    }
}
