/*
 * Shows a grid of the user's shared books, as returned by DushuDataMan. On the first resume it
 * shows the books cached under "mysharebook", then asks the network for the current list, and both
 * results go through refreshData into the adapter. A tap opens the book's detail screen unless the
 * adapter is in edit mode. A long press opens a one-entry menu and then a confirmation dialog;
 * confirming sends a delete request, and on success the list is fetched again.
 */
package com.tormevex.rtool.dushu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.book.BookDetailActivity;
import com.tormevex.rtool.book.BooIndexAdapter;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.view.ConfirmDialog;
import com.tormevex.rtool.view.ListDialog;

import java.util.ArrayList;
import java.util.List;

public class MyShareBookActivity extends EToolActivity implements
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Built over items in onCreate and used by both grid listeners and by refreshData.
	 */
	BooIndexAdapter<Book> mAdapter;
	ArrayList<Book> items = new ArrayList<Book>();
	private View headBar;
	private GridView gridView;
	private TextView editTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dushu_share_book_list);
		headBar = findViewById(R.id.headBar);

		gridView = (GridView) findViewById(R.id.topicList);

		gridView.setEmptyView(findViewById(R.id.TextView_empty));
		editTitle = (TextView) findViewById(R.id.editTitle);
		// Must run after gridView is assigned, since setOverScrollMode dereferences it.
		setOverScrollMode();
		gridView.setEmptyView(findViewById(R.id.TextView_empty));

		mAdapter = new BooIndexAdapter<Book>(this, items);
		mAdapter.setEditTitle(editTitle);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				// In edit mode a tap does nothing here, so the adapter can handle its own editing.
				if (!mAdapter.isEditable()) {
					Book book = mAdapter.getItem(arg2);
					if (book != null) {
						BookDetailActivity.openBookDetail(book,
								MyShareBookActivity.this);
					}
				}
			}

		});

		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The book is captured as final so the confirm callback, which runs later, deletes
				// this book's id.
				final Book book = items.get(arg2);
				if (book == null) {
					return false;
				}
				List<String> names = new ArrayList<String>();
				// The menu's only entry is at index 0, which is the index that click checks below.
				names.add("删除");
				ListDialog dialog = new ListDialog(MyShareBookActivity.this,
						names);
				dialog.setItemClickListener(new ListDialog.ItemClickListener() {

					@Override
					public void click(int index, String title) {
						if(index == 0){
							ConfirmDialog dialog = new ConfirmDialog(MyShareBookActivity.this,
									"删除书籍", "删除分享书籍将无法恢复，确定吗?");
							dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
								
								@Override
								public void handle() {
									deleteShareBook(book.getId());
								}
							});
							dialog.show();
							
						}
					}
				});
				
				dialog.show();
				// Returning true consumes the long press, so Android does not also deliver an item
				// click for it.
				return true;
			}
		});


	}

	/**
	 * On success the list is fetched again through onLoad rather than removing the book locally;
	 * on failure only a toast is shown.
	 */
	final void deleteShareBook(Long id) {
		DushuDataMan.getDataMan().deleteMyShareBook(id,
				new HttpModuleHandleListener() {

					@Override
					public void onFail(Object act, String message) {
						ToastUtil.show("删除失败");
					}

					@Override
					public void onComplete(Object act, Object content) {
						onLoad();
					}

				});

	}
	
	public interface DeleteBookListener{
		public void deleteBook();
	}


	@SuppressLint("NewApi")
	public void setOverScrollMode() {
		gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	private boolean isFirst = true;
	@Override
	public void onResume() {
		super.onResume();
		// The load runs only on the first resume, so coming back from the detail screen keeps the
		// data already shown.
		if (isFirst) {
			isFirst = false;
			onLoadOld();
			onLoad();
		}
	}

	/**
	 * The null check covers calls made before onCreate has bound the grid.
	 */
	public void toTop() {
		if (gridView != null) {
			gridView.setSelection(0);
			onLoad();
		}
	}
	
	private void onLoadOld() {
		List<Book> list = DushuDataMan.getDataMan().loadBook(
				"mysharebook");
		if (list != null) {
			refreshData(list);
		}
	}
	
	final void onLoad() {
		DushuDataMan.getDataMan().listMyShareBook(
				new HttpModuleHandleListener() {

					@Override
					public void onFail(Object act, String message) {

					}

					@Override
					public void onComplete(Object act, Object content) {
						// The callback's content is cast to a list of books; a null result, like
						// onFail, leaves the grid as it is.
						List<Book> bookList = (List<Book>) content;
						if(bookList != null){
							refreshData(bookList);
						}
					}
				});
	}

	public void refreshData(List<Book> list) {
		mAdapter.addBooks(list);
	}

	@Override
	public void onRefresh() {

	}

}
