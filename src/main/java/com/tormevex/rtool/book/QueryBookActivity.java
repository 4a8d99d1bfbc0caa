/*
 * Runs a book search screen: a text box drives three panels, history and hot words when empty,
 * related words while typing, and a paged result list after a search. Typing, taps on a history,
 * related or hot word, the search button and the Enter key all put the term in the box and call
 * loadData, which fetches page 0, records the term in history and swaps the panels for the result
 * list. Scrolling to the end calls loadQueryMore for the next page, and the shared page counter
 * and isLoading flag keep both paths in step. onResume refreshes the history each time but fetches
 * the hot words only once.
 */
package com.tormevex.rtool.book;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.GsonHolder;
import com.tormevex.rtool.R;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.book.data.BooksList;
import com.tormevex.rtool.book.data.BookDataMan;
import com.tormevex.rtool.book.data.HistoryDataMan;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.common.dta.SuperDataMan;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.ui.listview.EListView;

import java.util.ArrayList;
import java.util.List;

public class QueryBookActivity extends EToolActivity implements
		SwipeRefreshLayout.OnRefreshListener, EListView.XListViewListener {
	/**
	 * Refilled in place by loadHistorywords and handed to historyAdapter, which is then told the
	 * data changed.
	 */
	private List<String> historys = new ArrayList<String>();

	EListView mListView;
	EditText queryEditText;

	QueryBookAdapter mAdapter;

	String query;
	private View clearBtn;
	View closeBtn;

	private InputMethodManager imm;

	HistoryWordAdapter<String> historyAdapter;

	View hotwordPanel;
	RelativeWordAdapter<String> relativeWordAdapter;
	BookHotwordAdapter<BookCategoryItem> hotwordAdapter;

	GridView relativeGridView;
	private GridView historyGridView;
	private View historyLabel;

	/**
	 * Holds the typed word followed by the server's related words; shown by relativeWordAdapter.
	 */
	List<String> relativeList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_query_list);

		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);

		mListView = (EListView) findViewById(R.id.xListView);
		queryEditText = (EditText) findViewById(R.id.queryText);

		mAdapter = new QueryBookAdapter(this, new ArrayList<Book>());
		mListView.setAdapter(mAdapter);

		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The tapped position is shifted down by one before the lookup, so a tap at
				// position 3 reads adapter item 2; the null check skips taps that yield no book.
				Book entity = mAdapter.getItem(position - 1);
				if (entity != null) {
					BookDetailActivity.openBookDetail(entity.getId(),
							QueryBookActivity.this);
				}
			}

		});

		hotwordsGridView = (GridView) findViewById(R.id.topicList);
		hotwordsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				BookCategoryItem category = hotwords.get(position);
				if (category != null) {
					// Setting the text also fires afterTextChanged, which requests related words;
					// loadData then hides that panel once results arrive.
					queryEditText.setText(category.getCategory());
					queryEditText.setSelection(category.getCategory().length());
					hotwordPanel.setVisibility(View.GONE);
					hotwordsGridView.setVisibility(View.GONE);
					loadData();
				}
			}
		});
		hotwordAdapter = new BookHotwordAdapter<BookCategoryItem>(this, hotwords);
		hotwordsGridView.setAdapter(hotwordAdapter);
		hotwordsGridView.setVerticalScrollBarEnabled(false);

		findViewById(R.id.queryBtn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						loadData();
					}
				});
		queryEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					loadData();
				}
				// Returning false lets the EditText still handle the key itself.
				return false;
			}
		});

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(queryEditText.getWindowToken(), 0);

		historyGridView = (GridView) findViewById(R.id.historyList);
		historyAdapter = new HistoryWordAdapter<String>(this, historys);
		historyGridView.setAdapter(historyAdapter);

		relativeGridView = (GridView) findViewById(R.id.relativeList);
		relativeWordAdapter = new RelativeWordAdapter<String>(this,
				relativeList);
		relativeGridView.setAdapter(relativeWordAdapter);
		relativeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String word = relativeWordAdapter.getItem(position);
				if (word != null) {
					queryEditText.setText(word);
					queryEditText.setSelection(word.length());
					hotwordsGridView.setVisibility(View.GONE);
					hotwordPanel.setVisibility(View.GONE);
					hotwordsGridView.setVisibility(View.GONE);
					loadData();
				}
			}
		});

		historyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String word = historyAdapter.getItem(position);
				if (word != null) {
					queryEditText.setText(word);
					queryEditText.setSelection(word.length());
					hotwordsGridView.setVisibility(View.GONE);
					hotwordPanel.setVisibility(View.GONE);
					loadData();
				}
			}
		});

		// hotwordPanel and closeBtn are assigned after the listeners that use them, which is fine
		// because those listeners only run after onCreate returns.
		hotwordPanel = findViewById(R.id.hotwordpanel);

		queryEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit hides the old results; an empty box shows history and hot words, while
				// any other text shows related words for it.
				mListView.setVisibility(View.GONE);
				if (s.length() == 0) {
					closeBtn.setVisibility(View.GONE);
					relativeGridView.setVisibility(View.GONE);
					loadHistorywords();
					hotwordPanel.setVisibility(View.VISIBLE);
					hotwordsGridView.setVisibility(View.VISIBLE);
				} else {
					hotwordPanel.setVisibility(View.GONE);
					closeBtn.setVisibility(View.VISIBLE);
					hotwordsGridView.setVisibility(View.GONE);
					loadRelativeWord(String.valueOf(s));
					relativeGridView.setVisibility(View.VISIBLE);
				}
			}
		});

		clearBtn = findViewById(R.id.clearBtn);
		clearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HistoryDataMan.getHistoryDataMan()
						.clearHistoryBookQueryKeyword();
				loadHistorywords();
			}
		});

		closeBtn = findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				queryEditText.setText("");
			}
		});
		historyLabel = findViewById(R.id.historyLabel);

	}

	private boolean isFirst = true;
	List<BookCategoryItem> hotwords = new ArrayList<BookCategoryItem>();
	GridView hotwordsGridView;

	/**
	 * Caches the hot words as JSON under "book_hotwords" before replacing the list in place, so
	 * hotwordAdapter, built on the same list, shows the new words; a failure leaves the list as it
	 * was.
	 */
	private void loadBookHotwords() {
		BookDataMan.getBookDataMan().listHotwords(
				new HttpModuleHandleListener() {

					@Override
					public void onFail(Object cause, String msg) {
						
					}

					@Override
					public void onComplete(Object tag, Object result) {
						List<BookCategoryItem> words = (List<BookCategoryItem>) result;
						SuperDataMan.savePref("book_hotwords",
								GsonHolder.getInstance().getGson().toJson(result));

						hotwords.clear();
						hotwords.addAll(words);
						hotwordAdapter.notifyDataSetChanged();
					}
				});
	}

	@Override
	public void onLoadMore() {
		loadQueryMore();
	}

	/**
	 * History is reloaded on every resume so that terms saved by an earlier search show up; the
	 * hot words come from the network only on the first resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		loadHistorywords();
		if (isFirst) {
			isFirst = false;
			loadBookHotwords();
		}
	}

	/**
	 * On success the list becomes the typed word first, then the server's words; typing "abc"
	 * gives ["abc", related...]. Each keystroke sends a request, and each reply replaces the list.
	 */
	final void loadRelativeWord(final String word) {
		BookDataMan.getBookDataMan().pullQueryRelativeWord(word,
				new HttpModuleHandleListener() {

					@Override
					public void onFail(Object cause, String msg) {
						
					}

					@Override
					public void onComplete(Object tag, Object result) {
						RelativeKeywords keywords = (RelativeKeywords) result;

						relativeList.clear();

						relativeList.add(word);
						relativeList.addAll(keywords.getDatas());

						relativeWordAdapter.notifyDataSetChanged();
					}
				});
	}

	/**
	 * The clear button and the history label are shown only when at least one stored term exists.
	 */
	public void loadHistorywords() {
		historys.clear();
		historys.addAll(HistoryDataMan.getHistoryDataMan()
				.getHistoryBookQueryKeywords());

		if (historys.size() < 1) {
			clearBtn.setVisibility(View.GONE);
			historyLabel.setVisibility(View.GONE);
		} else {
			clearBtn.setVisibility(View.VISIBLE);
			historyLabel.setVisibility(View.VISIBLE);
		}
		historyAdapter.notifyDataSetChanged();
	}

	/**
	 * page is the next page to ask for: loadData resets it to 0 and each non-empty reply moves it
	 * up by one. isLoading guards only loadQueryMore against overlapping requests.
	 */
	boolean isLoading = false;
	int page = 0;

	/**
	 * Fetches the next page for the last submitted query, not for the box's current text, and adds
	 * the books to the end of the list.
	 */
	public void loadQueryMore() {
		// With no usable query, the footer's loading state is still ended so the list does not
		// stay stuck loading.
		if (TextUtils.isEmpty(query) || TextUtils.isEmpty(query.trim())) {
			mListView.stopLoadMore();
			return;
		}

		if (isLoading)
			return;
		isLoading = true;

		BookDataMan.getBookDataMan().queryBook(query, page,
				new HttpModuleHandleListener() {

					@Override
					public void onFail(Object cause, String msg) {
						ToastUtil.show("搜索无结果");
						mListView.stopLoadMore();
						isLoading = false;
					}

					@Override
					public void onComplete(Object tag, Object result) {
						BooksList booksList = (BooksList) result;
						List<Book> entities = booksList.getDatas();
						if (entities == null || entities.size() == 0) {
							ToastUtil.show("搜索无结果");
							// An empty page turns off load-more, so paging stops at the first
							// empty reply; page is not advanced.
							mListView.setPullLoadEnable(false);
						} else {
							mAdapter.updateTailNews(entities);
							QueryBookActivity.this.page = QueryBookActivity.this.page + 1;
						}
						isLoading = false;
						mListView.stopLoadMore();
					}
				});

	}

	/**
	 * Starts a new search from the box text: blank or whitespace-only input only shows a toast.
	 * Otherwise the search resets paging to page 0, hides the keyboard and the hot-word panel, and
	 * sends the request.
	 */
	public void loadData() {
		query = queryEditText.getText().toString();
		if (TextUtils.isEmpty(query) || query.trim().length() < 1) {
			ToastUtil.show("请输入搜索关键值");
			return;
		}

		showLoadingViewOnMainThread("正在加载，请稍等");

		// Load-more is turned on again for each new search, since an earlier empty reply may have
		// turned it off.
		mListView.setPullLoadEnable(true);

		imm.hideSoftInputFromWindow(queryEditText.getWindowToken(), 0);
		page = 0;
		hotwordPanel.setVisibility(View.GONE);

		// The term is saved to history before the request, so it is recorded even when the search
		// fails or finds nothing.
		HistoryDataMan.getHistoryDataMan().addHistoryBookQueryKeyword(query);
		BookDataMan.getBookDataMan().queryBook(query, page,
				new HttpModuleHandleListener() {

					@Override
					public void onFail(Object cause, String msg) {
						dismissLoadingView();
						ToastUtil.show("搜索无结果");
						mListView.setPullLoadEnable(false);
					}

					@Override
					public void onComplete(Object tag, Object result) {
						BooksList booksList = (BooksList) result;
						List<Book> entities = booksList.getDatas();
						// The old results are cleared before the empty check, so a search with no
						// hits leaves an empty list.
						mAdapter.clear();
						dismissLoadingView();
						if (entities == null || entities.size() == 0) {
							ToastUtil.show("搜索无结果");
							mListView.setPullLoadEnable(false);
							mAdapter.notifyDataSetChanged();
						} else {

							// Only a non-empty reply swaps the suggestion panels for the result
							// list; page becomes 1, so the next load-more asks for page 1.
							hotwordPanel.setVisibility(View.GONE);
							hotwordsGridView.setVisibility(View.GONE);
							relativeGridView.setVisibility(View.GONE);
							mListView.setVisibility(View.VISIBLE);

							mAdapter.updateTailNews(entities);
							QueryBookActivity.this.page = QueryBookActivity.this.page + 1;
						}
					}
				});

	}

	/**
	 * Adapter over its own list of strings, with each row's title set to one string; getCount and
	 * getItem read that list, so the resource id passed to the superclass is not used for rows.
	 */
	static class TipAdapter extends ArrayAdapter {

		private List<String> items;

		public TipAdapter(Context context, List<String> items) {
			super(context, 0);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public String getItem(int position) {
			// Out-of-range positions give null rather than an exception.
			return position >= 0 && position < getCount()
					? items.get(position)
					: null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String item = getItem(position);
			ViewHolder viewHolder = null;
			// A new row is inflated and tagged with its holder only when no recycled view is
			// passed in; recycled views reuse the holder stored in their tag.
			if (convertView == null) {
				convertView = createView(position, parent);
				viewHolder = new ViewHolder();

				if (convertView != null) {
					viewHolder.title = (TextView) convertView
							.findViewById(R.id.title);
					convertView.setTag(viewHolder);
				}
			}

			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
				if (viewHolder.title != null) {
					viewHolder.title.setText(item);
				}
			}
			return convertView;
		}

		public View createView(int position, ViewGroup parent) {
			return LayoutInflater.from(getContext()).inflate(
					R.layout.news_query_keyword_row, parent, false);
		}

		class ViewHolder {
			TextView title;
		}
	}

	ProgressDialog progressDialog = null;
	/**
	 * Created during field initialisation on the main thread, so it posts to the main looper.
	 */
	private Handler handler = new Handler();

	/**
	 * Shows the dialog only if it is not already showing; it is called from loadData, which runs
	 * from click and key handlers on the UI thread.
	 */
	private void showLoadingViewOnMainThread(final String msg) {
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.setMessage(msg);
			progressDialog.show();
		}
	}

	/**
	 * Posts the dismiss to the main thread through handler, so a network callback on any thread
	 * can call it.
	 */
	final void dismissLoadingView() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}

	public void clearData() {
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the activity, and the key is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
