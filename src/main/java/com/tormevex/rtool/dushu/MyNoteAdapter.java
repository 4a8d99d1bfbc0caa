/*
 * Adapts a list of Note objects to rows of a fixed layout that show the name, a fixed subtitle and
 * an image. It keeps a reference to the caller's list instead of using ArrayAdapter's internal
 * storage. getCount, getItem, clear and addAll therefore all work on that list, and the caller
 * sees changes made through them. getView inflates a row once, caches its child views in a
 * ViewHolder tag, and rebinds them when the row is reused.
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
import com.tormevex.rtool.util.ImageLoader2;

import java.util.List;

public class MyNoteAdapter<T> extends ArrayAdapter<Note> {

    class ViewHolder {
        TextView title, subtitle, dateText;
        View topSeparator;

        ImageView mainimage;
        ImageView readedIcon;
    }

    private List<Note> items;

    public MyNoteAdapter(Context context, List<Note> items) {
        // Resource id 0 and no objects leave ArrayAdapter's own storage empty, which is why the
        // count and item accessors are overridden.
        super(context, 0);
        this.items = items;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Note getItem(int position) {
        // Out-of-range positions give null rather than throwing.
        if (position >= 0 && position < getCount())
            return items.get(position);
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Note data = getItem(position);

        // Only new rows look up their child views; recycled rows reuse the holder stored in their
        // tag.
        if (convertView == null) {
            convertView = createView(position, parent);
            ViewHolder holder = new ViewHolder();
            if (convertView != null) {
                holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.mainimage = (ImageView) convertView.findViewById(R.id.mainimage);
                holder.dateText = (TextView) convertView.findViewById(R.id.dateText);
                convertView.setTag(holder);
            }
        }
        // fill data
        if (convertView != null) {
            ViewHolder holder = (ViewHolder) convertView.getTag();

            if (holder.title != null) {
                holder.title.setText(data.getName());
            }
            if (holder.subtitle != null) {
                holder.subtitle.setText("180人关注");
            }
            if (holder.mainimage != null) {

                // The image is requested only when the note has a non-empty URL.
                if (!TextUtils.isEmpty(data.getImgUrl())) {
                    ImageLoader2.display(holder.mainimage, data.getImgUrl(), 20);
                }
            }
        }

        return convertView;
    }

    /**
     * Appends a fixed suffix to the count; for example, 5 gives "5次收听".
     */
    public String getViewTimeStr(int time) {
        return time + "次收听";
    }

    @Override
    public void clear() {
        // Empties the shared list without notifying, so the caller must call notifyDataSetChanged.
        items.clear();
    }

    @Override
    public int getItemViewType(int position) {
        // Every valid position shares view type 0. Any other position is marked ignored, so the
        // ListView does not recycle a view for it.
        if (position >= 0 && position < getCount()) {
            return 0;
        }
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    public View createView(int position, ViewGroup parent) {
        Note data = items.get(position);
        int layoutId = R.layout.dushu_group_query_row;
        // attachToRoot is false because the ListView adds the returned row itself.
        return LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
    }

    public void addAll(List<Note> datas) {
        // Replaces rather than appends: three items followed by addAll of two leaves two.
        items.clear();
        items.addAll(datas);
        notifyDataSetChanged();
    }
}
