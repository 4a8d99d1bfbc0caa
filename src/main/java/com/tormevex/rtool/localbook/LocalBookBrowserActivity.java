/*
 * Shows a locally stored book chapter by chapter in paging web views, with a title and bottom
 * toolbar, a side drawer listing chapters and bookmarks, day/night colours and a font-size popup.
 * Three LocalBookWebView instances rotate as the current, previous and next chapter: the current
 * one is visible while its neighbours are preloaded, and changePage swaps the references when a
 * page turn crosses a chapter boundary. The reading position is kept in curHtmlPage (chapter
 * index), curPage (page within the chapter) and mCurX (horizontal scroll offset, curPage times the
 * screen width), and each page turn stores it through BookDataMan. Taps on the outer thirds of the
 * screen turn pages, and the middle third toggles the toolbars. Changing the font size stores the
 * setting and starts a fresh instance on the same file.
 */
package com.tormevex.rtool.localbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tormevex.rtool.R;
import com.tormevex.rtool.book.UIHelper;
import com.tormevex.rtool.book.data.BookDataMan;
import com.tormevex.rtool.book.data.BookInfo;
import com.tormevex.rtool.book.data.BookMark;
import com.tormevex.rtool.book.data.SystemDataMan;
import com.tormevex.rtool.localbook.data.EPubLocalBook;
import com.tormevex.rtool.localbook.data.LocalBook;
import com.tormevex.rtool.localbook.data.LocalBookChapter;
import com.tormevex.rtool.localbook.data.LocalBookMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalBookBrowserActivity extends Activity {

    /**
     * Passes the path to LocalBookMgr and, once its listener receives a non-null book, starts this
     * activity with the book as the serializable "book" extra that onCreate reads back. A null
     * path or a null book starts nothing.
     */
    public static void open(String path, Context act) {
        if (path != null) {
            LocalBookMgr.getLocalBookMgr().openLocalBook(path, new LocalBookMgr.OpenBookListener() {
                @Override
                public void open(final LocalBook book) {
                    if (book == null) {
                        return;
                    }
                    Intent intent = new Intent(act, LocalBookBrowserActivity.class);
                    intent.putExtra("book", book);
                    act.startActivity(intent);
                }
            });
        }
    }

    /**
     * Closes the screen; the View parameter gives it the signature of a click handler.
     */
    public void loginBack(View v) {
        finish();
    }

    private SpannableString msp = null;
    /**
     * Time of the last page turn; touchFling ignores taps that come within 150 ms of it.
     */
    private long lastPageFlingTime = 0;


    /**
     * Reset in onCreate and onResume; on each pause adjustHoverTime adds the time elapsed since
     * then to hoverTime.
     */
    long startTime = 0;
    long finishLoadInterval = 0;
    long activeTime = 0;
    /**
     * Total time in milliseconds the screen has spent between resume and pause.
     */
    long hoverTime = 0;

    /**
     * Time of the last DOWN or UP on a page view. An UP within 500 ms of it counts as a tap. It is
     * boxed, so the comparison with 0 unboxes it.
     */
    private Long lastTouchTime = 0L;
    private View titleContainer;
    View bottomContainer;
    private TextView bannerTitle;
    private View pageBtn;
    private View webviewContainer;
    private View yejianmoshi;
    ImageView yejianmoshiicon;
    TextView moshiText;
    /**
     * Set during a move when the horizontal speed exceeds minVelocity, and cleared on DOWN and UP.
     */
    private boolean isToucheMove = false;
    private GestureDetector gd;
    private float touchY;
    private LinearLayout mEpubLinearLayout;
    private AnimationDrawable readAnimation;
    private AnimationDrawable readUKAnimation;
    private RadioGroup wordSizeGroup;

    /**
     * The button offers the opposite mode, so day mode shows the night label and night mode shows
     * the day label.
     */
    String bookbrowser_night_model = "夜间";
    String bookbrowser_day_model = "日间";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Seeds the foreground timer that adjustHoverTime reads on the first pause.
        startTime = System.currentTimeMillis();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.localbookbrowser);
        titleContainer = findViewById(R.id.titleContainer);
        bottomContainer = findViewById(R.id.bottomContainer);
        bannerTitle = (TextView) findViewById(R.id.bannerTitle);
        pageBtn = findViewById(R.id.pageBtn);
        webviewContainer = findViewById(R.id.webviewContainer);
        yejianmoshi = findViewById(R.id.yejianmoshi);// 夜间模式
        yejianmoshiicon = (ImageView) findViewById(R.id.yejianmoshiicon);
        moshiText = (TextView) findViewById(R.id.moshiText);
        // Flips the stored setting: 0 becomes 1, and any other value becomes 0. The colours are
        // then repainted at once.
        yejianmoshi.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SystemDataMan.getSystemDataMan().getDayNight() == 0) {
                    SystemDataMan.getSystemDataMan().setDayNight(1);
                } else {
                    SystemDataMan.getSystemDataMan().setDayNight(0);
                }
                refreshDayOrNight();
            }
        });
        // 改变字体大小
        initwordSizePopWindow();
        wordSizeBtn = findViewById(R.id.wordSizeBtn);
        wordSizeBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup is created at full-screen size, so showing it at offset 0,0 covers the
                // whole screen.
                showWordSizeWindow(titleContainer, 0, 0, 0);

            }
        });


        // The book must be read before getHistoryViewPage, which looks up its stored position by
        // book.id().
        this.book = (LocalBook) getIntent().getSerializableExtra("book");
        // Starts at the last stored chapter, or at chapter 0 when BookDataMan holds no record for
        // this book.
        curHtmlPage = getHistoryViewPage();

        closeBtn = findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addBookMarkBtn = (ImageView) findViewById(R.id.addBookMarkBtn);
        addBookMarkBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                BookDataMan bookDataMan = BookDataMan.getBookDataMan();
                // A bookmark is keyed by book id, chapter index and page. The double curPage is
                // truncated to int, so the same key is used for the check, the delete and the add.
                if (bookDataMan.containBookMarks(book.id(), curHtmlPage, (int) curPage)) {
                    bookDataMan.deleteBookMark(book.id(), curHtmlPage, (int) curPage);
                    addBookMarkBtn.setImageResource(R.drawable.save2);
                } else {
                    // The label is the trimmed chapter title followed by the one-based page: a
                    // title of " Intro " with curPage 2.0 gives "Intro 第3页". A null title becomes
                    // "null". A result of -1 leaves the icon unchanged.
                    int pos = bookDataMan.addBookMarks(book.id(), String.valueOf(book.chapterTitle(curHtmlPage)).trim() + " 第" + ((int) curPage + 1) + "页", curHtmlPage, (int) curPage, mCurX);
                    if (pos != -1) {
                        addBookMarkBtn.setImageResource(R.drawable.savebig);
                    }
                }
                // Reloads the drawer's bookmark list so it shows the add or the delete just made.
                loadBookMarks();
            }
        });

        // Does the same as toggleToolbar, keyed on the title bar's visibility.
        findViewById(R.id.pageBtn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (titleContainer.getVisibility() == View.GONE) {
                    showToolbar();
                } else {
                    hideToolbar();
                }
            }
        });

        // Order matters. initChaptertDrawer creates the adapters and headTitleRL that
        // refreshDrawerData, initAndRefreshData and refreshDayOrNight use. initwordSizePopWindow,
        // called above, creates the toggles that refreshChangeSize checks. initLeftDrawLayout sets
        // pageSettings, mulu and shuqian, which refreshDayOrNight paints, so it must run before
        // the final call.
        enableCookies();
        initChaptertDrawer();
        refreshDrawerData();
        initAndRefreshData();
        refreshChangeSize();


        initLeftDrawLayout();


        refreshDayOrNight();//按设置切换日间夜间模式

    }

    /**
     * A day/night value of 0 means day mode. The button then offers the opposite mode, so it shows
     * the night icon and label. The drawer and title dividers take the list divider colour by day
     * and the dark colour by night.
     */
    private void refreshDayOrNight() {
        // The dividers are looked up on every call rather than cached in fields.
        View divider_drawLayout = findViewById(R.id.divider_drawLayout);
        View divider_titleContainer = findViewById(R.id.divider_titleContainer);
        if (SystemDataMan.getSystemDataMan().getDayNight() == 0) {
            yejianmoshiicon.setImageResource(R.drawable.yejian);
            moshiText.setText(bookbrowser_night_model);
            titleContainer.setBackgroundColor(0xffffffff);
            bottomContainer.setBackgroundColor(0xffffffff);
            webviewContainer.setBackgroundColor(0xfff0ebe5);
            pageSettings.setBackgroundColor(0xffffffff);
            // headTitleRL refers to the header from the last getHeadView call, which is the
            // bookmark list header. The chapter list header keeps the colour chosen when it was
            // inflated.
            headTitleRL.setBackgroundColor(0xffffffff);
            divider_drawLayout.setBackgroundResource(R.color.common_list_divider);
            divider_titleContainer.setBackgroundResource(R.color.common_list_divider);
            // The chapters label gets the same colour in both modes; only the bookmarks label
            // differs.
            mulu.setTextColor(Color.parseColor("#ff757a"));
            shuqian.setTextColor(Color.parseColor("#ff333333"));
        } else {
            yejianmoshiicon.setImageResource(R.drawable.rijian);
            moshiText.setText(bookbrowser_day_model);
            titleContainer.setBackgroundColor(0xff2b2b2b);
            bottomContainer.setBackgroundColor(0xff2b2b2b);
            webviewContainer.setBackgroundColor(0xff2b2b2b);

            pageSettings.setBackgroundColor(0xff2b2b2b);
            headTitleRL.setBackgroundColor(0xff2b2b2b);
            divider_drawLayout.setBackgroundColor(0xff2b2b2b);
            divider_titleContainer.setBackgroundColor(0xff2b2b2b);
            mulu.setTextColor(Color.parseColor("#ff757a"));
            shuqian.setTextColor(Color.parseColor("#4d4d4d"));
        }
    }

    DrawerLayout drawer_layout;
    private RelativeLayout pageSettings;
    TextView mulu;
    TextView shuqian;

    /**
     * Wires the two drawer tab labels so that each shows its own list and hides the other, and
     * tracks whether the drawer is fully open.
     */
    private void initLeftDrawLayout() {
        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // 设置侧边栏
        pageSettings = (RelativeLayout) findViewById(R.id.pageSettings);

        mulu = (TextView) findViewById(R.id.mulu);
        shuqian = (TextView) findViewById(R.id.shuqian);

        mulu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // These tab colours stay until the next refreshDayOrNight call, which sets its own
                // colours for both labels.
                mulu.setTextColor(Color.BLUE);
                shuqian.setTextColor(Color.BLACK);

                bookMarksList.setVisibility(View.GONE);
                navigationList.setVisibility(View.VISIBLE);
            }
        });

        shuqian.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mulu.setTextColor(Color.BLACK);
                shuqian.setTextColor(Color.BLUE);

                bookMarksList.setVisibility(View.VISIBLE);
                navigationList.setVisibility(View.GONE);

            }
        });

        // Marks the chapters tab as the starting one. onCreate calls refreshDayOrNight afterwards,
        // which replaces this colour.
        mulu.setTextColor(Color.BLUE);
        drawer_layout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

                // isDrawLayout turns true only at exactly full open (offset 1) and false only at
                // full close (offset 0). Offsets in between leave it unchanged.
                if (drawerView == pageSettings) {
                    if (slideOffset == 1) {
                        isDrawLayout = true;
                    }
                    if (slideOffset == 0) {
                        isDrawLayout = false;
                    }
                }
            }
        });
    }

    /**
     * 获取最后阅读位置
     */
    private int getHistoryViewPage() {
        // book must already be set. The stored last position is used as the starting chapter
        // index.
        BookInfo bookInfo = BookDataMan.getBookDataMan().getlocalBookInfo(book.id());
        if (bookInfo != null) {
            return bookInfo.getLastPos();
        } else {
            return 0;
        }

    }

    NewsPopupWindow wordSizePopupWindow;
    private ToggleButton TB_little;
    private ToggleButton TB_meduim;
    private ToggleButton TB_big;
    private ToggleButton TB_bigger;
    // 字体改变
    View wordSizeBtn;

    /**
     * Shows the popup at the given offsets with no gravity. The focus and outside-touch flags are
     * set after showing, and update is called afterwards.
     */
    public void showWordSizeWindow(View parent, int x, int y, int extra) {
        wordSizePopupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
        wordSizePopupWindow.setFocusable(true);
        wordSizePopupWindow.setOutsideTouchable(true);
        wordSizePopupWindow.update();
    }

    /**
     * 改变字体大小
     */
    private void initwordSizePopWindow() {
        // The popup fills the screen with a transparent background. A tap on the root view,
        // outside the size buttons, dismisses it.
        View popView = LayoutInflater.from(this).inflate(R.layout.word_size_pop, null);
        wordSizePopupWindow = new NewsPopupWindow(popView,
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        ColorDrawable dw = new ColorDrawable(0x00000000);// 会影响PopupWindow后面的背景颜色
        wordSizePopupWindow.setBackgroundDrawable(dw);
        popView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                wordSizePopupWindow.dismiss();
            }
        });

        TB_little = (ToggleButton) popView.findViewById(R.id.TB_little);
        TB_little.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button stores a size from 0 to 3, and changeFontSize then restarts the
                // reader. refreshChangeSize still runs on this instance, which is already
                // finishing.
                changeFontSize(0);
                refreshChangeSize();
            }
        });

        TB_meduim = (ToggleButton) popView.findViewById(R.id.TB_meduim);
        TB_meduim.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFontSize(1);
                refreshChangeSize();
            }
        });

        TB_big = (ToggleButton) popView.findViewById(R.id.TB_big);
        TB_big.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFontSize(2);
                refreshChangeSize();
            }
        });

        TB_bigger = (ToggleButton) popView.findViewById(R.id.TB_bigger);
        TB_bigger.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFontSize(3);
                refreshChangeSize();
            }
        });

    }

    // 更改字体之后更改按钮状态
    private void refreshChangeSize() {
        // Only the toggle that matches the stored size is changed; the other three keep their
        // state. Values outside 0 to 3 fall back to medium, so a stored 5 checks TB_meduim.
        int size = SystemDataMan.getSystemDataMan().getBookFontSize();

        switch (size) {
            case 0:
                TB_little.setChecked(true);
                TB_little.setTextColor(Color.parseColor("#333333"));
                break;
            case 1:
                TB_meduim.setChecked(true);
                TB_meduim.setTextColor(Color.parseColor("#333333"));
                break;
            case 2:
                TB_big.setChecked(true);
                TB_big.setTextColor(Color.parseColor("#999999"));
                break;
            case 3:
                TB_bigger.setChecked(true);
                TB_bigger.setTextColor(Color.parseColor("#999999"));
                break;
            default:
                TB_meduim.setChecked(true);
                TB_meduim.setTextColor(Color.parseColor("#333333"));
                break;
        }
    }

    /**
     * Starts a new instance on the same file, then finishes this one. finish also fires
     * finishListener.
     */
    final void reLoad() {
        LocalBookBrowserActivity.open(book.getLocalPath(), this);
        finish();
    }

    final void changeFontSize(int fontSize) {
        // The size is stored before reLoad, so it is already in place when the new instance
        // starts.
        SystemDataMan.getSystemDataMan().setBookFontSize(fontSize);
        reLoad();
    }

    private void initWebView(LocalBookWebView v) {
        int width = UIHelper.getScreenWidth(this);
        int left = width / 3;

        v.setBackgroundColor(Color.TRANSPARENT);
        // Every event returns false, except actions other than DOWN, MOVE and UP, which return
        // true and are consumed. Returning false leaves scrolling and other touch handling to the
        // web view itself.
        v.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Seeds the timer on the first event ever seen, so the first UP has a start to
                // measure from.
                if (lastTouchTime == 0) {
                    lastTouchTime = System.currentTimeMillis();
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchY = event.getY();
                        addVelocityTrackerEvent(event);
                        isToucheMove = false;
                        lastTouchTime = System.currentTimeMillis();
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        // Speed comes from the events tracked so far in this gesture, in pixels
                        // per second. With minVelocity at 0, any nonzero speed marks a move.
                        int vel = getTouchVelocityX();
                        if (Math.abs(vel) > minVelocity) {
                            isToucheMove = true;
                        }

                        Log.w("onTouch", "" + event.getX());

                        addVelocityTrackerEvent(event);
                        return false;
                    case MotionEvent.ACTION_UP:
                        // 短按视为点击翻页
                        if (System.currentTimeMillis() - lastTouchTime < 500) {
                            // For example, a DOWN at t and an UP at t+300 ms turns a page, while
                            // an UP at t+800 ms is treated as a hold and does nothing.
                            touchFling(event.getX());
                        }
                        isToucheMove = false;
                        addVelocityTrackerEvent(event);

                        // The tracker lives for a single gesture. It is recycled on UP, and
                        // addVelocityTrackerEvent obtains a new one on the next DOWN.
                        if (mVelocityTracker != null) {
                            mVelocityTracker.recycle();
                            mVelocityTracker = null;
                        }

                        lastTouchTime = System.currentTimeMillis();

                        return false;
                }
                return true;
            }

        });
    }

    /**
     * Obtains the tracker lazily, so any event can start a gesture's tracking.
     */
    final void addVelocityTrackerEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    /**
     * Returns the absolute horizontal speed in pixels per second, or 0 when no gesture is being
     * tracked.
     */
    final int getTouchVelocityX() {
        int vel = 0;
        if (mVelocityTracker == null) {
            vel = 0;
        } else {
            mVelocityTracker.computeCurrentVelocity(1000);
            vel = Math.abs((int) mVelocityTracker.getXVelocity());
        }
        return vel;
    }

    /**
     * Splits the screen into thirds. With a width of 1080, left is 360 and right is 720: a tap at
     * x=800 goes forward, x=200 goes back, and x=500 toggles the toolbars.
     */
    final void touchFling(float x) {

        mTotalPage = mCurEpubWebView.getTotalPage();

        // Within 150 ms of the last turn, every tap is ignored, including a middle toggle, and the
        // page info is not refreshed.
        if ((System.currentTimeMillis() - lastPageFlingTime) < 150) {
            return;
        }

        mTotalPage = mCurEpubWebView.getTotalPage();

        int width = UIHelper.getScreenWidth(this);
        int left = width / 3;
        int right = width * 2 / 3;
        Log.w("33333", "============");
        if (x >= right) {


            // Blocks only at the last page of the last chapter. On any earlier chapter, running
            // past the end moves on to the next chapter.
            if (curPage >= mTotalPage - 1 && curHtmlPage == htmlSize - 1) {
                Toast.makeText(this, "已经是最后一页了", Toast.LENGTH_SHORT).show();
                return;
            }

            curPage++;

            // Passing the chapter's last page swaps in the preloaded next chapter and starts it at
            // page 0.
            if (curPage > mTotalPage - 1 && curHtmlPage < htmlSize - 1) {
                curPage = 0;
                changePage(NEXT_PAGE);
            }

            // For example, curPage 2 on a 1080-wide screen gives mCurX 2160, and the view scrolls
            // to 2180.
            mCurX = curPage * UIHelper.getScreenWidth(this);
            mCurEpubWebView.smoothScrollTo((int) mCurX + 20, 0);
            // A turn starts the 150 ms in which the next tap turns no page.
            lastPageFlingTime = System.currentTimeMillis();
            // Each turn stores the chapter index, scroll offset and page, keyed by the book id as
            // a string.
            BookDataMan.getBookDataMan().markBookPosition(String.valueOf(book.id()), curHtmlPage, mCurX, (int) curPage);
            hideToolbar();
        } else if (x <= left) {
            if (curPage <= 0 && curHtmlPage <= 0) {
                Toast.makeText(this, "已经是第一页", Toast.LENGTH_SHORT).show();
                return;
            }

            curPage--;
            if (curPage < 0 && curHtmlPage > 0) {
                // After the swap, the page is set to the last page of the newly current view, so
                // going back lands on the end of the previous chapter.
                changePage(PRE_PAGE);
                curPage = mCurEpubWebView.getTotalPage() - 1;
            }
            mCurX = curPage * UIHelper.getScreenWidth(this);
            mCurEpubWebView.smoothScrollTo((int) mCurX + 20, 0);
            lastPageFlingTime = System.currentTimeMillis();
            BookDataMan.getBookDataMan().markBookPosition(String.valueOf(book.id()), curHtmlPage, mCurX, (int) curPage);
            hideToolbar();
        } else {
            // 点击webview，出现标题和导航条
            Log.w("33333", "============toggle");
            toggleToolbar();
        }

        // Runs after a turn or a toggle, but not after the early returns above.
        refreshPageInfo();
    }

    LocalBook book;

    /**
     * Rebinds mCurEpubWebView to R.id.webview and the neighbours to their own layout ids on every
     * call, even after changePage has rotated them. It then loads curHtmlPage into the current
     * view and preloads its neighbours. Chapter and bookmark jumps reuse it.
     */
    private void initAndRefreshData() {
        bannerTitle.setText(book.getTitle());
        htmlSize = book.getChapters().size();
        pageInfo = (TextView) findViewById(R.id.pageInfo);
        chapterInfo = (TextView) findViewById(R.id.chapterInfo);

        String content = book.chaptorContentByIndex(curHtmlPage);
        String baseUrl = book.chaptorPathByIndex(curHtmlPage);

        mCurEpubWebView = (LocalBookWebView) findViewById(R.id.webview);
        mCurEpubWebView.setAct(this);

        mWebView = mCurEpubWebView;

        // Only the view under R.id.webview gets this listener, so the rotated views never trigger
        // it.
        mCurEpubWebView.setSuccessListener(new WaitListener() {
            @Override
            public void fail() {

            }

            @Override
            public void success() {
                // The day/night colours are applied again once a chapter finishes loading, and the
                // view scrolls to the current page (a bookmark's page after a bookmark jump).
                refreshDayOrNight();
                mCurEpubWebView.smoothScrollTo((int) mCurX + 20, 0);
            }

        });


        mCurEpubWebView.setVisibility(View.VISIBLE);

        mPreEpubWebview = (LocalBookWebView) findViewById(R.id.webviewprev);
        mPreEpubWebview.setVisibility(View.GONE);
        mPreEpubWebview.setAct(this);
        mNextEpubWebview = (LocalBookWebView) findViewById(R.id.webviewnext);
        mNextEpubWebview.setAct(this);
        mNextEpubWebview.setVisibility(View.GONE);

        initWebView(mPreEpubWebview);
        initWebView(mCurEpubWebView);
        initWebView(mNextEpubWebview);

        mCurEpubWebView.loadBookData(content, book.baseDir(), baseUrl);
        if (book instanceof EPubLocalBook) {
            // EPub books take their neighbours from the book's own chapter order. Other books use
            // the index plus or minus one.
            fixPreload();
        } else {

            // With htmlSize 5 and curHtmlPage 4, no next chapter is preloaded, and chapter 3 goes
            // into the previous view.
            if ((curHtmlPage + 1) < htmlSize) {
                preLoadNextHtml(mNextEpubWebview, curHtmlPage + 1);
            }

            if ((curHtmlPage - 1) >= 0) {
                preLoadNextHtml(mPreEpubWebview, curHtmlPage - 1);
            }
        }
        refreshPageInfo();
        selectBookItem(book.chapterByIndex(curHtmlPage));
    }

    /**
     * A neighbour index of -1, or one equal to the current chapter, means there is no neighbour,
     * and that view is not loaded.
     */
    private void fixPreload() {
        if (book instanceof EPubLocalBook) {
            EPubLocalBook epubBook = (EPubLocalBook) book;
            int preChapter = epubBook.getPrevChapterIndex(curHtmlPage);
            int nextChapter = epubBook.getNextChapterIndex(curHtmlPage);
            if (nextChapter != -1 && nextChapter != curHtmlPage) {
                preLoadNextHtml(mNextEpubWebview, nextChapter);
            }
            if (preChapter != -1 && preChapter != curHtmlPage) {
                preLoadNextHtml(mPreEpubWebview, preChapter);
            }
        }
    }

    private TextView pageInfo;
    private TextView chapterInfo;
    ImageView addBookMarkBtn;

    void refreshPageInfo() {
        // For example, curPage 0 with 12 pages in the current view shows "1/12". The total is read
        // from mWebView, which follows the current view.
        String pageInfoStr = "" + (int) (curPage + 1) + "/" + mWebView.getTotalPage();
        pageInfo.setText(pageInfoStr);
        String chapterTitle = book.chapterTitle(curHtmlPage);

        chapterTitle = chapterTitle != null ? chapterTitle.trim() : chapterTitle;

        chapterInfo.setText(chapterTitle);
        BookDataMan bookDataMan = BookDataMan.getBookDataMan();
        // The bookmark icon is filled when the current chapter and page are saved as a bookmark.
        if (bookDataMan.containBookMarks(book.id(), curHtmlPage, (int) curPage)) {
            addBookMarkBtn.setImageResource(R.drawable.savebig);
        } else {
            addBookMarkBtn.setImageResource(R.drawable.save2);
        }
    }

    private final static int NEXT_PAGE = 0;
    private final static int PRE_PAGE = 1;

    /**
     * Rotates the three views. Going forward with chapters 3, 4 and 5 in prev, cur and next, the
     * view holding 5 becomes current, the one holding 4 becomes previous, and the old previous
     * view is reused as next and reloaded with the following chapter. curHtmlPage changes by
     * exactly one in either direction.
     */
    final void changePage(int pageType) {
        LocalBookWebView tmpWebView = mCurEpubWebView;
        LocalBookWebView tmpNext = mNextEpubWebview;
        LocalBookWebView tmpPre = mPreEpubWebview;

        if (pageType == NEXT_PAGE) {
            mCurEpubWebView = tmpNext;
            mPreEpubWebview = tmpWebView;
            mNextEpubWebview = tmpPre;
            tmpNext.setVisibility(View.VISIBLE);

            mWebView = tmpNext;
            tmpWebView.setVisibility(View.GONE);
            tmpPre.setVisibility(View.GONE);
            curHtmlPage++;
            if (book instanceof EPubLocalBook) {
                EPubLocalBook epubBook = (EPubLocalBook) book;
                int nextChapter = epubBook.getNextChapterIndex(curHtmlPage);
                if (nextChapter != -1 && nextChapter != curHtmlPage) {
                    preLoadNextHtml(mNextEpubWebview, nextChapter);
                }
            } else {
                // Non-EPub books preload the next index only while it is still inside the chapter
                // list.
                if ((curHtmlPage + 1) <= (htmlSize - 1)) {
                    preLoadNextHtml(mNextEpubWebview, curHtmlPage + 1);
                }
            }

        } else if (pageType == PRE_PAGE) {


            // Mirrors the forward case: the previous view becomes current, and the old next view
            // is reused to preload the chapter before it.
            mCurEpubWebView = tmpPre;
            mPreEpubWebview = tmpNext;
            mNextEpubWebview = tmpWebView;
            tmpPre.setVisibility(View.VISIBLE);

            mWebView = tmpPre;
            tmpWebView.setVisibility(View.GONE);
            tmpNext.setVisibility(View.GONE);
            curHtmlPage--;
            int preNextPage = curHtmlPage - 1;
            if (book instanceof EPubLocalBook) {
                EPubLocalBook epubBook = (EPubLocalBook) book;
                int preChapter = epubBook.getPrevChapterIndex(curHtmlPage);
                if (preChapter != -1 && preChapter != curHtmlPage) {
                    preLoadNextHtml(mPreEpubWebview, preChapter);
                }
            } else {
                if (preNextPage >= 0) {
                    preLoadNextHtml(mPreEpubWebview, preNextPage);
                }
            }
        }

        refreshPageInfo();
        selectBookItem(book.chapterByIndex(curHtmlPage));
    }

    /**
     * Returns without loading when there is no book, when the index is above the chapter count, or
     * when the chapter content is empty. In those cases the view keeps whatever it showed before.
     */
    private void preLoadNextHtml(LocalBookWebView webView, int index) {
        if (book == null) {
            return;
        }

        if (index > book.getChapters().size()) {
            return;
        }

        String content = book.chaptorContentByIndex(index);

        if (TextUtils.isEmpty(content)) {
            return;
        }

        String baseUrl = book.chaptorPathByIndex(index);

        webView.loadBookData(content, book.baseDir(), baseUrl);
    }

    private View closeBtn;

    ListView navigationList, bookMarksList;

    LocalBookChapterNavigationAdapter<LocalBookChapter> navigationAdapter;
    BookMarksAdapter<BookMark> bookMarksAdapter;

    /**
     * These lists are handed to the adapters and refilled in place, so notifyDataSetChanged is
     * enough for the lists to show the new items.
     */
    private List<LocalBookChapter> navigationItems = new ArrayList<LocalBookChapter>();
    private List<BookMark> bookMarksItems = new ArrayList<BookMark>();

    private RelativeLayout headTitleRL;

    /**
     * Inflates a list header coloured for the current mode, and overwrites headTitleRL with this
     * header on each call.
     */
    public View getHeadView() {
        View headView = LayoutInflater.from(this).inflate(R.layout.book_chapter_header, navigationList, false);
        headTitleRL = (RelativeLayout) headView.findViewById(R.id.headTitleRL);

        if (SystemDataMan.getSystemDataMan().getDayNight() == 0) {
            headTitleRL.setBackgroundColor(0xffffffff);
        } else {
            headTitleRL.setBackgroundColor(0xff2b2b2b);
        }

        return headView;
    }

    private void initChaptertDrawer() {
        navigationList = (ListView) findViewById(R.id.navigationList);
        navigationList.addHeaderView(getHeadView());
        navigationAdapter = new LocalBookChapterNavigationAdapter<>(this, navigationItems);
        navigationList.setAdapter(navigationAdapter);

        navigationList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 第0项是列表头
                if (position < 1) {
                    return;
                }
                hideToolbar();
                drawer_layout.closeDrawer(pageSettings);
                // Position 0 is the header, so list position 3 opens the chapter at index 2.
                jumpToChapter(position - 1);
            }
        });

        bookMarksList = (ListView) findViewById(R.id.bookMarksList);
        View bookMarksView = getHeadView();
        bookMarksList.addHeaderView(bookMarksView);
        TextView textView = (TextView) bookMarksView.findViewById(R.id.title);
        textView.setText("书签");
        bookMarksAdapter = new BookMarksAdapter<>(this, bookMarksItems);
        bookMarksList.setAdapter(bookMarksAdapter);

        bookMarksList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 第0项是列表头
                if (position < 1) {
                    return;
                }
                // Restores the bookmark's chapter, page and offset, then reloads through
                // initAndRefreshData. The success listener scrolls the view to mCurX once the
                // chapter loads.
                BookMark item = bookMarksItems.get(position - 1);
                hideToolbar();
                drawer_layout.closeDrawer(pageSettings);
                curHtmlPage = item.getIndex();
                curPage = item.getPage();
                mCurX = curPage * UIHelper.getScreenWidth(LocalBookBrowserActivity.this);
                initAndRefreshData();
                selectMarkItem(position - 1);
            }
        });
    }

    /**
     * index is the zero-based chapter index, the same index used for book.getChapters().
     */
    public void jumpToChapter(int index) {
        // A chapter jump always starts at the chapter's first page.
        this.curHtmlPage = index;
        curPage = 0;
        mCurX = 0;
        initAndRefreshData();
    }

    /**
     * Selects every item that equals the given one and clears the rest. A null item changes
     * nothing.
     */
    public void selectBookItem(LocalBookChapter item) {
        if (item != null) {
            for (LocalBookChapter other : navigationItems) {
                if (other.equals(item)) {
                    other.setSelected(true);
                } else {
                    other.setSelected(false);
                }
            }

            navigationAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Selects only the item at pos. A pos outside the list clears every selection.
     */
    public void selectMarkItem(int pos) {
        for (int i = 0; i < bookMarksItems.size(); i++) {
            BookMark item = bookMarksItems.get(i);
            if (i == pos) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
        }
        bookMarksAdapter.notifyDataSetChanged();
    }


    public void selectBookItem(int pos) {
        for (int i = 0; i < navigationItems.size(); i++) {
            LocalBookChapter item = navigationItems.get(i);
            if (i == pos) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
        }

        navigationAdapter.notifyDataSetChanged();
    }

    /**
     * The view currently on screen. changePage and initAndRefreshData reassign it, and mWebView
     * follows it.
     */
    LocalBookWebView mCurEpubWebView = null;
    private LocalBookWebView mPreEpubWebview = null;
    private LocalBookWebView mNextEpubWebview = null;
    private int scrollWidth = 0;
    int mTotalPage = 0;
    int curHtmlPage = 0;
    int htmlSize = 0;
    int mDirection = 4;
    int mMode = MODE_NONE;
    int startX = 0;
    int distance = 0;
    int scorllFinalX = 0;
    private VelocityTracker mVelocityTracker = null;
    private int verticalMinDistance = 20;
    /**
     * At 0, any nonzero horizontal speed counts as a move.
     */
    private int minVelocity = 0;
    /**
     * Both hold whole numbers, curPage as a page count and mCurX as a pixel offset. They are cast
     * to int when used as keys or scroll positions.
     */
    double mCurX = 0;
    double curPage = 0;

    static final int MODE_NONE = 0;
    static final int MODE_MOVE = 1;
    public static final int MOVE_TO_LEFT = 0;
    public static final int MOVE_TO_RIGHT = 1;
    public static final int MOVE_NO_RESULT = 4;
    /**
     * True only while the chapter drawer is fully open, as set by the drawer listener.
     */
    boolean isDrawLayout = false;

    /**
     * Refills the chapter list from the book, then reloads the bookmarks.
     */
    public void refreshDrawerData() {
        navigationItems.clear();
        navigationItems.addAll(book.getChapters());
        navigationAdapter.notifyDataSetChanged();

        loadBookMarks();
    }

    /**
     * Replaces the list contents with BookDataMan's bookmarks for this book, so deleted bookmarks
     * disappear.
     */
    final void loadBookMarks() {
        BookDataMan bookDataMan = BookDataMan.getBookDataMan();
        List<BookMark> items = bookDataMan.getBookMarks(book.id());
        bookMarksItems.clear();
        bookMarksItems.addAll(items);
        bookMarksAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Each view is emptied, destroyed and cleared. mWebView holds one of the same three views.
        if (mCurEpubWebView != null) {
            mCurEpubWebView.removeAllViews();
            mCurEpubWebView.destroy();
            mCurEpubWebView = null;
        }
        if (mPreEpubWebview != null) {
            mPreEpubWebview.removeAllViews();
            mPreEpubWebview.destroy();
            mPreEpubWebview = null;
        }
        if (mNextEpubWebview != null) {
            mNextEpubWebview.removeAllViews();
            mNextEpubWebview.destroy();
            mNextEpubWebview = null;
        }
        if (mWebView != null) {
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }

        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the toolbar is visible, back only hides it and the screen stays open. Otherwise
        // the default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && titleContainer.getVisibility() == View.VISIBLE) {
            toggleToolbar();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void toggleToolbar() {
        if (titleContainer.getVisibility() == View.GONE) {
            showToolbar();
        } else {
            hideToolbar();
        }
    }

    final void hideToolbar() {
        titleContainer.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
    }

    private void showToolbar() {
        titleContainer.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.VISIBLE);
    }


    /**
     * Creates the CookieSyncManager instance that onResume and onPause later fetch with
     * getInstance, so it must run in onCreate before either of them.
     */
    private void enableCookies() {
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
    }


    /**
     * Callback a LocalBookWebView receives through setSuccessListener.
     */
    interface WaitListener {
        void fail();

        void success();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stops the shared media player and cookie syncing, and banks the foreground time.
        SystemDataMan.getSystemDataMan().getMediaPlayer().stop();
        CookieSyncManager.getInstance().stopSync();
        adjustHoverTime();
    }

    /**
     * For example, a resume at 10,000 ms and a pause at 70,000 ms add 60,000 ms to hoverTime.
     * startTime moves to now, so the next interval is counted from here.
     */
    private void adjustHoverTime() {
        long now = System.currentTimeMillis();
        long delta = now - startTime;
        startTime = now;
        hoverTime += delta;
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTime = System.currentTimeMillis();
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Static, so one listener is shared by all instances. It fires on every finish, including the
     * one in reLoad.
     */
    private static LocalBookFinishListener finishListener;

    public interface LocalBookFinishListener {
        void finish(Context cx);
    }

    @Override
    public void finish() {
        super.finish();
        if (finishListener != null) {
            finishListener.finish(this);
        }
    }

    /**
     * Replaces any previous listener. Passing null stops the callbacks.
     */
    public static void setFinishListener(LocalBookFinishListener listener) {
        finishListener = listener;
    }

    LocalBookWebView mWebView;


    /**
     * Pager adapter backed by a fixed list of fragments. Its page count is the list size, and
     * every page gets the same title.
     */
    private class mFragmentPagerAdapter extends FragmentStatePagerAdapter {
        // Fragment 列表
        private List<Fragment> mFragments;
        Map<Integer, Fragment> cacheFragment = new HashMap<Integer, Fragment>();

        public mFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions past the end of the list return null instead of throwing.
            if (position >= mFragments.size())
                return null;
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "test";
        }
    }

}
