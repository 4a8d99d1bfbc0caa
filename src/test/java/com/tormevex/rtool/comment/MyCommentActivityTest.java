/*
 * Opens MyCommentActivity and ToMyCommentActivity from a blank host through CommentForwardHelper,
 * against the stub server started before each test. The tests check newest-first order, taps, and
 * long-press deletion. They also check that another user's comments cannot be deleted, that
 * replies reach their author, and that a reused row shows the right author picture. Every comment
 * is created directly through CommentDataMan by add, always on book 1, so any tapped row is
 * expected to open book 1's detail, which assertOpensBook1 checks. shown waits for the
 * asynchronous load to reach a row count, and row idles the looper so list children exist before
 * they are read.
 */
package com.tormevex.rtool.comment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.book.BookDetailActivity;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.user.UserManager;
import com.tormevex.rtool.util.FileUploader;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** My comments, another user's comments and comments to me, as the launcher's "我的" list opens them. */
@RunWith(RobolectricTestRunner.class)
public class MyCommentActivityTest {
    /**
     * Blank activity the helpers start screens from; start() builds the next screen from the
     * intent it recorded.
     */
    Activity host;

    @Before
    public void setUp() {
        TestEnv.startServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Posts a comment on book 1 through the app's data manager as the signed-in user; returns its id. */
    public static long add(String content, long replyTo) {
        // setToTargetId links a reply to the comment it answers; the tests pass 0 for a comment
        // that replies to nothing. The server's answer map holds the new id as a JSON number,
        // which is read back as a long.
        Comment c = new Comment();
        c.setSource("book");
        c.setTargetId("1");
        c.setContent(content);
        c.setToTargetId(String.valueOf(replyTo));
        Map answer = TestEnv.call(l -> CommentDataMan.getCommentDataMan().addComment(c, l));
        return ((Number) answer.get("id")).longValue();
    }

    static List<Comment> shown(Activity activity, int rows) {
        // The cast is chosen by class, so an activity of any other type fails here with a
        // ClassCastException.
        List<Comment> list = activity instanceof MyCommentActivity ? ((MyCommentActivity) activity).list : ((ToMyCommentActivity) activity).list;
        TestEnv.await(() -> list.size() == rows);
        return list;
    }

    <T extends Activity> T start(Class<T> type) {
        // getNextStartedActivity consumes the intent, so each call builds the screen from the most
        // recent start not yet taken.
        return Robolectric.buildActivity(type, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    static View row(Activity activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) activity.findViewById(R.id.commentList)).getChildAt(position);
    }

    @Test
    public void myCommentsNewestFirstATapOpensTheTargetALongPressDeletes() throws Exception {
        TestEnv.login("QQ-A", "甲");
        add("旧评论", 0);
        add("新评论", 0);
        // With null arguments, the signed-in user's own list opens. The next test passes a user id
        // as the third argument to open that user's list instead.
        CommentForwardHelper.toMyCommentActivity(host, null, null);
        MyCommentActivity activity = start(MyCommentActivity.class);
        List<Comment> list = shown(activity, 2);
        // Newest first: the comment added second is row 0. tTitle shows the commented book's
        // title, which for book 1 is "论语".
        assertEquals("新评论", list.get(0).getContent());
        View row = row(activity, 0);
        assertEquals("新评论", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("论语", ((TextView) row.findViewById(R.id.tTitle)).getText().toString());
        assertEquals("甲", ((TextView) row.findViewById(R.id.userName)).getText().toString());

        row.performClick();
        assertOpensBook1();

        // a finger held on the row and lifted: the delete dialog only, not also the tap's target
        long t = SystemClock.uptimeMillis();
        // The finger goes DOWN, the looper idles one second so the long-press timeout passes, then
        // the finger lifts at the same point. This must show the delete dialog only; the null
        // check on a started activity at the end proves the UP was not also taken as a tap.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming removes the newer comment, and once the list shrinks, the older one is all
        // that remains.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestEnv.await(() -> list.size() == 1);
        assertEquals("旧评论", list.get(0).getContent());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void hisCommentsCannotBeDeletedAndRepliesReachTheirAuthor() throws Exception {
        TestEnv.login("QQ-A", "甲");
        long mine = add("我的评论", 0);
        // The first user's id is read while that user is signed in; it later opens that user's
        // list while the second user is signed in.
        String a = String.valueOf(UserManager.getInstance().getUser().getUserId());
        TestEnv.login("QQ-B", "乙");
        add("回复甲 : 说得对", mine);

        CommentForwardHelper.toMyCommentActivity(host, null, a);
        MyCommentActivity his = start(MyCommentActivity.class);
        assertEquals("我的评论", shown(his, 1).get(0).getContent());
        Dialog before = ShadowDialog.getLatestDialog();
        // A long press on someone else's comment opens no dialog. The latest dialog is still the
        // same object it was before the press.
        row(his, 0).performLongClick();
        assertEquals(before, ShadowDialog.getLatestDialog());

        TestEnv.login("QQ-A", "甲");
        // Back as the first user, the comments-to-me list shows the second user's reply. The row's
        // title is the reply text and its tTitle is the comment it answered.
        CommentForwardHelper.toToMyCommentActivity(host, null, null);
        ToMyCommentActivity toMe = start(ToMyCommentActivity.class);
        Comment reply = shown(toMe, 1).get(0);
        assertEquals("乙", reply.getFromLabel());
        View row = row(toMe, 0);
        assertEquals("回复甲 : 说得对", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("我的评论", ((TextView) row.findViewById(R.id.tTitle)).getText().toString());
        row.performClick();
        assertOpensBook1();
    }

    @Test
    public void aRowBoundAgainToACommentWithNoAuthorPictureShowsTheDefaultHead() throws Exception {
        TestEnv.login("QQ-A", "甲");
        add("旧评论", 0);
        File png = File.createTempFile("head", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The PNG is uploaded through FileUploader, and its url is read from the "file0" key of
        // the JSON reply.
        String head = new JSONObject(FileUploader.upload("http://files.example/filesystem/file.s", null, new File[]{png})).getString("file0");
        // signed in again, now with a picture: only the new comment carries it
        UserManager.getInstance().login("QQ-A", new JSONObject().put("nickname", "甲").put("figureurl_qq_2", head), null);
        // The re-login completes before the next add, so only the comment added afterwards carries
        // the picture.
        TestEnv.call(l -> UserManager.getInstance().loginWith(l));
        add("新评论", 0);

        CommentForwardHelper.toMyCommentActivity(host, null, null);
        MyCommentActivity activity = start(MyCommentActivity.class);
        shown(activity, 2);
        View row = row(activity, 0);
        ImageView icon = (ImageView) row.findViewById(R.id.userIcon);
        // Row 0 is the newest comment, the one with the picture. The wait holds until the loaded
        // image replaces the default head.
        TestEnv.await(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.dhead);
        // Rebinding the same row to the older comment, which has no picture, must put back
        // R.drawable.dhead instead of keeping the loaded image.
        activity.adapter.getView(1, row, activity.commentList);
        assertEquals(R.drawable.dhead, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** A tap on a comment about book 1 opens that book's detail screen. */
    static void assertOpensBook1() {
        TestEnv.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent target = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(Long.valueOf(1), ((Book) target.getSerializableExtra("book")).getId());
    }
}
