package com.tormevex.rtool.tuyatool;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Outlined rectangle. The start fixes left and top while setEnd moves right and bottom, so
 * dragging up or left gives right < left or bottom < top.
 */
class RectShape extends Shape {
	/**
	 * The left edge of the rectangle.
	 */
	float left;
	/**
	 * The top edge of the rectangle.
	 */
	float top;
	/**
	 * The right edge of the rectangle.
	 */
	float right;
	/**
	 * The bottom edge of the rectangle.
	 */
	float bottom;
	/**
	 * Stroke width.
	 */
	int strokeWidth;

	RectShape() {
		left = top = right = bottom = 0;
	}

	RectShape(float sx, float sy, int strokeWidth, int color) {
		super(color);

		left = right = sx;
		top = bottom = sy;
		this.strokeWidth = strokeWidth;
	}

	@Override
	public void draw(Canvas canvas) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(color);
		p.setStrokeWidth(strokeWidth);
		canvas.drawRect(left, top, right, bottom, p);
	}

	@Override
	public void setEnd(float posx, float posy) {
		this.right = posx;
		this.bottom = posy;
	}
}
