/*
 * Shows the book category grid. It first fills from the cached menus, then, while the list is
 * still empty, fetches categories from the server on resume or when the fragment becomes visible.
 * pullDatas flattens top-level categories and their types into rows of four cells, each category
 * header followed by its types, and refreshes the adapter, which shares the items list.
 */
package com.tormevex.rtool.dushu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;

import java.util.ArrayList;
import java.util.List;

public class BookCategoryFragment extends Fragment
{
	private GridView gridView;
	private ArrayList<DuShuCategory> items = new ArrayList();
	private BookCategoryAdapter<DuShuCategory> mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.book_category_index, container, false);

		/**
		 * 列表
		 */
		gridView = (GridView) view.findViewById(R.id.topicList);
		// The adapter holds the same items list that pullDatas clears and refills, so
		// notifyDataSetChanged is enough afterwards.
		mAdapter = new BookCategoryAdapter(getActivity(), items);
		gridView.setAdapter(mAdapter);
		gridView.setVerticalScrollBarEnabled(false);
		onLoad();

		return view;
	}
	
	
	@SuppressLint("NewApi")
	public void setOverScrollMode()
	{
		gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(items.size() < 1)
			onLoadCategory();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		
		if(isVisibleToUser){
			// setUserVisibleHint can arrive before onCreateView, so the grid check avoids loading
			// before there is an adapter to notify.
			if(gridView != null && items.size() < 1)
				onLoadCategory();
		}
	}

	private void onLoad()
	{
		pullDatas(DushuDataMan.getDataMan().loadMenus());
	}
	
	private void onLoadCategory()
	{
		DushuDataMan.getDataMan().listCategorys(new HttpModuleHandleListener()
		{
			@Override
			public void onComplete(Object tag, Object o)
			{
				// A null result or a failure leaves the current items untouched.
				List<DuShuCategory> menus = (List<DuShuCategory>) o;
				if (menus != null){
					pullDatas(menus);
				}
			}

			@Override
			public void onFail(Object tag, String errorMsg)
			{

			}
		});
	}



	private List<DuShuCategory> pickUpCategories(List<DuShuCategory> datas) {
		List<DuShuCategory> categories = new ArrayList<DuShuCategory>();
		for(DuShuCategory d : datas){
			// Keeps entries with a null or negative parentId, the same rule the adapter uses to
			// pick the header layout.
			if(d.getParentId() == null || d.getParentId() < 0){
			}else{
				continue;
			}
			categories.add(d);
		}
		return categories;
	}

	private List<DuShuCategory> pickUpTypes(List<DuShuCategory> datas) {
		List<DuShuCategory> categories = new ArrayList<DuShuCategory>();
		for(DuShuCategory d : datas){
			// Zero counts as neither a category nor a type here, so entries with parentId 0 never
			// appear in the grid.
			if(d.getParentId() != null && d.getParentId() > 0){
				categories.add(d);
			}
		}
		return categories;
	}

	final void pullDatas(List<DuShuCategory> datas)
	{
		items.clear();
		List<DuShuCategory> typeDs = pickUpTypes(datas);
		List<DuShuCategory> categoryDs = pickUpCategories(datas);
		
		for(DuShuCategory c : categoryDs){
			items.add(c);
			items.add(new DuShuCategory()); // 填满表头这一行的其余三格
			items.add(new DuShuCategory());
			items.add(new DuShuCategory());
			int count = 0;
			for(DuShuCategory type : typeDs){
				if(type.getParentId() == null || !type.getParentId().equals(c.getId()))
					continue;
				
				items.add(type);
				count++;
			}
			
			// Pads the types to full rows of four: 5 types give 4 - 1 = 3 blanks; 4 or 0 types
			// give 4, which is reset to 0 so no empty row is added.
			int fill = 4 - count % 4;
			if(fill == 4){
				fill = 0;
			}
			
			for(int i=0; i<fill; i++){
				items.add(new DuShuCategory());
			}
		}
		
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
}
