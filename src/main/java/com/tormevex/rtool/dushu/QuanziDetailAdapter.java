/*
 * Binds a list of book-related circle messages to rows built from quanzi_detail_row, each row
 * having its own like toggle. The caller's list is held and changed in place, and the count and
 * item lookups read it directly. Like counts live in commentMaps. CommentDataMan records, per
 * message id string, whether the message is liked, and a tap on the like icon updates both. A tap
 * on the row opens the book detail page for messages of type "book", and the user name and icon
 * are bound to that sender's circle page.
 */
package com.tormevex.rtool.dushu;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.book.BookDetailActivity;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.comment.CommentDataMan;
import com.tormevex.rtool.util.BeanMapper;
import com.tormevex.rtool.util.TimeFormatter;
import com.tormevex.rtool.util.TextViewStyler;
import com.tormevex.rtool.util.ImageLoader2;
import com.tormevex.rtool.quanzi.QuanziUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuanziDetailAdapter extends ArrayAdapter<BookMsg> {

	/**
	 * The superclass is given no objects, so every count and lookup in this adapter goes through
	 * this list, and the add methods change the caller's list itself.
	 */
	private List<BookMsg> items;

	/**
	 * Like counts keyed by the message id as a string. getView seeds an entry from the message
	 * the first time its row is bound.
	 */
	private  Map<String,Integer>  commentMaps = new HashMap<String,Integer>();

	public QuanziDetailAdapter(Context context, List<BookMsg> commentItems) {
		super(context, 0);
		this.items = commentItems;
	}

	/**
	 * Existing keys are overwritten. getView only seeds keys that are absent, so counts merged
	 * here before a row's first bind win over that message's upStrs.
	 */
	public void addCommentUps(Map<String,Integer>  commentSizes){
		commentMaps.putAll(commentSizes);
	}

	/**
	 * Overridden because the ArrayAdapter's own storage stays empty.
	 */
	public int getCount() {
		return items.size();
	}

	@Override
	public BookMsg getItem(int position) {
		// An out-of-range position gives null instead of throwing.
		if (position >= 0 && position < getCount()) {
			return items.get(position);
		}
		return null;
	}

	public void addAll(List<BookMsg> newMsgs) {
		items.addAll(newMsgs);
		notifyDataSetChanged();
	}

	/**
	 * The new messages keep their order ahead of the old ones: adding [a, b] to [c] gives [a, b,
	 * c].
	 */
	public void addAllAtHead(List<BookMsg> newMsgs) {
		items.addAll(0, newMsgs);
		notifyDataSetChanged();
	}

	public View createView(int position, ViewGroup parent) {
		BookMsg item = items.get(position);

		// attachToRoot is false so the list view attaches the row itself.
		return LayoutInflater.from(getContext()).inflate(R.layout.quanzi_detail_row, parent,
				false);
	}

	public void updateTailNews(List<BookMsg> tailMsgs) {
		// A null list adds nothing but still triggers a refresh.
		if (tailMsgs != null)
			items.addAll(tailMsgs);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// Every real row reports type 1, so any row can be recycled for any other.
		// ITEM_VIEW_TYPE_IGNORE keeps out-of-range views out of recycling.
		if (position >= 0 && position < getCount()) {
			return 1;
		}
		return AdapterView.ITEM_VIEW_TYPE_IGNORE;
	}

	@Override
	public int getViewTypeCount() {
		// Type values must be below this count, so 2 is needed for type 1 to be valid.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final BookMsg item = getItem(position);

		View view = convertView;
		if (convertView == null) {
			view = createView(position, parent);

			// The holder is stored as the view's tag, so a recycled row skips the findViewById
			// lookups and the one-time styling below.
			ViewHolder viewHolder = new ViewHolder();

			if (view != null) {
				viewHolder.userIcon = (ImageView) view.findViewById(R.id.userIcon);
				viewHolder.tComment = (TextView) view.findViewById(R.id.tComment);//论坛内容 帖子文本部分
				viewHolder.moreCommentText = (TextView) view.findViewById(R.id.moreCommentText);
				viewHolder.category = (TextView) view.findViewById(R.id.category);//分类
				viewHolder.userName = (TextView) view.findViewById(R.id.userName);
				viewHolder.commentItemTime = (TextView) view.findViewById(R.id.commentItemTime);
				viewHolder.mainimage = (ImageView) view.findViewById(R.id.mainimage);
				viewHolder.tTitle = (TextView) view.findViewById(R.id.tTitle);
				viewHolder.source = (TextView) view.findViewById(R.id.source);
				viewHolder.zanText = (TextView) view.findViewById(R.id.zanText);
				viewHolder.commentText = (TextView) view.findViewById(R.id.commentText);
				viewHolder.zanImage = (ImageView) view.findViewById(R.id.zanImage);

				viewHolder.tAuthor = (TextView) view.findViewById(R.id.tAuthor);
				viewHolder.commentImage = (ImageView) view.findViewById(R.id.commentImage);

				TextViewStyler.applyStyle(viewHolder.tComment);
				TextViewStyler.applyStyle(viewHolder.tTitle);
				TextViewStyler.applyStyle(viewHolder.zanText);
				TextViewStyler.applyStyle(viewHolder.source);
				TextViewStyler.applyStyle(viewHolder.commentItemTime);

				view.setTag(viewHolder);
			}

		}

		if (view != null) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();

			if(viewHolder.tComment!=null){
				// Hidden first so a recycled row does not keep the previous message's text, author,
				// cover or like action when this one has no content or author or is not a book.
				viewHolder.tComment.setVisibility(View.GONE);
				viewHolder.tAuthor.setText("");
				viewHolder.commentImage.setVisibility(View.GONE);
				viewHolder.zanImage.setOnClickListener(null);
				if(item.getTarget()!=null&&item.isBook()){

					try {
						// Any exception from mapping the target or binding the book fields is
						// printed, and the shared fields after this block are still bound.
						Book book = BeanMapper.toBean(Book.class,item.getTarget());
						if(!TextUtils.isEmpty(item.getContent())){
							viewHolder.tComment.setText(item.getContent());
							viewHolder.tComment.setVisibility(View.VISIBLE);
						}
						if(!TextUtils.isEmpty(book.getAuthor())){
							viewHolder.tAuthor.setText(book.getAuthor());
							viewHolder.tAuthor.setVisibility(View.VISIBLE);
						}

						if(viewHolder.commentImage!=null){
							// A cover is shown only for a non-empty URL starting with "http". The
							// bitmap is cleared first so a recycled row doesn't show the previous
							// cover while the new one loads.
							if(!TextUtils.isEmpty(book.getMainImage())&&book.getMainImage().startsWith("http")){
								viewHolder.commentImage.setVisibility(View.VISIBLE);
								viewHolder.commentImage.setImageBitmap(null);
								ImageLoader2.display(viewHolder.commentImage, book.getMainImage(), 0);
							}else{
								viewHolder.commentImage.setVisibility(View.GONE);
								viewHolder.commentImage.setImageBitmap(null);
							}
						}
						// The icon and count colour follow the liked state in CommentDataMan,
						// keyed by the id as a string.
						if(CommentDataMan.getCommentDataMan().isUps(String.valueOf(item.getId()))){
							viewHolder.zanImage.setImageResource(R.drawable.zan);
							viewHolder.zanText.setTextColor(0xffbe1029);
						}else{
							viewHolder.zanImage.setImageResource(R.drawable.zan_blur);
							viewHolder.zanText.setTextColor(0xffaaaaaa);
						}

						final   TextView zanText = viewHolder.zanText;
						final   ImageView zanImage = viewHolder.zanImage;
						viewHolder.zanImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The liked state is read at tap time, not at bind time, so
								// repeated taps alternate. For example, with 12 likes and not
								// liked, a tap sets the red icon, stores 13, shows "13人赞" and
								// records the like.
								if(CommentDataMan.getCommentDataMan().isUps(String.valueOf(item.getId()))){
									zanImage.setImageResource(R.drawable.zan_blur);
									zanText.setTextColor(0xffaaaaaa);
									cancelUps(item.getId());
									zanText.setText(getUps(item.getId())+"人赞");
									CommentDataMan.getCommentDataMan().cancelUpComment(String.valueOf(item.getId()));
								}else{
									zanImage.setImageResource(R.drawable.zan);
									zanText.setTextColor(0xffbe1029);
									setUps(item.getId());
									zanText.setText(getUps(item.getId()) + "人赞");
									CommentDataMan.getCommentDataMan().addUpComment(String.valueOf(item.getId()));
								}

							}
						});
						// This sets the same icon as the earlier check for the same state.
						if(!CommentDataMan.getCommentDataMan().isUps(String.valueOf(item.getId()))){
							zanImage.setImageResource(R.drawable.zan_blur);
						}else{
							zanImage.setImageResource(R.drawable.zan);
						}
					} catch (Exception e) {
						System.out.println(e);
					}
				}

			}

			// The count is seeded from getUpStrs on the first bind only, so a local toggle survives a
			// rebind. A missing or non-numeric count is not seeded and reads as 0.
			// Example: "12" shows "12人赞".
			if (!commentMaps.containsKey(String.valueOf(item.getId())) && !TextUtils.isEmpty(item.getUpStrs())
					&& TextUtils.isDigitsOnly(item.getUpStrs()))
				commentMaps.put(String.valueOf(item.getId()),Integer.valueOf(item.getUpStrs()));
			// getUps gives "0" for an id with no stored count.
			viewHolder.zanText.setText(getUps(item.getId()) + "人赞");
			if (viewHolder.tTitle != null && !TextUtils.isEmpty(item.getTitle())) {
				viewHolder.tTitle.setText(item.getTitle());
			}
			if (viewHolder.mainimage != null) {

				// An empty URL skips the load.
				if(!TextUtils.isEmpty(item.getImgUrl())){
					ImageLoader2.display(viewHolder.mainimage, item.getImgUrl(), 2);
				}

			}
			if (viewHolder.userIcon != null) {

				if(!TextUtils.isEmpty(item.getPhotoUrl())){
					ImageLoader2.display(viewHolder.userIcon, item.getPhotoUrl(), 100);
				}

			}
			if (viewHolder.userName != null) {
				viewHolder.userName.setText(item.getUserName());
			}
			if (viewHolder.source != null) {
				viewHolder.source.setText(getType(item));
			}
			if (viewHolder.commentItemTime != null) {
				viewHolder.commentItemTime.setText(TimeFormatter.format(item.getUpdateTime()));
			}

			// Both listeners are replaced on every bind so they capture this row's message rather
			// than the one a recycled view last showed.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openNews(item,getContext());
				}
			});

			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {

					// Returning false leaves the long press unconsumed.
					return false;
				}
			});



			QuanziUtils.bindToQuanziIndex(viewHolder.userName,getContext(),item.getFromId());
			QuanziUtils.bindToQuanziIndex(viewHolder.userIcon,getContext(),item.getFromId());
		}
		return view;
	}

	/**
	 * A missing entry reads as "0".
	 */
	final String getUps(Long commentId){
		Integer ups = commentMaps.get(String.valueOf(commentId));
		ups = ups==null?0:ups;
		return String.valueOf(ups);
	}

	/**
	 * An id with no entry is left absent, so it still reads as 0. A stored count drops by one,
	 * e.g. 13 to 12.
	 */
	final void cancelUps(Long commentId){
		Integer ups = commentMaps.get(String.valueOf(commentId));
		if(ups==null){
			ups=0;
		}else{
			commentMaps.put(String.valueOf(commentId),ups-1);
		}
	}

	/**
	 * A missing entry counts as 0, so the first like stores 1.
	 */
	final void setUps(Long commentId){
		Integer ups = commentMaps.get(String.valueOf(commentId));
		ups = ups==null?0:ups;
		commentMaps.put(String.valueOf(commentId),ups+1);
	}

	private String getType(BookMsg item){
		if (item == null)
			return "未知";
		// The match ignores case, so "Book" and "BOOK" also give 图书.
		if("book".equalsIgnoreCase(item.getType())){
			return "图书";
		}
		return "未知";
	}

	final void openNews(BookMsg item,Context context){
		// Only "book" messages react to a tap. A target id that does not parse as a long is
		// ignored and nothing opens.
		if("book".equalsIgnoreCase(item.getType())){

			try {
				long id = Long.parseLong(item.getTargetId());
				BookDetailActivity.openBookDetail(id,context);
			}catch (NumberFormatException e){
			}

		}
	}

	/**
	 * Holds the views found once per inflated row. A view whose id is absent from the layout stays
	 * null, and getView checks most of them before use.
	 */
	class ViewHolder {

		ImageView mainimage;

		TextView tTitle;

		TextView source;

		TextView commentText;

		TextView numText;
		TextView dateText;

		ImageView readedIcon;
		ImageView downloadBtn;
		View topSeparator;
		TextView tComment;//论坛内容 帖子文本部分
		ImageView commentImage;
		ImageView userIcon;
		TextView category;//分类
		TextView userName;
		TextView commentItemTime;
		TextView moreCommentText;
		TextView zanText;
		ImageView zanImage;


		TextView tAuthor;
	}
}
