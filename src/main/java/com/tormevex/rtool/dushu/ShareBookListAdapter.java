/*
 * Binds LocalBook rows to the share_book_list_row layout through a ViewHolder, with a single view
 * type. updateTailNews replaces all items, while addNews puts new ones in front. Each row shows
 * the author, title and description, or an edit prompt when one is empty, along with a cover taken
 * from the book's image path or a placeholder. Each row also has a clear control that removes the
 * book from the list and from the temp share table.
 */
package com.tormevex.rtool.dushu;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.book.AbstractListAdapter;
import com.tormevex.rtool.util.BitmapUtil;
import com.tormevex.rtool.localbook.data.HSQLDataMan;
import com.tormevex.rtool.localbook.data.LocalBook;

import java.util.List;

public class ShareBookListAdapter extends AbstractListAdapter<LocalBook> {

	public ShareBookListAdapter(Context context, List<LocalBook> list) {
		super(context, list);
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	public View createView(int type, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		return inflater.inflate(R.layout.share_book_list_row, parent,
				false);
	}

	/**
	 * 重新加载所有的新闻.
	 * 
	 * @param newslist
	 */
	public void updateTailNews(List<LocalBook> newslist) {
		// A null list leaves the items unchanged but still notifies the view.
		if (newslist != null) {
			items.clear();
			items.addAll(newslist);
		}
		notifyDataSetChanged();
	}

	public void addNews(List<LocalBook> list) {
		if (list != null) {
			// New books are inserted at index 0, ahead of the existing ones; a null list is
			// ignored and no notify is sent.
			this.items.addAll(0, list);
			this.notifyDataSetChanged();
		}
	}

	public String keyword;

	public void updateItem(int itemPos) {
	}

	/**
	 * 功能：图书列表适配器视图加载方法
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// createView ignores its type argument, so passing the position has no effect.
			convertView = createView(position, parent);
			ViewHolder tag = new ViewHolder();
			// The holder is attached only when inflation returns a view; recycled views reuse it,
			// so each child view is looked up once.
			if (convertView != null) {
				tag.author = (TextView) convertView.findViewById(R.id.author);
				tag.title = (TextView) convertView.findViewById(R.id.title);
				tag.subtitle = (TextView) convertView
						.findViewById(R.id.subtitle);
				tag.mainimage = (ImageView) convertView
						.findViewById(R.id.mainimage);
				tag.saveBtn = (ImageView) convertView.findViewById(R.id.saveBtn);
				tag.typeBtn = (TextView) convertView
						.findViewById(R.id.typeBtn);
				tag.clearRL = convertView
						.findViewById(R.id.clearRL);
				convertView.setTag(tag);
			}
		}
		final LocalBook item = getItem(position);
		if (convertView != null) {
			ViewHolder tag = (ViewHolder) convertView.getTag();
			String title = item.getTitle();

			if (!TextUtils.isEmpty(item.getAuthor())) {
				tag.author.setVisibility(View.VISIBLE);
				tag.author.setText("作者：" + item.getAuthor());
			} else {
				tag.author.setText("作者：点击可编辑");
			}
			// 标题
			if (tag.title != null) {
				tag.title.setText(title);
			}

			// 简介
			if (tag.subtitle != null
					&& !TextUtils.isEmpty(item.getDescripation())) {
				tag.subtitle.setVisibility(View.VISIBLE);
				tag.subtitle.setText("简介：" + item.getDescripation());
			} else {
				tag.subtitle.setText("简介：点击可编辑");
			}

			// A non-empty image path is handed to BitmapUtil; otherwise the book_no_image drawable
			// is shown.
			if (tag.mainimage != null
					&& !TextUtils.isEmpty(item.getMainImage())) {
				Bitmap bitmap = BitmapUtil.loadBitmap(getContext(), item.getMainImage());
				tag.mainimage.setImageBitmap(bitmap);
			} else {
				Bitmap bitmap = BitmapUtil.loadBitmap(getContext(), R.drawable.book_no_image);
				tag.mainimage.setImageBitmap(bitmap);
			}

			// A new listener is set on every bind so it captures this row's current position and
			// item; a tap removes that index from items, deletes the stored row and refreshes the
			// list.
			tag.clearRL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					items.remove(position);
					HSQLDataMan.getDbDataManager().deleteLocalShareBookTemp(item);
					notifyDataSetChanged();
				}
			});
		}

		return convertView;

	}

	/**
	 * 清空所有数据.
	 */
	@Override
	public void clear() {
		// Does not notify by itself; the activity's clearData calls notifyDataSetChanged
		// afterwards.
		items.clear();
	}

	/**
	 * Holds the row's child views so that getView does not call findViewById again for recycled
	 * rows.
	 */
	class ViewHolder {
		TextView title;
		TextView subtitle;
		TextView author;
		ImageView mainimage;
		ImageView saveBtn;
		TextView typeBtn;
		View clearRL;
	}

}
