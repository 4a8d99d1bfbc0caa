/*
 * Feeds the category grid, rendering entries whose parentId is null or negative with a header
 * layout and all others with the item layout, and makes each named cell open a book query for that
 * entry's code and name. getItemViewType picks the layout from parentId, createView inflates it,
 * and getView fills a ViewHolder holding the title and wires its click.
 */
package com.tormevex.rtool.dushu;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.book.AbstractListAdapter;
import com.tormevex.rtool.book.BookForwardHelper;

import java.util.List;

public class BookCategoryAdapter<T> extends AbstractListAdapter<DuShuCategory>
{
	public BookCategoryAdapter(Context context, List<DuShuCategory> arrayList)
	{
		super(context, arrayList);
	}
	
	// 0: 主分类（表头），1: 子分类
	@Override
	public int getItemViewType(int position) {
		DuShuCategory item = getItem(position);
		if(item.getParentId() == null || item.getParentId() < 0){
			return 0;
		}
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		// Two types let the grid recycle header and item views separately, so a convertView always
		// comes from the layout matching its position's type.
		return 2;
	}

	public View createView(int position, ViewGroup parent)
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		int type = getItemViewType(position);
		switch(type){
		case 0:
			return inflater.inflate(R.layout.book_category_item_head, parent, false);
		default:
		// Any other type value falls through to the item layout.
		case 1:
			return inflater.inflate(R.layout.book_category_item, parent, false);
		}
	}

	class ViewHolder
	{
		TextView title;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = createView(position, parent);

			ViewHolder holder = new ViewHolder();
			if (convertView != null)
			{
				holder.title = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			}
		}

		final DuShuCategory item = getItem(position);
		if (convertView != null)
		{
			// The tag is always a ViewHolder, because every view this adapter creates gets one
			// before it is returned.
			ViewHolder tag = (ViewHolder) convertView.getTag();
			String titleTxt = item.getName();
			
			if (tag.title != null)
			{
				// An empty name hides the title and removes its listener, so a recycled cell
				// cannot keep a click target from an earlier item.
				if(!TextUtils.isEmpty(titleTxt)){
					tag.title.setText(titleTxt);
					tag.title.setVisibility(View.VISIBLE);
					tag.title.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v)
						{
							if(item.getParentId() == null || item.getParentId() < 0){
								// getContext must be an Activity for these casts; top-level
								// entries open the category query, others the type query.
								BookForwardHelper.toQueryCategoryBookActivity(((Activity)getContext()), item.getCode(), item.getName());
							}else{
								BookForwardHelper.toQueryTypeBookActivity(((Activity)getContext()), item.getCode(), item.getName());
							}
						}});
				}else{
					tag.title.setVisibility(View.INVISIBLE);
					tag.title.setOnClickListener(null);
				}
			}
		}

		return convertView;
	}
}
