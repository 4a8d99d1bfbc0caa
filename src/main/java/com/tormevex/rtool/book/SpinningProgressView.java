/*
 * Loading overlay laid over a view. addToRoot attaches it to fill the parent, removeFromRoot takes
 * it off, and a repeated call of either does nothing.
 */
package com.tormevex.rtool.book;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A translucent overlay with a spinning progress bar, laid over a container while it loads.
 */
public class SpinningProgressView extends FrameLayout {

    public SpinningProgressView(Context context) {
        super(context);
        setBackgroundColor(0x66000000);
        // Clickable, so touches on the overlay don't reach the views beneath it.
        setClickable(true);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void addToRoot(View root) {
        // A view that is not a group is covered through its parent. If that view has no parent,
        // the result is null and nothing is added.
        ViewGroup parent = root instanceof ViewGroup ? (ViewGroup) root : (ViewGroup) root.getParent();
        // The getParent() check keeps the overlay from being added twice; adding a view that
        // already has a parent would throw.
        if (parent != null && getParent() == null) {
            parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void removeFromRoot() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
