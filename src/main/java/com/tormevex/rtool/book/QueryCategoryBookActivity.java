/*
 * Shows a paged list of books for the category in the intent's "type" extra, titled with
 * "showType" when present and with "type" otherwise. onCreate builds the list and adapter and
 * requests the first page. Each later page comes from the list's load-more callback, which calls
 * loadQueryMore again. The page counter starts at -1 and is raised before each request, so the
 * first request asks for page 0; a failure lowers it again. A non-empty result is appended and
 * turns load-more on, while an empty one turns it off.
 */
package com.tormevex.rtool.book;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.book.data.BookDataMan;
import com.tormevex.rtool.book.data.BooksList;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.ui.listview.EListView;

import java.util.ArrayList;
import java.util.List;

public class QueryCategoryBookActivity extends EToolActivity implements SwipeRefreshLayout.OnRefreshListener,
        EListView.XListViewListener {

    EListView mListView;
    QueryBookAdapter mAdapter;
    String query;
    /**
     * Index of the last page requested; -1 means none yet, so the first loadQueryMore sends 0.
     */
    private int page = -1;
    String showQuery;
    private String bannerTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_query_category_list);

        mListView = (EListView) findViewById(R.id.xListView);

        mAdapter = new QueryBookAdapter(this, new ArrayList<Book>());
        mListView.setAdapter(mAdapter);
        // Load-more stays off until a first page with books arrives, and pull-to-refresh is never
        // turned on here.
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(false);
        mListView.setXListViewListener(this);
        // The two true flags pause the shared image loader both while the list scrolls and while
        // it flings.
        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        query = getIntent().getStringExtra("type");
        showQuery = getIntent().getStringExtra("showType");

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Subtracts one to turn the list position into an adapter index; for example, a
                // tap on position 1 reads item 0. The detail screen opens only when a book comes
                // back.
                Book item = mAdapter.getItem(position - 1);
                if (item != null) {
                    BookDetailActivity.openBookDetail(item, QueryCategoryBookActivity.this);
                }
            }
        });

        TextView bannerTitle = (TextView) findViewById(R.id.bannerTitle);
        // If neither extra is set, the banner keeps whatever text the layout gives it.
        if (!TextUtils.isEmpty(showQuery)) {
            bannerTitle.setText(showQuery);
        } else if (!TextUtils.isEmpty(query)) {
            bannerTitle.setText(query);
        }

        loadQueryMore();
    }

    @Override
    public void onLoadMore() {
        loadQueryMore();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A null, empty or blank query ends the loading state without a request and without touching
     * page; for example, "  " trims to empty and stops here.
     */
    public void loadQueryMore() {
        if (TextUtils.isEmpty(query) || TextUtils.isEmpty(query.trim())) {
            mListView.stopLoadMore();
            return;
        }

        // Raised before the request, so the number sent is the next page: -1 becomes 0 on the
        // first call, then 1 on the next.
        page++;
        BookDataMan.getBookDataMan().queryBooksByCategory(
                query, page, new HttpModuleHandleListener() {

                    @Override
                    public void onFail(Object tag, String errMsg) {
                        // The failed page is asked for again on the next load-more.
                        page--;
                        mListView.stopLoadMore();

                    }

                    @Override
                    public void onComplete(Object tag, Object data) {
                        // data is cast to BooksList, so the data layer must deliver that type for
                        // a category query.
                        BooksList booksList = (BooksList) data;

                        List<Book> result = booksList.getDatas();

                        // A null or empty page is taken as the end of results: load-more is turned
                        // off, nothing is appended, and page keeps the empty page's index.
                        if (result == null || result.size() == 0) {
                            mListView.setPullLoadEnable(false);
                        } else {
                            mAdapter.updateTailNews(result);
                            mListView.setPullLoadEnable(true);
                        }

                        // Runs on both paths so the list leaves its loading state.
                        mListView.stopLoadMore();
                    }
                });
    }

    /**
     * Empties the adapter and then redraws, since QueryBookAdapter.clear does not notify.
     */
    public void clearData() {
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and the event is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Adapter over its own list of strings, one row each in the keyword row layout. getView
     * inflates that layout itself instead of using the resource id passed to super.
     */
    static class TipAdapter extends ArrayAdapter {

        private List<String> items;

        public TipAdapter(Context context, List<String> list) {
            super(context, 0);
            items = list;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * An index outside 0 to size-1 gives null instead of throwing.
         */
        @Override
        public String getItem(int position) {
            if (position >= 0 && position < getCount()) {
                return items.get(position);
            } else {
                return null;
            }
        }

        public View createView(int i, ViewGroup group) {
            return LayoutInflater.from(getContext()).inflate(
                    R.layout.news_query_keyword_row, group, false);
        }

        /**
         * Same holder pattern as the book adapter: child views are looked up only for newly
         * inflated rows.
         */
        @Override
        public View getView(int i, View view, ViewGroup group) {
            String item = getItem(i);
            if (view == null) {
                view = createView(i, group);
                ViewHolder viewHolder = new ViewHolder();
                if (view != null) {
                    viewHolder.title = (TextView) view.findViewById(R.id.title);
                    view.setTag(viewHolder);
                }
            }

            if (view != null) {
                ViewHolder vh = (ViewHolder) view.getTag();
                if (vh.title != null) {
                    vh.title.setText(item);
                }
            }
            return view;
        }

        class ViewHolder {
            TextView title;
        }
    }
}
