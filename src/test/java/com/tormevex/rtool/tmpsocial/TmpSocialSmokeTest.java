package com.tormevex.rtool.tmpsocial;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.comment.*;
import com.tormevex.rtool.login.LoginMainActivity;
import com.tormevex.rtool.quanzi.*;
import com.tormevex.rtool.share.ShareHelper;
import com.tormevex.rtool.user.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TmpSocialSmokeTest {

    static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static void sleep(int ms) {
        final long end = System.currentTimeMillis() + ms;
        TestEnv.await(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void smoke() throws Exception {
        TestEnv.startServer();
        TestEnv.login("QQSMOKE1", "烟测");
        System.out.println("USER id=" + UserManager.getInstance().getUser().getUserId());

        Intent it = new Intent().putExtra("source", "book").putExtra("targetId", 1L).putExtra("title", "书评");
        CommentActivity ca = Robolectric.buildActivity(CommentActivity.class, it).setup().get();
        sleep(1500);
        System.out.println("COMMENTS " + texts(ca.getWindow().getDecorView()));
        ca.doReply();
        System.out.println("TOAST empty " + ShadowToast.getTextOfLatestToast());
        ((com.tormevex.publish.view.PublishReplyView) ca.findViewById(R.id.comment_view)).setText("好书一本");
        ca.doReply();
        sleep(1500);
        System.out.println("TOAST post " + ShadowToast.getTextOfLatestToast() + " " + texts(ca.getWindow().getDecorView()));
        ca.refreshComments();
        sleep(1000);
        ListView cl = (ListView) ca.findViewById(R.id.commentList);
        System.out.println("COMMENTS2 " + texts(cl));
        cl.getChildAt(0).findViewById(R.id.zanimage).performClick();
        sleep(800);
        System.out.println("LIKED " + texts(cl) + " " + CommentDataMan.getCommentDataMan().isUps(String.valueOf(((Comment) cl.getAdapter().getItem(0)).getId())));
        cl.performItemClick(cl.getChildAt(0), 0, 0);
        sleep(100);
        ((com.tormevex.publish.view.PublishReplyView) ca.findViewById(R.id.comment_view)).setText(((com.tormevex.publish.view.PublishReplyView) ca.findViewById(R.id.comment_view)).getComment() + "同意");
        ca.doReply();
        sleep(1500);
        System.out.println("TOAST reply " + ShadowToast.getTextOfLatestToast() + " " + texts(cl));

        Activity m = Robolectric.buildActivity(MyCommentActivity.class, new Intent().putExtra("source", "book")).setup().get();
        sleep(1000);
        System.out.println("MY " + texts(m.getWindow().getDecorView()));
        Activity t = Robolectric.buildActivity(ToMyCommentActivity.class, new Intent().putExtra("source", "book")).setup().get();
        sleep(1000);
        System.out.println("TOMY " + texts(t.getWindow().getDecorView()));

        Activity q = Robolectric.buildActivity(QuanziIndexActivity.class, new Intent().putExtra("userId", "408")).setup().get();
        sleep(1500);
        q.findViewById(R.id.addFriendBtn).performClick();
        sleep(1500);
        System.out.println("INDEX " + texts(q.getWindow().getDecorView()));
        Activity f = Robolectric.buildActivity(QuanziMyFriendActivity.class, new Intent().putExtra("userId", (String) null)).setup().get();
        sleep(1000);
        System.out.println("MYFRIEND " + texts(f.getWindow().getDecorView()));
        Activity h = Robolectric.buildActivity(QuanziHisFriendActivity.class, new Intent().putExtra("userId", "408")).setup().get();
        sleep(1000);
        System.out.println("HISFRIEND " + texts(h.getWindow().getDecorView()));

        Activity l = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        sleep(2500);
        System.out.println("LOGIN finishing=" + l.isFinishing() + " toast=" + ShadowToast.getTextOfLatestToast());
        UserManager.getInstance().clear();
        android.content.pm.PackageInfo pi = new android.content.pm.PackageInfo();
        pi.packageName = "com.sina.weibo"; pi.versionName = "5.1.0";
        org.robolectric.Shadows.shadowOf(l.getPackageManager()).installPackage(pi);
        Activity l2 = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        l2.findViewById(R.id.weiboBtn).performClick();
        sleep(2500);
        System.out.println("WEIBO finishing=" + l2.isFinishing() + " toast=" + ShadowToast.getTextOfLatestToast() + " user=" + (UserManager.getInstance().getUser() == null ? null : UserManager.getInstance().getUser().getNickname() + "/" + UserManager.getInstance().getUser().getLoginType()));
        UserManager.getInstance().clear();
        Activity l3 = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        l3.findViewById(R.id.qqBtn).performClick();
        sleep(500);
        System.out.println("QQ-missing toast=" + ShadowToast.getTextOfLatestToast());
        pi = new android.content.pm.PackageInfo();
        pi.packageName = "com.tencent.mobileqq"; pi.versionName = "8.0";
        org.robolectric.Shadows.shadowOf(l.getPackageManager()).installPackage(pi);
        l3.findViewById(R.id.qqBtn).performClick();
        sleep(2500);
        System.out.println("QQ finishing=" + l3.isFinishing() + " toast=" + ShadowToast.getTextOfLatestToast() + " user=" + (UserManager.getInstance().getUser() == null ? null : UserManager.getInstance().getUser().getNickname()));

        ShareHelper sh = new ShareHelper(ca, "星光书屋", "", "http://share.example/share/share.html?id=1");
        sh.showPopup(ca.findViewById(R.id.titleText), 0, 0, 0);
        sleep(200);
        System.out.println("SHARE ok");
    }
}
