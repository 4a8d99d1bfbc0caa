/*
 * Popup window used for the share sheet. Every constructor passes its arguments straight to
 * PopupWindow, and dismiss adds nothing, so it behaves exactly like its parent.
 */
package com.tormevex.rtool.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

public class NewsPopupWindow extends PopupWindow {

	public NewsPopupWindow() {
		
	}

	public NewsPopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
	}

	public NewsPopupWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public NewsPopupWindow(Context context) {
		super(context);
		
	}

	public NewsPopupWindow(int width, int height) {
		super(width, height);
		
	}
	
	public NewsPopupWindow(View contentView, int width, int height, boolean focusable){
		super(contentView, width, height, focusable);
		 
	}
	
	public NewsPopupWindow(View contentView){
		super(contentView);
		
	}

	/**
	 * Only forwards to PopupWindow; the share listeners in this package close the sheet through
	 * this method.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
	}

}
