/*
 * Binds a list of BookMsg rows, each a shared-book message, into list rows, and keeps a
 * per-message like count in memory. The adapter reads and appends to the list it is given, not
 * ArrayAdapter's own storage. getView clears the fields that vary by item, then fills them from
 * the message. For book messages it also fills them from the Book converted out of the message's
 * target. The like count comes from commentMaps, which is seeded from the message's upStrs or from
 * addCommentUps. Tapping the like icon changes the count and the liked flag in CommentDataMan.
 * Tapping the row opens the book detail screen.
 */
package com.tormevex.rtool.dushu;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.book.BookDetailActivity;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.comment.CommentDataMan;
import com.tormevex.rtool.util.BeanMapper;
import com.tormevex.rtool.util.ImageLoader2;
import com.tormevex.rtool.util.TextViewStyler;
import com.tormevex.rtool.util.TimeFormatter;
import com.tormevex.rtool.quanzi.QuanziUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes 0 as the layout resource and overrides getCount and getItem, so rows come from items
 * rather than from ArrayAdapter's internal array.
 */
public class DiscoveryAdapter extends ArrayAdapter<BookMsg> {
    /**
     * Held by reference, so addAll, addAllAtHead and updateTailNews change the caller's own list.
     */
    private List<BookMsg> items;

    public DiscoveryAdapter(Context context, List<BookMsg> items) {
        super(context, 0);
        this.items = items;
    }

    /**
     * Like counts keyed by String.valueOf(message id). Entries come from addCommentUps, from a
     * row's upStrs the first time its id is bound, and from the like toggles.
     */
    private Map<String, Integer> commentMaps = new HashMap<String, Integer>();
    /**
     * Merges counts in, overwriting any id already present. Because getView seeds from upStrs only
     * when a key is absent, counts put here take precedence over upStrs.
     */
    public void addCommentUps(Map<String, Integer> commentUps) {
        commentMaps.putAll(commentUps);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public BookMsg getItem(int position) {
        // Positions outside 0..getCount()-1 give null instead of throwing.
        if (position >= 0 && position < getCount()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Appends at the end and redraws. Unlike updateTailNews, results must not be null here.
     */
    public void addAll(List<BookMsg> results) {
        items.addAll(results);
        notifyDataSetChanged();
    }

    /**
     * Inserts at index 0 and keeps the order of results: adding [a, b] to [c] gives [a, b, c].
     */
    public void addAllAtHead(List<BookMsg> results) {
        items.addAll(0, results);
        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row; it is stored as the
     * row's tag.
     */
    class ViewHolder {
        ImageView userIcon, mainimage, zanImage, commentImage;
        TextView tCommentMore, tComment, moreCommentText, category, tTitle, source, zanText, userName, tAuthor, commentItemTime;
        TextView dateText, numText;
        ImageView readedIcon, downloadBtn;
        View topSeparator;

    }

    /**
     * Inflates with attachToRoot false so the ListView adds the row itself; the position does not
     * change the layout chosen.
     */
    public View createView(int position, ViewGroup viewGroup) {
        BookMsg item = items.get(position);

        LayoutInflater myInflater = LayoutInflater.from(getContext());
        return myInflater.inflate(R.layout.discovery_row, viewGroup, false);
    }

    /**
     * Null-safe append: a null list only triggers a redraw.
     */
    public void updateTailNews(List<BookMsg> results) {
        if (results != null) {
            items.addAll(results);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup viewGroup) {
        // Declared final so the click listeners created below capture this row's item.
        final BookMsg item = getItem(position);
        ViewHolder holder;
        // Child views are looked up only for a freshly inflated row; a recycled convertView
        // already carries its ViewHolder as tag.
        if (convertView == null) {
            convertView = createView(position, viewGroup);

            holder = new ViewHolder();
            if (convertView != null) {
                holder.userIcon = (ImageView) convertView.findViewById(R.id.userIcon);
                holder.tComment = (TextView) convertView.findViewById(R.id.tComment);
                holder.moreCommentText = (TextView) convertView.findViewById(R.id.moreCommentText);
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
                // Styling runs once per inflated row, not on every bind.
                TextViewStyler.applyStyle(holder.tComment);
                TextViewStyler.applyStyle(holder.tTitle);
                TextViewStyler.applyStyle(holder.zanText);
                TextViewStyler.applyStyle(holder.source);
                TextViewStyler.applyStyle(holder.commentItemTime);


                convertView.setTag(holder);
            }
        }

        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();

            // Cleared first, so a recycled row keeps no subtitle, author, cover or like action of
            // the item it showed before.
            holder.tComment.setText("");
            holder.tAuthor.setText("");
            holder.commentImage.setVisibility(View.GONE);
            holder.zanImage.setOnClickListener(null);

            // Book fields are read only when the message has a target and isBook() is true.
            // Otherwise the row keeps the cleared subtitle and author, the hidden cover and no
            // like listener.
            if (item.getTarget() != null && item.isBook()) {
                try {
                    // Converts the target into a Book. Any exception here or later in this block
                    // is printed and the rest of the block is skipped, so such a row gets no like
                    // listener.
                    Book book = BeanMapper.toBean(Book.class, item.getTarget());
                    if (!TextUtils.isEmpty(book.getSubtitle())) {
                        holder.tComment.setText(book.getSubtitle());
                        holder.tComment.setVisibility(View.VISIBLE);

                    }
                    if (!TextUtils.isEmpty(book.getAuthor())) {
                        holder.tAuthor.setText(book.getAuthor());
                        holder.tAuthor.setVisibility(View.VISIBLE);
                    }

                    if (holder.commentImage != null) {
                        // Only values starting with "http" are loaded; for example, a local file
                        // path leaves the cover hidden.
                        if(!TextUtils.isEmpty(book.getMainImage()) && book.getMainImage().startsWith("http")) {
                            holder.commentImage.setVisibility(View.VISIBLE);
                            // Clearing the bitmap first keeps a recycled row from showing the
                            // previous cover while the new one loads.
                            holder.commentImage.setImageBitmap(null);
                            ImageLoader2.display(holder.commentImage, book.getMainImage(), 0);
                        } else {
                            holder.commentImage.setVisibility(View.GONE);
                            holder.commentImage.setImageBitmap(null);
                        }
                    }

                    // The icon and colour follow whether CommentDataMan records this id as liked:
                    // red 0xffbe1029 when liked, grey 0xffaaaaaa otherwise.
                    if(CommentDataMan.getCommentDataMan().isUps(String.valueOf(item.getId()))) {
                        holder.zanImage.setImageResource(R.drawable.zan);
                        holder.zanText.setTextColor(0xffbe1029);
                    } else {
                        holder.zanImage.setImageResource(R.drawable.zan_blur);
                        holder.zanText.setTextColor(0xffaaaaaa);
                    }

                    // Copied into finals for the listener; the listener is replaced on every bind,
                    // so it always acts on the item currently shown.
                    final ImageView zanImage = holder.zanImage;
                    final TextView zanText = holder.zanText;
                    holder.zanImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggles the like. An existing like has its count decremented and is
                            // cancelled; otherwise the count is incremented and the like is added.
                            // The local map and CommentDataMan change together so a later bind
                            // shows the same state.
                            if(CommentDataMan.getCommentDataMan().isUps(String.valueOf(item.getId()))) {
                                zanImage.setImageResource(R.drawable.zan_blur);
                                zanText.setTextColor(0xffaaaaaa);
                                cancelUps(item.getId());
                                zanText.setText(getUps(item.getId()) + "人赞");
                                CommentDataMan.getCommentDataMan().cancelUpComment(String.valueOf(item.getId()));
                            } else {
                                zanImage.setImageResource(R.drawable.zan);
                                zanText.setTextColor(0xffbe1029);
                                setUps(item.getId());
                                zanText.setText(getUps(item.getId()) + "人赞");
                                CommentDataMan.getCommentDataMan().addUpComment(String.valueOf(item.getId()));
                            }
                        }
                    });
                } catch (Exception ex){
                    System.out.println(ex);
                }

            }

            // Message content, when present, replaces the book subtitle set above, so content wins
            // over subtitle.
            if (holder.tComment != null && !TextUtils.isEmpty(item.getContent())) {
                holder.tComment.setText(item.getContent());
            }

            // Always shown. The count starts from the message's upStrs; local toggles change it.
            if (!commentMaps.containsKey(String.valueOf(item.getId())) && !TextUtils.isEmpty(item.getUpStrs())
                    && TextUtils.isDigitsOnly(item.getUpStrs())) {
                // Seeding happens only when the key is absent. For example, upStrs "12" stores 12,
                // and rebinding the same id later keeps the stored value instead of resetting it.
                commentMaps.put(String.valueOf(item.getId()), Integer.valueOf(item.getUpStrs()));
            }
            // getUps gives "0" when nothing is stored, so the label reads "0人赞".
            holder.zanText.setText(getUps(item.getId()) + "人赞");

            if (holder.tTitle != null && !TextUtils.isEmpty(item.getTitle())) {
                holder.tTitle.setText(item.getTitle());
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
            // Both listeners are reassigned on every bind so they refer to the current item, not
            // the one the recycled row held before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNews(item, getContext());
                }
            });
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
            // Both the user name and the icon are bound through QuanziUtils.bindToQuanziIndex with
            // the sender id from getFromId().
            QuanziUtils.bindToQuanziIndex(holder.userName, getContext(), item.getFromId());
            QuanziUtils.bindToQuanziIndex(holder.userIcon, getContext(), item.getFromId());

        }

        return convertView;
    }

    /**
     * Returns the stored count as text, or "0" when the id has no entry.
     */
    final String getUps(Long targetId){
        Integer commentCount = commentMaps.get(String.valueOf(targetId));
        if(commentCount == null) {
            commentCount = 0;
        }
        return String.valueOf(commentCount);
    }

    /**
     * Decrements only an existing entry: 5 becomes 4, and an absent id stays absent.
     */
    final void cancelUps(Long targetId) {
        Integer upsCount = commentMaps.get(String.valueOf(targetId));
        if(upsCount != null) {
            commentMaps.put(String.valueOf(targetId), --upsCount);
        }
    }

    /**
     * Increments and treats an absent entry as 0: absent becomes 1, and 3 becomes 4.
     */
    final void setUps(Long targetId) {
        Integer upsCount = commentMaps.get(String.valueOf(targetId));
        if(upsCount == null) {
            upsCount = 0;
        }
        commentMaps.put(String.valueOf(targetId), ++upsCount);
    }


    /**
     * Type "book", in any letter case, maps to 图书; a null item or any other type gives 未知.
     */
    private String getType(BookMsg item) {
        if (item == null) {
            return "未知";
        }
        if ("book".equalsIgnoreCase(item.getType())) {
            return "图书";
        }
        return "未知";
    }

    /**
     * Opens book detail only for type "book". Long.parseLong throws NumberFormatException for a
     * null or non-numeric targetId; that exception is caught, so the tap does nothing.
     */
    final void openNews(BookMsg item, Context context) {
        if ("book".equalsIgnoreCase(item.getType())) {
            try {
                BookDetailActivity.openBookDetail(Long.parseLong(item.getTargetId()), context);
            } catch (NumberFormatException e) {
            }
        }
    }

    private static final int COLLAPSIBLE_STATE_NONE = 0;
    private static final int COLLAPSIBLE_STATE_SHRINKUP = 1;
    private static final int COLLAPSIBLE_STATE_SPREAD = 2;


}
