/*
 * Adapts NewLocalBookWebView to LocalBookBrowserActivity. setAct stores the host that
 * refreshHostPageInfo later calls back. setSuccessListener turns the browser's WaitListener into a
 * SuccessListener, and loadFont rewrites the font size in the inherited font CSS.
 */
package com.tormevex.rtool.localbook;

import android.content.Context;
import android.util.AttributeSet;

import com.tormevex.rtool.book.data.SystemDataMan;

/** The chapter view of LocalBookBrowserActivity: NewLocalBookWebView in the reader's chosen font size. */
public class LocalBookWebView extends NewLocalBookWebView {

    public LocalBookWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAct(LocalBookBrowserActivity activity) {
        this.activity = activity;
    }

    public void setSuccessListener(final LocalBookBrowserActivity.WaitListener listener) {
        setSuccessListener(new SuccessListener() {
            @Override
            public void success() {
                listener.success();
            }

            @Override
            public void initOffset(int left) {
                // Scrolls sideways to the offset given; the vertical position is always 0.
                smoothScrollTo(left, 0);
            }
        });
    }

    @Override
    void refreshHostPageInfo() {
        ((LocalBookBrowserActivity) activity).refreshPageInfo();
    }

    @Override
    public String loadFont() {
        // Only the exact text "font-size:20px" is swapped, for the first entry of the size array;
        // CSS without that text comes back unchanged.
        return super.loadFont().replace("font-size:20px", "font-size:" + SystemDataMan.getSystemDataMan().getBookFontSizeStr()[0]);
    }
}
