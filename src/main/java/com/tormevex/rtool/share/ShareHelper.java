/*
 * Builds a share popup for one piece of content and holds the fields its button listeners read
 * when clicked. Each constructor stores the content, then initViews creates the Tencent, Weibo and
 * WeChat API objects, inflates the full-screen popup and wires one listener per button; callers
 * then open it with showPopup.
 */
package com.tormevex.rtool.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tormevex.rtool.R;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.login.LoginConsts;
import com.tormevex.rtool.login.UserConfig;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public  class ShareHelper {
	Activity activity;
	NewsPopupWindow popupWindow;
	String title;
	String targetUrl;
	Bitmap thumbnail;
	String imagePath;
	boolean isImageShare;
	IWXAPI wxApi;
	private com.sina.weibo.sdk.api.share.IWeiboShareAPI weiboApi = null;
	Tencent tencentApi = null;
	
	/**
	 * Text-only form: thumbnail and imagePath stay null and isImageShare stays false, so QQ shares
	 * a link and WeChat falls back to the launcher icon.
	 */
	public ShareHelper(Activity activity, String title, String picUrl,
			String targetUrl) {
		this.activity = activity;
		this.title = title;
		this.targetUrl = targetUrl;
		initViews();

	}

	// 分享图片到qq时，必须传图片本地地址
	public ShareHelper(Activity activity, String title, String picUrl,
			String targetUrl, Bitmap thumbnail, String imagePath, boolean isImageShare) {
		this.activity = activity;
		this.title = title;
		this.targetUrl = targetUrl;
		this.thumbnail = thumbnail;
		this.imagePath = imagePath;
		this.isImageShare = isImageShare;
		initViews();
	}

	/**
	 * Places the popup at x, y using NO_GRAVITY, then makes it focusable and outside-touchable;
	 * update applies these settings to the window that is already showing.
	 */
	public void showPopup(View parent, int x, int y, int gravity) {
		popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
	}

	/**
	 * Base IUiListener for Tencent shares: a null or empty JSON reply shows a failure toast, any
	 * other reply runs onSuccess then onFinish, and errors and cancels run only onFinish.
	 */
	class ShareCallback implements IUiListener {

		@Override
		public void onComplete(Object object) {
			if (object == null) {
				ToastUtil.show("返回为空，登录失败");
			} else {
				JSONObject jsonResponse = (JSONObject) object;
				if (jsonResponse != null && jsonResponse.length() == 0) {
					ToastUtil.show("返回为空，登录失败");
				} else {
					onSuccess(jsonResponse);
					onFinish();
				}
			}
		}

		protected void onSuccess(JSONObject response){
		}
		
		protected void onFinish(){}

		@Override
		public void onError(UiError e) {
			onFinish();
		}

		@Override
		public void onCancel() {
			onFinish();
		}

	}

	private void initViews() {
		tencentApi = Tencent.createInstance(UserConfig.QQ_APP_ID, activity);
		weiboApi = WeiboShareSDK.createWeiboAPI(activity, LoginConsts.WEIBO_APP_KEY);
		weiboApi.registerApp();

		View popView = LayoutInflater.from(activity).inflate(
				R.layout.share_news_pop, null);
		// MATCH_PARENT in both directions lets the root view cover the screen, so a tap outside
		// the buttons reaches DismissListener.
		popupWindow = new NewsPopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
				true);

		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		popView.setOnClickListener(new DismissListener(this));

		wxApi = WXAPIFactory.createWXAPI(activity, UserConfig.WX_APP_ID,
				false);
		wxApi.registerApp(UserConfig.WX_APP_ID);

		// Listeners are attached after popupWindow and wxApi exist, since every click uses one or
		// both of them.
		popView.findViewById(R.id.weixin).setOnClickListener(new WeChatSessionListener(this));
		
		popView.findViewById(R.id.pengyouquan).setOnClickListener(new WeChatTimelineListener(this));
		
		popView.findViewById(R.id.qqkongjian).setOnClickListener(new QZoneShareListener(this));
		
		popView.findViewById(R.id.qq).setOnClickListener(new QQShareListener(this));
	}

}
