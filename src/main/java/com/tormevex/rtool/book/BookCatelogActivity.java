/*
 * Shows one book's chapter list and lets the user open a chapter in the reader or start downloads.
 * The static openBookDetail helpers use the cached Book when there is one; otherwise they fetch it
 * through BookDataMan, cache it, and then forward. onCreate reads the Book from the "book" intent
 * extra, fills the adapter, and starts a one-second timer that redraws the rows so download
 * buttons follow the chapter cache. onDestroy stops that timer. The first onResume fetches the
 * book again and stores the result in the field and the cache.
 */
package com.tormevex.rtool.book;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.book.data.BookChapter;
import com.tormevex.rtool.book.data.BookData;
import com.tormevex.rtool.book.data.BookDataMan;
import com.tormevex.rtool.book.data.BookDownloadDataMan;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.util.ToastUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BookCatelogActivity extends EToolActivity {

    /**
     * Set from the intent in onCreate and dereferenced there without a null check, so the extra
     * must be present; getAndRefreshBookDetailInfo replaces it on success.
     */
    Book book;
    private TextView readBtn;
    private TextView titleText;
    private TextView sizeText;
    private TextView chapterText;
    private ImageView mainImage;
    private ListView mListView;
    BookChapterAdapter mAdapter;
    private View detailContainer;
    /**
     * Makes the detail refresh run only on the first onResume of this instance, not on every
     * return to the screen.
     */
    private boolean isFirst = true;
    /**
     * Created in onCreate and cancelled in onDestroy; its background thread only posts work to
     * handler and never touches views itself.
     */
    private Timer timer;
    /**
     * Built with the no-arg constructor while the activity is created, so it binds to the main
     * Looper and its posted runnables run on the UI thread.
     */
    Handler handler = new Handler();

    public BookCatelogActivity() {
    }

    /**
     * Cache hit forwards at once; on a miss the book is pulled, cached, then forwarded. The
     * context is cast to Activity, so callers must pass an Activity.
     */
    public static void openBookDetail(Book basebook, Context context) {
        Book book = BookDataMan.getBookDataMan().getCacheBook(basebook.getId());
        if (book != null) {
            BookForwardHelper.toBookDetailActivity((Activity) context, book);
        } else {
            BookDataMan.getBookDataMan().pullBookByBookId(basebook.getId(), new HttpModuleHandleListener() {
                public void onFail(Object request, String error) {
                    ToastUtil.show("加载文章失败");
                }

                public void onComplete(Object tag, Object ret) {
                    BookData data = (BookData) ret;
                    // A null response or null payload ends the flow quietly: no toast and no
                    // navigation.
                    if (data != null && data.getDatas() != null) {
                        BookDataMan.getBookDataMan().putCacheBook(data.getDatas());
                        BookForwardHelper.toBookDetailActivity((Activity) context, data.getDatas());
                    }
                }
            });
        }
    }

    /**
     * Same cache-then-fetch flow keyed by id, but the Context goes to the forward helper uncast.
     */
    public static void openBookDetail(Long bookId, Context context) {
        Book book = BookDataMan.getBookDataMan().getCacheBook(bookId);
        if (book != null) {
            BookForwardHelper.toBookDetailActivity(context, book);
        } else {
            BookDataMan.getBookDataMan().pullBookByBookId(bookId, new HttpModuleHandleListener() {
                public void onFail(Object request, String error) {
                    ToastUtil.show("加载文章失败");
                }

                public void onComplete(Object tag, Object ret) {
                    BookData data = (BookData) ret;
                    if (data != null && data.getDatas() != null) {
                        BookDataMan.getBookDataMan().putCacheBook(data.getDatas());
                        BookForwardHelper.toBookDetailActivity(context, data.getDatas());
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.book_catalog);

        book = (Book) getIntent().getSerializableExtra("book");

        titleText = (TextView) findViewById(R.id.titleText);

        mListView = (ListView) findViewById(R.id.xListView);
        mAdapter = new BookChapterAdapter(this, new ArrayList<BookChapter>());
        // The adapter needs the id to check each chapter's cache and to tag per-chapter downloads.
        mAdapter.bookId = book.getId();

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookChapter bookChapter = mAdapter.getItem(position);
                if (bookChapter != null) {
                    // Stores the tapped row index as the book's reading position, keyed by the id
                    // as a string, before the reader opens.
                    BookDataMan.getBookDataMan().markBookPosition(String.valueOf(book.getId()), position, 0.0, 1);
                    BookBrowserActivity.openByBookChapterId(book, bookChapter, BookCatelogActivity.this, new BookBrowserActivity.WaitListener() {
                        public void success() {
                        }

                        public void fail() {
                        }
                    });
                }
            }
        });

        findViewById(R.id.downloadBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtil.show("正在下载，请稍等");
                // Queues the whole book; the rows' download buttons disappear as chapters land,
                // through the timer-driven redraw.
                BookDownloadDataMan.getDownloadDataMan().cacheAllBook(book);
            }
        });

        // An empty or null title leaves the layout's default text.
        if (!TextUtils.isEmpty(book.getTitle())) {
            titleText.setText(book.getTitle());
        }

        // Refresh the chapter list every second so download states stay current
        timer = new Timer();
        // Zero delay and a 1000 ms period; run() executes on the Timer thread, so the notify is
        // posted to handler rather than called directly.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }, 0, 1000);
        loadData();
    }

    /**
     * Clears, then appends the book's chapters; updateTailNews does the notify, and a null chapter
     * list leaves the list empty.
     */
    public void loadData() {
        mListView.setVisibility(View.VISIBLE);
        mAdapter.clear();
        mAdapter.updateTailNews(book.getChapters());
    }

    public void clearData() {
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The spinner is attached only when detailContainer is set, and a tap on it removes it. Both
     * outcomes remove it again. On success only the field and the cache change; the adapter keeps
     * the chapters loadData gave it.
     */
    public void getAndRefreshBookDetailInfo() {
        if (book != null && book.getId() != null) {
            final SpinningProgressView spinningProgressView = new SpinningProgressView(this);
            spinningProgressView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    spinningProgressView.removeFromRoot();
                }
            });
            if (detailContainer != null) {
                spinningProgressView.addToRoot(detailContainer);
            }

            BookDataMan.getBookDataMan().pullBookByBookId(book.getId(), new HttpModuleHandleListener() {
                public void onFail(Object request, String error) {
                    if (spinningProgressView != null) {
                        spinningProgressView.removeFromRoot();
                    }
                }

                public void onComplete(Object tag, Object ret) {
                    BookData data = (BookData) ret;
                    if (data != null && data.getDatas() != null) {
                        BookDataMan.getBookDataMan().putCacheBook(data.getDatas());
                        book = data.getDatas();
                    }

                    if (spinningProgressView != null) {
                        spinningProgressView.removeFromRoot();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.isFirst) {
            this.isFirst = false;
            this.getAndRefreshBookDetailInfo();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelled before super so no further ticks post redraws after destruction.
        timer.cancel();
        super.onDestroy();
    }
}
