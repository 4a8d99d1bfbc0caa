/*
 * Shows Friend records fetched through QuanziDataMan for the user named by the host's intent, and
 * forwards a tapped row's user id to QuanziForwardHelper. onCreateView must run before onLoad,
 * because onLoad writes to desc and refreshPullData uses listViewBtn and mAdapter. The items list
 * is handed to the adapter once and then changed in place, so every change is followed by
 * notifyDataSetChanged.
 */
package com.tormevex.rtool.dushu;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tormevex.rtool.R;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.quanzi.Friend;
import com.tormevex.rtool.quanzi.QuanziDataMan;
import com.tormevex.rtool.quanzi.QuanziForwardHelper;
import com.tormevex.rtool.quanzi.QuanziFriendListAdapter;
import com.tormevex.rtool.quanzi.QuanziMyFriendActivity;
import com.tormevex.rtool.ui.listview.EListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the friends of the user in the host's "userId" extra; loads once on first resume and again
 * on each refresh, while load-more does nothing.
 */
public class QuanziUserFragment extends Fragment implements
		EListView.XListViewListener {

	private ListView mListView;
	QuanziFriendListAdapter mAdapter;
	private View listViewBtn;
	private TextView desc;

	/**
	 * Shared with mAdapter, which received this same instance. It is cleared and refilled rather
	 * than replaced, so the adapter always sees the current rows.
	 */
	private List<Friend> items = new ArrayList<Friend>();

	Handler handler = new Handler();

	/**
	 * Makes onResume start a load only on the first resume. Later resumes keep the list as it is
	 * until a refresh.
	 */
	private boolean isFirstFlag = true;
	private String userId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = inflater.inflate(R.layout.dushu_quanzi_user_list, container,
				false);

		// Read from the host activity's intent, so the list depends on which activity hosts the
		// fragment. A missing extra leaves userId null, and the pull calls receive it as is.
		userId = getActivity().getIntent().getStringExtra("userId");
		listViewBtn = view.findViewById(R.id.noListViewBtn);
		desc = (TextView) view.findViewById(R.id.desc);

		mListView = (ListView) view.findViewById(R.id.xListView);
		mAdapter = new QuanziFriendListAdapter(getActivity(), items, mListView);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The null check skips forwarding when the adapter yields no item for this
				// position.
				Friend item = mAdapter.getItem(position);
				if (item != null) {
					QuanziForwardHelper.toQuanziIndexActivity(getActivity(),
							String.valueOf(item.getUserId()));
				}
			}
		});
		mAdapter.friendlist = false;
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (isFirstFlag) {
			isFirstFlag = false;
			onLoad();
		}
	}

	public QuanziUserFragment() {

	}

	@Override
	public void onRefresh() {
		onLoad();
	}

	@Override
	public void onLoadMore() {
	}

	private void onLoad() {
		desc.setText("正在加载...");
		HttpModuleHandleListener listener = new HttpModuleHandleListener() {

					@Override
					public void onFail(Object id, String msg) {
						ToastUtil.show("加载失败");
					}

					@Override
					public void onComplete(Object id, Object value) {
						// The unchecked cast expects the pull calls to deliver a List of Friend.
						// Any other value type throws ClassCastException here.
						List<Friend> list = (List<Friend>) value;
						refreshPullData(list);
					}
				};
		// QuanziMyFriendActivity lists the users userId follows, QuanziHisFriendActivity its followers.
		if (getActivity() instanceof QuanziMyFriendActivity)
			QuanziDataMan.getDataMan().pullMyFriends(userId, listener);
		else
			QuanziDataMan.getDataMan().pullHisFriends(userId, listener);

	}

	/**
	 * Empties the shared list and notifies the adapter so the rows disappear at once.
	 */
	public void clearData() {
		items.clear();
		mAdapter.notifyDataSetChanged();
	}

	public void refreshPullData(List<Friend> list) {

		// A null list leaves the rows and the empty-state button unchanged. Any non-null list,
		// even an empty one, hides listViewBtn and replaces all rows.
		if (list != null) {
			listViewBtn.setVisibility(View.GONE);
			items.clear();
			items.addAll(list);
			mAdapter.notifyDataSetChanged();
		}

	}
}
