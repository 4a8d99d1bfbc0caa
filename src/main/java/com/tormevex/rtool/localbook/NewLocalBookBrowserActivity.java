/*
 * Shows a local book one chapter per page in a swipeable sliding layout, where each page is a web
 * view filled with one chapter's content, path and the book's base directory. The static open()
 * loads a file through LocalBookMgr and starts this activity with the book as an intent extra.
 * onCreate then restores the saved chapter, builds the chapter drawer and fills the slider. The
 * slider adapter and the chapter label share curPageIndex, while curHtmlPage holds the chapter
 * picked at start or from the drawer. Screen taps turn pages or toggle the toolbars, and the time
 * between resume and pause adds up in hoverTime.
 */
package com.tormevex.rtool.localbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.view.ActionMode;
import android.text.SpannableString;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.martian.libsliding.SlidingLayout;
import com.martian.libsliding.a.c;
import com.martian.libsliding.a_2;
import com.tormevex.rtool.R;
import com.tormevex.rtool.book.data.BookDataMan;
import com.tormevex.rtool.book.data.BookInfo;
import com.tormevex.rtool.book.data.SystemDataMan;
import com.tormevex.rtool.util.NetworkUtil;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.localbook.data.EPubLocalBook;
import com.tormevex.rtool.localbook.data.LocalBook;
import com.tormevex.rtool.localbook.data.LocalBookChapter;
import com.tormevex.rtool.localbook.data.LocalBookMgr;
import com.tormevex.rtool.localbook.data.OpenBookListener;
import com.tormevex.rtool.localbook.data.OpenBookResult;

import java.util.ArrayList;
import java.util.List;

public class NewLocalBookBrowserActivity extends Activity {

	private static final int NEXT_PAGE = 0;
	private static final int PRE_PAGE = 1;

	private SpannableString msp = null;

	private TextView bannerTitle, chapterInfo, pageInfo;

	private View closeBtn, bottomContainer, titleContainer,yejianmoshi;
	View pageSettings;
	ImageView yejianmoshiicon;
	TextView moshiText;
	LocalBook book;
	LocalBookChapterNavigationAdapter<LocalBookChapter> navigationAdapter;
	String bookbrowser_night_model = "夜间", bookbrowser_day_model = "日间";

	/**
	 * Index of the page the slider shows, which is also a chapter index. The adapter moves it and
	 * refreshPageInfo reads it.
	 */
	private volatile int curPageIndex;
	private LinearLayout mEpubLinearLayout;

	private List<LocalBookChapter> navigationItems = new ArrayList<LocalBookChapter>();// 章节目录

	SlidingLayout mSlidingLayout;

	private Handler handler = new Handler();
	private int scrollWidth = 0;
	private int mTotalPage = 0;
	
	/**
	 * A null path returns at once. Otherwise the book opens asynchronously and the activity starts
	 * only from the listener.
	 */
	public static void open(final String file, final Context context) {
		if (file == null) {
			return;
		}
		LocalBookMgr.getLocalBookMgr().openLocalBook(file,
				new OpenBookListener() {

					@Override
					public void open(OpenBookResult result, LocalBook book) {
						// A failed result stops here only when it carries a message. A failure
						// with no message still goes on to the null-book check and can open the
						// book.
						if (result.getCode() != OpenBookResult.OK) {
							String msg = result.getMsg();
							if (msg != null) {
								ToastUtil.show(msg);
								return;
							}
						}
						if (book == null) {
							ToastUtil.show("不支持此文件");
							return;
						}

						Intent intent = new Intent(context,
								NewLocalBookBrowserActivity.class);
						intent.putExtra("book", book);
						// NEW_TASK is needed when the context is not an Activity, for example an
						// application context.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						// Callers that are activities get a result-carrying launch with request
						// code 0.
						if (context instanceof Activity) {
							((Activity) context).startActivityForResult(intent,
									0);
						} else {
							context.startActivity(intent);
						}
					}
				});
	}

	/**
	 * Keys are page indexes written as decimal strings, and getView parses them back. With
	 * curPageIndex at 3, getCurrent gives "3", getNext "4" and getPrevious "2".
	 */
	class BookBrowserSlidingAdapter extends a_2<String> {

		@Override
		public View getView(View view, String key) {

			// A view handed back by the slider is returned as is. Only a null view causes a new
			// chapter page to be inflated and loaded.
			if (view == null) {
				Log.w("gggggggggg",key+"--------"+Integer.parseInt(key));
				view = NewLocalBookBrowserActivity.this.getView(Integer.parseInt(key));
			}

			return view;
		}

		@Override
		public boolean hasNext() {
			// How many pages follow is left to the book, while going back stops at index 0.
			return book.hasNext(curPageIndex);
		}

		@Override
		protected void computeNext() {
			curPageIndex = curPageIndex + 1;
		}

		@Override
		protected void computePrevious() {
			curPageIndex = curPageIndex - 1;
		}

		@Override
		public String getNext() {
			return "" + (curPageIndex + 1);
		}

		@Override
		public boolean hasPrevious() {
			return curPageIndex > 0;
		}

		@Override
		public String getPrevious() {
			return "" + (curPageIndex - 1);
		}

		@Override
		public String getCurrent() {
			return "" + curPageIndex;
		}
	}

	/**
	 * Inflates a fresh web view item and loads the chapter at index. Relative resources resolve
	 * against the book's base directory and the chapter's own path.
	 */
	private View getView(int index) {
		View childView = getLayoutInflater().inflate(R.layout.newlocalbook_webview_item, null);
		NewLocalBookWebView epubView = (NewLocalBookWebView) childView.findViewById(R.id.webview);
		epubView.setAct(NewLocalBookBrowserActivity.this);

		initWebView(epubView, curHtmlPage);
		String path = book.chaptorPathByIndex(index);
		String content = book.chaptorContentByIndex(index);
		Log.w("getView", index + "------------" + content);
		epubView.loadBookData(content, book.baseDir(), path);

		return childView;
	}

	int curHtmlPage = 0;
	long startTime = 0;
	long finishLoadInterval = 0;
	long activeTime = 0;
	long hoverTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startTime = System.currentTimeMillis();
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.newlocalbookbrowser);

		titleContainer = findViewById(R.id.titleContainer);
		bottomContainer = findViewById(R.id.bottomContainer);
		bannerTitle = (TextView) findViewById(R.id.bannerTitle);

		yejianmoshi = findViewById(R.id.yejianmoshi);
		yejianmoshiicon = (ImageView) findViewById(R.id.yejianmoshiicon);
		moshiText = (TextView) findViewById(R.id.moshiText);
		yejianmoshi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SystemDataMan.getSystemDataMan().getDayNight() == 0) {
					SystemDataMan.getSystemDataMan().setDayNight(1);
					yejianmoshiicon.setImageResource(R.drawable.yejian);
					moshiText.setText(bookbrowser_night_model);
				} else {
					SystemDataMan.getSystemDataMan().setDayNight(0);
					yejianmoshiicon.setImageResource(R.drawable.rijian);
					moshiText.setText(bookbrowser_day_model);
				}
				// The activity closes and reLoad opens the same file again as a new instance, so
				// the new day/night value applies from the start.
				finish();
				reLoad();
			}
		});

		// The book must be read before getHistoryViewPage, which needs its id.
		book = (LocalBook) getIntent().getSerializableExtra("book");

		// The chapter saved for this book, or 0 when no book info is stored.
		curHtmlPage = getHistoryViewPage();
		closeBtn = findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		pageSettings = findViewById(R.id.pageSettings);

		findViewById(R.id.pageBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideToolbar();
				if (pageSettings.getVisibility() == View.VISIBLE) {
					pageSettings.setVisibility(View.GONE);
				} else {
					pageSettings.setVisibility(View.VISIBLE);
					selectBookItem(curHtmlPage);// 选择目录
				}

			}
		});

		enableCookies();

		if (!NetworkUtil.isNetworkAvailable(this)) {
			ToastUtil.show("网络连接失败");
		}

		mSlidingLayout = (SlidingLayout) findViewById(R.id.sliding_container);

		mSlidingLayout.setOnTapListener(new SlidingLayout.b() {

			@Override
			public void onSingleTap(MotionEvent ev) {

				int width = getResources().getDisplayMetrics().widthPixels;
				int tapX = (int) ev.getX();
				// Taps in the right third call a(); taps in the left third call b(). Page info is
				// refreshed after either. Taps in the middle third toggle the toolbars.
				if (tapX > width * 2 / 3) {
					mSlidingLayout.a();
					refreshPageInfo();
				} else if (tapX < width / 3) {
					mSlidingLayout.b();
					refreshPageInfo();
				} else {
					toggleToolbar();
				}
			}
		});

		// The drawer must exist before refreshDrawerData and initAndRefreshData, since both notify
		// navigationAdapter.
		initChaptertDrawer();
		refreshDrawerData();
		initAndRefreshData();
	}

	private void switchSlidingMode() {
		// A new adapter each time makes the slider restart from the current curPageIndex.
		mSlidingLayout.setAdapter(new BookBrowserSlidingAdapter());
		mSlidingLayout.setSlider(new c());
	}

	private int getHistoryViewPage() {
		BookInfo bookInfo = BookDataMan.getBookDataMan().getlocalBookInfo(book.id());
		int lastPos = 0;
		if (bookInfo != null) {
			lastPos = bookInfo.getLastPos();
		}
		return lastPos;
	}

	/**
	 * Reopens through open() with this activity as the context, so the new instance is launched
	 * for a result.
	 */
	final void reLoad() {
		open(book.getLocalPath(), this);
	}

	private void initWebView(final NewLocalBookWebView epubView, final int i) {

		epubView.setBackgroundColor(Color.TRANSPARENT);
		epubView.setSuccessListener(new NewLocalBookWebView.SuccessListener() {
			@Override
			public void success() {
			}

			@Override
			public void initOffset(int offset) {

			}

		});

	}

	public void onActionModeStarted(ActionMode mode) {
		System.out.println("----------onActionModeStarted----------");
	}

	public void onActionModeFinished(ActionMode mode) {
		System.out.println("----------onActionModeStarted----------");
	}

	private void initAndRefreshData() {
		bannerTitle.setText(book.getTitle());
		// Chapter count of the book, kept in htmlSize.
		htmlSize = book.getChapters().size();
		// The labels are looked up here rather than in onCreate, so refreshPageInfo below must run
		// after these assignments.
		pageInfo = (TextView) findViewById(R.id.pageInfo);
		chapterInfo = (TextView) findViewById(R.id.chapterInfo);

		String content = book.chaptorContentByIndex(curHtmlPage);
		String path = book.chaptorPathByIndex(curHtmlPage);
		// The sliding pages start again at the chapter to show.
		curPageIndex = curHtmlPage;
		switchSlidingMode();
		
		// While the stored value is 0, the button shows the yejian icon and the night label.
		// Otherwise it shows rijian and the day label.
		if (SystemDataMan.getSystemDataMan().getDayNight() == 0) {
			yejianmoshiicon.setImageResource(R.drawable.yejian);
			moshiText.setText(bookbrowser_night_model);
		} else {
			yejianmoshiicon.setImageResource(R.drawable.rijian);
			moshiText.setText(bookbrowser_day_model);
		}

		refreshPageInfo();
		selectBookItem(book.chapterByIndex(curHtmlPage));

		
	}

	private int htmlSize = 0;

	private void fixPreload() {
		if (book instanceof EPubLocalBook) {
			EPubLocalBook epub = (EPubLocalBook) book;
			int prev = epub.getPrevChapterIndex(curHtmlPage);
			int next = epub.getNextChapterIndex(curHtmlPage);
			if (next != -1) {

			}
		}

	}

	/**
	 * Each page turn from a tap also closes the toolbars and the page settings panel.
	 */
	void refreshPageInfo() {
		String chapterString = book.getChapterInfo(curPageIndex);
		chapterInfo.setText(chapterString);

		hideToolbar();
	}

	// ----------------目录导航----------------

	private ListView navigationList;// 章节目录

	/**
	 * 获取首部 视图
	 */
	public View getHeadView() {
		// 自定义头部视图
		return LayoutInflater.from(this).inflate(
				R.layout.book_chapter_header, navigationList, false);
	}

	/*
	 * 初始化章节目录
	 */
	private void initChaptertDrawer() {
		navigationList = (ListView) findViewById(R.id.navigationList);
		// The header takes list position 0, which is why the item listener subtracts 1. For
		// example, the first chapter row has position 1 and index 0.
		navigationList.addHeaderView(getHeadView());// 添加头

		navigationAdapter = new LocalBookChapterNavigationAdapter<LocalBookChapter>(
				this, navigationItems);
		navigationList.setAdapter(navigationAdapter);
		navigationList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object object = navigationAdapter.getItem(position - 1);
				if (object == null)
					return;

				Log.w("---------select", "----p:" + (position - 1) + "==");
				// Saves the chosen chapter as the book's position before jumping, so
				// getHistoryViewPage returns it next time.
				BookDataMan.getBookDataMan().markBookPosition(String.valueOf(book.id()),position - 1,
						0.0, 0);
				jumpToChapter(position - 1);
			}
		});
	}

	/**
	 * 跳转到某一章节
	 * 
	 * @param index
	 */
	public void jumpToChapter(int index) {
		// Rebuilding through initAndRefreshData resets curPageIndex and the slider to this
		// chapter.
		curHtmlPage = index;
		pageSettings.setVisibility(View.GONE);// 隐藏目录
		initAndRefreshData();
	}

	/**
	 * 选择目录某一章节
	 * 
	 * @param chapter
	 */
	public void selectBookItem(LocalBookChapter chapter) {

		// A null chapter leaves the current selection untouched. Matching uses equals, so each
		// equal item is marked.
		if (chapter != null) {
			for (LocalBookChapter item : navigationItems) {
				if (item.equals(chapter)) {
					item.setSelected(true);
				} else {
					item.setSelected(false);
				}
			}
			navigationAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * An index outside the list clears every selection.
	 */
	public void selectBookItem(int index) {
		for (int i = 0; i < navigationItems.size(); i++) {
			if (i == index) {
				navigationItems.get(i).setSelected(true);
			} else {
				navigationItems.get(i).setSelected(false);
			}
		}
		navigationAdapter.notifyDataSetChanged();
	}

	public void refreshDrawerData() {
		// Replaces the list contents in place, because the adapter was built over this same list
		// object.
		navigationItems.clear();
		navigationItems.addAll(book.getChapters());
		navigationAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// Undoes the fullscreen flag added in onCreate.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back hides the visible toolbars instead of reaching the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& titleContainer.getVisibility() == View.VISIBLE) {
			toggleToolbar();
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	final void toggleToolbar() {
		if (titleContainer.getVisibility() == View.GONE)
			showToolbar();
		else
			hideToolbar();
	}

	final void hideToolbar() {
		titleContainer.setVisibility(View.GONE);
		bottomContainer.setVisibility(View.GONE);
		pageSettings.setVisibility(View.GONE);
	}

	private void showToolbar() {
		titleContainer.setVisibility(View.VISIBLE);
		bottomContainer.setVisibility(View.VISIBLE);
	}

	/** 激活系统Cookies功能 **/
	private void enableCookies() {
		// Sync starts here and again in onResume, and onPause stops it.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
		adjustHoverTime();

	}

	/**
	 * Adds the time since the last start to hoverTime. For example, resumed at 1000 ms and paused
	 * at 6000 ms adds 5000 ms.
	 */
	private void adjustHoverTime() {
		long curTime = System.currentTimeMillis();
		long delta = curTime - startTime;
		startTime = curTime;
		hoverTime += delta;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarting the clock here keeps paused time out of hoverTime.
		startTime = System.currentTimeMillis();
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void finish() {
		super.finish();
	}

}
