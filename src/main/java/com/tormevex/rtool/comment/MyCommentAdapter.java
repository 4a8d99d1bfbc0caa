/*
 * Binds Comment objects to rows of the quanzimsg_row layout, caching each row's child views in a
 * ViewHolder kept as the row's tag. Every bind resets and refills the content text, an optional
 * audio player, an optional comment image, target and author images, author name, source label and
 * time, then attaches row-click and like handlers. Whether a comment is liked is read from
 * CommentDataMan.isUps, but the like count shown lives only in this adapter's commentMaps. So
 * counts start at 0 and change only through taps made while this adapter exists. The item list is
 * held by reference, so the owner edits it and then calls notifyDataSetChanged.
 */
package com.tormevex.rtool.comment;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevex.publish.view.PublishAudioPlayer;
import com.tormevex.rtool.ChatHelper;
import com.tormevex.rtool.R;
import com.tormevex.rtool.util.ImageLoader2;
import com.tormevex.rtool.e.SourceUtils;
import com.tormevex.rtool.util.TextViewStyler;
import com.tormevex.rtool.util.TimeFormatter;
import com.tormevex.rtool.quanzi.QuanziUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCommentAdapter extends BaseAdapter {

    /**
     * The caller's list, not a copy; the caller's changes appear after notifyDataSetChanged.
     */
    private List<Comment> items;

    private Context context;
    private LayoutInflater inflater;

    public MyCommentAdapter(Context context, List<Comment> items) {
        super();
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        // Must agree with the list's current size, because getItem uses List.get and throws for
        // positions outside it.
        return items.size();
    }

    public Comment getItem(int position) {
        return items.get(position);
    }

    /**
     * Local like counts keyed by the comment id's decimal string; a missing key reads as 0, and
     * nothing here fills it from the Comment data.
     */
    private Map<String, Integer> commentMaps = new HashMap<String, Integer>();

    /**
     * Returns the count as text; an id never liked in this adapter yields "0".
     */
    final String getUps(Long commentId) {
        Integer ups = commentMaps.get(String.valueOf(commentId));
        if (null == ups) ups = 0;
        return String.valueOf(ups);
    }

    /**
     * Decrements only ids already present: with {"7":1}, cancelUps(7) leaves {"7":0}, while an
     * unknown id stays absent and still reads "0".
     */
    final void cancelUps(Long commentId) {
        Integer ups = commentMaps.get(String.valueOf(commentId));
        if (null == ups) ups = 0;
        else commentMaps.put(String.valueOf(commentId), --ups);
    }

    /**
     * Adds one, creating the entry for a new id: on an empty map setUps(7) stores {"7":1}, so
     * getUps(7) returns "1".
     */
    final void setUps(Long commentId) {
        Integer ups = commentMaps.get(String.valueOf(commentId));
        if (null == ups) ups = 0;
        commentMaps.put(String.valueOf(commentId), ++ups);
    }

    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    /**
     * Child views are looked up once per inflated row; any view missing from the layout stays
     * null, which is why getView checks most fields before use.
     */
    class ViewHolder {
        ImageView userIcon;
        TextView title;
        TextView category;
        TextView userName;
        TextView commentItemTime;
        ImageView mainimage;

        TextView tTitle;
        PublishAudioPlayer fayin;
        View msgContainer;
        TextView source;

        ImageView downloadBtn;
        TextView zanText;
        ImageView zanImage;

        TextView dateText;
        TextView numText;
        ImageView commentImage;
        ImageView readedIcon;
        View topSeparator;
    }


    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int index) {
        return 1;
    }

    public View createView(int viewType, final ViewGroup parent) {
        // Inflated with attachToRoot false so the list view adds the row itself; the viewType
        // argument is not used.
        return LayoutInflater.from(context).inflate(R.layout.quanzimsg_row, parent, false);
    }

    public View getView(int index, View view, final ViewGroup parent) {
        final Comment item = getItem(index);
        if (view == null) {
            // Only newly inflated rows get a holder; recycled rows reuse the tag set below.
            view = createView(index, parent);
            ViewHolder viewHolder = new ViewHolder();
            if (view != null) {
                viewHolder.userIcon = ((ImageView) view.findViewById(R.id.userIcon));
                viewHolder.title = (TextView) view.findViewById(R.id.title);
                viewHolder.category = (TextView) view.findViewById(R.id.category);
                viewHolder.userName = (TextView) view.findViewById(R.id.userName);
                viewHolder.commentItemTime = (TextView) view.findViewById(R.id.commentItemTime);

                viewHolder.mainimage = (ImageView) view.findViewById(R.id.mainimage);

                viewHolder.tTitle = (TextView) view.findViewById(R.id.tTitle);
                viewHolder.fayin = (PublishAudioPlayer) view.findViewById(R.id.fayin);


                viewHolder.source = (TextView) view.findViewById(R.id.source);

                viewHolder.zanText = (TextView) view.findViewById(R.id.zanText);
                viewHolder.zanImage = (ImageView) view.findViewById(R.id.zanImage);
                viewHolder.commentImage = (ImageView) view.findViewById(R.id.commentImage);

                viewHolder.msgContainer = view.findViewById(R.id.msgContainer);

                // Styling is applied once per inflated row rather than on every bind.
                TextViewStyler.applyStyle(viewHolder.userName);
                TextViewStyler.applyStyle(viewHolder.tTitle);
                TextViewStyler.applyStyle(viewHolder.title);

                view.setTag(viewHolder);
            }
        }
        if (view != null) {
            final ViewHolder holder = (ViewHolder) view.getTag();

            if (holder.title != null) {
                // Both views start hidden on each bind because rows are recycled; they are shown
                // below only when this comment has text or playable audio.
                holder.title.setVisibility(View.GONE);
                holder.fayin.setVisibility(View.GONE);
                try {
                    if (!TextUtils.isEmpty(item.getContent())) {
                        holder.title.setText(item.getContent());
                        holder.title.setVisibility(View.VISIBLE);
                    }

                    if (item.getSpeakTime() > 0) {
                        String speakUrl = item.getSpeakUrl();
                        // Audio is shown only for a non-empty URL starting with "http", which also
                        // matches "https"; the speak time is divided by 1000 before being passed
                        // as the audio length.
                        if (TextUtils.isEmpty(speakUrl) || !speakUrl.startsWith("http")) {
                            holder.fayin.setVisibility(View.GONE);
                        } else {
                            holder.fayin.setVisibility(View.VISIBLE);
                            holder.fayin.setAudioLength(item.getSpeakTime() / 1000);
                            holder.fayin.setAudioUrl(item.getSpeakUrl(), true);
                        }
                    }

                    if (holder.commentImage != null) {
                        if (TextUtils.isEmpty(item.getImgUrl())
                                || !item.getImgUrl().startsWith("http")) {
                            holder.commentImage.setVisibility(View.GONE);
                            // The bitmap is cleared in both branches so a recycled row never shows
                            // the previous comment's picture while the new one loads.
                            holder.commentImage.setImageBitmap(null);
                        } else {
                            holder.commentImage.setVisibility(View.VISIBLE);
                            holder.commentImage.setImageBitmap(null);
                            ImageLoader2.display(holder.commentImage, item.getImgUrl(), 0);
                        }
                    }

                    //ups
                    if (CommentDataMan.getCommentDataMan().isUps(String.valueOf(item.getId()))) {
                        // Liked comments get the zan drawable and opaque red text; the else branch
                        // uses zan_blur and grey.
                        holder.zanImage.setImageResource(R.drawable.zan);
                        holder.zanText.setTextColor(0xffbe1029);
                    } else {
                        holder.zanImage.setImageResource(R.drawable.zan_blur);
                        holder.zanText.setTextColor(0xffaaaaaa);
                    }
                    // The count comes from the local map, not from the Comment object.
                    holder.zanText.setText(getUps(item.getId()));

                    final ImageView zanImage = holder.zanImage;
                    final TextView zanText = holder.zanText;
                    holder.zanImage.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // isUps is checked again at click time, so the tap toggles from the
                            // stored state rather than the state seen at bind time.
                            if (CommentDataMan.getCommentDataMan().isUps(String.valueOf(item.getId()))) {
                                zanImage.setImageResource(R.drawable.zan_blur);
                                zanText.setTextColor(0xffaaaaaa);
                                // The icon, colour and local count change at once; CommentDataMan
                                // is told only afterwards.
                                cancelUps(item.getId());
                                zanText.setText(getUps(item.getId()));
                                CommentDataMan.getCommentDataMan().cancelUpComment(String.valueOf(item.getId()));
                            } else {
                                zanImage.setImageResource(R.drawable.zan);
                                zanText.setTextColor(0xffbe1029);
                                // Mirror of the unlike branch: the local count rises by one before
                                // addUpComment is called.
                                setUps(item.getId());
                                zanText.setText(getUps(item.getId()));
                                CommentDataMan.getCommentDataMan().addUpComment(String.valueOf(item.getId()));
                            }
                        }
                    });
                } catch (Exception e) {
                    // An exception only gets printed; the author, title, image, time and click
                    // bindings below still run.
                    System.out.println(e);
                }
            }

            // The avatar and the name are both bound to the author's fromId.
            QuanziUtils.bindToQuanziIndex(holder.userIcon, context, item.getFromId());

            QuanziUtils.bindToQuanziIndex(holder.userName, context, item.getFromId());
            // The message container is shown only when the comment has a title and hidden
            // otherwise, so a recycled row cannot keep an old title.
            if (holder.tTitle != null && !TextUtils.isEmpty(item.getTitle())) {
                holder.tTitle.setText(item.getTitle());
                if (holder.msgContainer != null) holder.msgContainer.setVisibility(View.VISIBLE);
            } else {
                if (holder.msgContainer != null) holder.msgContainer.setVisibility(View.GONE);
            }

            if (holder.mainimage != null && !TextUtils.isEmpty(item.getTargetImgUrl())) {
                ImageLoader2.display(holder.mainimage, item.getTargetImgUrl(), 0);
            } else if (holder.mainimage != null) {
                // Cleared when there is no target image URL, again so recycled rows do not show
                // stale pictures.
                holder.mainimage.setImageBitmap(null);
            }
            if (holder.userIcon != null && !TextUtils.isEmpty(item.getFromImgUrl())) {

                ImageLoader2.display(holder.userIcon, item.getFromImgUrl(), 100);
            } else if (holder.userIcon != null) {
                // Falls back to the default head drawable when the comment has no author image
                // URL.
                holder.userIcon.setImageResource(R.drawable.dhead);
            }
            //userName
            if (holder.userName != null) {
                holder.userName.setText(item.getFromLabel());
            }

            if (holder.source != null) {
                holder.source.setText(SourceUtils.getSourceText(item.getSource()));
            }

            if (holder.commentItemTime != null) {
                holder.commentItemTime.setText(TimeFormatter.format(item.getCreateTime()));
            }

            // Replaced on every bind and opens the chat with the comment's own source, whereas the
            // activity's item listener passes the activity's source extra.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ChatHelper.open(item.getTargetId(), item.getSource());
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Returns false, so the long press is not consumed by the row view.
                    return false;
                }
            });
        }
        return view;
    }

}
