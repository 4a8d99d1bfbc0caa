package com.tormevex.rtool.tuyatool;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Solid rectangle between the touch-down point and the latest end point. strokeWidth has no effect
 * with FILL.
 */
class FilledRectShape extends Shape {
	/**
	 * The left edge of the rectangle.
	 */
	float left = 0;
	/**
	 * The top edge of the rectangle.
	 */
	float top = 0;
	/**
	 * The right edge of the rectangle.
	 */
	float right = 0;
	/**
	 * The bottom edge of the rectangle.
	 */
	float bottom = 0;
	/**
	 * Stroke width.
	 */
	int strokeWidth;

	FilledRectShape() {
	}

	FilledRectShape(float sx, float sy, int strokeWidth, int color) {
		super(color);
		this.left = this.right = sx;
		this.top = this.bottom = sy;
		this.strokeWidth = strokeWidth;
	}

	@Override
	public void draw(Canvas canvas) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL);
		p.setColor(color);
		p.setStrokeWidth(strokeWidth);
		canvas.drawRect(left, top, right, bottom, p);
	}

	@Override
	public void setEnd(float posx, float posy) {
		// Left and top stay at the start point. Dragging up or left leaves right below left or
		// bottom above top.
		this.right = posx;
		this.bottom = posy;
	}
}
