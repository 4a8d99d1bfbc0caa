/*
 * Hosts two pages in a ViewPager, MyShareBookFragment at position 0 and NearFragment at position
 * 1, with a tab strip plus two header tabs that switch between them. A page change goes from the
 * strip's listener into selectTab, which recolours the header texts, moves the underline and swaps
 * which add button is visible. onResume recomputes isLogin from UserManager each time. Both add
 * buttons read isLogin to send the user either to login or to the local book loader. The first
 * resume also requests the mall categories.
 */
package com.tormevex.rtool.dushu;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.R;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.localbook.LocalBookForwardHelper;
import com.tormevex.rtool.login.UserForwardHelper;
import com.tormevex.rtool.ui.component.PagerSlidingTabStrip;
import com.tormevex.rtool.user.UserManager;
import com.tencent.mm.sdk.platformtools.Log;

public class ShareAndNearFragment extends Fragment {

	ViewPager contentPager;
	mPagerAdapter adapter;
	/**
	 * Taken from adapter.getItem, which builds a new fragment on each call, so this is a fresh
	 * instance rather than the page the pager shows.
	 */
	Fragment currentTab;
	private PagerSlidingTabStrip tabs;
	private boolean isFirst = true;
	private View selectedLine;
	private View selectedLine2;
	private View addBtn;
	private View addBtn1;
	private TextView localBookText;

	private TextView webHeadText;
	private View localTab;
	private View webTab;

	/**
	 * Cached login state, recomputed on each onResume from whether UserManager has a user. The add
	 * buttons check this flag instead of asking UserManager at click time.
	 */
	boolean isLogin;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = inflater.inflate(R.layout.dushu_sharetab, container, false);
		initView(view);
		initTabsValue();
		return view;
	}

	private void pullMallCategories() {
		DushuDataMan.getDataMan().listMallCategorys(new HttpModuleHandleListener() {

			@Override
			public void onFail(Object id, String msg) {
			}

			@Override
			public void onComplete(Object id, Object value) {

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (UserManager.getInstance().getUser() == null) {
			isLogin = false;
		} else {
			isLogin = true;
		}
		// Limits the categories request to one per fragment instance, made on its first resume.
		if (isFirst) {
			isFirst = false;
			pullMallCategories();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	private void initView(View view) {
		contentPager = (ViewPager) view.findViewById(R.id.sharepager);
		adapter = new mPagerAdapter(getChildFragmentManager());
		contentPager.setAdapter(adapter);
		// A limit of 1 keeps the neighbouring page alive. With only two pages, both stay in
		// memory.
		contentPager.setOffscreenPageLimit(1);
		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.quanzitabs);

		tabs.setTextColorResource(R.color.black);
		tabs.setDividerColorResource(R.color.common_list_divider);
		tabs.setIndicatorColorResource(R.color.red);
		tabs.setSelectedTextColorResource(R.color.red);
		tabs.setViewPager(contentPager);
		selectedLine = view.findViewById(R.id.selectedLine);
		selectedLine2 = view.findViewById(R.id.selectedLine2);
		// Every page selection, whether from swiping or from the header tabs, updates currentTab
		// and the header styling here.
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentTab = adapter.getItem(position);
				selectTab(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// addBtn shows on page 1 and addBtn1 on page 0, as set in selectTab. Both run the same
		// login check and pass this fragment's name to the local book loader as the caller tag.
		addBtn = view.findViewById(R.id.addBtn);
		addBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isLogin) {
					ToastUtil.show("请先登录，才能分享图书");
					UserForwardHelper.toThirdLoginActivity(getActivity());
				} else {
					LocalBookForwardHelper.toLoadLocalBookActivity(getActivity(), "ShareAndNearFragment");
				}
			}
		});
		addBtn1 = view.findViewById(R.id.addBtn1);
		addBtn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!isLogin) {
					ToastUtil.show("请先登录，才能分享图书");
					UserForwardHelper.toThirdLoginActivity(getActivity());
				} else {
					LocalBookForwardHelper.toLoadLocalBookActivity(getActivity(), "ShareAndNearFragment");
				}
			}
		});

		// Matches the page selected below. After that, onPageSelected reassigns it.
		currentTab = adapter.getItem(0);

		localBookText = (TextView) view.findViewById(R.id.localBookText);
		webHeadText = (TextView) view.findViewById(R.id.webHeadText);
		localTab = view.findViewById(R.id.localTab);
		webTab = view.findViewById(R.id.webTab);
		localTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				contentPager.setCurrentItem(0);
			}
		});
		webTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				contentPager.setCurrentItem(1);
			}
		});
		// selectTab(0) is called directly because setting item 0 on a pager already at 0 fires no
		// onPageSelected. Without it the header would stay unstyled.
		contentPager.setCurrentItem(0);
		selectTab(0);
	}

	// 选择 0 localbook 1 web
	public void selectTab(int i) {
		// Any index other than 0 is styled as the web tab. For example, selectTab(1) colours
		// webHeadText main_color, greys localBookText to 0xff808080, and shows selectedLine2 and
		// addBtn.
		if (i == 0) {
			localBookText.setTextColor(getResources().getColor(R.color.main_color));
			webHeadText.setTextColor(0xff808080);
			selectedLine.setVisibility(View.VISIBLE);
			selectedLine2.setVisibility(View.GONE);
			addBtn.setVisibility(View.GONE);
			addBtn1.setVisibility(View.VISIBLE);
		} else {
			localBookText.setTextColor(0xff808080);
			webHeadText.setTextColor(getResources().getColor(R.color.main_color));
			selectedLine.setVisibility(View.GONE);
			selectedLine2.setVisibility(View.VISIBLE);
			addBtn.setVisibility(View.VISIBLE);
			addBtn1.setVisibility(View.GONE);
		}
	}

	public void onEventMainThread(String value) {
	}

	@SuppressLint("ResourceAsColor")
	private void initTabsValue() {

		// Runs after initView, so these values override the resource colours set there. The
		// indicator becomes white on a white strip, and the selected text becomes main_color
		// instead of red.
		tabs.setIndicatorColor(Color.WHITE);
		tabs.setDividerColor(Color.TRANSPARENT);
		tabs.setBackgroundColor(Color.WHITE);
		// Converts dp to pixels for the current screen. At a density of 2.0, this 1 dp underline
		// becomes 2 px and the 5 dp indicator below becomes 10 px.
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
		tabs.setSelectedTextColor(getResources().getColor(R.color.main_color));
		tabs.setTextColor(0xffa0a0a0);
		Log.w("ttttttttttt", currentTab + "====init=======" + contentPager + "=");
	}

	class mPagerAdapter extends FragmentStatePagerAdapter {

		public mPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Position 0 gives the shared-books page and every other position the nearby page. A new
		 * instance is created on each call.
		 */
		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				return new MyShareBookFragment();
			} else {
				return new NearFragment();
			}
		}

		@Override
		public int getCount() {
			// Keep this in step with getItem and selectTab, which handle only 0 and non-zero.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "test";
		}
	}

}
