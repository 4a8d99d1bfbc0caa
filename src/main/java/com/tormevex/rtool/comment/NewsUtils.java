/*
 * Colours reply-style comment text in a TextView. A text counts as a reply only when it starts
 * with "回复" and contains a colon. The part up to that colon gets a separate colour. Text that
 * doesn't match, or whose colon is its last character, is neither coloured nor set on the view.
 */
package com.tormevex.rtool.comment;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.tormevex.rtool.R;

public class NewsUtils {

	public static void populateCommentTitle(TextView commentTitleText,
			String commentTitle) {

		if (commentTitle == null) {
			return;
		}
		// Example: "回复Tom:hi" gives 5, so the head colour covers [0,6) "回复Tom:" and the body
		// colour covers [6,8) "hi".
		int index = getCommentHeadLastIndex(commentTitle);

		if (index < 0 || index >= commentTitle.length() - 1) {
			return;
		}
		int len = commentTitle.length();
		Spannable t = new SpannableString(commentTitle);
		int colorHead=commentTitleText.getContext().getResources().getColor(R.color.comment_text_head);
		int colorBody=commentTitleText.getContext().getResources().getColor(R.color.comment_text_body);

		t.setSpan(new ForegroundColorSpan(colorHead), 0, index + 1,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		t.setSpan(new ForegroundColorSpan(colorBody), index + 1, len,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		commentTitleText.setText(t);

	}

	/**
	 * Returns the index of the first colon, or -1 when the prefix or the colon is missing.
	 */
	public static int getCommentHeadLastIndex(String comment) {
		int index = comment.indexOf(":");
		if (!comment.startsWith("回复") || index < 0) {
			return -1;
		}
		return index;
	}

	public static void populateComment(TextView commentText, String comment) {
		if (comment == null) {
			return;
		}
		int index = getCommentHeadLastIndex(comment);

		if (index < 0 || index >= comment.length() - 1) {
			return;
		}
		int len = comment.length();
		Spannable t = new SpannableString(comment);
		int colorHead=commentText.getContext().getResources().getColor(R.color.comment_text_head);

		// Unlike the title variant, this colours from the colon to the end with the head colour
		// and leaves the prefix uncoloured.
		t.setSpan(new ForegroundColorSpan(colorHead), index, len,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		commentText.setText(t);

	}

}
