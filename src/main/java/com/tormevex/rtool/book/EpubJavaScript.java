/*
 * Builds the column CSS that lays a chapter out as side-by-side pages.
 */
package com.tormevex.rtool.book;

import android.app.Activity;

public class EpubJavaScript {
	
	public static String getWebCss(int webViewWidth,int webViewHeight,int padding,Activity act) {
		// With padding 20 on a 360 by 640 view: height 600, column width 340 plus a gap of 20, so
		// each page steps 360.
		String columncss = " html {  padding: " + padding + "px 0px "+padding+"px "+padding+"px; height: "+(webViewHeight - padding * 2)+"px;  -webkit-column-gap: "+padding+"px;  -webkit-column-width: "+(webViewWidth- padding)+"px; width : "+(webViewWidth - padding)+"px;" + "}";
		return columncss + " img { display: block; margin-left: auto; margin-right: auto; max-height: 100% !important; max-width: 100% !important; height : auto !important;" +
				"}";
	}
}
