/*
 * Reader screen for an online book. The static openBy methods take the book from the cache or
 * fetch it, then start the screen with the book and an optional chapter id. onCreate builds the
 * views, records the history and picks the first chapter from that id or from the saved BookInfo
 * position. loadChapter shows the cached text or fetches it, BookWebView lays it out into pages
 * and calls refreshPageInfo back, and turnPage moves one page or crosses into the next or previous
 * chapter. curChapter, curPage and pendingPage are shared by these steps, and each move saves the
 * position through markPosition.
 */
package com.tormevex.rtool.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.book.data.BookChapter;
import com.tormevex.rtool.book.data.BookChapterData;
import com.tormevex.rtool.book.data.BookData;
import com.tormevex.rtool.book.data.BookDataMan;
import com.tormevex.rtool.book.data.BookInfo;
import com.tormevex.rtool.book.data.SystemDataMan;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.localbook.data.HSQLDataMan;
import com.tormevex.rtool.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/** Online reader: one chapter at a time in BookWebView, paged by taps, with the chapter drawer; keeps the position and the reading history. */
public class BookBrowserActivity extends EToolActivity {

    /**
     * On each path through openByBookId and openByBookChapterId exactly one of these is called. It
     * is called without a null check, so callers must pass a listener.
     */
    public interface WaitListener {
        void success();

        void fail();
    }

    /**
     * Deserialized from the intent extra; its chapter list is copied into chapters.
     */
    Book book;
    /**
     * Feeds the drawer adapter. Its order gives the chapter indexes used by curChapter and saved
     * in BookInfo.
     */
    private List<BookChapter> chapters = new ArrayList<BookChapter>();
    private BookChapterNavigationAdapter<BookChapter> navigationAdapter;
    private BookWebView webView;
    private DrawerLayout drawerLayout;
    private View webviewContainer;
    private TextView chapterInfo;
    private TextView pageInfo;
    private TextView moshiText;
    /**
     * Index into chapters of the chapter on screen.
     */
    int curChapter;
    /**
     * Zero-based page within the current chapter. loadChapter resets it to 0 until the layout
     * reports the page count.
     */
    int curPage;
    // page to show once the chapter is laid out: 0 none, -1 its last page
    private int pendingPage;

    /** Opens the book (cached copy, else from the server) at the given chapter, or at the saved position when chapter is null. */
    public static void openByBookId(Long bookId, final Activity activity, final BookChapter chapter, final WaitListener listener) {
        // A cached book skips the network. It still needs its chapters, because
        // openByBookChapterId refuses a book without them.
        Book book = BookDataMan.getBookDataMan().getCacheBook(bookId);
        if (book != null) {
            openByBookChapterId(book, chapter, activity, listener);
            return;
        }
        BookDataMan.getBookDataMan().pullBookByBookId(bookId, new HttpModuleHandleListener() {
            @Override
            public void onFail(Object tag, String msg) {
                ToastUtil.show("加载图书失败");
                listener.fail();
            }

            @Override
            public void onComplete(Object tag, Object ret) {
                BookData data = (BookData) ret;
                // A reply without a book counts as a failure and goes through the same onFail,
                // toast included.
                if (data == null || data.getDatas() == null) {
                    onFail(tag, null);
                    return;
                }
                // Cached before opening, so a later open of the same id finds it without a
                // request.
                BookDataMan.getBookDataMan().putCacheBook(data.getDatas());
                openByBookChapterId(data.getDatas(), chapter, activity, listener);
            }
        });
    }

    public static void openByBookChapterId(Book book, BookChapter chapter, Activity activity, WaitListener listener) {
        // A missing or empty chapter list ends here with fail(), so onCreate can count on at least
        // one chapter.
        if (book.getChapters() == null || book.getChapters().isEmpty()) {
            ToastUtil.show("本书暂无章节");
            listener.fail();
            return;
        }
        Intent intent = new Intent(activity, BookBrowserActivity.class);
        intent.putExtra("book", book);
        if (chapter != null) {
            // Only the chapter's server id goes in the intent. Without it, onCreate falls back to
            // the saved position.
            intent.putExtra("chapter", chapter.getChapter());
        }
        // The caller is an Activity, so start always takes the animated branch.
        BookForwardHelper.start(activity, intent);
        // success is reported once the start request is made, not once the screen appears.
        listener.success();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_browser);
        book = (Book) getIntent().getSerializableExtra("book");
        chapters.addAll(book.getChapters());

        ((TextView) findViewById(R.id.bannerTitle)).setText(book.getTitle());
        chapterInfo = (TextView) findViewById(R.id.chapterInfo);
        pageInfo = (TextView) findViewById(R.id.pageInfo);
        moshiText = (TextView) findViewById(R.id.moshiText);
        webviewContainer = findViewById(R.id.webviewContainer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        webView = (BookWebView) findViewById(R.id.webview);
        webView.setAct(this);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A short touch is a tap: the right third turns forward, the left third back.
                if (event.getAction() == MotionEvent.ACTION_UP && event.getEventTime() - event.getDownTime() < 500) {
                    // Tap zones with a width of 1080: x at or past 720 turns forward, and x at or
                    // below 360 turns back. Integer division rounds both bounds down.
                    int width = v.getWidth();
                    if (event.getX() >= width * 2 / 3) {
                        turnPage(1);
                    } else if (event.getX() <= width / 3) {
                        turnPage(-1);
                    }
                }
                // Returning false leaves the event to the web view, so its own scrolling still
                // works. A tap in the middle third does nothing.
                return false;
            }
        });

        ListView navigationList = (ListView) findViewById(R.id.navigationList);
        navigationAdapter = new BookChapterNavigationAdapter<BookChapter>(this, chapters);
        navigationList.setAdapter(navigationAdapter);
        navigationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                // A chapter picked from the drawer always opens at its first page.
                loadChapter(position, 0);
            }
        });
        findViewById(R.id.pageBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.yejianmoshi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the stored mode: 0 is day, and any other value becomes 0.
                SystemDataMan.getSystemDataMan().setDayNight(SystemDataMan.getSystemDataMan().getDayNight() == 0 ? 1 : 0);
                refreshDayNight();
                // curPage goes in as the pending page, so the reader returns to the same page once
                // the new layout reports its page count.
                loadChapter(curChapter, curPage);
            }
        });

        // History is recorded on every open of the screen, before the first chapter loads.
        HSQLDataMan.getDbDataManager().saveHistoryRead(book);
        refreshDayNight();

        // -1 means the chapter extra is absent. The loop compares it with each chapter's server
        // id, and null ids are skipped before the Long is unboxed.
        long chapterId = getIntent().getLongExtra("chapter", -1);
        for (int i = 0; i < chapters.size(); i++) {
            if (chapters.get(i).getChapter() != null && chapters.get(i).getChapter() == chapterId) {
                loadChapter(i, 0);
                return;
            }
        }
        // No chapter matched, so reading resumes from BookInfo. A saved index out of range falls
        // back to chapter 0, while the saved page is passed on and clamped later in
        // refreshPageInfo.
        BookInfo info = BookDataMan.getBookDataMan().getBookInfo(String.valueOf(book.getId()));
        int last = info.getLastPos();
        loadChapter(last >= 0 && last < chapters.size() ? last : 0, info.getPage());
    }

    private void refreshDayNight() {
        boolean day = SystemDataMan.getSystemDataMan().getDayNight() == 0;
        // Light background in day mode, dark in night mode.
        webviewContainer.setBackgroundColor(day ? 0xfff0ebe5 : 0xff2b2b2b);
        moshiText.setText(day ? "夜间" : "日间");
        navigationAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the chapter at index, opening at the given page: 0 for the first page, -1 for the
     * last, and any other value as a page number once the page count is known. The text comes from
     * the chapter cache or from the server.
     */
    final void loadChapter(final int index, int page) {
        curChapter = index;
        curPage = 0;
        pendingPage = page;
        // Exactly one chapter is marked as selected, for the drawer highlight.
        for (int i = 0; i < chapters.size(); i++) {
            chapters.get(i).setSelected(i == index);
        }
        navigationAdapter.notifyDataSetChanged();
        // index must lie inside chapters. The drawer, turnPage and onCreate each keep it in range.
        final BookChapter chapter = chapters.get(index);
        chapterInfo.setText(chapter.getName());
        pageInfo.setText("");
        // The new chapter is saved with page 0 before its text arrives, so leaving during a slow
        // load still resumes in this chapter.
        markPosition();

        String content = BookDataMan.getBookDataMan().getCacheChapterContent(book.getId(), chapter);
        if (!TextUtils.isEmpty(content)) {
            showContent(content);
            return;
        }
        // On failure only a toast shows; the chapter title has already changed, and the page label
        // stays blank.
        BookDataMan.getBookDataMan().pullBookChapterById(chapter.getChapter(), new HttpModuleHandleListener() {
            @Override
            public void onFail(Object tag, String msg) {
                ToastUtil.show("读取文章数据失败");
            }

            @Override
            public void onComplete(Object tag, Object ret) {
                BookChapterData data = (BookChapterData) ret;
                if (data == null || data.getDatas() == null || TextUtils.isEmpty(data.getDatas().getContent())) {
                    onFail(tag, null);
                    return;
                }
                chapter.initContent(data.getDatas());
                BookDataMan.getBookDataMan().putCacheChapterContent(book.getId(), chapter.getChapter(), chapter);
                // The reply can arrive after the user has moved to another chapter or closed the
                // screen. The text is cached either way, but it is shown only if this chapter is
                // still current and the activity is still alive.
                if (index == curChapter && !isFinishing()) {
                    showContent(chapter.getContent());
                }
            }
        });
    }

    private void showContent(String content) {
        // Back to the left edge before new text is loaded, so page 0 is in view.
        webView.smoothScrollTo(0, 0);
        // The text is loaded as HTML, so plain newlines become line breaks.
        webView.loadBookData(content.replace("\n", "<br/>"));
    }

    /** Called by BookWebView once the chapter is laid out into pages, and after each page turn. */
    void refreshPageInfo() {
        int total = webView.getTotalPage();
        // A pending jump is applied only once the page count is known. With 5 pages, pendingPage
        // -1 gives curPage 4, pendingPage 7 is clamped to 4, and pendingPage 2 gives 2.
        if (pendingPage != 0 && total > 0) {
            curPage = pendingPage < 0 || pendingPage >= total ? total - 1 : pendingPage;
            // Cleared so that later calls after page turns don't jump again.
            pendingPage = 0;
            scrollToPage();
        }
        // The label is one-based: curPage 0 of 5 pages reads 1/5.
        pageInfo.setText((curPage + 1) + "/" + total);
    }

    /**
     * step is +1 or -1 from the tap handler. Past the last page it loads the next chapter at page
     * 0. Before page 0 it loads the previous chapter with -1, so that chapter opens on its last
     * page. At either end of the book only a toast shows.
     */
    final void turnPage(int step) {
        int page = curPage + step;
        if (page >= webView.getTotalPage()) {
            if (curChapter + 1 < chapters.size()) {
                loadChapter(curChapter + 1, 0);
            } else {
                ToastUtil.show("已经是最后一页了");
            }
        } else if (page < 0) {
            if (curChapter > 0) {
                loadChapter(curChapter - 1, -1);
            } else {
                ToastUtil.show("已经是第一页");
            }
        } else {
            curPage = page;
            scrollToPage();
            refreshPageInfo();
        }
    }

    private void scrollToPage() {
        // Each page is one screen wide, so page n starts at n times the screen width: with 1080
        // px, page 3 starts at x = 3240.
        webView.smoothScrollTo(curPage * UIHelper.getScreenWidth(this), 0);
        markPosition();
    }

    private void markPosition() {
        // Saves the chapter index, the pixel offset and the page. The offset is derived from the
        // page as the page times the screen width.
        BookDataMan.getBookDataMan().markBookPosition(String.valueOf(book.getId()), curChapter,
                curPage * UIHelper.getScreenWidth(this), curPage);
    }
}
