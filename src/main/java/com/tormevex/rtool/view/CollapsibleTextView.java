/*
 * Starts at three lines with an ellipsis and toggles to unlimited lines on each tap. setDesc puts
 * new text back in the collapsed state.
 */
package com.tormevex.rtool.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A description that shows its first lines; a tap expands it to full length and back.
 */
public class CollapsibleTextView extends TextView {
    private static final int COLLAPSED_LINES = 3;
    private boolean expanded;

    /**
     * Only the XML-inflation constructor exists, so the view is meant to come from a layout.
     */
    public CollapsibleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(COLLAPSED_LINES);
        setEllipsize(TextUtils.TruncateAt.END);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
            }
        });
    }

    public void setDesc(CharSequence text, BufferType type) {
        expanded = false;
        // New text always starts collapsed, even if the previous text was expanded.
        setMaxLines(COLLAPSED_LINES);
        setText(text, type);
    }
}
