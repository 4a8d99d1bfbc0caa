// Stands in for libsliding's page adapter (obfuscated name as the app uses it): the pages around a current key.
package com.martian.libsliding;

import android.view.View;

public abstract class a_2<T> {
    public abstract View getView(View contentView, T key);

    public abstract boolean hasNext();

    public abstract boolean hasPrevious();

    public abstract T getCurrent();

    public abstract T getNext();

    public abstract T getPrevious();

    protected abstract void computeNext();

    protected abstract void computePrevious();

    View currentView() {
        return getView(null, getCurrent());
    }

    View nextView() {
        return hasNext() ? getView(null, getNext()) : null;
    }

    View previousView() {
        return hasPrevious() ? getView(null, getPrevious()) : null;
    }
}
