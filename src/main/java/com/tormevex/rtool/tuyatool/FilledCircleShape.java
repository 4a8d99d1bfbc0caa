/*
 * Solid disc with the same geometry as CircleShape: the start and end points are opposite ends of
 * a diameter.
 */
package com.tormevex.rtool.tuyatool;

import android.graphics.Canvas;
import android.graphics.Paint;

class FilledCircleShape extends Shape {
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
	FilledCircleShape() {
	}

	FilledCircleShape(float sx, float sy, int strokeWidth, int color) {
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
		// FILL style paints the whole disc, so the stroke width set next does not widen it.
		p.setStyle(Paint.Style.FILL);
		p.setColor(color);
		p.setStrokeWidth(strokeWidth);
		canvas.drawCircle((startX + endX) / 2, (startY + endY) / 2, radius, p);
	}

	@Override
	public void setEnd(float posx, float posy) {
		this.endX = posx;
		this.endY = posy;
		// For example, start (10,10) and end (10,30) give a distance of 20, a radius of 10 and a
		// centre of (10,20).
		radius = (float) Math
				.sqrt((endX - startX) * (endX - startX) + (endY - startY)
						* (endY - startY)) / 2;
	}
}
