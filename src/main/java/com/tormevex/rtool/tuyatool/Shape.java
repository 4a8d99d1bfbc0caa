/*
 * Base for drawable shapes: holds the colour and requires an end-point setter and a canvas draw.
 */
package com.tormevex.rtool.tuyatool;

import android.graphics.Canvas;
import android.graphics.Color;

public  abstract class Shape {
	/**
	 * 画笔颜色，默认为黑色
	 */
	public int color = Color.BLACK;
	Shape() {
		
	}
	
	Shape(int color) {
		this.color = color;
	}
	
	abstract public void setEnd (float posX, float posY);
	abstract public void draw(Canvas canvas); 
}
