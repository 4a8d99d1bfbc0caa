/*
 * Binds path strings to list rows of two kinds: entries with a marker prefix become path header
 * rows, and all others become file rows with name, size, time and a .txt or .epub icon. Tapping a
 * file row or its checkbox toggles that path in selectedItems, a list shared with the caller. A
 * .txt file over the size limit is refused instead. Books that LocalBookMgr reports as saved show
 * a loaded label in place of the checkbox.
 */
package com.tormevex.rtool.localbook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.common.util.FileSizeFormatter;
import com.tormevex.rtool.util.TimeFormatter;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.localbook.data.LocalBookMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NewLocalFileListAdapter extends ArrayAdapter implements View.OnClickListener {

	private List<String> items = new ArrayList<String>();

	/**
	 * 5 MiB, that is 5 * 1024 * 1024 = 5,242,880 bytes; only .txt files larger than this are
	 * refused.
	 */
	int FILE_MAXSIZE = 5 * 1024 * 1024;
	List<String> selectedItems = new ArrayList<String>();

	public NewLocalFileListAdapter(Context context, List<String> items, List<String> selectedItems) {
		// ArrayAdapter's own list and resource stay empty, since getCount, getItem and getView all
		// work from items.
		super(context, 0);
		this.items = items;
		this.selectedItems = selectedItems;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public String getItem(int position) {
		if (position < 0 || position >= getCount())
			return null;

		return items.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 for marker rows and 1 for the rest, matching getViewTypeCount of 2, so recycled
		// rows come back with the layout of their type.
		return getItem(position).startsWith("#1#2#3##a") ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public View createView(int position, ViewGroup parent) {
		LayoutInflater mInflater = LayoutInflater.from(getContext());

		if (items.get(position).startsWith("#1#2#3##a")) {
			return mInflater.inflate(R.layout.local_filepath_row, parent, false);
		}

		return mInflater.inflate(R.layout.local_filename_row, parent, false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		View view = convertView;
		// Holders are built only for fresh views, and recycled views carry theirs in the tag; ids
		// absent from the header layout leave those holder fields null.
		if (view == null) {
			view = createView(position, parent);
			holder = new ViewHolder();
			if (view != null) {
				holder.fileName = (TextView) view.findViewById(R.id.fileName);
				holder.filePath = (TextView) view.findViewById(R.id.filePath);
				holder.fileSize = (TextView) view.findViewById(R.id.fileSize);
				holder.fileTime = (TextView) view.findViewById(R.id.fileTime);

				holder.fileTypeIV = (ImageView) view.findViewById(R.id.fileTypeIV);
				holder.saveIV = (CheckBox) view.findViewById(R.id.saveIV);
				holder.loadedText = (TextView) view.findViewById(R.id.loadedText);
				view.setTag(holder);
			}
		}

		String item = getItem(position);

		if (view != null) {

			ViewHolder viewHolder = (ViewHolder) view.getTag();
			if (item.startsWith("#1#2#3##a")) {
				if (viewHolder.filePath != null) {
					// substring(9) drops the nine-character marker and leaves the path text.
					viewHolder.filePath.setText(item.substring(9));
				}
			} else {
				String fileName = item.toLowerCase();
				if (fileName.endsWith(".txt")) {
					viewHolder.fileTypeIV.setImageResource(R.drawable.ic_txt);
				} else if (fileName.endsWith(".epub")) {
					viewHolder.fileTypeIV.setImageResource(R.drawable.ic_epub);
				}

				File file = new File(item);
				viewHolder.fileName.setText(getFileName(file));
				viewHolder.fileSize.setText(getFileSize(file));
				viewHolder.fileTime.setText(getFileTime(file));

				final String filePath = item;

				View.OnClickListener onClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Refuses a .txt file over FILE_MAXSIZE and unchecks the box. Otherwise
						// each tap flips membership, so the first tap adds the path and checks the
						// box, and the second removes it.
						if (filePath.toLowerCase().endsWith(".txt") && new File(filePath).length() > FILE_MAXSIZE) {
							ToastUtil.show("文件太大，暂不收藏");
							viewHolder.saveIV.setChecked(false);
						} else if (selectedItems.contains(filePath)) {
							viewHolder.saveIV.setChecked(false);
							viewHolder.saveIV.setVisibility(View.VISIBLE);
							selectedItems.remove(filePath);
						} else {
							viewHolder.saveIV.setChecked(true);
							viewHolder.saveIV.setVisibility(View.VISIBLE);
							selectedItems.add(filePath);
						}
					}
				};

				viewHolder.saveIV.setOnClickListener(onClickListener);
				view.setOnClickListener(onClickListener);


				// Saved books hide the checkbox, so they cannot be selected again from this row.
				if (LocalBookMgr.getLocalBookMgr().isSavedLocalBook(item)) {
					viewHolder.saveIV.setVisibility(View.GONE);
					viewHolder.loadedText.setVisibility(View.VISIBLE);

				} else {
					// Restores the check state from selectedItems, because a recycled view may
					// still show another row's state.
					viewHolder.saveIV.setChecked(selectedItems.contains(item));
					viewHolder.saveIV.setVisibility(View.VISIBLE);
					viewHolder.loadedText.setVisibility(View.GONE);
				}
			}
		}
		return view;
	}

	private String getFileTime(File file) {
		// Shows File.lastModified, which is 0 for a missing file, formatted by TimeFormatter.
		return "创建时间:  " + TimeFormatter.format(file.lastModified());
	}

	private String getFileSize(File file) {
		return "大小:  " + FileSizeFormatter.format(file.length());
	}

	private String getFileName(File file) {
		return file.getName();
	}

	class ViewHolder {
		TextView fileName;
		TextView filePath;
		TextView fileSize;
		TextView fileTime;

		ImageView fileTypeIV;
		CheckBox saveIV;
		TextView loadedText;
	}

	public void refresh() {
		// Rebinds the visible rows, so check states follow any outside change to selectedItems.
		this.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
	}
}
