/*
 * Checks sharing a book from its detail screen under Robolectric. setUp opens book 1 from a bare
 * host activity and builds a live BookDetailActivity from the intent that was started. Each share
 * then goes share button, popup, target. WeChat requests are read as the last entry of
 * WXAPIFactory.sent, and QQ requests by index in Tencent.shared. The test therefore relies on both
 * lists growing in call order across its steps.
 */
package com.tormevex.rtool.share;

import android.app.Activity;
import android.os.Bundle;
import android.widget.PopupWindow;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.Tencent;
import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.book.BookDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a book from its detail screen to WeChat chat and moments, QZone and QQ. */
@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {
    static final String LINK = "http://share.example/share/share.html?id=1";
    BookDetailActivity detail;

    @Before
    public void setUp() {
        TestEnv.startServer();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BookDetailActivity.openBookDetail(1L, host);
        // openBookDetail starts the screen through the host rather than returning it, so setUp
        // waits until the host has recorded a started intent and then builds the activity from
        // that intent.
        TestEnv.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        detail = Robolectric.buildActivity(BookDetailActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** Opens the popup from the share button and taps a target; the popup closes. */
    void share(int target) {
        detail.findViewById(R.id.shareBtn).performClick();
        // The popup is not part of the activity's view tree, so it is found as the latest
        // PopupWindow the application's shadow has seen.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(target).performClick();
        assertFalse(popup.isShowing());
    }

    static SendMessageToWX.Req lastWeChat() {
        // Reads the newest entry of the WeChat send list, so each call must come right after the
        // share it checks; with an empty list the index is -1 and get throws.
        return (SendMessageToWX.Req) WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1);
    }

    @Test
    public void sharesTheLinkToEachTargetOrDismisses() {
        share(R.id.weixin);
        SendMessageToWX.Req chat = lastWeChat();
        // Chat and moments send the same request type and differ only in scene: session for a
        // chat, timeline for moments.
        assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
        assertEquals("星光书屋", chat.message.title);
        assertEquals(LINK, ((WXWebpageObject) chat.message.mediaObject).webpageUrl);
        // Only a non-empty thumbnail is required; its bytes are not checked.
        assertTrue(chat.message.thumbData.length > 0);

        share(R.id.pengyouquan);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, lastWeChat().scene);
        assertEquals(LINK, ((WXWebpageObject) lastWeChat().message.mediaObject).webpageUrl);

        // The QZone share is expected at index before and the QQ share at before + 1, which holds
        // only if nothing else adds to the list in between.
        int before = Tencent.shared.size();
        share(R.id.qqkongjian);
        // The bundle is read only after the success toast appears, since the await allows the
        // share to finish after the tap returns.
        TestEnv.await(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        Bundle qzone = Tencent.shared.get(before);
        assertEquals(1, qzone.getInt("cflag"));
        assertEquals(LINK, qzone.getString("targetUrl"));

        // Clearing the toast makes the next wait need a fresh success toast, not the one the QZone
        // share left behind.
        ShadowToast.reset();
        share(R.id.qq);
        TestEnv.await(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        Bundle qq = Tencent.shared.get(before + 1);
        assertEquals(1, qq.getInt("req_type"));
        assertEquals("星光书屋", qq.getString("title"));
        assertEquals(LINK, qq.getString("targetUrl"));

        // a tap beside the targets only closes the popup
        int shares = Tencent.shared.size() + WXAPIFactory.sent.size();
        detail.findViewById(R.id.shareBtn).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().performClick();
        assertFalse(popup.isShowing());
        // Comparing the sum of both lists means a stray share to any of the four targets would
        // fail here.
        assertEquals(shares, Tencent.shared.size() + WXAPIFactory.sent.size());
    }
}
