/*
 * Drives CommentActivity under Robolectric against the stub server that TestEnv.startServer brings
 * up before each test. The tests cover posting with a photo and a recording, replying and liking,
 * a failed upload, follow-read translations, a kept sign-in after a restart, and refused posts.
 * Each test signs in with TestEnv.login and opens the screen through open(), which launches it
 * from a blank host activity and waits for its first load. The helpers post and reload then wait
 * on the outcome of each asynchronous call, a toast or the end of a refresh, before the test
 * asserts anything.
 */
package com.tormevex.rtool.comment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tormevex.rtool.ChatHelper;
import com.tormevex.rtool.quanzi.QuanziIndexActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.common.dta.SuperDataMan;
import com.tormevex.rtool.readfollow.FollowReadDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.ReplacementServer;

import static com.tormevex.rtool.TestEnv.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {
    /**
     * Blank activity that starts the screens under test; shadowOf(host) hands back each started
     * intent so a test can build the next screen from it.
     */
    Activity host;

    @Before
    public void setUp() {
        TestEnv.startServer();
        // setup() takes the host through create, start and resume, so it can start activities and
        // record them for the shadow.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The comment screen of user 408's page, as the page's comment button opens it. */
    CommentActivity open() {
        // startChat does not show anything itself; it starts the comment screen from host. The
        // intent it starts carries the target: user 408, the title text, and the kind "person".
        // The first test's title check and its target-button check both rely on these values.
        ChatHelper.startChat(host, 408L, "书虫阿木", "person");
        CommentActivity activity = Robolectric.buildActivity(CommentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The screen loads its comments when it is created. Waiting until the refresh drawable is
        // GONE means the list has settled before a test adds rows or counts them.
        TestEnv.await(() -> activity.refreshDrawable.getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Types into the publish view, taps the button labelled "发送" and blocks until the expected
     * toast text appears. The toast is the only signal here that the asynchronous send has ended,
     * whether it succeeded or failed.
     */
    static void post(CommentActivity activity, String text, String toast) {
        activity.publishView.setText(text);
        click(activity, "发送");
        // Calling toast.equals(latest) rather than the reverse keeps the check false, instead of
        // throwing, while no toast has been shown yet.
        TestEnv.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A pull to refresh. */
    static void reload(CommentActivity activity, int rows) {
        // onRefresh is called directly, which skips the swipe gesture, so the refreshing flag is
        // set by hand. The wait below depends on the screen clearing that flag when its load
        // returns.
        activity.mSwipeLayout.setRefreshing(true);
        activity.onRefresh();
        TestEnv.await(() -> !activity.mSwipeLayout.isRefreshing());
        // rows is the count after reloading from the server, so this also shows that a post was
        // stored there and not only added to the local list.
        assertEquals(rows, activity.list.size());
    }

    @Test
    public void postsTextWithACameraPhotoAndARecording() throws Exception {
        TestEnv.login("QQ-A", "甲");
        CommentActivity activity = open();
        assertEquals("书虫阿木", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());

        click(activity, "拍照");
        // The camera tap starts an activity for result. Its EXTRA_OUTPUT uri names the file the
        // screen expects the photo in, and the test writes a 40×40 PNG to that path, as a camera
        // would.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A RESULT_OK from the camera makes the screen start a crop intent. Only after the crop
        // result comes back does the publish view hold the image, at the same path the camera
        // wrote.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals(photo.getPath(), activity.publishView.getImage().getPath());
        click(activity, "录音");
        // Idling the main looper for three seconds between record and stop yields a recording of
        // at least 3000 ms, which the getSpeakTime check after the reload relies on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        click(activity, "停止");

        // A successful send adds the row to the local list at once and empties the comment field,
        // without waiting for a reload.
        post(activity, "这本书很好", "发布成功");
        assertEquals(1, activity.list.size());
        assertEquals("", activity.publishView.getComment());

        // After the reload the row comes from the server. Its image and voice urls point at the
        // local server, so both files were uploaded before the comment was stored.
        reload(activity, 1);
        Comment c = activity.list.get(0);
        assertEquals("这本书很好", c.getContent());
        assertEquals("甲", c.getFromLabel());
        assertTrue(c.getImgUrl(), c.getImgUrl().startsWith("http://127.0.0.1"));
        assertTrue(c.getSpeakUrl(), c.getSpeakUrl().startsWith("http://127.0.0.1") && c.getSpeakTime() >= 3000);
        // getView with a null convertView binds a fresh row. A comment posted moments ago shows
        // the time text "刚刚", and both its picture and voice views are visible.
        View row = activity.adapter.getView(0, null, activity.commentList);
        assertEquals("刚刚", ((TextView) row.findViewById(R.id.commentItemTime)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.mainimage).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.fayin).getVisibility());

        // the target button opens the commented thing: the person's page
        click(activity, "原文");
        // The target screen is started through the application context, so its intent is read from
        // the application's shadow and not from the activity's.
        Intent target = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QuanziIndexActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("408", target.getStringExtra("userId"));
    }

    @Test
    public void repliesToATappedCommentAndLikesIt() throws Exception {
        TestEnv.login("QQ-A", "甲");
        CommentActivity activity = open();
        post(activity, "第一条", "发布成功");
        // Signing in as a second user after the first one's post lets that second user reply. As a
        // result, the reply's sender differs from the original author.
        TestEnv.login("QQ-B", "乙");
        reload(activity, 1);

        ListView list = activity.commentList;
        // Idling lays out the list so that getChildAt(0) exists. The item click then fills the
        // publish view with a reply prefix built from the tapped comment's author name.
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("回复甲 :", activity.publishView.getComment());
        post(activity, "回复甲 : 同意", "回复成功");
        // The stored reply, at index 1, carries the replied comment's text as its title and the
        // second user as its sender.
        reload(activity, 2);
        assertEquals("第一条", activity.list.get(1).getTitle());
        assertEquals("乙", activity.list.get(1).getFromLabel());

        View zan = list.getChildAt(0).findViewById(R.id.zanimage);
        TextView count = (TextView) list.getChildAt(0).findViewById(R.id.zanText);
        // The row's count text shows 1 straight away. The wait on isUps then confirms that
        // CommentDataMan recorded the like, keyed by the comment id, and the reload shows the
        // count the server keeps.
        zan.performClick();
        assertEquals("1", count.getText().toString());
        String id = String.valueOf(activity.list.get(0).getId());
        TestEnv.await(() -> CommentDataMan.getCommentDataMan().isUps(id));
        reload(activity, 2);
        assertEquals(1, activity.list.get(0).getUps());

        // The reload rebinds the rows, so the view is looked up again after idling. A second tap
        // on the same row withdraws the like, and the server count returns to 0.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.zanimage).performClick();
        TestEnv.await(() -> !CommentDataMan.getCommentDataMan().isUps(id));
        reload(activity, 2);
        assertEquals(0, activity.list.get(0).getUps());
    }

    @Test
    public void aFailedUploadIsToldAndKeepsTheComment() throws Exception {
        TestEnv.login("QQ-A", "甲");
        CommentActivity activity = open();
        click(activity, "录音");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(activity, "停止");
        // With the stub server stopped after the recording, the upload fails. The screen then
        // toasts the failure, keeps the typed text and adds no row.
        ReplacementServer.stop();
        post(activity, "没发出去", "发布失败");
        assertEquals("没发出去", activity.publishView.getComment());
        assertEquals(0, activity.list.size());
    }

    /** The read-along item's "all recordings" screen shows each row's own translation, on new and reused rows. */
    @Test
    public void followReadRowsShowTheirOwnTranslation() throws Exception {
        TestEnv.login("QQ-A", "甲");
        // Two follow-read comments on item 701, one with an empty translation and one with text,
        // created directly through the data manager.
        for (String translation : new String[]{"", "早起的鸟儿有虫吃"}) {
            Comment c = new Comment();
            c.setSource("followread");
            c.setTargetId("701");
            c.setContent("跟读");
            c.setTranslateText(translation);
            TestEnv.call(l -> CommentDataMan.getCommentDataMan().addComment(c, l));
        }
        FollowReadDetailActivity.open("701", host);
        // FollowReadDetailActivity.open starts the item screen only after an asynchronous step, so
        // the test waits for a started intent before building that screen.
        TestEnv.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        FollowReadDetailActivity item = Robolectric.buildActivity(FollowReadDetailActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        item.findViewById(R.id.allCommentBtn).performClick();
        CommentActivity activity = Robolectric.buildActivity(CommentActivity.class, shadowOf(item).getNextStartedActivity()).setup().get();
        TestEnv.await(() -> activity.list.size() == 2);
        // Row 0 is bound fresh, then the same view is rebound to row 1. The translation must be
        // hidden for the empty one and shown with its own text for the other, so a reused row
        // carries nothing over.
        View row = activity.adapter.getView(0, null, activity.commentList);
        assertEquals(View.GONE, row.findViewById(R.id.translateText).getVisibility());
        activity.adapter.getView(1, row, activity.commentList);
        TextView translation = (TextView) row.findViewById(R.id.translateText);
        assertEquals(View.VISIBLE, translation.getVisibility());
        assertEquals("早起的鸟儿有虫吃", translation.getText().toString());
    }

    @Test
    public void aKeptSignInStoresCommentsAfterARestart() throws Exception {
        TestEnv.login("QQ-A", "甲");
        // a restart: the client's session cookie is gone, the user stays kept in prefs
        SuperDataMan.getHttpClient().getCookieStore().clear();
        // Rerunning the application's onCreate acts as the restart. The wait holds until the kept
        // user has been signed in again and the client holds a cookie once more.
        RuntimeEnvironment.getApplication().onCreate();
        TestEnv.await(() -> !SuperDataMan.getHttpClient().getCookieStore().getCookies().isEmpty());
        CommentActivity activity = open();
        post(activity, "重启之后", "发布成功");
        // The post made after the restart is stored under the kept user's name.
        reload(activity, 1);
        assertEquals("甲", activity.list.get(0).getFromLabel());
    }

    @Test
    public void emptyOrSignedOutCommentsAreNotSent() throws Exception {
        // Without a login, the send tap toasts the sign-in request at once, so no wait is needed.
        // After login, text made only of spaces is refused as empty and nothing is added.
        CommentActivity activity = open();
        activity.publishView.setText("没登录");
        click(activity, "发送");
        assertEquals("请先登录，再发表评论，谢谢！", ShadowToast.getTextOfLatestToast());

        TestEnv.login("QQ-A", "甲");
        activity.publishView.setText("  ");
        click(activity, "发送");
        assertEquals("评论为空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.list.size());
    }
}
