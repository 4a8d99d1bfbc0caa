/*
 * Fragment form of the shared-books grid, with the same tap, long-press delete and
 * cache-then-network loading. Unlike the activity, it fetches the network list on every resume,
 * not only the first. The empty-list placeholder is clickable: without a logged-in user it shows a
 * toast and opens the login screen, otherwise it opens the local-book loader so a book can be
 * chosen to share.
 */
package com.tormevex.rtool.dushu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.R;
import com.tormevex.rtool.book.BookDetailActivity;
import com.tormevex.rtool.book.BooIndexAdapter;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.localbook.LocalBookForwardHelper;
import com.tormevex.rtool.login.UserForwardHelper;
import com.tormevex.rtool.user.UserManager;
import com.tormevex.rtool.view.ConfirmDialog;
import com.tormevex.rtool.view.ListDialog;

import java.util.ArrayList;
import java.util.List;

public class MyShareBookFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {

	BooIndexAdapter<Book> mAdapter;
	ArrayList<Book> items = new ArrayList<Book>();
	private GridView gridView;
	private View headBar;
	private TextView editTitle;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment returns the view and its container attaches
		// it.
		View view = inflater.inflate(R.layout.my_share_book, container, false);
		headBar = view.findViewById(R.id.headBar);

		gridView = (GridView) view.findViewById(R.id.topicList);

		gridView.setEmptyView(view.findViewById(R.id.TextView_empty));
		editTitle = (TextView) view.findViewById(R.id.editTitle);
		// Must run after gridView is assigned, since setOverScrollMode dereferences it.
		setOverScrollMode();
		
		gridView.setEmptyView(view.findViewById(R.id.TextView_empty));
		mAdapter = new BooIndexAdapter<Book>(getActivity(), items);
		mAdapter.setEditTitle(editTitle);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				if (!mAdapter.isEditable()) {
					Book book = mAdapter.getItem(arg2);
					if (book != null) {
						BookDetailActivity.openBookDetail(book,
								getActivity());
					}
				}
			}

		});

		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The book is captured as final so the delayed confirm callback deletes this
				// book's id.
				final Book book = items.get(arg2);
				if (book == null) {
					return false;
				}
				List<String> names = new ArrayList<String>();
				names.add("删除");
				ListDialog dialog = new ListDialog(getActivity(),
						names);
				dialog.setItemClickListener(new ListDialog.ItemClickListener() {

					@Override
					public void click(int index, String title) {
						if(index == 0){
							ConfirmDialog dialog = new ConfirmDialog(getActivity(),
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
				return true;
			}
		});


		// The placeholder is shown only while the adapter is empty, so this path starts sharing a
		// first book.
		view.findViewById(R.id.TextView_empty).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A null user means not logged in. The user is sent to login first,
						// because sharing needs an account.
						if (UserManager.getInstance().getUser() == null) {
							ToastUtil.show(
									"请先登录，才能分享图书");
							UserForwardHelper.toThirdLoginActivity(getActivity());
						} else {
							// The tag string is passed on to the local-book loader as the caller's
							// identifier.
							LocalBookForwardHelper.toLoadLocalBookActivity(
									getActivity(), "ShareAndNearFragment");
						}
					}
				});

		return view;
	}

	/**
	 * After a successful delete the list is fetched again through onLoad; a failure only shows a
	 * toast.
	 */
	final void deleteShareBook(Long id) {
		DushuDataMan.getDataMan().deleteMyShareBook(id,
				new HttpModuleHandleListener() {

					@Override
					public void onFail(Object act, String message) {
						ToastUtil.show( "删除失败");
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
		// The cache is read once, on the first resume. The network load below runs on every
		// resume, so a book shared in another screen shows up on return.
		if (isFirst) {
			isFirst = false;
			onLoadOld();
		}
		onLoad();
	}

	/**
	 * The null check covers calls made before onCreateView has bound the grid.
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
						// The content is cast to a list of books; null content, like onFail,
						// leaves the current grid unchanged.
						List<Book> bookList = (List<Book>) content;
						if(bookList != null){
							refreshData(bookList);
						}
					}
				});
	}

	/**
	 * Both the cached list and each network result pass through here to the adapter.
	 */
	public void refreshData(List<Book> list) {
		mAdapter.addBooks(list);
	}

	@Override
	public void onRefresh() {

	}

}
