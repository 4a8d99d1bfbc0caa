/*
 * Runs the login screen, which offers WeChat, QQ and Weibo sign-in plus a default button, and then
 * waits until UserManager reports a user before it finishes. QQ results come back through
 * onActivityResult into the shared uiListener, which stores the token and openid, fetches the QQ
 * profile and hands it to UserManager.login. Weibo results come back through mSsoHandler into
 * AuthListener, which fetches the Weibo profile and also calls UserManager.login. A Timer posts a
 * "refresh" event every second; EventBus delivers it to onEventMainThread, and check() runs the
 * server login once a user exists. The timer and the EventBus registration are both released in
 * onDestroy.
 */
package com.tormevex.rtool.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.user.UserManager;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LoginMainActivity extends EToolActivity {
	public static final String TAG = "thirdlogin";
	IWXAPI api;
	private BaseUiListener uiListener;
	Tencent mTencent;
	private AuthInfo mAuthInfo;
	private SsoHandler mSsoHandler;
	private UserInfo mInfo;

	private Timer timer;
	/**
	 * One-shot guard: check() sets it to false before calling loginWith, and nothing shown sets it
	 * back, so each activity instance tries the server login at most once.
	 */
	private boolean isCheck = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginmain);
		// QQ SDK handle, built with the application context; it holds the token and openid later
		// set by initOpenidAndToken.
		mTencent = Tencent.createInstance(UserConfig.QQ_APP_ID,
				this.getApplicationContext());

		api = WXAPIFactory.createWXAPI(this, UserConfig.WX_APP_ID, false);
		api.registerApp(UserConfig.WX_APP_ID);

		findViewById(R.id.weixinBtn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						LoginUtils.weixinLogin(api);
					}
				});
		findViewById(R.id.qqBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// QQ login is offered only when the QQ package is installed; otherwise the user
				// gets a toast asking them to install QQ.
				if (PackageUtil.isInstalled(LoginMainActivity.this,
						"com.tencent.mobileqq")) {
					doQQSSOLogin();
				} else {
					ToastUtil.show("请安装qq再登陆");
				}
			}
		});
		findViewById(R.id.weiboBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Boolean hasWeiboClient = isSinaSDKSupportSSO();
						if (hasWeiboClient) {
							doWeiboSSOLogin();
						} else {
							ToastUtil.show("请安装新浪微博客户端以后，再使用新浪微博登录");
						}
					}
				});
		findViewById(R.id.defaultBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UserManager.getInstance().refresh();
					}
				});
		// Shared QQ callback, used both for the login call and for the activity-result hand-off;
		// only a non-empty JSON result reaches doComplete.
		uiListener = new BaseUiListener() {
			@Override
			protected void doComplete(JSONObject values) {
				initOpenidAndToken(values);
			}

			@Override
			public void onError(UiError e) {
				Log.i(TAG, "#onError " + e.errorMessage);
			}

			@Override
			public void onCancel() {
				Log.i(TAG, "#onCancel 取消");
			}
		};

		// Registration is needed for onEventMainThread to receive the timer's events; it is undone
		// in onDestroy.
		EventBus.getDefault().register(this);

		timer = new Timer();
		// Fires at once and then every 1000 ms on the timer thread; EventBus moves delivery to the
		// main thread, so check() polls UserManager once a second.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				EventBus.getDefault().post("refresh");
			}
		}, 0, 1000);

		ImageView ico = (ImageView) findViewById(R.id.youxiaoyou_head);
		// A logo id of 0 means none is configured, so the default background is kept.
		if (UserConfig.APP_LOGO_RES != 0) {
			ico.setBackgroundResource(UserConfig.APP_LOGO_RES);
		}

		// Sets mSsoHandler; until this runs, doWeiboSSOLogin does nothing.
		this.initLoginInfo();

		// Asks UserManager to refresh once, 2000 ms after creation, independent of the button.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				UserManager.getInstance().refresh();
			}
		}, 2000);

	}

	final void doWeiboSSOLogin() {
		if (mSsoHandler != null) {
			mSsoHandler.authorize(new AuthListener());
		}
	}

	/**
	 * Treats Weibo as SSO-capable when its version name has at least two dot-separated parts and a
	 * major number of at least 3. For example, "5.3.0" splits into 3 parts with major 5, giving
	 * true; "3" has one part, giving false; a non-numeric major throws, is caught, and gives
	 * false.
	 */
	final Boolean isSinaSDKSupportSSO() {
		String ver = PackageUtil.getPkgVersionName(LoginMainActivity.this,
				"com.sina.weibo");
		if (null == ver) {
			return false;
		}
		try {
			String[] splits = ver.split("\\.");
			if (splits.length > 1 && Integer.valueOf(splits[0]) >= 3) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 新浪微博登录认证信息配置
	 */
	private void initLoginInfo() {
		mAuthInfo = new AuthInfo(this, LoginConsts.WEIBO_APP_KEY,
				LoginConsts.WEIBO_REDIRECT_URL,
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		mSsoHandler = new SsoHandler(this, mAuthInfo);
	}

	final void doQQSSOLogin() {
		this.mTencent.login(this, UserConfig.QQ_SCOPE, uiListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both SDKs get every result; each one is expected to ignore request codes that are not
		// its own.
		Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);

		// QQ SDK 的接口请求码
		if (requestCode == 10100) {
			Tencent.handleResultData(data, uiListener);
		}

		if (mSsoHandler != null) {
			// This call is what triggers AuthListener for Weibo SSO.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Any String event posted on the default bus triggers check(), not only "refresh".
	 */
	public void onEventMainThread(String event) {
		check();
	}

	/**
	 * On failure the user is cleared and the screen closes. On completion the screen closes
	 * whatever the code, after a toast for code 200 or for a non-empty msg. For example, code 500
	 * with an empty msg closes the screen silently.
	 */
	public void check() {
		if (isCheck && UserManager.getInstance().getUser() != null) {
			isCheck = false;

			UserManager.getInstance().loginWith(new HttpModuleHandleListener() {
				@Override
				public void onFail(Object transfer, String errMsg) {
					ToastUtil.show("登录失败");
					// 登录失败 就返回前一个界面
					UserManager.getInstance().clear();
					LoginMainActivity.this.finish();
				}

				@Override
				public void onComplete(Object transfer, Object objResult) {
					Map map = (Map) objResult;
					Integer code = (Integer) map.get("code");
					String msg = (String) map.get("msg");
					if (code != null && code == 200) {
						ToastUtil.show("登录成功!");
					} else if (!TextUtils.isEmpty(msg)) {
						ToastUtil.show(msg);
					}

					LoginMainActivity.this.finish();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the one-second posts; without this the timer thread would keep running after the
		// activity is gone.
		timer.cancel();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * 如果授权信息有效，则保存并获取用户信息
	 */
	final void initOpenidAndToken(JSONObject jsonObject) {
		// getString throws when a key is missing, so an incomplete response is caught and no
		// session is set.
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
				updateUserQQInfo();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateUserQQInfo() {
		// Fetches the QQ profile only when the token set by initOpenidAndToken makes the session
		// valid.
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new BaseUiListener() {
				@Override
				protected void doComplete(JSONObject response) {
					super.doComplete(response);
					UserManager.getInstance().login(mTencent.getOpenId(),
							response, UserConfig.product);
				}

				@Override
				protected void finished() {

				}
			};
			mInfo = new UserInfo(this, mTencent.getQQToken());
			mInfo.getUserInfo(listener);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Template for QQ callbacks: onComplete drops null or empty JSON, then calls doComplete
	 * followed by finished; onError and onCancel call only finished. Subclasses override the hooks
	 * they need.
	 */
	class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			if (null == response) {

				return;
			}
			// A response that is not a JSONObject makes this cast throw ClassCastException.
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {

				return;
			}
			doComplete(jsonResponse);
			this.finished();
		}

		protected void doComplete(JSONObject values) {

		}

		protected void finished() {

		}

		@Override
		public void onError(UiError e) {

			this.finished();
		}

		@Override
		public void onCancel() {

			this.finished();
		}

	}

	/**
	 * 微博认证授权回调类。 SSO 授权时，需要在 {@link #onActivityResult} 中调用
	 * {@link SsoHandler#authorizeCallBack} 后， 该回调才会被执行。
	 */
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			final Oauth2AccessToken accessToken = Oauth2AccessToken
					.parseAccessToken(values);
			// Only a valid token leads to a profile request. The uid is parsed as a long, so a
			// non-numeric uid throws NumberFormatException here.
			if (accessToken.isSessionValid()) {
				UsersAPI usersAPI = new UsersAPI(LoginMainActivity.this,
						LoginConsts.WEIBO_APP_KEY, accessToken);
				final long uid = Long.parseLong(accessToken.getUid());
				usersAPI.show(uid, new RequestListener() {

					@Override
					public void onComplete(String response) {
						// The numeric uid goes back to a string as the account id, with the raw
						// profile response.
						UserManager.getInstance().login(String.valueOf(uid),
								response, UserConfig.product);
					}

					@Override
					public void onWeiboException(WeiboException e) {

					}
				});
			}
		}

		@Override
		public void onCancel() {
			System.out.println(55555);
		}

		@Override
		public void onWeiboException(WeiboException e1) {
			System.out.println(e1);
		}
	}
}
