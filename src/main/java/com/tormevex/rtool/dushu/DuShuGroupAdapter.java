/*
 * Backs a list of groups with a list the caller owns; the constructor stores that list itself, and
 * the superclass's own storage stays empty. getCount and getItem read that list, and addAll and
 * clear change it in place, so the caller sees every change. getView inflates one row layout per
 * new row and caches its child views in a ViewHolder stored as the row's tag. It then fills the
 * name, a favor-count subtitle, a type label, a picture or placeholder, and a separator that the
 * last row hides.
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tormevex.rtool.R;
import com.tormevex.rtool.util.ImageLoader2;

import java.util.List;

public class DuShuGroupAdapter<T> extends ArrayAdapter<DuShuGroup> {
    private List<DuShuGroup> items;

    public DuShuGroupAdapter(Context context, List<DuShuGroup> items) {
        // Resource 0 is safe here because getView is overridden, so the superclass never inflates
        // a row itself.
        super(context, 0);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DuShuGroup getItem(int position) {
        // An out-of-range position gives null instead of throwing: with 5 groups, position 5
        // returns null.
        if (position < 0 || position >= getCount())
            return null;

        return items.get(position);
    }

    public View createView(int position, ViewGroup parent) {
        // The position is not used. Passing false keeps the row detached so the ListView can
        // attach it itself.
        return LayoutInflater.from(getContext()).inflate(R.layout.dushu_group_query_row, parent, false);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < 0 || position >= getCount())
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;

        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // One row layout, so any recycled row fits any position.
        return 1;
    }

    public void addAll(List<DuShuGroup> items) {
        // This replaces the contents rather than appending: the old groups are cleared before the
        // new ones are copied in.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }


    /**
     * Caches the row's child views so findViewById runs once per inflated row, not on every bind.
     */
    class ViewHolder {
        TextView title;
        TextView subtitle;
        ImageView mainimage;
        TextView labelText;
        View topSeparator;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DuShuGroup item = getItem(position);
        View view;
        // A null convertView means no row is free for recycling, so a fresh one is inflated and
        // tagged.
        if (convertView == null) {
            view = createView(position, parent);
            ViewHolder holder = new ViewHolder();
            if (view != null) {
                holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.mainimage = (ImageView) view.findViewById(R.id.mainimage);
                holder.labelText = (TextView) view.findViewById(R.id.labelText);
                holder.topSeparator = view.findViewById(R.id.separator);

                view.setTag(holder);
            }
        } else {
            view = convertView;
        }

        if (view != null) {
            // The tag was set when the row was inflated, so any convertView passed in must come
            // from this adapter.
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder.title != null) {
                holder.title.setText(item.getName());
            }

            if (holder.subtitle != null) {
                // A null favor count hides the subtitle. A count of 12 shows "12人关注".
                if (item.getFavorNum() != null) {
                    holder.subtitle.setText(item.getFavorNum() + "人关注");
                    holder.subtitle.setVisibility(View.VISIBLE);
                } else {
                    holder.subtitle.setVisibility(View.GONE);
                }
            }

            if (holder.labelText != null) {
                holder.labelText.setText(item.getType());
            }

            // A non-empty URL loads through ImageLoader2. Otherwise the placeholder is shown.
            if (holder.mainimage != null && !TextUtils.isEmpty(item.getImgUrl())) {
                ImageLoader2.display(holder.mainimage, item.getImgUrl(), 20);
            } else if (holder.mainimage != null) {
                // No picture: a recycled row drops its former group's picture and any load of it
                // still running.
                ImageLoader.getInstance().cancelDisplayTask(holder.mainimage);
                holder.mainimage.setImageResource(R.drawable.book_no_image);
            }

            // Only the last row hides its separator. A recycled row makes it visible again.
            if (position == items.size() - 1) {
                holder.topSeparator.setVisibility(View.GONE);
            } else {
                holder.topSeparator.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    @Override
    public void clear() {
        // Empties the list given to the constructor, which the caller also sees, then redraws.
        items.clear();
        notifyDataSetChanged();
    }

    public String getViewTimeStr(int listenTime) {
        // Appends a fixed suffix to the count: 3 gives "3次收听".
        return listenTime + "次收听";
    }
}
