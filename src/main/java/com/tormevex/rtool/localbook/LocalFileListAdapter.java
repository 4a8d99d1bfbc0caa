/*
 * Extends NewLocalFileListAdapter with a selection list that calls back to its screen on each add
 * or remove, passing the count and the list itself. The screen therefore holds this live list, not
 * a copy. Folder entries, which end in "/", are marked in getItem before they are shown.
 */
package com.tormevex.rtool.localbook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tormevex.rtool.R;

import java.util.ArrayList;
import java.util.List;

/**
 * NewLocalFileListAdapter for lists whose folder entries end in "/", telling the screen the count
 * and list of selected files on every change. With the refresh status on, a refresh drops the
 * selection, as the list then holds new results.
 */
public class LocalFileListAdapter extends NewLocalFileListAdapter {

    public interface BookCountsCallback {
        void onSaveIVClick(int bookCounts, List<String> selectedPaths);
    }

    private final BookCountsCallback callback;
    private boolean refreshStatus;

    public LocalFileListAdapter(Context context, List<String> items, BookCountsCallback callback) {
        super(context, items, null);
        this.callback = callback;
        // Replaces the inherited selection list, so the screen is told about each add and remove.
        selectedItems = new Selection();
    }

    public void setRefreshStatus(boolean refreshStatus) {
        this.refreshStatus = refreshStatus;
    }

    @Override
    public void refresh() {
        // clear() goes through neither override, so the cleared state is reported here by hand.
        // With the refresh status off, the selection survives a refresh.
        if (refreshStatus && !selectedItems.isEmpty()) {
            selectedItems.clear();
            callback.onSaveIVClick(0, selectedItems);
        }
        super.refresh();
    }

    @Override
    public String getItem(int position) {
        String item = super.getItem(position);
        // Folder entries get a fixed marker prefixed; other entries and null pass through as they
        // are.
        return item != null && item.endsWith("/") ? "#1#2#3##a" + item : item;
    }

    @Override
    public View createView(int position, ViewGroup parent) {
        // View type 0 gets the path row layout; any other type gets the name row.
        return LayoutInflater.from(getContext()).inflate(getItemViewType(position) == 0
                ? R.layout.local_filepath_row : R.layout.local_filename_row, parent, false);
    }

    private class Selection extends ArrayList<String> {
        @Override
        public boolean add(String path) {
            // Each call is answered with the size after the change and this same list.
            super.add(path);
            callback.onSaveIVClick(size(), this);
            return true;
        }

        @Override
        public boolean remove(Object path) {
            boolean removed = super.remove(path);
            callback.onSaveIVClick(size(), this);
            return removed;
        }
    }
}
