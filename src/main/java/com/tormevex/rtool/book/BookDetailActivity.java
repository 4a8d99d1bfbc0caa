/*
 * Shows one book's detail screen: a header with cover, title, author, categories, chapter count,
 * shelf, download and read buttons and a grid of related books, above a paged list of reader
 * comments. onCreate builds the header with getHeaderView, which binds the views and wires their
 * clicks, and only then runs initData to fill them from the Book passed in the intent. The first
 * onResume fetches a fresh copy of the book, the first comment page and the related books; each
 * network callback writes to the shared fields. Comment paging needs page to start at -1 so each
 * increment-then-request fetches page 0 first. The static openBookDetail helpers open this screen,
 * trying BookDataMan's cache before the network.
 */
package com.tormevex.rtool.book;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevex.rtool.AppContext;
import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.book.data.BookChapter;
import com.tormevex.rtool.book.data.BookData;
import com.tormevex.rtool.book.data.BookDataMan;
import com.tormevex.rtool.book.data.BookDownloadDataMan;
import com.tormevex.rtool.book.data.BookInfo;
import com.tormevex.rtool.book.db.BookHSQLDataMan;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.dushu.BookDetailMsgAdapter;
import com.tormevex.rtool.dushu.BookMsg;
import com.tormevex.rtool.dushu.DuShuForwardHelper;
import com.tormevex.rtool.dushu.DushuDataMan;
import com.tormevex.rtool.util.ImageLoader2;
import com.tormevex.rtool.util.NetworkUtil;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.login.UserForwardHelper;
import com.tormevex.rtool.quanzi.QuanziForwardHelper;
import com.tormevex.rtool.share.ShareHelper;
import com.tormevex.rtool.ui.listview.EListView;
import com.tormevex.rtool.user.UserManager;
import com.tormevex.rtool.view.CollapsibleTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Both the swipe gesture (onRefresh) and the list's load-more (onLoadMore) end in loadQueryMore,
 * so one request path feeds the comment list.
 */
public class BookDetailActivity extends EToolActivity implements SwipeRefreshLayout.OnRefreshListener, EListView.XListViewListener {

    private static int LOAD_SIZE = 10;
    Book book;
    BookDetailMsgAdapter mAdapter;
    EListView mListView;
    SwipeRefreshLayout mSwipeLayout;
    /**
     * Lets onResume run the initial network loads once per activity instance, not again each time
     * the user comes back from another screen.
     */
    private boolean isFirst = true;
    private TextView mainCatagoryText;
    private TextView seconCatagoryText;
    private TextView readBtn;
    TextView downloadBtn;
    TextView saveBtn;
    ImageView shareBtn;
    private ImageView mainImage;
    private TextView titleText;
    private TextView authorText;
    private TextView sizeText;
    private TextView userShareLabel;
    private View detailContainer;
    private ImageView userIcon;
    private TextView chapterNumText;
    View commentHeader;
    private CollapsibleTextView descText;

    /**
     * Handed to mAdapter at construction; onRefresh and refreshPullData change it in place and
     * then notify the adapter.
     */
    private List<BookMsg> list = new ArrayList<BookMsg>();
    private View emptyTip;
    private String channel = "index";
    private int from = 0;
    /**
     * Index of the last requested comment page, -1 when none has been asked for; loadQueryMore
     * increments it before requesting, so the first request after a reset is page 0.
     */
    private int page = -1;
    private GridView relevantBookGrid;
    RelevantBookAdapter relevantBookAdapter;
    /**
     * Handed to relevantBookAdapter once; refreshRelevant replaces its contents in place so the
     * adapter keeps reading the same list.
     */
    private List<Book> relevantBooksList = new ArrayList<>();
    private View relevantRL;

    /**
     * Only the book's id is used. A cache hit opens the detail screen at once; otherwise the book
     * is pulled by id, cached and then opened, a failure shows a toast, and a null result or null
     * getDatas opens nothing. context is cast to Activity, so a non-Activity context throws
     * ClassCastException.
     */
    public static void openBookDetail(final Book book,final Context context) {
        Book cachedBook = BookDataMan.getBookDataMan().getCacheBook(book.getId());
        if (cachedBook != null) {
            BookForwardHelper.toBookDetailActivity(((Activity) context), cachedBook);
            return;
        }

        BookDataMan.getBookDataMan().pullBookByBookId(book.getId(), new HttpModuleHandleListener() {
            @Override
            public void onFail(Object tag, String msg) {
                ToastUtil.show("加载图书失败");
            }

            @Override
            public void onComplete(Object tag, Object ret) {
                BookData bookData = (BookData) ret;
                if (bookData != null && bookData.getDatas() != null) {
                    BookDataMan.getBookDataMan().putCacheBook(bookData.getDatas());
                    BookForwardHelper.toBookDetailActivity(((Activity) context), bookData.getDatas());
                }
            }
        });
    }

    /**
     * Same cache-then-network flow as the Book overload, but keyed by a raw id and passing the
     * context through without a cast.
     */
    public static void openBookDetail(final Long id,final Context context) {
        Book cachedBook = BookDataMan.getBookDataMan().getCacheBook(id);
        if (cachedBook != null) {
            BookForwardHelper.toBookDetailActivity(context, cachedBook);
            return;
        }

        BookDataMan.getBookDataMan().pullBookByBookId(id, new HttpModuleHandleListener() {
            @Override
            public void onFail(Object tag, String msg) {
                ToastUtil.show("加载图书失败");
            }

            @Override
            public void onComplete(Object tag, Object ret) {
                BookData bookData = (BookData) ret;
                if (bookData != null && bookData.getDatas() != null) {
                    BookDataMan.getBookDataMan().putCacheBook(bookData.getDatas());
                    BookForwardHelper.toBookDetailActivity(context, bookData.getDatas());
                }
            }
        });
    }

    /**
     * Inflated with the list as parent only for layout parameters (attachToRoot false), since
     * onCreate adds it with addHeaderView. It binds the fields that initData and
     * refreshBookDetailInfo write to, so it must run before them.
     */
    private View getHeaderView(ViewGroup parent) {
        View view = LayoutInflater.from(this).inflate(R.layout.book_detail_head, parent, false);

        mainImage = (ImageView) view.findViewById(R.id.mainImage);
        titleText = (TextView) view.findViewById(R.id.titleText);
        authorText = (TextView) view.findViewById(R.id.authorText);
        sizeText = (TextView) view.findViewById(R.id.sizeText);
        mainCatagoryText = (TextView) view.findViewById(R.id.mainCatagoryText);
        seconCatagoryText = (TextView) view.findViewById(R.id.seconCatagoryText);
        userShareLabel = (TextView) view.findViewById(R.id.userShareLabel);
        userIcon = (ImageView) view.findViewById(R.id.userImage);
        chapterNumText = (TextView) view.findViewById(R.id.chapterNumText);
        readBtn = (TextView) view.findViewById(R.id.readBtn);
        saveBtn = (TextView) view.findViewById(R.id.saveBtn);
        downloadBtn = (TextView) view.findViewById(R.id.downloadBtn);

        detailContainer = view.findViewById(R.id.detailContainer);
        commentHeader = view.findViewById(R.id.commentHeader);
        relevantBookGrid = (GridView) view.findViewById(R.id.relevantBookList);
        relevantRL = view.findViewById(R.id.relevantRL);
        emptyTip = view.findViewById(R.id.emptyTip);

        // Chapter count from the intent's book, e.g. 12 chapters gives "12个章节"; a null chapter
        // list shows 0.
        List<BookChapter> list = book.getChapters();
        if (list != null) {
            chapterNumText.setText(String.valueOf(list.size()) + "个章节");
        } else {
            chapterNumText.setText("0个章节");
        }


        readBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the reader by book id; both WaitListener callbacks do nothing here.
                BookBrowserActivity.openByBookId(book.getId(), BookDetailActivity.this, null, new BookBrowserActivity.WaitListener() {
                    @Override
                    public void success() {
                    }

                    @Override
                    public void fail() {
                    }
                });
            }
        });

        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network only a toast is shown; otherwise the button is hidden before
                // caching starts, so it cannot be tapped again on this screen.
                if (!NetworkUtil.isNetworkAvailable(AppContext.getContext())) {
                    ToastUtil.show("请检查网络连接，再重试");
                } else {
                    downloadBtn.setVisibility(View.GONE);
                    BookDownloadDataMan.getDownloadDataMan().cacheAllBook(book);
                }
            }
        });


        view.findViewById(R.id.catalogBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BookForwardHelper.toBookCatalogActivity(BookDetailActivity.this, book);
            }
        });

        saveBtn = (TextView) view.findViewById(R.id.saveBtn);
        // Checks the database on every tap rather than a stored flag, so the toggle follows the
        // real shelf state; the two stylings match the ones initData picks on open.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BookHSQLDataMan.getDbDataManager().isExistBook(book.getId())) {
                    BookHSQLDataMan.getDbDataManager().deleteFavoriteBook(book);
                    saveBtn.setBackgroundResource(R.drawable.btn_round_border_btn);
                    saveBtn.setTextColor(getResources().getColor(R.color.main_color));
                    ToastUtil.show("已从书架中移除");
                    saveBtn.setText("加入书架");
                } else {
                    BookHSQLDataMan.getDbDataManager().saveFavoriteBook(book);
                    saveBtn.setBackgroundResource(R.drawable.btn_round_bg_tushu);
                    saveBtn.setTextColor(getResources().getColor(R.color.white));
                    ToastUtil.show("已添加到书架");
                    saveBtn.setText("从书架移除");
                }
            }
        });

        // BookInfo is looked up by the id as a string; a nonzero lastPos or offset means saved
        // reading progress, so the button switches to "continue reading". With lastPos 0 and
        // offset 0 the layout's text stays.
        BookInfo bookInfo = BookDataMan.getBookDataMan().getBookInfo(book.getId() + "");
        if (bookInfo != null && (bookInfo.getLastPos() != 0 || bookInfo.getOffset() != 0)) {
            readBtn.setText("继续阅读");
        }

        view.findViewById(R.id.userSourceRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Viewing the sharer's page needs a logged-in user; otherwise a toast is shown and
                // the login screen opens. The page opened is for book.getFromId().
                if (UserManager.getInstance().getUser() == null) {
                    ToastUtil.show("请先登录，才能查看ta的个人主页");
                    UserForwardHelper.toThirdLoginActivity(BookDetailActivity.this);
                } else
                    QuanziForwardHelper.toQuanziIndexActivity(BookDetailActivity.this, book.getFromId());
            }
        });

        relevantBookAdapter = new RelevantBookAdapter(this, relevantBooksList);
        relevantBookGrid.setAdapter(relevantBookAdapter);
        // emptyTip stands in for the grid while relevantBooksList is empty, and tapping it retries
        // loadRelevantBook.
        relevantBookGrid.setEmptyView(emptyTip);
        relevantBookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This local book shadows the field; opening it through openBookDetail consults
                // the cache first.
                Book book = relevantBookAdapter.getItem(position);
                if (book != null) {
                    openBookDetail(book, BookDetailActivity.this);
                }
            }
        });

        emptyTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRelevantBook();
            }
        });
        return view;
    }

    /**
     * A null or empty result is ignored, so earlier related books stay shown, or the empty tip
     * stays if there were none.
     */
    final void refreshRelevant(List<Book> books) {
        if (books != null && !books.isEmpty()) {
            relevantBooksList.clear();
            relevantBooksList.addAll(books);
            relevantBookAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.book_detail);

        // Everything below assumes this extra is present; initData dereferences book without a
        // null check.
        book = (Book) getIntent().getSerializableExtra("book");
        mListView = (EListView) findViewById(R.id.xListView);
        mAdapter = new BookDetailMsgAdapter(this, list);

        View header = getHeaderView(mListView);
        mListView.addHeaderView(header);
        // Both list gestures start off: pull-to-refresh is left to mSwipeLayout, and load-more is
        // enabled only after loadQueryMore receives a non-empty comment page.
        mListView.setPullRefreshEnable(false);
        mListView.setPullLoadEnable(false);

        mListView.setAdapter(mAdapter);
        mListView.setXListViewListener(this);

        mSwipeLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.main_color, R.color.main_color,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_dark
        );

        descText = (CollapsibleTextView) findViewById(R.id.descText);


        findViewById(R.id.addCommentBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DuShuForwardHelper.toAddBookCommentActivity(BookDetailActivity.this, book);
            }
        });

        shareBtn = (ImageView) findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new ShareHelper is built on each tap, so the link carries the id of whatever
                // book the field holds at that moment, including one replaced by
                // getAndRefreshBookDetailInfo.
                ShareHelper shareHelper = new ShareHelper(BookDetailActivity.this, "星光书屋" , "", "http://share.example/share/share.html?id=" + book.getId());
                shareHelper.showPopup(shareBtn, 0, 0, 0);
            }
        });
        // Runs after getHeaderView, which bound the views initData writes to.
        initData();
    }

    @Override
    public void onLoadMore() {
        loadQueryMore();
    }


    /**
     * Shows the spinner and advances page before requesting, e.g. after a reset from -1 the
     * request is page 0 and the next load-more asks for page 1. On failure page stays advanced and
     * load-more is turned off.
     */
    private void loadQueryMore() {
        mSwipeLayout.setRefreshing(true);
        page++;
        DushuDataMan.getDataMan().pullBookMsgByBookId(String.valueOf(book.getId()), page, new HttpModuleHandleListener() {
            @Override
            public void onFail(Object tag, String msg) {
                mSwipeLayout.setRefreshing(false);
                mListView.setPullLoadEnable(false);
                mListView.stopLoadMore();
            }

            @Override
            public void onComplete(Object tag, Object ret) {
                List<BookMsg> list = (List<BookMsg>) ret;
                // A null or empty page is taken as the end of the comments, so load-more is turned
                // off.
                if (list == null || list.size() == 0) {
                    mSwipeLayout.setRefreshing(false);
                    mListView.stopLoadMore();
                    mListView.setPullLoadEnable(false);
                } else {
                    // A non-empty page is appended after existing comments, reveals the comment
                    // header and re-enables load-more for the next page.
                    mListView.setPullLoadEnable(true);
                    commentHeader.setVisibility(View.VISIBLE);
                    mAdapter.updateTailNews(list);
                    mSwipeLayout.setRefreshing(false);
                }
                // Reached on both branches, so the spinner and the list's load-more footer always
                // stop once a response arrives.
                mSwipeLayout.setRefreshing(false);
                mListView.stopLoadMore();
            }
        });
    }

    /**
     * Empties the adapter directly and redraws.
     */
    public void clearData() {
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Prepends through the adapter; null or empty input changes nothing.
     */
    public void refreshPullDataAtHead(List<BookMsg> msgs) {
        if (msgs == null || msgs.size() < 1) return;
        mAdapter.addAllAtHead(msgs);
    }

    /**
     * Replaces the shared list's contents; null or empty input leaves the current comments in
     * place.
     */
    public void refreshPullData(List<BookMsg> msgs) {
        if (msgs != null && msgs.size() >= 1) {
            list.clear();
            list.addAll(msgs);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns early without a book or id. The title is overwritten only when non-empty, keeping
     * the value initData set. The click listeners read the book field at click time, so they
     * follow a later replacement.
     */
    public void refreshBookDetailInfo() {
        if (book == null || book.getId() == null) return;
        if (!TextUtils.isEmpty(book.getTitle())) {
            titleText.setText(book.getTitle());
        }
        sizeText.setText("大小：" + book.toBookSizeStr());
        authorText.setText("作者：" + book.getAuthor());
        mainCatagoryText.setText(book.getCategory());
        seconCatagoryText.setText(book.getType());
        mainCatagoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookForwardHelper.toQueryCategoryBookActivity(BookDetailActivity.this, book.getCategoryCode(), book.getCategory());
            }
        });
        // A category or type that is empty or the literal text "null" hides its label rather than
        // showing that text.
        if (TextUtils.isEmpty(book.getCategory()) || "null".equalsIgnoreCase(book.getCategory())) {
            mainCatagoryText.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(book.getType()) || "null".equalsIgnoreCase(book.getType())) {
            seconCatagoryText.setVisibility(View.GONE);
        }
        seconCatagoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookForwardHelper.toQueryTypeBookActivity(BookDetailActivity.this, book.getTypeCode(), book.getType());
            }
        });

        if (!TextUtils.isEmpty(book.getUserName())) {
            userShareLabel.setText(book.getUserName());
        }

        if (!TextUtils.isEmpty(book.getPhotoUrl())) {
            // The avatar gets 36dp corners converted to pixels for this screen's density, so it shows round.
            ImageLoader2.display(userIcon, book.getPhotoUrl(), DensityUtil.dip2px(this, 36.0F));
        }

        if (!TextUtils.isEmpty(book.getSubtitle())) {
            descText.setDesc(book.getSubtitle(), TextView.BufferType.NORMAL);
        }
    }

    /**
     * Replaces the intent's book with a freshly pulled copy, caches it and redraws the detail
     * fields. Failure is silent, leaving the intent's data on screen.
     */
    public void getAndRefreshBookDetailInfo() {
        if (book == null || book.getId() == null) return;

        BookDataMan.getBookDataMan().pullBookByBookId(book.getId(), new HttpModuleHandleListener() {
            @Override
            public void onFail(Object tag, String msg) {

            }

            @Override
            public void onComplete(Object tag, Object ret) {
                BookData bookData = (BookData) ret;
                if (bookData != null && bookData.getDatas() != null) {
                    BookDataMan.getBookDataMan().putCacheBook(bookData.getDatas());
                    BookDetailActivity.this.book = bookData.getDatas();
                    refreshBookDetailInfo();
                }
            }
        });
    }

    /**
     * Sets the title and cover from the intent's book, styles the shelf button from the database,
     * and shows the download button only when isNeedDownloaded reports the book still needs
     * downloading; the remaining fields come from refreshBookDetailInfo.
     */
    public void initData() {
        titleText.setText(book.getTitle());
        ImageLoader2.display(mainImage, book.getMainImage());

        if (BookHSQLDataMan.getDbDataManager().isExistBook(book.getId())) {
            saveBtn.setBackgroundResource(R.drawable.btn_round_bg_tushu);
            saveBtn.setTextColor(getResources().getColor(R.color.white));
            saveBtn.setText("从书架移除");
        } else {
            saveBtn.setBackgroundResource(R.drawable.btn_round_border_btn);
            saveBtn.setTextColor(getResources().getColor(R.color.main_color));
            saveBtn.setText("加入书架");
        }

        if (BookDownloadDataMan.getDownloadDataMan().isNeedDownloaded(String.valueOf(book.getId()))) {
            downloadBtn.setBackgroundResource(R.drawable.btn_round_bg_tushu);
            downloadBtn.setTextColor(getResources().getColor(R.color.white));
            downloadBtn.setText("下载所有");
        } else {
            downloadBtn.setVisibility(View.GONE);
        }

        refreshBookDetailInfo();
    }

    final void loadRelevantBook() {
        // Failure shows the load-failed toast; a null result is ignored and an empty one is
        // dropped by refreshRelevant.
        BookDataMan.getBookDataMan().pullRelevantBookByBookId(book.getId(), new HttpModuleHandleListener() {
            @Override
            public void onFail(Object tag, String msg) {
                ToastUtil.show("加载图书失败");
            }

            @Override
            public void onComplete(Object tag, Object ret) {
                List<Book> books = (List<Book>) ret;
                if (books != null) {
                    refreshRelevant(books);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Clearing the flag first keeps these loads from running again on later resumes.
        if (isFirst) {
            isFirst = false;
            getAndRefreshBookDetailInfo();
            //加载评论数据
            page = -1;
            list.clear();
            loadQueryMore();

            loadRelevantBook();
        }
    }

    /**
     * Swipe refresh resets page to -1 and empties the list, notifying the adapter so old comments
     * disappear before page 0 is requested again.
     */
    @Override
    public void onRefresh() {
        page = -1;
        list.clear();
        mAdapter.notifyDataSetChanged();
        loadQueryMore();
    }

}
