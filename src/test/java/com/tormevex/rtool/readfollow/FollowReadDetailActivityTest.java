/*
 * Tests FollowReadDetailActivity, the detail screen for a read-along item fetched from the stub
 * server. It covers the text, source line and recording count, the links to the source article and
 * to every recording in CommentActivity, recording and publishing through the publish view,
 * replying to a tapped recording, attaching a cropped photo, and back-key handling with the panel
 * open. openItem waits for FollowReadDetailActivity.open to start the screen, which it does
 * asynchronously; an unknown id toasts instead. record drives the panel's record and stop buttons
 * with two seconds of looper time between them.
 */
package com.tormevex.rtool.readfollow;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.publish.util.PublishImageHelper;
import com.tormevex.rtool.comment.Comment;
import com.tormevex.rtool.comment.CommentActivity;
import com.tormevex.rtool.user.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static com.tormevex.rtool.TestEnv.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FollowReadDetailActivityTest {
    Activity host;

    @Before
    public void setUp() {
        TestEnv.startServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    FollowReadDetailActivity openItem(String id) {
        FollowReadDetailActivity.open(id, host);
        TestEnv.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(FollowReadDetailActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheItemAndItsRecordings() {
        FollowReadDetailActivity activity = openItem("701");
        assertEquals("The early bird catches the worm.", text(activity, R.id.contentText));
        TestEnv.await(() -> text(activity, R.id.commentText).equals("查看其他人的跟读（0）"));
        // The expected source text swaps "line" for SourceUtils' label for that source.
        assertEquals("来源：line  每日一句".replace("line", com.tormevex.rtool.e.SourceUtils.getSourceText("line")),
                text(activity, R.id.source));

        // the source line opens the original (an article, which the app shows as its comment screen)
        activity.findViewById(R.id.source).performClick();
        // The source line starts its screen from the application context and not the activity, so
        // the intent is read from the application's shadow.
        Intent original = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(605L, original.getLongExtra("targetId", 0));
        assertEquals("line", original.getStringExtra("source"));

        // The all-recordings button opens CommentActivity for item 701 with "followread" as its
        // source.
        activity.findViewById(R.id.allCommentBtn).performClick();
        Intent all = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), all.getComponent().getClassName());
        assertEquals("followread", all.getStringExtra("source"));
        assertEquals(701L, all.getLongExtra("targetId", 0));
    }

    @Test
    public void unknownItemToastsAndOpensNothing() {
        FollowReadDetailActivity.open("9999", host);
        TestEnv.await(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing was started on the host, only the failure toast.
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void recordsPublishesAndRepliesToTheTappedRecording() throws Exception {
        TestEnv.login("QQTEST0001", "跟读者");
        FollowReadDetailActivity activity = openItem("701");
        record(activity);
        click(activity, "发送");
        TestEnv.await(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        ListView list = (ListView) activity.findViewById(R.id.commentList);
        // Two rows: the list header and the just-published recording.
        assertEquals(2, list.getCount());

        activity.onRefresh();
        TestEnv.await(() -> text(activity, R.id.commentText).equals("查看其他人的跟读（1）"));
        // After the refresh the label counts one recording, and the test waits until that
        // recording has a server id before tapping it.
        TestEnv.await(() -> activity.list.size() == 1 && activity.list.get(0).getId() != null);
        // the first recording is the row under the header
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Idling the main looper runs the click handling before position is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.position);
        record(activity);
        click(activity, "发送");
        // With a recording tapped, sending answers "回复成功" rather than "发布成功".
        TestEnv.await(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aCroppedPhotoGoesWithTheRecordingUnderTheSignedInUser() throws Exception {
        TestEnv.login("QQTEST0002", "拍照者");
        FollowReadDetailActivity activity = openItem("701");
        // the reply panel's camera button (the publish library's) asks for a photo with request 1
        PublishImageHelper.takePhoto(activity, null, 1);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Three bytes are written at the crop's output Uri so that a file exists to upload once
        // the crop returns.
        Files.write(new File(cropped.getPath()).toPath(), new byte[]{1, 2, 3});
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        record(activity);
        click(activity, "发送");
        TestEnv.await(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        Comment posted = activity.list.get(0);
        assertEquals(String.valueOf(UserManager.getInstance().getUser().getUserId()), posted.getFromId());
        // The posted recording carries the signed-in user's id and an image URL under the server's
        // files path.
        assertTrue(String.valueOf(posted.getImgUrl()).contains("/filesystem/files/"));
    }

    @Test
    public void publishingWithoutRecordingIsRefusedAndBackClosesThePanelFirst() {
        FollowReadDetailActivity activity = openItem("701");
        // Sending before anything has been recorded is refused with "评论为空".
        click(activity, "发送");
        assertEquals("评论为空", ShadowToast.getTextOfLatestToast());

        activity.publishView.e();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // After publishView.e(), the first back press returns false and leaves isPanelShowing
        // false; only the second press returns true.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(activity.publishView.isPanelShowing());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    }

    static void record(FollowReadDetailActivity activity) {
        activity.publishView.e();
        click(activity, "录音");
        // Advances the main looper clock by two seconds between record and stop, so the recording
        // has length and getAudio is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(activity, "停止");
        assertNotNull(activity.publishView.getAudio());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
