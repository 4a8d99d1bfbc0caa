/*
 * Lets the user review the books queued in a temporary local share table and share them to a
 * server in one batch. On every resume the list is reloaded from that table after a short delay.
 * submit re-reads the table, caps the total file size at 3 MB, shows a progress dialog and, on a
 * worker thread, writes each book into a prepared upload file; each book written this way is
 * uploaded on its own thread, which records the server path in serverFileUrlMap keyed by local
 * path. After each upload, checkBooksToServer runs on the main thread and, once every book has a
 * path, booksToServer sends the list with location data. The back key, the close control and
 * onDestroy all clear the temp table.
 */
package com.tormevex.rtool.dushu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.util.FileUploader;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.localbook.data.EPubBookMgr;
import com.tormevex.rtool.localbook.data.HSQLDataMan;
import com.tormevex.rtool.localbook.data.LocalBook;
import com.tormevex.rtool.ui.listview.EListView;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareBookListActivity extends EToolActivity implements
		SwipeRefreshLayout.OnRefreshListener, EListView.XListViewListener {
	/**
	 * Request code passed when opening the edit screen for a tapped book; onActivityResult only
	 * forwards to super.
	 */
	private static final int REQUEST_EDIT_SHARE = 1;
	ShareBookListAdapter mAdapter;

	private EListView mListView;
	/**
	 * Snapshot of the temp share table, reloaded by onLoad and submit; checkBooksToServer relies
	 * on its size and order matching the uploads.
	 */
	List<LocalBook> localShareBookList;

	ProgressDialog progressDialog = null;

	Handler handler = new Handler();
	// Written by the upload threads, cleared and read on the main thread.
	Map<String, String> serverFileUrlMap = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * 3 * 1024 * 1024 = 3,145,728 bytes, the limit for the summed size of all books in one submit.
	 */
	private int FILE_MAXSIZE = 3 * 1024 * 1024;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_book_list);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		mListView = (EListView) findViewById(R.id.xListView);
		mAdapter = new ShareBookListAdapter(this, new ArrayList<LocalBook>());
		mListView.setAdapter(mAdapter);
		// Pull-to-load and pull-to-refresh are both off, which is why onLoadMore and onRefresh do
		// nothing.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		mListView.setOnScrollListener(new PauseOnScrollListener(
				ImageLoader.getInstance(), true, true));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				// The clicked position is one ahead of the adapter index, so position 3 reads
				// adapter item 2.
				LocalBook item = mAdapter.getItem(arg2 - 1);
				if (item != null) {
					DuShuForwardHelper.toEditShareBookActivity(ShareBookListActivity.this, item, REQUEST_EDIT_SHARE);
				}
			}
		});
		findViewById(R.id.backclose).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						HSQLDataMan.getDbDataManager().clearLocalShareBooksTemp();
						finish();
					}
				});
		findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		// Location is requested up front so that booksToServer can read address and position
		// later; if they are still missing then, booksToServer requests them again.
		PositionMgr.getPositionMgr(getApplicationContext()).requestLocation();
	}

	final void submit() {
		// Reads the table again instead of using the adapter, so the later steps work from the
		// stored rows.
		localShareBookList = HSQLDataMan.getDbDataManager().listLocalShareBooksTemp();
		if (localShareBookList.isEmpty()) {
			ToastUtil.show("请选择分享图书");
			return;
		}
		// Drops paths from an earlier submit, since checkBooksToServer compares the map size with
		// the list size.
		serverFileUrlMap.clear();
		int currentFileSize = 0;
		for (LocalBook localBook : localShareBookList) {
			// File.length returns 0 for a path that does not exist, so such a book adds nothing to
			// the total.
			currentFileSize += new File(localBook.getLocalPath()).length();
		}
		// Two 2 MB books sum to 4,194,304 bytes, above 3,145,728, so submit stops before any
		// upload.
		if (currentFileSize > FILE_MAXSIZE) {
			ToastUtil.show("一次图书分享不能超过3M");
			return;
		}
        showLoadingViewOnMainThread("正在上传，请稍等");
        new Thread(new Runnable() {
            @Override
            public void run() {
                int sumOfCreate = localShareBookList.size();
                // One upload file is created per book, and the i-th file is paired with the i-th
                // book.
                List<File> fileList = EPubBookMgr.getDataMan().createUploadBooks(sumOfCreate);
                int i = 0;
                for (final LocalBook book : localShareBookList) {
                    final File file = fileList.get(i++);
                    // If the response book is null, uploadBook is not called, so the map stays
                    // short and the batch is never submitted.
                    DushuDataMan.getDataMan().openLocalFileToDisk(book, file,
                            new HttpModuleHandleListener() {
                                @Override
                                public void onFail(Object arg0, String arg1) {
                                    ToastUtil.show("此图书无法打开，请换一个");
                                    dismissLoadingView();
                                }

                                @Override
                                public void onComplete(Object requestObj, Object response) {
                                    LocalBook localBook = (LocalBook) response;
                                    if (localBook != null) {
                                        uploadBook(book, file);
                                    }
                                }
                            });
                }
            }
        }).start();
	}

	final void checkBooksToServer() {
        // Runs after each single upload and returns until there is a server path for every book.
        int uploadFileSize = serverFileUrlMap.size();
        int shareBookSize = localShareBookList.size();
		if (uploadFileSize < shareBookSize) {
			return;
		}
		final List<String> fileList = new ArrayList<String>();
		String localPath;
		// Builds the server paths in the same order as localShareBookList; if any book lacks a
		// path, the whole submission stops with a toast.
		for (int i = 0; i < shareBookSize; i++) {
			LocalBook book = localShareBookList.get(i);
			localPath = book.getLocalPath();
			String uploadFilePath = serverFileUrlMap.get(localPath);
			if (TextUtils.isEmpty(uploadFilePath)) {
				ToastUtil.show("图书:" + book.getTitle() + "上传失败，请重新操作");
				return;
			}
			fileList.add(uploadFilePath);
		}
		// Posted to the handler so the server request starts in a later pass of the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				booksToServer(fileList);
			}
		});
	}

	final void booksToServer(List<String> filenameList) {
		// Both values must be non-null; otherwise the dialog closes, location is requested again
		// and the user has to tap share again.
		String addrInfo = PositionMgr.getPositionMgr(this).getAddrInfo();
		String position = PositionMgr.getPositionMgr(this).getPosition();
		if (addrInfo == null || position == null) {
			ToastUtil.show("无法获取定位信息，请稍候重试");
			PositionMgr.getPositionMgr(this).requestLocation();
			dismissLoadingView();
			return;
		}

		DushuDataMan.getDataMan().submitLocalBooks(filenameList, position, addrInfo, new HttpModuleHandleListener() {
			@Override
			public void onFail(Object requestObj, String errorMsg) {
				ToastUtil.show("创建失败 " + errorMsg);
				dismissLoadingView();
			}

			@Override
			public void onComplete(Object requestObj, Object response) {
				String errorMsg = (String) response;
				// A null response or the success text, compared ignoring case, counts as success:
				// the temp table is cleared and the screen closes.
				if (errorMsg != null && !"操作成功".equalsIgnoreCase(errorMsg)) {
					ToastUtil.show(errorMsg);
				} else {
					ToastUtil.show("导入成功");
					HSQLDataMan.getDbDataManager().clearLocalShareBooksTemp();
					finish();
				}
				dismissLoadingView();
			}
		});

	}

	public void uploadBook(final LocalBook book, final File uploadFile) {
		try {
			// An empty parameter map, shared by the cover upload and the book upload.
			final Map<String, String> params = new HashMap<String, String>();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String uploadImgPath = null;
						// Only local covers are uploaded; a path starting with "http" in any
						// letter case is kept as it is.
						String imageFilePath = book.getMainImage();
						if (!TextUtils.isEmpty(imageFilePath)
								&& !imageFilePath.toLowerCase().startsWith(
								"http")) {
							File imageFile = new File(imageFilePath);
							uploadImgPath = FileUploader
									.upload("http://files.example/filesystem/file.s",
											params, new File[]{imageFile});

							JSONObject imageJson = new JSONObject(
									uploadImgPath);
							String errorCode = imageJson.optString("code");
							if (!"200".equals(errorCode)) {
								ToastUtil.show("图书:" + book.getTitle() + "上传失败，请重新操作");
								dismissLoadingView();
								return;
							}
							// The cover path is replaced by the server's "file0" value and the
							// upload file is rewritten, so the uploaded book refers to the server
							// image.
							uploadImgPath = imageJson.optString("file0");
							if (!TextUtils.isEmpty(uploadImgPath)) {
								book.setMainImage(uploadImgPath);
								DushuDataMan.getDataMan().rewriteLocalFileToDisk(book, uploadFile);
							}
						}

						String result = FileUploader.upload(
								"http://files.example/filesystem/file.s", params,
								new File[]{uploadFile});
						JSONObject json = new JSONObject(result);
						String errorCode = json.optString("code");
						// Code "200" with a non-empty "file0" records the path; checkBooksToServer
						// is posted even when "file0" is empty, and then it returns early because
						// the map is short.
						if ("200".equals(errorCode)) {
							String response = json.optString("file0");
							if (!TextUtils.isEmpty(response)) {
								serverFileUrlMap.put(book.getLocalPath(), response);
							} else {
								ToastUtil.show("图书:" + book.getTitle() + "上传失败，请重新操作");
								dismissLoadingView();
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									checkBooksToServer();
								}
							});
						} else {
							ToastUtil.show("图书:" + book.getTitle() + "上传失败，请重新操作");
							dismissLoadingView();
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtil.show("图书:" + book.getTitle() + "上传失败，请重新操作");
						dismissLoadingView();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
			dismissLoadingView();
		}
	}

	/**
	 * If the dialog is already showing, the new message is ignored and the first one stays.
	 */
	private void showLoadingViewOnMainThread(String msg) {
		if (progressDialog == null) {
			return;
		}
		if (!progressDialog.isShowing()) {
			progressDialog.setMessage(msg);
			progressDialog.show();
		}
	}

	final void dismissLoadingView() {
		// Posting to the handler lets the upload threads call this method.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null) {
					return;
				}
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onLoadMore() {

	}

	private static final int REFRESH_DELAY = 100;

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume also shows changes made on the edit screen.
		onLoad();
	}

	/**
	 * 延迟加载待分享的图书列表.
	 */
	private void onLoad() {
		// The table is read REFRESH_DELAY (100 ms) later on the main thread, and the result
		// replaces both the snapshot and the adapter contents.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				localShareBookList = HSQLDataMan.getDbDataManager().listLocalShareBooksTemp();
				mAdapter.updateTailNews(localShareBookList);
			}
		}, REFRESH_DELAY);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing here as well means the queued books do not outlive the screen.
		HSQLDataMan.getDbDataManager().clearLocalShareBooksTemp();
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
		// Clears the table and finishes, then still passes the key on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			HSQLDataMan.getDbDataManager().clearLocalShareBooksTemp();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
