/*
 * Keeps every shape in draw order and repaints them all in onDraw, so later shapes cover earlier
 * ones. A touch-down picks the shape class from the current type; setType affects only gestures
 * that start after it.
 */
package com.tormevex.rtool.tuyatool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawing surface: each touch draws a shape of the chosen type from the touch-down point to the
 * finger; Path follows the finger with short lines.
 */
public class Doodle extends View {

    public enum ActionType {
        Path, Line, Rect, Circle, FillecRect, FilledCircle
    }

    private static final int STROKE_WIDTH = 5;
    private static final int COLOR = Color.RED;

    /**
     * Only ever grows; nothing here removes a shape.
     */
    private final List<Shape> shapes = new ArrayList<Shape>();
    private ActionType type = ActionType.Path;
    private Shape current;
    private float lastX;
    private float lastY;

    public Doodle(Context context) {
        super(context);
    }

    public Doodle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setType(ActionType type) {
        this.type = type;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Returning true on down is what makes Android send the following move events to this
        // view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            current = create(x, y);
            shapes.add(current);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && current != null) {
            // Path mode adds a new segment from the previous point to this one on each move, so a
            // stroke is a chain of short lines; the other types keep stretching the one shape from
            // its down point.
            if (type == ActionType.Path) {
                current = new LineShape(lastX, lastY, STROKE_WIDTH, COLOR);
                shapes.add(current);
            }
            current.setEnd(x, y);
        } else {
            return true;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    private Shape create(float x, float y) {
        switch (type) {
            case Line:
                return new LineShape(x, y, STROKE_WIDTH, COLOR);
            case Rect:
                return new RectShape(x, y, STROKE_WIDTH, COLOR);
            case Circle:
                return new CircleShape(x, y, STROKE_WIDTH, COLOR);
            case FillecRect:
                return new FilledRectShape(x, y, STROKE_WIDTH, COLOR);
            case FilledCircle:
                return new FilledCircleShape(x, y, STROKE_WIDTH, COLOR);
            // Path starts with a point so that a tap without movement still leaves a mark.
            default:
                return new PointShape(x, y, COLOR);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Shape shape : shapes) {
            shape.draw(canvas);
        }
    }
}
