/*
 * Adapts a list of book messages to rows. It keeps the caller's list object and reads it for count
 * and items, and each add method changes that list and then notifies the view. getView inflates a
 * row once per new view and caches its child views in a ViewHolder. On every call it binds the
 * like state, text, images, user name, a type label and the time, and links the name and icon to
 * the sender's fromId.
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
import com.tormevex.rtool.comment.CommentDataMan;
import com.tormevex.rtool.util.ImageLoader2;
import com.tormevex.rtool.util.TextViewStyler;
import com.tormevex.rtool.util.TimeFormatter;
import com.tormevex.rtool.quanzi.QuanziUtils;

import java.util.List;

public class BookDetailMsgAdapter extends ArrayAdapter<BookMsg> {

    /**
     * This is the caller's own list, so later changes the caller makes show after the next
     * notifyDataSetChanged.
     */
    private List<BookMsg> items;

    public BookDetailMsgAdapter(Context activity, List<BookMsg> items) {
        // The resource is 0 because createView inflates the rows itself. The superclass list stays
        // empty, which is why getCount and getItem are overridden to read items.
        super(activity, 0);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public BookMsg getItem(int position) {
        // A position out of range gives null rather than throwing; for example, position 5 of 5
        // items is null.
        return (position >= 0) && (position < getCount()) ? items.get(position) : null;
    }

    /**
     * A null list throws here, while updateTailNews ignores null and only notifies.
     */
    public void addAll(List<BookMsg> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Inserts the whole batch at index 0 and keeps its order.
     */
    public void addAllAtHead(List<BookMsg> items) {
        this.items.addAll(0, items);
        notifyDataSetChanged();
    }

    public void updateTailNews(List<BookMsg> newsList) {
        if (newsList != null) {
            this.items.addAll(newsList);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Every valid row reports type 1, which is inside the two types declared. Positions out of
     * range report ITEM_VIEW_TYPE_IGNORE, so their views are not recycled.
     */
    @Override
    public int getItemViewType(int position) {
        if ((position >= 0) && (position < getCount())) {
            return 1;
        }
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    /**
     * Every row inflates the same layout whatever its position.
     */
    public View createView(int position, ViewGroup parent) {
        BookMsg item = items.get(position);
        return LayoutInflater.from(getContext()).inflate(R.layout.bookdetail_msg_row, parent, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final BookMsg item = getItem(position);

        // The holder is built only for a new view, and a recycled view keeps the holder in its
        // tag.
        if (convertView == null) {
            convertView = createView(position, parent);

            ViewHolder holder = new ViewHolder();
            if (convertView != null) {
                holder.userIcon = (ImageView) convertView.findViewById(R.id.userIcon);
                holder.tComment = (TextView) convertView.findViewById(R.id.tComment);
                holder.category = (TextView) convertView.findViewById(R.id.category);
                holder.userName = (TextView) convertView.findViewById(R.id.userName);
                holder.commentItemTime = (TextView) convertView.findViewById(R.id.commentItemTime);
                holder.mainimage = (ImageView) convertView.findViewById(R.id.mainimage);
                holder.tTitle = (TextView) convertView.findViewById(R.id.tTitle);
                holder.source = (TextView) convertView.findViewById(R.id.source);
                holder.zanText = (TextView) convertView.findViewById(R.id.zanText);
                holder.zanImage = (ImageView) convertView.findViewById(R.id.zanImage);
                holder.tAuthor = (TextView) convertView.findViewById(R.id.tAuthor);
                holder.commentImage = (ImageView) convertView.findViewById(R.id.commentImage);
                TextViewStyler.applyStyle(holder.tComment);
                TextViewStyler.applyStyle(holder.tTitle);
                TextViewStyler.applyStyle(holder.zanText);
                TextViewStyler.applyStyle(holder.source);
                TextViewStyler.applyStyle(holder.commentItemTime);

                convertView.setTag(holder);
            }
        }

        if (convertView != null) {
            ViewHolder holder = (ViewHolder) convertView.getTag();

            // Like state is looked up by the message id as a string: liked rows get the zan icon
            // and red text, the others zan_blur and grey text.
            if (CommentDataMan.getCommentDataMan().isUps(String.valueOf(item.getId()))) {
                holder.zanImage.setImageResource(R.drawable.zan);
                holder.zanText.setTextColor(0xffbe1029);
            } else {
                holder.zanImage.setImageResource(R.drawable.zan_blur);
                holder.zanText.setTextColor(0xffaaaaaa);
            }

            holder.zanText.setText(item.getUpStrs());

            if (holder.tComment != null && !TextUtils.isEmpty(item.getContent())) {
                holder.tComment.setText(item.getContent());
            }

            if (holder.mainimage != null && !TextUtils.isEmpty(item.getImgUrl())) {
                ImageLoader2.display(holder.mainimage, item.getImgUrl(), 2);
            }

            if (holder.userIcon != null && !TextUtils.isEmpty(item.getPhotoUrl())) {
                ImageLoader2.display(holder.userIcon, item.getPhotoUrl(), 100);
            }

            if (holder.userName != null) {
                holder.userName.setText(item.getUserName());
            }

            if (holder.source != null) {
                holder.source.setText(getType(item));
            }

            if (holder.commentItemTime != null) {
                holder.commentItemTime.setText(TimeFormatter.format(item.getUpdateTime()));
            }

            // Returning false leaves the long press unconsumed.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return false;
                }
            });

            // The name and the icon are both bound with the sender's fromId, so either one leads
            // to the same target.
            QuanziUtils.bindToQuanziIndex(holder.userName, getContext(), item.getFromId());
            QuanziUtils.bindToQuanziIndex(holder.userIcon, getContext(), item.getFromId());
        }

        return convertView;
    }

    /**
     * A type of "book", compared without case, gives "图书"; a null message or any other type gives
     * "未知".
     */
    private String getType(BookMsg bookMsg) {
        if (bookMsg == null) {
            return "未知";
        }

        if ("book".equalsIgnoreCase(bookMsg.getType())) {
            return "图书";
        }

        return "未知";
    }

    /**
     * Caches the row's child views so getView runs findViewById only when a view is first created.
     */
    class ViewHolder {
        ImageView userIcon;
        TextView tComment;
        TextView category;
        TextView userName;
        TextView commentItemTime;
        ImageView mainimage;
        TextView tTitle;
        TextView source;
        TextView zanText;
        ImageView zanImage;

        View topSeparator;
        TextView dateText;
        ImageView readedIcon;
        ImageView downloadBtn;
        TextView numText;
        TextView tAuthor;
        ImageView commentImage;
    }

}
