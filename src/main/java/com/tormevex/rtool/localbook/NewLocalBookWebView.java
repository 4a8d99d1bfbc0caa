/*
 * Displays one chapter of a local book as HTML in a WebView and tracks its width in screen-wide
 * pages. loadBookData strips scripts, styles and most tags from the chapter, adds meta tags and
 * reading CSS, and loads the result. It then installs the progress and page clients and a
 * JavaScript bridge named Android. When the page finishes, injected script reports the document
 * width, from which totalPage is derived, and then signals completion so the host activity
 * refreshes its page info. The first finish after each load also notifies the SuccessListener and
 * turns the URL anchor into a left offset for initOffset. setAct must come before loading, because
 * the CSS, page count and refresh all use that activity.
 */
package com.tormevex.rtool.localbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.tormevex.rtool.book.EpubJavaScript;
import com.tormevex.rtool.book.UIHelper;
import com.tormevex.rtool.book.data.SystemDataMan;

@SuppressLint("JavascriptInterface")
public class NewLocalBookWebView extends WebView {
	/**
	 * Drives the animated scrolling: smoothScrollBy and newSmoothScroll start an animation on it,
	 * and computeScroll applies each step to the view's scroll position.
	 */
	Scroller mScroller;
	// 手势检测
	private GestureDetector mGestureDetector;
	/* epub相关 */
	private String epubHtmlFileUrl = "";
	private String basedir = "";

	private int scrollWidth = 0;// html 的总宽度
	private int totalPage = 0;// 总页数
	private float anchorPosition = 0;// 锚点 位置
	private boolean isLoadComplete = false;//标识加载完成
	private int curPosition = 0;// 记录当前页的位置

	Activity activity;
	TextView mTextView = null;

	/**
	 * Source URL of the current chapter; whatever follows its last # is the anchor jumped to once
	 * loading finishes.
	 */
	private String currentUrl = "";
	/**
	 * Cleared by each loadBookData and set by onPageFinished, so the success callback and anchor
	 * jump run only on the first page finish after a chapter is loaded.
	 */
	private boolean isExecute = false;

	public NewLocalBookWebView(Context context) {
		super(context);
		init(context);
	}

	public NewLocalBookWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NewLocalBookWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new CustomGestureListener());

		// Returning true marks the long click as handled, so a long press during a drag is
		// swallowed, while one without movement gets the WebView's default handling.
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return isToucheMove;
			}
		});
	}

	/**
	 * True from the first ACTION_MOVE of a gesture until the next down or up event; the long-click
	 * listener reads it.
	 */
	boolean isToucheMove = false;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The base WebView touch handling runs once; its result is logged and returned.
		boolean handled = super.onTouchEvent(event);
		Log.d("touchevent", "touchevent" + handled);
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			isToucheMove = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (isToucheMove) {
				isToucheMove = false;
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isToucheMove) {
				isToucheMove = false;
			}
		}

		// A consumed down event is what brings the later move and up events to this view.
		return handled;
	}

	class CustomGestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Halves each scroll step after taking off half a pixel: a distanceY of 10.5 gives
			// (10.5 - 0.5) / 2 = 5 pixels, which is then animated.
			smoothScrollBy(0, (int) ((distanceY - .5) / 2));
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

	}

	/**
	 * Host callbacks: success after the first page finish of each chapter, and initOffset with the
	 * anchor element's left offset in CSS pixels when that element is found.
	 */
	public static interface SuccessListener {
		void success();

		void initOffset(int left);
	}

	SuccessListener successListener;

	public void setSuccessListener(SuccessListener successListener) {
		this.successListener = successListener;
	}

	public void setAct(NewLocalBookBrowserActivity activity) {
		this.activity = activity;
	}

	/**
	 * Relies on setAct having stored the host activity.
	 */
	void refreshHostPageInfo() {
		((NewLocalBookBrowserActivity) activity).refreshPageInfo();
	}

	/**
	 * Runs the given statements inside the loaded page through a javascript: URL, so they can
	 * reach both the page DOM and the Android bridge.
	 */
	public void execJavaScript(String methodScript) {
		super.loadUrl("javascript:" + methodScript);
	}

	public int getTotalPage() {
		return totalPage;
	}

	public float getAnchorPostion() {
		return anchorPosition;
	}

	public boolean isComplete() {
		return isLoadComplete;
	}

	/**
	 * 设置EpubWebView当前的位置
	 * 
	 * @param position
	 */
	public void setCurWebViewPosition(int position) {
		curPosition = position;
	}

	/**
	 * Removes script and style blocks, both closed and self-closing forms, in upper and lower
	 * case. Then drops every tag whose text right after < does not start with div, br, p or /p,
	 * and finally removes tabs, carriage returns and newlines.
	 */
	public static String extractorContent(String source) {
		return ((((((source.replaceAll("(?i)(<SCRIPT)[\\s\\S]*?((</SCRIPT>)|(/>))", "")).replaceAll("(?i)(<STYLE)[\\s\\S]*?((</STYLE>)|(/>))", ""))
				.replaceAll("(?i)(<script)[\\s\\S]*?((</script>)|(/>))", "")).replaceAll("(?i)(<style)[\\s\\S]*?((</style>)|(/>))", "")).replaceAll(
				"<(?!div|br|p|/p).*?>", ""))
				.replaceAll("\\\\s*|\\t|\\r|\\n", ""));
	}

	/**
	 * 加载数据
	 * 
	 * @param pageData
	 * @param link
	 * @param fromurl
	 */
	public void loadBookData(String pageData, String link, String fromurl) {
		// Cleaning runs before the head is looked for, so the injection below works on the
		// stripped markup.
		pageData = extractorContent(pageData);
		currentUrl = fromurl;
		isExecute = false;
		// The new chapter is not complete until its script reports so.
		isLoadComplete = false;
		// Reading CSS sized from the screen in dip; the value 20 is passed through to
		// EpubJavaScript.getWebCss as given.
		String cssStr = EpubJavaScript.getWebCss(UIHelper.getScreenWidthDip(activity), UIHelper.getScreenHeightDip(activity), 20, activity);
		basedir = epubHtmlFileUrl.substring(0, epubHtmlFileUrl.lastIndexOf("/") + 1);
		try {
			// The meta tags and style block go just before </head> when it exists; otherwise a
			// head is opened before <body>; with neither, the whole text is wrapped in a new head
			// and body.
			int head_begin = pageData.indexOf("</head>");
			if (head_begin != -1) {
				pageData = pageData.substring(0, head_begin)
						+ "\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; minimum-scale=1.0; maximum-scale=1.0\"/>\n<style type='text/css'> \n<!--\n" + cssStr + "\n"
						+ loadFont() + "\n" + "-->\n" + " </style>\n" + pageData.substring(head_begin, pageData.length());
			} else {
				int bodyIndex = pageData.indexOf("<body");
				if (bodyIndex != -1) {
					pageData = "<head>" + pageData.substring(0, bodyIndex) + "\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; minimum-scale=1.0; maximum-scale=1.0\"/>\n<style type='text/css'> \n<!--\n" + cssStr
							+ "\n" + loadFont() + "\n" + "-->\n" + " </style>\n" + "</head>\n" + pageData.substring(bodyIndex, pageData.length());
				} else {
					pageData = "<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; minimum-scale=1.0; maximum-scale=1.0\"/>\n<style type='text/css'> \n<!--\n" + cssStr + "\n"
							+ loadFont() + "\n" + "-->\n" + " </style>\n" + "</head>\n" + "<body>" + pageData + "</body>";
				}
			}
			// link becomes the base URL, so relative references in the chapter resolve against it.
			super.loadDataWithBaseURL(link, pageData, "text/html", "UTF-8", null);

			// Runs on every load, so the clients and bridge object are created anew for each
			// chapter.
			setEpubProperties();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载锚点
	 * 
	 * @param url
	 */
	private void loadAnchor(String url) {
		// Example: chapter3.html#sec-2 yields the anchor sec-2; a URL without # does nothing.
		int index = url.lastIndexOf("#");
		if (index > -1) {
			String anchorName = url.substring(index + 1);
			// The anchor is escaped so any fragment stays inside the JS string literal. The page's
			// scripts are stripped, so its left offset in the document comes from the plain DOM.
			// The trailing void 0 keeps the javascript: URL from replacing the page with its result.
			loadUrl("javascript:Android.scrollLeft(document.getElementById(\"" + escapeJsString(anchorName) + "\").getBoundingClientRect().left + window.pageXOffset);void 0");
		}
	}

	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * 加载font
	 * 
	 * @return
	 */
	public String loadFont() {
		// Produces a body rule (Georgia, 20px font, 36px line height) and an @font-face that loads
		// Georgia.ttf from the app's assets.
		String[] fontNames = { "Georgia" };
		String[] fontSizes = { "20px", "20px", "20px", "20px" };
		String cssStr = "body {" + "font-family:'" + fontNames[0] + "';" + "line-height:36px;" + "font-size:" + fontSizes[0] + ";" + "}\n";
		cssStr = cssStr + "@font-face {" + "font-family: '" + fontNames[0] + "';" + "font-style: normal;" + "font-weight: normal;" + "src: url('file:///android_asset/fonts/" + fontNames[0]
				+ ".ttf') ;" + "}\n";
		return cssStr;
	}

	/**
	 * 设置webview属性
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setEpubProperties() {
		// Scroll bars are hidden, and JavaScript is turned on, which the width measurement,
		// colours and anchor jump all need.
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		this.getSettings().setJavaScriptEnabled(true);
		// 供js调用的java接口
		this.addJavascriptInterface(new JavaScriptInterface(), "Android");
		this.setWebChromeClient(new EpubWebChromeClient());// 设置WebChromeClient
		this.setWebViewClient(new EpubWebviewClient());// 设置WebViewClient
	}

	/**
	 * 进度条
	 */
	private void setProcessBar() {
		// Adds a new screen-sized TextView over the page to show load progress; each page start
		// adds a fresh one and mTextView points at the newest.
		mTextView = new TextView(activity);
		mTextView.setTextSize(50);
		mTextView.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UIHelper.getScreenWidth(activity), UIHelper.getScreenHeight(activity));
		this.addView(mTextView, params);
	}

	/** 显示加载进度 */
	public class EpubWebChromeClient extends WebChromeClient {
		public EpubWebChromeClient() {
			super();
		}

		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			if (mTextView != null) {
				mTextView.setText(newProgress + "%");
				// 100 is shown as 99%, so the overlay never reads complete before onPageFinished
				// or the completion callback removes it.
				if (newProgress == 100) {
					mTextView.setText("99%");
				}
			}
		}

		/** Called to show a JavaScript console message. */
		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			super.onConsoleMessage(message, lineNumber, sourceID);
		}

	}

	/** 页面加载完成后设置样式并定位锚点 */
	public class EpubWebviewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			setProcessBar();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Measures the full scrollWidth, reports it to setScrollWidthInterface, resets to the
			// top left, then signals completion through the bridge.
			execJavaScript(" var scrollWidth = document.documentElement.scrollWidth; " + "Android.setScrollWidthInterface(scrollWidth); " + "window.scrollTo(0,0); Android.setCompleteInterface();");
			removeView(mTextView);
			// A day/night value of 0 selects the light palette; any other value selects the dark
			// one.
			if (SystemDataMan.getSystemDataMan().getDayNight() == 0) {
				view.loadUrl("javascript:document.body.style.backgroundColor=\"#F0EBE5\"; void 0");
				view.loadUrl("javascript:document.body.style.color=\"#57422b\"; void 0");
			} else {
				view.loadUrl("javascript:document.body.style.backgroundColor=\"#2b2b2b\"; void 0");
				view.loadUrl("javascript:document.body.style.color=\"#8f969b\"; void 0");
			}
			view.loadUrl("javascript:document.body.style.padding=\"0px\"; void 0");
			if (isExecute == false) {
				if (successListener != null)
					successListener.success();

				loadAnchor(currentUrl);
			}
			isExecute = true;
		}

		@Override
		@Deprecated
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			return super.shouldInterceptRequest(view, request);
		}
	}

	/** JavaScript回调的接口 */
	@SuppressWarnings("unused")
	class JavaScriptInterface {
		private JavaScriptInterface() {
		}

		/** 设置总页数 */
		@JavascriptInterface
		public void setScrollWidthInterface(int width) {
			// Pages are the width divided by the screen width in dip, rounded up: a width of 1000
			// on a 360-dip screen gives ceil(2.78) = 3.
			scrollWidth = width;
			int w = UIHelper.getScreenWidthDip(activity);
			totalPage = (int) Math.ceil((double) width / w);
			Log.d("localwebview", "-----------------" + totalPage + "=============" + width + "=======" + w);
		}

		/** 跳转到指定位置 */
		@JavascriptInterface
		public void scrollLeft(final int left) {
			// Bridge methods run off the UI thread, so the listener call is posted to the view's
			// thread.
			NewLocalBookWebView.this.post(new Runnable() {
				@Override
				public void run() {
					if (successListener != null)
						successListener.initOffset(left);
				}
			});
		}

		/** js执行完毕后回调此接口 */
		@JavascriptInterface
		public void setCompleteInterface() {
			// Set before the post, so isComplete returns true as soon as the page signals.
			isLoadComplete = true;
			if (mTextView != null) {
				NewLocalBookWebView.this.post(new Runnable() {
					@Override
					public void run() {
						removeView(mTextView);
						refreshHostPageInfo();
					}
				});
			}

		}
	}

	/**
	 * The delta is taken from the scroller's last target, not the current scroll: a target of 100
	 * and fx 300 give dx 200.
	 */
	public void smoothScrollTo(int fx, int fy) {
		int dx = fx - mScroller.getFinalX();
		int dy = fy - mScroller.getFinalY();
		smoothScrollBy(dx, dy);
	}

	/**
	 * Bound to the thread that builds the view, normally the UI thread, so posted scroll starts
	 * run there.
	 */
	private Handler handler = new Handler();
	private byte[] lock_loadUrl = new byte[1];

	public void smoothScrollBy(final int dx, final int dy) {
		// Each animation starts from the previous target and lasts 2000 ms, so repeated calls add
		// up: two calls with dy 50 from 0 aim at 100.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Log.w("localbwebview", mScroller.getFinalX() + "---hhhh-----------=" + dx);
				mScroller.startScroll(mScroller.getFinalX(), mScroller.getFinalY(), dx, dy, 2000);
				invalidate();
			}
		});
	}
	public void newSmoothScroll(final int destX, final int destY) {
		int scrollX = getScrollX();
		int scrollY = getScrollY();
		// Pinning the scroller's target to the real scroll makes the delta relative to where the
		// view is now: scrollX 50 and destX 410 give deltaX 360.
		mScroller.setFinalX(scrollX);
		mScroller.setFinalY(scrollY);
		final int deltaX = destX - scrollX;
		final int deltaY = destY - scrollY;
		handler.post(new Runnable() {

			@Override
			public void run() {
				Log.w("localbwebview", mScroller.getFinalX() + "---hhhh-----------=" + destX);
				mScroller.startScroll(mScroller.getFinalX(), mScroller.getFinalY(), deltaX, deltaY, 2000);
				invalidate();
			}
		});
	}

	@Override
	public void computeScroll() {
		// Each frame reads the scroller's position; while it is running, the view moves there and
		// asks for another frame, and this stops once the animation ends.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}
}
