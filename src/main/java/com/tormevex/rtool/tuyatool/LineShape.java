/*
 * Straight line from a fixed start point to an end point that setEnd moves. Both points start at
 * the same place, so a new line has zero length until the first setEnd.
 */
package com.tormevex.rtool.tuyatool;

import android.graphics.Canvas;
import android.graphics.Paint;

class LineShape extends Shape {
	/**
	 * Line start x
	 */
	float startX = 0;
	/**
	 * Line start y
	 */
	float startY = 0;
	/**
	 * Line end x
	 */
	float endX = 0;
	/**
	 * Line end y
	 */
	float endY = 0;
	/**
	 * Stroke width.
	 */
	int strokeWidth;

	LineShape() {
	}

	LineShape(float sx, float sy, int strokeWidth, int color) {
		super(color);
		this.startX = this.endX = sx;
		this.startY = this.endY = sy;
		this.strokeWidth = strokeWidth;
	}

	@Override
	public void draw(Canvas canvas) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(color);
		p.setStrokeWidth(strokeWidth);
		canvas.drawLine(startX, startY, endX, endY, p);
	}

	@Override
	public void setEnd(float posx, float posy) {
		// Only the end point moves; the start stays where the shape was created.
		this.endX = posx;
		this.endY = posy;
	}
}
