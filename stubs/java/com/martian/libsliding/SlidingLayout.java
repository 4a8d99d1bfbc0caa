// Stands in for libsliding's page container: holds the adapter's previous, current and next page views;
// a() slides to the next page, b() to the previous one, and a tap is passed to the tap listener.
package com.martian.libsliding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.martian.libsliding.a.c;

public class SlidingLayout extends FrameLayout {
    public interface b {
        void onSingleTap(MotionEvent ev);
    }

    private a_2<?> adapter;
    private c slider = new c();
    private b tapListener;
    private View previous, current, next;
    private final GestureDetector detector;

    public SlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onSingleTap(e);
                }
                return true;
            }
        });
    }

    public void setAdapter(a_2<?> adapter) {
        this.adapter = adapter;
        removeAllViews();
        previous = place(adapter.previousView());
        next = place(adapter.nextView());
        current = place(adapter.currentView());
        current.setVisibility(VISIBLE);
    }

    public void setSlider(c slider) {
        this.slider = slider;
    }

    public void setOnTapListener(b listener) {
        tapListener = listener;
    }

    public boolean a() {
        if (adapter == null || !adapter.hasNext()) {
            return false;
        }
        adapter.computeNext();
        removeIfSet(previous);
        previous = current;
        current = next != null ? next : place(adapter.currentView());
        next = place(adapter.nextView());
        slider.slide(current, previous, true, getWidth());
        return true;
    }

    public boolean b() {
        if (adapter == null || !adapter.hasPrevious()) {
            return false;
        }
        adapter.computePrevious();
        removeIfSet(next);
        next = current;
        current = previous != null ? previous : place(adapter.currentView());
        previous = place(adapter.previousView());
        slider.slide(current, next, false, getWidth());
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        detector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private View place(View page) {
        if (page != null) {
            page.setVisibility(INVISIBLE);
            addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return page;
    }

    private void removeIfSet(View page) {
        if (page != null) {
            removeView(page);
        }
    }
}
