/*
 * Binds nearby book messages to list rows. NearFragment passes in its own list, so every add or
 * clear here changes that same list and then redraws. getView inflates near_row once per new row
 * and caches its child views in a ViewHolder tag. On every bind it resets and refills those views
 * from the message and, for book messages, from the Book built out of its target. Like counts live
 * in commentMaps, seeded from upStrs on first bind and changed by the like button, while
 * CommentDataMan records whether the user has liked; tapping a row opens the book detail screen
 * through openNews.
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
import com.tormevex.rtool.util.TextViewStyler;
import com.tormevex.rtool.util.ImageLoader2;
import com.tormevex.rtool.quanzi.QuanziUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearAdapter extends ArrayAdapter<BookMsg> {

    /**
     * Backing rows for getCount, getItem and getView, held by reference rather than copied, so the
     * caller's list and the adapter's rows are one list. The 0 resource id passed to super is
     * never inflated, because getView builds rows itself.
     */
    private List<BookMsg> items;
    /**
     * Keys are String.valueOf(message id) and values are the like counts shown as "N人赞"; an id
     * with no entry displays 0.
     */
    private Map<String, Integer> commentMaps = new HashMap<String, Integer>();   //点赞集合

    public NearAdapter(Context context, List<BookMsg> list) {
        super(context, 0);
        items = list;
    }

    /**
     * Merges counts from outside; putAll replaces any count already held for the same id,
     * including one changed by a local tap.
     */
    public void addCommentUps(Map<String,Integer> maps){

        commentMaps.putAll(maps);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public BookMsg getItem(int index) {
        // An out-of-range position gives null instead of throwing.
        if (index >= 0 && index < getCount())
            return items.get(index);
        return null;
    }

    public void addAll(List<BookMsg> results) {
        items.addAll(results);
        notifyDataSetChanged();
    }

    /**
     * Inserts before the current first row and keeps the order of results; for example rows [A,B]
     * plus [X,Y] become [X,Y,A,B].
     */
    public void addAllAtHead(List<BookMsg> results) {
        items.addAll(0, results);
        notifyDataSetChanged();
    }

    public void clearAll() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Inflates near_row with attachToRoot false, since the ListView adds the returned row itself;
     * the layout does not depend on position.
     */
    public View createView(int position, ViewGroup viewGroup) {
        BookMsg news = items.get(position);

        return LayoutInflater.from(getContext()).inflate(R.layout.near_row, viewGroup, false);
    }

    /**
     * Appends like addAll but accepts null, in which case it only redraws.
     */
    public void updateTailNews(List<BookMsg> moreNews) {
        if (moreNews != null)
            items.addAll(moreNews);
        notifyDataSetChanged();
    }

    /**
     * Child views of one row, looked up once when the row is inflated and stored as its tag;
     * fields not looked up in getView stay null.
     */
    class ViewHolder {

        ImageView mainimage;    //主图
        TextView source;    //来源
        TextView numText;
        TextView tTitle;    //标题
        TextView dateText;
        TextView zanText;
        TextView tCommentMore;
        TextView tComment;  //评论内容
        TextView category;  //类别
        TextView userName;  //用户昵称
        TextView distance;  //距离
        TextView moreCommentText;   //更多评论
        TextView tAuthor;   //作者


            ImageView zanImage;
            ImageView commentImage;
            ImageView userIcon;     //用户头像
        ImageView readedIcon;
        ImageView downloadBtn;
        View topSeparator;

    }

    /**
     * Works in two phases: a new row is inflated, its views found and styled once, then every
     * call, new or recycled, binds the item at position. The book branch runs first, so a
     * non-empty message content later overwrites the book subtitle in tComment.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final BookMsg item = getItem(position);

        // Only a fresh row pays for inflation and findViewById; a recycled convertView already
        // carries its holder.
        if (convertView == null) {
            convertView = createView(position, parent);

            final ViewHolder holder = new ViewHolder();

            if (convertView != null) {
                holder.userIcon = (ImageView)convertView.findViewById(R.id.userIcon);
                holder.tComment = (TextView)convertView.findViewById(R.id.tComment);
                holder.moreCommentText = (TextView)convertView.findViewById(R.id.moreCommentText);
                holder.category = (TextView)convertView.findViewById(R.id.category);
                holder.userName = (TextView)convertView.findViewById(R.id.userName);
                holder.distance = (TextView)convertView.findViewById(R.id.distance);

                holder.mainimage = (ImageView) convertView.findViewById(R.id.mainimage);
                holder.tTitle = (TextView) convertView.findViewById(R.id.tTitle);
                holder.source = (TextView) convertView.findViewById(R.id.source);
                holder.zanText = (TextView)convertView.findViewById(R.id.zanText);
                holder.zanImage = (ImageView)convertView.findViewById(R.id.zanImage);
                holder.tAuthor = (TextView)convertView.findViewById(R.id.tAuthor);
                holder.commentImage = (ImageView)convertView.findViewById(R.id.commentImage);

                // Styling runs only for new rows, and a recycled row keeps the style it was given
                // here.
                TextViewStyler.applyStyle(holder.tComment);
                TextViewStyler.applyStyle(holder.tTitle);
                TextViewStyler.applyStyle(holder.zanText);
                TextViewStyler.applyStyle(holder.source);
                TextViewStyler.applyStyle(holder.distance);

                convertView.setTag(holder);
            }
        }

        if (convertView != null) {

            ViewHolder holder = (ViewHolder)convertView.getTag();

            // Cleared first, so a recycled row keeps no subtitle, author, cover or like action of
            // the message it showed before.
            holder.tComment.setText("");
            holder.tAuthor.setText("");
            holder.commentImage.setVisibility(View.GONE);
            holder.zanImage.setOnClickListener(null);

            // Target is expected to be a Map that BeanMapper turns into a Book. Any exception in
            // this block is caught below, so the plain fields after it still bind.
            if (item.getTarget() != null && item.isBook()) {   //图书评论
                try {
                    Book book = BeanMapper.toBean(Book.class, item.getTarget());
                    if (!TextUtils.isEmpty(book.getSubtitle())){
                        holder.tComment.setText(book.getSubtitle());
                        holder.tComment.setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.isEmpty(book.getAuthor())){
                        holder.tAuthor.setText(book.getAuthor());
                        holder.tAuthor.setVisibility(View.VISIBLE);
                    }

                    if (holder.commentImage != null) {
                        // A cover shows only for a non-empty URL starting with "http"; otherwise
                        // the view is hidden and its bitmap dropped.
                        if (TextUtils.isEmpty(book.getMainImage()) || !book.getMainImage().startsWith("http")) {
                            holder.commentImage.setVisibility(View.GONE);
                            holder.commentImage.setImageBitmap(null);

                        } else {
                            holder.commentImage.setVisibility(View.VISIBLE);
                            // The old bitmap is cleared before loading, so a recycled row does not
                            // show the previous book's cover while the new one arrives.
                            holder.commentImage.setImageBitmap(null);
                            ImageLoader2.display(holder.commentImage, book.getMainImage(), 0);
                        }
                    }

                    // Icon and text colour follow CommentDataMan's record for this id: one
                    // drawable and colour when liked, another when not.
                    if (CommentDataMan.getCommentDataMan().isUps(String.valueOf(item.getId()))) {
                        holder.zanImage.setImageResource(R.drawable.zan);
                        holder.zanText.setTextColor(0xffBE1029);
                    } else {
                        holder.zanImage.setImageResource(R.drawable.zan_blur);
                        holder.zanText.setTextColor(0xffAAAAAA);
                    }

                    // Final copies for the listener. The listener is replaced on every bind, so a
                    // recycled row always acts on its current item.
                    final ImageView zanImage = holder.zanImage;
                    final TextView zanText = holder.zanText;

                    holder.zanImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each tap toggles, moving the count in commentMaps and the
                            // CommentDataMan record together. Example: count 12 and not liked
                            // becomes 13 and liked; a second tap gives 12 and not liked.
                            if (CommentDataMan.getCommentDataMan().isUps(String.valueOf(item.getId()))) {
                                zanImage.setImageResource(R.drawable.zan_blur);
                                zanText.setTextColor(0xffAAAAAA);
                                cancelUps(item.getId());
                                zanText.setText(getUps(item.getId()) + "人赞");
                                CommentDataMan.getCommentDataMan().cancelUpComment(String.valueOf(item.getId()));

                            } else {
                                zanImage.setImageResource(R.drawable.zan);
                                zanText.setTextColor(0xffBE1029);
                                setUps(item.getId());
                                zanText.setText(getUps(item.getId()) + "人赞");
                                CommentDataMan.getCommentDataMan().addUpComment(String.valueOf(item.getId()));

                            }
                        }
                    });

                } catch (Exception e) {
                    System.out.println(e);
                }
            }

            // Message content takes precedence over a book subtitle set above; an empty content
            // leaves the subtitle, or the cleared text, in place.
            if (holder.tComment != null && !TextUtils.isEmpty(item.getContent()))
                holder.tComment.setText(item.getContent());

            // The count starts from the message's upStrs; local toggles change it after.
            if (!commentMaps.containsKey(String.valueOf(item.getId())) && !TextUtils.isEmpty(item.getUpStrs())
                    && TextUtils.isDigitsOnly(item.getUpStrs())) {
                // With no entry and upStrs "12", the row shows "12人赞". Once an entry exists it is
                // never reseeded, so a local tap survives rebinding. Empty or non-numeric upStrs
                // leave no entry, and the row shows 0.
                commentMaps.put(String.valueOf(item.getId()), Integer.valueOf(item.getUpStrs()));
            }
            holder.zanText.setText(getUps(item.getId()) + "人赞");

            // Title and the two images are only written when the message has a value for them.
            if (holder.tTitle != null && !TextUtils.isEmpty(item.getTitle()))
                holder.tTitle.setText(item.getTitle());

            if (holder.mainimage != null && !TextUtils.isEmpty(item.getImgUrl())) {
                ImageLoader2.display(holder.mainimage, item.getImgUrl(), 2);
            }

            if(holder.userIcon != null && !TextUtils.isEmpty(item.getPhotoUrl())) {
                ImageLoader2.display(holder.userIcon, item.getPhotoUrl(),100);
            }
            if(holder.userName != null) {
                holder.userName.setText(item.getUserName());
            }
            if (holder.source != null) {
                holder.source.setText(getType(item));
            }
            if(holder.distance != null) {
                holder.distance.setText(item.getDistance());
            }

            // Set on each bind so the listener captures the current item, not the one a recycled
            // row showed first.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    NearAdapter.this.openNews(item, getContext());


                }
            });
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return false;
                }
            });

            QuanziUtils.bindToQuanziIndex(holder.userName, getContext(), item.getFromId());
            QuanziUtils.bindToQuanziIndex(holder.userIcon, getContext(), item.getFromId());
        }
        return convertView;


    }

    /**
     * Reads the count for the id and returns 0 when absent, using the same String.valueOf key
     * format as every other access.
     */
    final String getUps(Long id) {
        Integer count = commentMaps.get(String.valueOf(id));
        return String.valueOf(count == null ? 0 : count);
    }

    /**
     * Decrements a stored count; when no entry exists nothing is written, so the display stays at
     * 0. Example: 13 becomes 12.
     */
    final void cancelUps(Long id) {
        Integer count = commentMaps.get(String.valueOf(id));
        if (count == null) {
            count = 0;
        } else {
            commentMaps.put(String.valueOf(id), count - 1);
        }
    }

    /**
     * Increments, treating a missing entry as 0, so the first like on an unseeded id stores 1.
     */
    final void setUps(Long id){
        Integer count = commentMaps.get(String.valueOf(id));
        if (count == null) {
            count = 0;
        }
        commentMaps.put(String.valueOf(id), count + 1);
    }


    private static final int COLLAPSIBLE_STATE_NONE = 0;
    private static final int COLLAPSIBLE_STATE_SHRINKUP = 1;
    private static final int COLLAPSIBLE_STATE_SPREAD = 2;

    /**
     * Gives "图书" for a type equal to "book" ignoring case, and "未知" for any other type or a null
     * item.
     */
    private  String getType(BookMsg item){

        if(item == null){
            return "未知";
        }

        if ("book".equalsIgnoreCase(item.getType())) {
            return "图书";
        }

        return "未知";

    }

    /**
     * Only book messages open anything. targetId must parse as a long; a non-numeric or null id
     * raises NumberFormatException, which is swallowed, so the tap does nothing.
     */
    final void openNews(BookMsg item, Context context) {

        if ("book".equalsIgnoreCase(item.getType())) {
            try {
                BookDetailActivity.openBookDetail(Long.parseLong(item.getTargetId()), context);
            } catch (NumberFormatException e) {
            }
        }
    }


}
