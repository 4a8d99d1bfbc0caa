/*
 * Drags the floating menu window and tells a drag apart from a tap. A move marks the gesture as
 * moved and repositions the window. On release, the event is consumed only if it moved, so a drag
 * does not also fire the button's click listener.
 */
package com.tormevex.rtool.tuyatool;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.tormevex.rtool.R;

class FloatViewTouchListener implements View.OnTouchListener {
    /**
     * Whether the current gesture has had any move event; reset on each press.
     */
    boolean moved;
    final FloatViewService service;

    FloatViewTouchListener(FloatViewService floatViewService) {
        service = floatViewService;
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                service.menuButton.setBackgroundResource(R.drawable.yejian);
                moved = false;
                // Not consuming the press lets the button's own click handling follow the gesture.
                consumed = false;
                break;
            case MotionEvent.ACTION_UP:
                service.menuButton.setBackgroundResource(R.drawable.yejian);
                consumed = moved;
                break;
            case MotionEvent.ACTION_MOVE:
                moved = true;
                // The window's gravity is RIGHT|BOTTOM, so x and y are its distances from the right
                // and bottom edges: the screen size minus the finger, minus half the button, e.g.
                // 1080 − 500 − 100/2 = 530.
                service.layoutParams.x = (v.getResources().getDisplayMetrics().widthPixels - (int) event.getRawX()) - (service.menuButton.getMeasuredWidth() / 2);
                service.layoutParams.y = (v.getResources().getDisplayMetrics().heightPixels - (int) event.getRawY()) - (service.menuButton.getMeasuredHeight() / 2);
                // Applies the new offsets to the window that is already shown.
                service.windowManager.updateViewLayout(service.menuView, service.layoutParams);
                consumed = false;
                break;
            default:
        }
        return consumed;
    }
}
