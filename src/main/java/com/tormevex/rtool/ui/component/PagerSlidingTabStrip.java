/*
 * Builds one TextView tab per adapter page in a horizontal LinearLayout and draws the underline,
 * moving indicator and dividers itself in onDraw. setViewPager must be called first: it registers
 * a page listener that records the current page and scroll fraction, scrolls the strip and
 * forwards every callback to the listener set through setOnPageChangeListener.
 * notifyDataSetChanged rebuilds the tabs from the adapter and must be called again whenever the
 * pages change. The color and height setters only store a value and redraw or restyle.
 */
package com.tormevex.rtool.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tabs over a ViewPager, titled by the adapter's getPageTitle, with an indicator under the page shown.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout tabs;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Converts dp to pixels; at density 2 the indicator is 6px and the underline 2px tall.
     */
    private final float density;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegate;
    /**
     * current and offset are the page and fraction from the last scroll callback; onDraw uses them
     * to place the indicator.
     */
    private int current;
    private float offset;
    private int indicatorColor = 0xFF666666;
    private int underlineColor = 0x1A000000;
    private int dividerColor = 0x1A000000;
    private int textColor = 0xFF666666;
    private int selectedTextColor = 0xFF000000;
    private int indicatorHeight;
    private int underlineHeight;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        indicatorHeight = (int) (3 * density);
        underlineHeight = (int) (1 * density);
        // Fill viewport plus weight 1 on each tab stretches the tabs across the width when they
        // are narrower than the strip.
        setFillViewport(true);
        // A ViewGroup skips onDraw unless this is cleared, and the lines are drawn there.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // The pager's listener is owned here; other code gets callbacks through the delegate
        // instead of registering its own.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                current = position;
                offset = positionOffset;
                View tab = tabs.getChildAt(position);
                if (tab != null) {
                    // Centers the tab and then shifts by the swipe fraction: strip width 400, tab
                    // left 300, width 100, offset 0.5 gives 300 - 150 + 50 = 200.
                    scrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2 + (int) (positionOffset * tab.getWidth()), 0);
                }
                invalidate();
                if (delegate != null) {
                    delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                current = position;
                offset = 0;
                updateTabStyles();
                invalidate();
                if (delegate != null) {
                    delegate.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegate != null) {
                    delegate.onPageScrollStateChanged(state);
                }
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Uses pager, so it fails if called before setViewPager; with no adapter the strip ends empty.
     */
    public void notifyDataSetChanged() {
        tabs.removeAllViews();
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        int pad = (int) (12 * density);
        for (int i = 0; i < count; i++) {
            // Copied into a final local because the click listener needs the index of its own tab.
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = pager.getAdapter().getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setPadding(pad, 0, pad, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        // Resyncs the indicator with the pager, since the rebuilt tabs may not match the old
        // position.
        current = pager.getCurrentItem();
        updateTabStyles();
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            ((TextView) tabs.getChildAt(i)).setTextColor(i == (pager == null ? 0 : pager.getCurrentItem()) ? selectedTextColor : textColor);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabs.getChildCount();
        if (count == 0) {
            return;
        }
        int height = getHeight();
        paint.setColor(underlineColor);
        canvas.drawRect(0, height - underlineHeight, tabs.getWidth(), height, paint);
        // Clamped so a stale current index after fewer pages still names a real tab.
        View tab = tabs.getChildAt(Math.min(current, count - 1));
        float left = tab.getLeft();
        float right = tab.getRight();
        // The indicator slides toward the next tab: tab 0 spans 0-100, tab 1 spans 100-250, offset
        // 0.4 gives 40-160.
        if (offset > 0 && current < count - 1) {
            View next = tabs.getChildAt(current + 1);
            left += offset * (next.getLeft() - left);
            right += offset * (next.getRight() - right);
        }
        paint.setColor(indicatorColor);
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);
        paint.setColor(dividerColor);
        paint.setStrokeWidth(density);
        int margin = (int) (12 * density);
        // One divider at each tab's right edge except the last, inset 12dp from top and bottom.
        for (int i = 0; i < count - 1; i++) {
            float x = tabs.getChildAt(i).getRight();
            canvas.drawLine(x, margin, x, height - margin, paint);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegate = listener;
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setIndicatorColorResource(int resId) {
        setIndicatorColor(getResources().getColor(resId));
    }

    public void setIndicatorHeight(int px) {
        indicatorHeight = px;
        invalidate();
    }

    public void setUnderlineHeight(int px) {
        underlineHeight = px;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    public void setDividerColorResource(int resId) {
        setDividerColor(getResources().getColor(resId));
    }

    public void setTextColor(int color) {
        textColor = color;
        updateTabStyles();
    }

    public void setTextColorResource(int resId) {
        setTextColor(getResources().getColor(resId));
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        updateTabStyles();
    }

    public void setSelectedTextColorResource(int resId) {
        setSelectedTextColor(getResources().getColor(resId));
    }
}
