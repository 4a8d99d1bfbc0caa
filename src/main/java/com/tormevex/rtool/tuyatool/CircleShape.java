/*
 * Outlined circle whose diameter runs from the drag's start point to its current end point; setEnd
 * recomputes the radius, and draw centres the circle on the midpoint.
 */
package com.tormevex.rtool.tuyatool;

import android.graphics.Canvas;
import android.graphics.Paint;

class CircleShape extends Shape {
	/**
	 * The radius of the circle.
	 */
	float radius = 0;
	/**
	 * Stroke width.
	 */
	int strokeWidth;

	/**
	 * Circle start x
	 */
	float startX = 0;

	/**
	 * Circle start Y
	 */
	float startY = 0;

	/**
	 * Circle end x
	 */
	float endX = 0;

	/**
	 * Circle end Y
	 */
	float endY = 0;

	CircleShape() {
	}

	CircleShape(float sx, float sy, int strokeWidth, int color) {
		super(color);
		this.startX = this.endX = sx;
		this.startY = this.endY = sy;
		this.radius = 0;
		this.strokeWidth = strokeWidth;
	}

	@Override
	public void draw(Canvas canvas) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(color);
		p.setStrokeWidth(strokeWidth);
		canvas.drawCircle((startX + endX) / 2, (startY + endY) / 2, radius, p);
	}

	@Override
	public void setEnd(float posx, float posy) {
		this.endX = posx;
		this.endY = posy;
		// Half the start-to-end distance: for example, start (0,0) and end (6,8) give a distance
		// of 10 and a radius of 5, and draw centres the circle at (3,4).
		this.radius = (float) Math.sqrt((endX - startX) * (endX - startX)
				+ (endY - startY) * (endY - startY)) / 2;
	}
}
