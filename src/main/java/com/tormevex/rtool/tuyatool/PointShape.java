/*
 * Single point in the given colour at a fixed position; setEnd does nothing, so later moves leave
 * it in place.
 */
package com.tormevex.rtool.tuyatool;

import android.graphics.Canvas;
import android.graphics.Paint;

class PointShape extends Shape {
	public float x, y;

	PointShape(float x, float y, int color) {
		super(color);
		this.x = x;
		this.y = y;
	}

	@Override
	public void draw(Canvas canvas) {
		Paint p = new Paint();
		p.setColor(color);
		canvas.drawPoint(x, y, p);
	}

	@Override
	public void setEnd(float posx, float posy) {
		return;
	}
}
