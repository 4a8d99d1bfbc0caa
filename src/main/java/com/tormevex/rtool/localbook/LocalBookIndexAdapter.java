/*
 * Binds a list of local books in two layouts: "add" rows and book rows. A book row shows the
 * capitalized title and a cover decoded from its path, reusing the decoded image while the view's
 * tag matches. In edit mode, a row's check button toggles its local path in `bookEditMap`, and
 * `refreshEditText` writes the selected count into `editTitle`. The edit flag lives in the static
 * `BookDataMan.editableAtLocal`, so it is shared with any other code that reads it.
 */
package com.tormevex.rtool.localbook;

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
import com.tormevex.rtool.book.data.BookDataMan;
import com.tormevex.rtool.util.BitmapUtil;
import com.tormevex.rtool.localbook.data.LocalBook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalBookIndexAdapter<T> extends AbstractListAdapter<LocalBook> {
    private TextView editTitle;

    /**
     * Keyed by local path; deselection stores false, not removal, so counting and collection keep
     * only true entries.
     */
    private Map<String, Boolean> bookEditMap = new HashMap<String, Boolean>();

    public LocalBookIndexAdapter(Context context, List<LocalBook> items) {
        super(context, items);
    }

    public void setEditTitle(TextView editTitle) {
        this.editTitle = editTitle;
    }

    /**
     * Only changes the shared flag; rows already on screen change when they are next bound.
     */
    public void setEditable(boolean editable) {
        BookDataMan.editableAtLocal = editable;
    }

    public boolean isEditable() {
        return BookDataMan.editableAtLocal;
    }

    /**
     * Type 0 is for rows whose type is "add" in any letter case, and 1 for the rest. The list
     * recycles only views of the same type, so `convertView` always has the layout `createView`
     * chose.
     */
    @Override
    public int getItemViewType(int position) {
        String type = items.get(position).getType();
        return "add".equalsIgnoreCase(type) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public View createView(int position, ViewGroup parent) {
        View v = null;
        String type = items.get(position).getType();
        if ("add".equalsIgnoreCase(type)) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.localbookitem_addrow, parent, false);
        }
        else {
            v = LayoutInflater.from(getContext()).inflate(R.layout.localbookitem_row, parent, false);
        }
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views missing an id (as the add-row layout may) leave that holder field null, which the
        // checks below allow for.
        if (convertView == null) {
            convertView = createView(position, parent);

            ViewHolder holder = new ViewHolder();
            if (convertView != null) {
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.mainimage = (ImageView) convertView.findViewById(R.id.mainimage);
                holder.downloadBtn = (ImageView) convertView.findViewById(R.id.downloadBtn);
                holder.deleteBtn = (ImageView) convertView.findViewById(R.id.deleteBtn);
                convertView.setTag(holder);
            }
        }

        final LocalBook book = getItem(position);
        if (convertView != null) {
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            // Add rows keep their inflated layout with nothing bound.
            if (!book.add()) {

                final String title = book.getTitle();
                // Uppercases only the first character, for example "moby dick" becomes "Moby
                // dick".
                String upCaseTitle = Character.toUpperCase(title.charAt(0)) + title.substring(1);
                if (holder.title != null)
                    holder.title.setText(upCaseTitle);


                final String localPath = book.getLocalPath();
                if (holder.mainimage != null) {
                    if (!TextUtils.isEmpty(book.getMainImage())) {
                        // The tag holds the cover path currently shown, so rebinding the same book
                        // skips decoding. A null tag becomes the text "null" and so does not match
                        // a real path.
                        if (!String.valueOf(holder.mainimage.getTag()).equalsIgnoreCase(book.getMainImage())) {
                            Bitmap bitmap = BitmapUtil.loadBitmap(getContext(), book.getMainImage());
                            if (bitmap != null) {
                                holder.mainimage.setImageBitmap(bitmap);
                                holder.mainimage.setTag(book.getMainImage());
                            }
                            else {
                                // The tag is cleared here, so the next bind tries loading again.
                                holder.mainimage.setImageResource(R.drawable.book_no_image);
                                holder.mainimage.setTag(null);
                            }
                        }
                    }
                    // Without a cover the placeholder shows and the tag is cleared, so a recycled
                    // view loads the next cover it is bound to.
                    else if (localPath.toLowerCase().endsWith(".epub")) {
                        holder.mainimage.setImageResource(R.drawable.book_no_image);
                        holder.mainimage.setTag(null);
                    }
                    else if (localPath.toLowerCase().endsWith(".txt")) {
                        holder.mainimage.setImageResource(R.drawable.book_no_image);
                        holder.mainimage.setTag(null);
                    }
                    else {
                        holder.mainimage.setImageResource(R.drawable.book_no_image);
                        holder.mainimage.setTag(null);
                    }
                }

                // In edit mode the check button takes the download button's place and shows this
                // path's selection. Outside edit mode only the check button is hidden.
                if (holder.deleteBtn != null) {
                    if (BookDataMan.editableAtLocal) {
                        holder.deleteBtn.setVisibility(View.VISIBLE);
                        holder.downloadBtn.setVisibility(View.GONE);
                        if (isSelected(localPath)) {
                            holder.deleteBtn.setImageResource(R.drawable.btn_check_on);
                        }
                        else {
                            holder.deleteBtn.setImageResource(R.drawable.btn_check_normal);
                        }
                    }
                    else {
                        holder.deleteBtn.setVisibility(View.GONE);
                    }

                    // Reassigned on every bind so the listener captures this row's path; a
                    // recycled view never toggles the book it showed before.
                    holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isSelected(localPath)) {
                                setSelected(localPath, false);
                                holder.deleteBtn.setImageResource(R.drawable.btn_check_normal);
                            }
                            else {
                                holder.deleteBtn.setImageResource(R.drawable.btn_check_on);
                                setSelected(localPath, true);
                            }

                            // `editTitle` must have been given through `setEditTitle` before the
                            // first tap.
                            refreshEditText();
                        }
                    });
                }
            }

        }

        return convertView;
    }


    /**
     * Counts only true entries; for example, {a:true, b:false, c:true} gives 2.
     */
    void refreshEditText() {
        int count = 0;
        for (Map.Entry<String, Boolean> entry : bookEditMap.entrySet()) {
            Boolean bool = entry.getValue();
            if (bool != null && bool) {
                count++;
            }
        }
        editTitle.setText("已选中" + count + "本书");
    }


    /**
     * The order follows `HashMap` iteration, not the list order.
     */
    public List<String> getSelectedBookPath() {
        List<String> paths = new ArrayList<String>();
        for (Map.Entry<String, Boolean> entry : bookEditMap.entrySet()) {
            Boolean bool = entry.getValue();
            if (bool != null && bool) {
                paths.add(entry.getKey());
            }
        }
        return paths;
    }

    /**
     * Neither redraws the rows nor updates `editTitle`.
     */
    void clearSelections() {
        bookEditMap.clear();
    }

    public void setSelected(String path, boolean selected) {
        bookEditMap.put(path, selected);
    }

    final boolean isSelected(String path) {
        Boolean bool = bookEditMap.get(path);
        return bool != null && bool;
    }

    class ViewHolder {
        TextView title;
        ImageView mainimage;
        TextView label1;
        TextView label2;
        ImageView downloadBtn;
        ImageView deleteBtn;
    }

    /**
     * Replaces the contents (null leaves the list empty) and redraws. Selections in `bookEditMap`
     * are kept.
     */
    public void addBooks(List<LocalBook> books) {
        items.clear();
        if (books != null) {
            items.addAll(books);
        }
        this.notifyDataSetChanged();
    }

}
