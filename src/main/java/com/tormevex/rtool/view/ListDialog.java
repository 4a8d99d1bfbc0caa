/*
 * Shows a bare white ListView of strings in a title-less dialog. On a tap it closes itself and
 * then passes the row's index and text to the optional listener.
 */
package com.tormevex.rtool.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * A dialog listing texts; a tap reports the row to the ItemClickListener and closes the dialog.
 */
public class ListDialog extends Dialog {
    private ItemClickListener itemClickListener;

    public interface ItemClickListener {
        void click(int position, String text);
    }

    /**
     * items is kept by the click handler, so later changes to the list show up in what the
     * callback receives.
     */
    public ListDialog(Context context, final List<String> items) {
        super(context);
        // The window feature has to be requested before setContentView, or the call fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ListView list = new ListView(context);
        list.setBackgroundColor(Color.WHITE);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTextColor(Color.DKGRAY);
                return v;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes before the listener runs, so the listener may open another
                // dialog.
                dismiss();
                if (itemClickListener != null) {
                    itemClickListener.click(position, items.get(position));
                }
            }
        });
        setContentView(list);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
