/*
 * One header and one footer TextView are added at height 0 and grown as needed: pulling down while
 * the list is at its top stretches the header, and releasing past refreshHeight calls onRefresh.
 * An upward drag that ends with the last row visible, or a tap on the footer, calls onLoadMore
 * when loading is enabled. The refreshing and loading flags block repeat calls until stopLoadMore
 * clears them after the request answers.
 */
package com.tormevex.rtool.ui.listview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with pull-to-refresh (one header row, so adapter positions are list positions - 1) and a load-more footer.
 */
public class EListView extends ListView {
    private final TextView header;
    private final TextView footer;
    /**
     * At density 2 the header must pass 120px to trigger a refresh; the footer is 96px when shown.
     */
    private final int refreshHeight;
    private final int footerHeight;
    private XListViewListener listener;
    private boolean pullRefresh = true;
    private boolean pullLoad;
    private boolean refreshing;
    private boolean loading;
    private float lastY = -1;
    /**
     * Set once any move in the gesture went upward, so a drag that only went down never loads
     * more.
     */
    private boolean pulledUp;

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public EListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        refreshHeight = (int) (60 * density);
        footerHeight = (int) (48 * density);
        header = row(context);
        footer = row(context);
        footer.setText("查看更多");
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        setRowHeight(header, 0);
        setRowHeight(footer, 0);
        // Added as not selectable, so taps on these rows do not reach the item click listener.
        addHeaderView(header, null, false);
        addFooterView(footer, null, false);
    }

    private TextView row(Context context) {
        TextView v = new TextView(context);
        v.setGravity(Gravity.CENTER);
        v.setTextColor(Color.GRAY);
        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        return v;
    }

    private void setRowHeight(View v, int height) {
        // Clamped at 0 so a drag back up past the start cannot give a negative height.
        v.getLayoutParams().height = Math.max(0, height);
        v.requestLayout();
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefresh = enable;
        if (!enable) {
            setRowHeight(header, 0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoad = enable;
        // Also clears a load in progress, so calling this again after a failed request lets
        // load-more run again.
        loading = false;
        footer.setText("查看更多");
        setRowHeight(footer, enable ? footerHeight : 0);
    }

    /** Ends a refresh or a load-more once its request has answered. */
    public void stopLoadMore() {
        loading = false;
        refreshing = false;
        footer.setText("查看更多");
        setRowHeight(header, 0);
    }

    private void startLoadMore() {
        // Ignores taps and drags while a load is running, when loading is off, or without a
        // listener.
        if (pullLoad && !loading && listener != null) {
            loading = true;
            footer.setText("正在加载...");
            listener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                pulledUp = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                pulledUp |= dy < 0;
                int height = header.getLayoutParams().height;
                // Only takes the move when the header is open or the finger goes down with the
                // first row shown, so normal scrolling still works.
                if (pullRefresh && !refreshing && getFirstVisiblePosition() == 0 && (height > 0 || dy > 0)) {
                    // Drag is damped by 1.8: a 90px move grows the header by 50px.
                    setRowHeight(header, (int) (height + dy / 1.8f));
                    header.setText(header.getLayoutParams().height > refreshHeight ? "松开刷新" : "下拉刷新");
                    // Keeps the header row at the top while it grows, and returning true stops the
                    // list from scrolling with the same move.
                    setSelection(0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (pullRefresh && !refreshing && header.getLayoutParams().height > refreshHeight && listener != null) {
                    refreshing = true;
                    header.setText("正在刷新...");
                    // Held open at exactly refreshHeight during the refresh; stopLoadMore closes
                    // it.
                    setRowHeight(header, refreshHeight);
                    listener.onRefresh();
                } else if (!refreshing) {
                    setRowHeight(header, 0);
                }
                // getCount includes the header and footer, so this checks that the footer row is
                // visible.
                if (pulledUp && getLastVisiblePosition() == getCount() - 1) {
                    startLoadMore();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
