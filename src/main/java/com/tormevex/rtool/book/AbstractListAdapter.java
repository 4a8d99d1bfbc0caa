/*
 * Base adapter that keeps the row list and the Context. getCount, getItem and getItemId read that
 * list, and subclasses supply getView.
 */
package com.tormevex.rtool.book;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters over a list of items; subclasses build the rows in getView.
 */
public abstract class AbstractListAdapter<T> extends BaseAdapter {
    private final Context context;
    protected List<T> items;

    public AbstractListAdapter(Context context, List<T> items) {
        this.context = context;
        // A null list becomes an empty one, so items is never null. A list that is given is kept
        // as the same object, so changes made to it from outside show after notifyDataSetChanged.
        this.items = items == null ? new ArrayList<T>() : items;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // A row's id is its position.
        return position;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }
}
