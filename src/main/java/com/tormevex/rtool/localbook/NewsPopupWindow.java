/*
 * Wraps PopupWindow without changing it: each of the seven constructors passes its arguments
 * unchanged to the PopupWindow constructor with the same signature.
 */
package com.tormevex.rtool.localbook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

public class NewsPopupWindow extends PopupWindow {
    public NewsPopupWindow() {
        super();
    }

    public NewsPopupWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NewsPopupWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewsPopupWindow(Context context) {
        super(context);
    }

    public NewsPopupWindow(int width, int height) {
        super(width, height);
    }

    public NewsPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }

    public NewsPopupWindow(View contentView) {
        super(contentView);
    }

    /**
     * Delegates straight to PopupWindow.dismiss with no extra steps, so closing works exactly as
     * in the base class.
     */
    @Override
    public void dismiss() {
        super.dismiss();
    }
}
