/*
 * Tests the third-party sign-in screen LoginMainActivity against the stub server that TestEnv
 * starts. QQ, Weibo and WeChat sign in when their client app is installed in Robolectric's package
 * manager; the screen refuses with a toast when the app is missing or too old, and toasts a
 * failure when the server is down. open starts the screen through UserForwardHelper from a plain
 * host activity and keeps its controller for tearDown. restart clears UserManager's static
 * instance to act as a new process.
 */
package com.tormevex.rtool.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.user.User;
import com.tormevex.rtool.user.UserManager;
import com.tormevex.rtool.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginMainActivityTest {
    Activity host;
    /**
     * Each test calls open, so screen is set when tearDown destroys it.
     */
    ActivityController<LoginMainActivity> screen;

    @Before
    public void setUp() {
        TestEnv.startServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // stops the screen's timer and takes it off the EventBus, which outlives the test
        screen.destroy();
    }

    LoginMainActivity open() {
        UserForwardHelper.toThirdLoginActivity(host);
        // The screen is built from the intent the helper started on the host.
        screen = Robolectric.buildActivity(LoginMainActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        return screen.get();
    }

    /**
     * Registers a fake package with a version name in Robolectric's shadow package manager, so the
     * screen sees that client as installed.
     */
    static void install(String pkg, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Sign-in ends with the screen finishing, a success toast and a user id assigned by the server
     * session.
     */
    static User awaitSignedIn(LoginMainActivity activity) {
        TestEnv.await(activity::isFinishing);
        assertEquals("登录成功!", ShadowToast.getTextOfLatestToast());
        User user = UserManager.getInstance().getUser();
        assertNotNull("server session opened", user.getUserId());
        return user;
    }

    @Test
    public void qqSignsInAndStaysSignedInAfterARestart() throws Exception {
        install("com.tencent.mobileqq", "8.2.0");
        LoginMainActivity activity = open();
        activity.findViewById(R.id.qqBtn).performClick();
        User user = awaitSignedIn(activity);
        assertEquals("QQTEST0001", user.getOpenId());
        assertEquals("qq", user.getLoginType());
        assertEquals("QQ测试用户", user.getNickname());

        restart();
        // The first screen is destroyed here because open replaces the controller, and tearDown
        // only destroys the last one.
        screen.destroy();
        LoginMainActivity again = open();
        // After the restart the default button signs in again, and the same user id shows that the
        // kept user was reused.
        again.findViewById(R.id.defaultBtn).performClick();
        assertEquals(user.getUserId(), awaitSignedIn(again).getUserId());
    }

    @Test
    public void weiboSignsInThroughSsoAndUsersShow() {
        install("com.sina.weibo", "5.3.0");
        LoginMainActivity activity = open();
        activity.findViewById(R.id.weiboBtn).performClick();
        User user = awaitSignedIn(activity);
        assertEquals("1000000001", user.getOpenId());
        assertEquals("weibo", user.getLoginType());
        assertEquals("微博测试用户", user.getNickname());
    }

    @Test
    public void weChatAnswersInItsEntryScreenAndTheCodeSignsIn() {
        LoginMainActivity activity = open();
        activity.findViewById(R.id.weixinBtn).performClick();
        // The WeChat button starts WXEntryActivity, which finishes as soon as it is built. The
        // code it receives then completes the sign-in on the login screen.
        Intent answer = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals(true, Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
        User user = awaitSignedIn(activity);
        assertEquals("wx-WXTEST0001", user.getOpenId());
        assertEquals("weixin", user.getLoginType());
        assertEquals("微信用户0001", user.getNickname());
    }

    @Test
    public void withoutTheClientAppsNothingSignsIn() {
        // QQ is not installed and Weibo 2.8.1 is, yet both clicks are refused, while 5.3.0
        // succeeds in the Weibo test, so the version matters as well.
        install("com.sina.weibo", "2.8.1");
        LoginMainActivity activity = open();
        activity.findViewById(R.id.qqBtn).performClick();
        assertEquals("请安装qq再登陆", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.weiboBtn).performClick();
        assertEquals("请安装新浪微博客户端以后，再使用新浪微博登录", ShadowToast.getTextOfLatestToast());
        TestEnv.await(() -> true);
        assertNull(UserManager.getInstance().getUser());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedSessionToastsAndForgetsTheUser() {
        install("com.tencent.mobileqq", "8.2.0");
        // With the stub server stopped, the session request fails: the screen still finishes, but
        // it toasts "登录失败" and keeps no user.
        ReplacementServer.stop();
        LoginMainActivity activity = open();
        activity.findViewById(R.id.qqBtn).performClick();
        TestEnv.await(activity::isFinishing);
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertNull(UserManager.getInstance().getUser());
    }

    /** A new process: the user manager starts empty and finds the user kept in the settings. */
    static void restart() throws Exception {
        // The reflection depends on UserManager's static field being named "instance"; if it is
        // renamed this throws NoSuchFieldException.
        Field f = UserManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }
}
