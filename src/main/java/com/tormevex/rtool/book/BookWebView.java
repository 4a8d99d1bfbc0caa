/*
 * Shows one book chapter's HTML in a WebView laid out as CSS columns, and moves through it with a
 * Scroller-driven animation. loadBookData injects viewport meta tags and the column CSS from
 * EpubJavaScript into the chapter markup, installs the "Android" bridge and the clients, then
 * loads the page. When the page finishes, onPageFinished runs script that reports the document's
 * scroll width and completion back through the bridge; this sets totalPage and isLoadComplete and
 * asks the activity to refresh its page info. The smoothScroll methods post Scroller animations
 * that computeScroll replays frame by frame, and setAct must be called before loading because page
 * sizing and the completion callback use the activity.
 */
package com.tormevex.rtool.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Scroller;

import com.tormevex.rtool.book.data.SystemDataMan;

public class BookWebView extends WebView {
	private GestureDetector mGestureDetector;
	/**
     * 页面刷新完成
     */
	public static interface SuccessListener{
		public void success();
	}
	
	//向左
	public static final int MOVE_TO_LEFT = 0;
	//向右
	public static final int MOVE_TO_RIGHT = 1;
	//无移动
	public static final int MOVE_NO_RESULT = 4;
	//无移动状态
    static final int MODE_NONE = 0;
    //移动状态
    static final int MODE_MOVE = 1;
    /**
     * Holds the running scroll animation. Its final position, not the view's current scroll, is
     * the base for relative scrolls, so a call made mid-animation adds onto where the last one
     * will end.
     */
    Scroller mScroller;
	private SuccessListener successListener;
	BookBrowserActivity activity;
	private String epubHtmlFileUrl = "";
	private String basedir = "";
	private int scrollWidth = 0;
	/**
	 * Page count from the last scroll width the page reported; it stays 0 until the page calls
	 * back.
	 */
	private int totalPage = 0;
	private float anchorPosition = 0;
	/**
	 * Set to true from the bridge only after the loaded page's finishing script has run; nothing
	 * in this class sets it back to false.
	 */
	private boolean isLoadComplete = false;
	private int curPosition = 0;
	/**
	 * Created on the thread that builds the view, so posted scroll starts run on that thread's
	 * looper.
	 */
	private Handler handler = new Handler();
	private byte[] loadUrlLock = new byte[1];
	private int mDirection = MOVE_NO_RESULT;
    private int mMode = MODE_NONE;
    private int startX = 0;
    private int distance = 0;
    private int scrollFinalX = 0;
	public BookWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public BookWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	public BookWebView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		//添加点击事件
		mGestureDetector = new GestureDetector(context, new CustomGestureListener());
		
	}

	public void setSuccessListener(SuccessListener successListener) {
		this.successListener = successListener;
	}
	
	public void setAct(BookBrowserActivity act){
		this.activity = act;
	}
	
	class JavaScriptInterface {
		private JavaScriptInterface() {
		}

		@JavascriptInterface
        public void setScrollWidthInterface(int scrollWidth) {
            // Bridge methods are called on a WebView background thread, not the UI thread.
            BookWebView.this.scrollWidth = scrollWidth;
			// The page count rounds up against the screen width in dip: a reported width of 1000
			// on a 360 dip screen gives 2.78, so 3 pages.
			double d = (double) scrollWidth / UIHelper.getScreenWidthDip(activity);
			BookWebView.this.totalPage = (int)Math.ceil(d);
        }
        
        @JavascriptInterface
        public void setCompleteInterface() {
        	isLoadComplete = true;
            // Posted to the view's thread so that refreshPageInfo runs there and not on the bridge
            // thread.
            BookWebView.this.post(new Runnable() {
	            public void run() {
	            	activity.refreshPageInfo();
	            }
            });
        }
    }
	
	/**
	 * Runs script in the current page by loading a javascript: URL. Nothing the script computes is
	 * returned here; results come back only through the bridge.
	 */
	public void execJavaScript(String javascript) {
        super.loadUrl("javascript:" + javascript);
    }
	
	public void smoothScrollBy(final int dx,final int dy){
		int scrollWidth = UIHelper.getScreenWidth(getContext());
		// A move of more than a screen plus 100 px jumps at once. On a 1080 px screen, dx 1181
		// takes 0 ms while dx 1080 animates for 500 ms.
		int time = 500;
		if (Math.abs(dx) > scrollWidth + 100){
			time = 0;
		}
		final int fTime = time;
		// The start is posted so it runs on the handler's thread. It begins at the scroller's
		// final point, which chains it after any scroll already in flight.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				mScroller.startScroll(mScroller.getFinalX(), mScroller.getFinalY(), dx, dy, fTime);
				invalidate();
			}
		});
	}
	
	/**
	 * startX 开始滚动的位置，dx 需要翻动的距离 
	 * @param startX
	 * @param dx
	 * @param dy
	 */
	public void smoothScrollByNew(final int startX,final int dx,final int dy){
		int scrollWidth = UIHelper.getScreenWidth(getContext());
		int time = 500;
		if (Math.abs(dx) > scrollWidth + 100){
			time = 0;
		}
		final int fTime = time;
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Same timing rule as smoothScrollBy, but the animation starts at the given x
				// instead of at the scroller's last target.
				mScroller.startScroll(startX, mScroller.getFinalY(), dx, dy, fTime);
				invalidate();
			}
		});
	}
	
	public void smoothScrollTo(int fx,int fy){
		// Turns an absolute target into a delta from where the scroller will end, so
		// smoothScrollTo(720, 0) after a scroll ending at 360 moves by 360.
		int dx = fx - mScroller.getFinalX();
		int dy = fy - mScroller.getFinalY();   //得到偏移量
		smoothScrollBy(dx, dy);//提供接口调用
	}
	
	public void smoothScrollToNew(int startX,int dx, int dy){
		smoothScrollByNew(startX, dx, dy);//提供接口调用
	}
	
	@Override
	public void computeScroll() {
    	// While an animation runs, apply its current point and request another frame. Once
    	// computeScrollOffset reports it finished, the view keeps its last position.
    	if (mScroller.computeScrollOffset()){
    		scrollTo(mScroller.getCurrX(),mScroller.getCurrY());
    		postInvalidate();
    	}
		super.computeScroll();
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
	
	public void setCurWebViewPosition(int curPosition) {
		this.curPosition = curPosition;
	}
	
	class CustomGestureListener implements GestureDetector.OnGestureListener{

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
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Turns finger movement into roughly half as much vertical scroll, less a small bias:
			// distanceY 10 gives (10 - 0.5) / 2 = 4.75, truncated to 4.
			smoothScrollBy(0, (int) ((distanceY - 0.5 )/ 2));
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;

		}
		
	}	
	

	public void loadBookData(String data){
		String css = EpubJavaScript.getWebCss(UIHelper.getScreenWidthDip(activity),UIHelper.getScreenHeightDip(activity),20,activity);
		
		// The base URL is the chapter URL up to and including its last slash, so a/b/c.html gives
		// a/b/ and relative images and styles resolve beside the chapter.
		basedir = epubHtmlFileUrl.substring(0, epubHtmlFileUrl.lastIndexOf("/") + 1);
		String htmlContent = data;
		
		try {
			// There are three cases. With a </head>, the meta tags and column CSS go just before
			// it. With only a <body, the text before it becomes a new head that also gets the
			// loadFont rule. With neither, the whole string is wrapped in a new head and body.
			int headIndex = htmlContent.indexOf("</head>");
			if (headIndex != -1) {
				String headBody = htmlContent.substring(0, headIndex)
						+ "\n"
						+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n"
						+ "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; minimum-scale=1.0; maximum-scale=1.0\"/>\n"
						+ "<style type='text/css'> \n<!--\n" + css
						+ "\n-->\n </style>\n";
				String foot = htmlContent.substring(headIndex,
						htmlContent.length());
				htmlContent = headBody + foot;
			} else {
				int bodyIndex = htmlContent.indexOf("<body");
				if (bodyIndex != -1) {
					String headBody = "<head>"
							+ htmlContent.substring(0, bodyIndex)
							+ "\n"
							+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n"
							+ "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; minimum-scale=1.0; maximum-scale=1.0\"/>\n"
							+ "<style type='text/css'> \n<!--\n" + css + "\n"
							+ loadFont() + "\n-->\n </style>\n" + "</head>\n";
					String foot = htmlContent.substring(bodyIndex,
							htmlContent.length());
					htmlContent = headBody + foot;
				} else {
					htmlContent = "<head>\n"
							+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n"
							+ "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; minimum-scale=1.0; maximum-scale=1.0\"/>\n"
							+ "<style type='text/css'> \n<!--\n" + css + "\n"
							+ loadFont() + "\n-->\n </style>\n" + "</head>\n"
							+ "<body>" + htmlContent + "</body>";
				}
			}

			// Registers the "Android" bridge and the clients before the load, so the page sees
			// the bridge. Without them totalPage and isLoadComplete are never set.
			setEpubProperties();
			this.loadDataWithBaseURL(basedir, htmlContent, "text/html", "UTF-8", null);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the body rule from the stored font size and the day/night setting: 0 picks the light
	 * background and any other value picks the dark one.
	 */
	public String loadFont(){
		String[] fontsize = SystemDataMan.getSystemDataMan().getBookFontSizeStr();
		String bg = "";
		if (SystemDataMan.getSystemDataMan().getDayNight() == 0){
			bg = "background-color:#F0EBE5;";
		}else{
			bg = "background-color:#2b2b2b;";
		}
		String font = "font-size:" + fontsize[0] + ";";
		return "body {line-height:36px;"+ bg +font+"}\n";
	}
	
	private void setEpubProperties() {
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		this.getSettings().setJavaScriptEnabled(true);
		this.addJavascriptInterface(new JavaScriptInterface(),"Android");
		this.setWebChromeClient(new EpubWebChromeClient());
		this.setWebViewClient(new EpubWebviewClient());
	}
	
	
	public class EpubWebviewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String src) {
			// Returning true for every non-null URL stops the WebView from following links itself,
			// so tapping a link leaves the chapter in place.
			return src != null;
		}
		
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// The script measures the laid-out document width, resets to the first column and
			// signals completion. The colour scripts after it repaint the body for day (0) or
			// night mode over the page's own colours.
			execJavaScript(" var scrollWidth = document.documentElement.scrollWidth; Android.setScrollWidthInterface(scrollWidth); window.scrollTo(0,0); Android.setCompleteInterface();");
			if (SystemDataMan.getSystemDataMan().getDayNight() == 0){
				view.loadUrl("javascript:document.body.style.backgroundColor=\"#F0EBE5\"; void 0");
				view.loadUrl("javascript:document.body.style.color=\"#57422b\"; void 0");
			}else{
				view.loadUrl("javascript:document.body.style.backgroundColor=\"#2b2b2b\"; void 0");
				view.loadUrl("javascript:document.body.style.color=\"#8f969b\"; void 0");
			}
			// success is called from onPageFinished itself. totalPage and isLoadComplete are
			// updated separately, when the queued script calls the bridge.
			if(successListener != null){
				successListener.success();
			}
		}
	}
	
	public class EpubWebChromeClient extends WebChromeClient {
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onConsoleMessage(String message, int lineNumber,
				String sourceID) {
			super.onConsoleMessage(message, lineNumber, sourceID);
			// Page console messages are also printed to standard output.
			System.out.println(message);
		}
	}


	public boolean isScrollFinish() {
		// True when no scroll animation is running, including before any scroll has started.
		return mScroller.isFinished();
	}
}
