/*
 * Binds a list of Comment objects to list rows, reusing inflated rows through a ViewHolder kept in
 * each row's tag. For each row getView fills the avatar, nickname, a relative time label, text, an
 * optional voice clip, an optional picture and an optional translation, then wires the like
 * button. Like state is read from and written through the CommentDataMan singleton, so a row shows
 * as liked when the stored flag for that comment id is 1. The followRead string, set through
 * setFollowRead, decides whether the score view is forced hidden when a translation is present.
 */
package com.tormevex.rtool.comment;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevex.publish.view.PublishAudioPlayer;
import com.tormevex.rtool.AppContext;
import com.tormevex.rtool.R;
import com.tormevex.rtool.util.ImageLoader2;
import com.tormevex.rtool.util.TextViewStyler;
import com.tormevex.rtool.util.TimeFormatter;
import com.tormevex.rtool.quanzi.QuanziUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommentAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Comment> list;

	private Context context;
	/**
	 * When non-empty, a row with a translation leaves scoresText as it was; when empty, scoresText
	 * is hidden on every bind.
	 */
	private String followRead;

	public void setFollowRead(String followRead) {
		this.followRead = followRead;
	}

	/**
	 * The list is kept by reference, so rows reflect later changes to it once the adapter is told
	 * to refresh.
	 */
	public CommentAdapter(Context context, List<Comment> list, Handler handler) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);

		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Comment comment = list.get(position);
			ViewHolder holder = null;
			// A row is inflated only when no recycled view is offered; its children are looked up
			// once and cached in the holder so later binds skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.followcomment_item, parent,
						false);
				holder.commentItemImg = (ImageView) convertView
						.findViewById(R.id.commentItemImg);
				holder.commentNickname = (TextView) convertView
						.findViewById(R.id.commentNickname);
				holder.commentItemTime = (TextView) convertView
						.findViewById(R.id.commentItemTime);
				holder.commentItemContent = (TextView) convertView
						.findViewById(R.id.commentItemContent);
				holder.mainimage = (ImageView) convertView
						.findViewById(R.id.mainimage);
				holder.player = (PublishAudioPlayer) convertView
						.findViewById(R.id.fayin);

				holder.zanImage = (ImageView) convertView
						.findViewById(R.id.zanimage);
				holder.zanText = (TextView) convertView
						.findViewById(R.id.zanText);

				holder.playContainer = convertView
						.findViewById(R.id.playContainer);

				holder.translateBtn = (ImageView) convertView
						.findViewById(R.id.fanyiBtn);
				holder.translateText = (TextView) convertView
						.findViewById(R.id.translateText);

				holder.translateSource = (TextView) convertView
						.findViewById(R.id.translateSource);
				holder.scoresText = (TextView) convertView
						.findViewById(R.id.scoresText);

				// Styling runs only when the row is created, so reused rows keep it without
				// reapplying.
				TextViewStyler.applyStyle(holder.commentNickname);
				TextViewStyler.applyStyle(holder.commentItemContent);
				TextViewStyler.applyStyle(holder.translateText);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// URLs that are empty or do not start with "http" ("https" passes) fall back to the
			// default head image, so a recycled avatar never keeps the previous row's picture.
			if (TextUtils.isEmpty(comment.getFromImgUrl())
					|| !comment.getFromImgUrl().startsWith("http")) {
				holder.commentItemImg.setImageResource(R.drawable.dhead);
			} else {
				ImageLoader2.display(holder.commentItemImg,
						comment.getFromImgUrl(),100);

			}
			holder.commentNickname.setText(comment.getFromLabel());
			// Rebound on every call so a recycled row points at this comment's sender id, not the
			// previous one.
			QuanziUtils.bindToQuanziIndex(holder.commentNickname, context, comment.getFromId());
			QuanziUtils.bindToQuanziIndex(holder.commentItemImg, context, comment.getFromId());
			long createTime = comment.getCreateTime();
			String show = "";
			Date dt = new Date(createTime);
			Date now = new Date();
			// Same calendar day shows whole hours elapsed: created 10:00 and now 13:30 gives 3.5
			// h, and integer division yields 3 plus the hours suffix; under one hour gives the
			// just-now label.
			if (TimeFormatter.isSameDay(dt, now)) {
				long diff = now.getTime() - createTime;
				if (diff / AlarmManager.INTERVAL_HOUR > 0) {
					show = (diff / AlarmManager.INTERVAL_HOUR) + "小时前";
				} else {
					show = "刚刚";
				}
			} else {
				// Adding one day and comparing with today detects yesterday: created yesterday
				// 23:00 plus 24 h is today 23:00, so the yesterday label; anything older prints as
				// yyyy-MM-dd with the English locale.
				if (TimeFormatter.isSameDay(createTime
						+ AlarmManager.INTERVAL_DAY, now)) {
					show = "昨天";
				} else {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
							Locale.ENGLISH);
					show = sdf.format(dt);
				}

			}

			 holder.commentItemTime.setText(show);
			// Empty content hides the view; otherwise the text is set first and then handed to
			// NewsUtils.populateComment.
			if (TextUtils.isEmpty(comment.getContent())) {
				holder.commentItemContent.setVisibility(View.GONE);
			} else {
				holder.commentItemContent.setVisibility(View.VISIBLE);
				holder.commentItemContent.setText(comment.getContent());
				NewsUtils.populateComment(holder.commentItemContent, comment
						.getContent());
			}
			// Applied on every bind, even when the content view is hidden.
			holder.commentItemContent.setTypeface(AppContext.getTypeface(),
					Typeface.NORMAL);

			String speakUrl = comment.getSpeakUrl();
			// The player and its container are shown only for http URLs; the stored speak time is
			// divided by 1000 before being passed as the audio length.
			if (!TextUtils.isEmpty(speakUrl) && speakUrl.startsWith("http")) {

				holder.player.setVisibility(View.VISIBLE);
				holder.playContainer.setVisibility(View.VISIBLE);
				holder.player.setAudioLength(comment.getSpeakTime() / 1000);
				holder.player.play(comment.getSpeakUrl(), true);
			} else {
				holder.player.setVisibility(View.GONE);
				holder.playContainer.setVisibility(View.GONE);
			}

			// The attached picture follows the same http rule as the avatar, but is hidden rather
			// than replaced with a default.
			if (TextUtils.isEmpty(comment.getImgUrl())
					|| !comment.getImgUrl().startsWith("http")) {
				holder.mainimage.setVisibility(View.GONE);

			} else {
				holder.mainimage.setVisibility(View.VISIBLE);
				ImageLoader2.display(holder.mainimage, comment.getImgUrl());
			}

			try {
				// Both branches hide the translation view when the comment has no translation text
				// and show it when it has some.
				if (!TextUtils.isEmpty(followRead)) {

					if (TextUtils.isEmpty(comment.getTranslateText())) {
						holder.translateText.setVisibility(View.GONE);
						holder.scoresText.setVisibility(View.GONE);
					} else {
						holder.translateText.setText(comment.getTranslateText());
						holder.translateText.setVisibility(View.VISIBLE);
					}
				} else {
					holder.translateText.setVisibility(View.GONE);
					holder.scoresText.setVisibility(View.GONE);
					if (!TextUtils.isEmpty(comment.getTranslateText())) {
						holder.translateText.setText(comment
								.getTranslateText());
						holder.translateText.setVisibility(View.VISIBLE);
					}

				}
			} catch (Exception e) {
			}


			// Set on every bind so a recycled row shows this comment's count.
			holder.zanText.setText(String.valueOf(comment.getUps()));

			// Final copies let the anonymous listener reach this row's views; the listener is
			// replaced on each bind, so a recycled button acts on the current comment.
			final ImageView zanImage = holder.zanImage;
			final TextView zanText = holder.zanText;
			holder.zanImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					// Toggles at once on screen: the count and icon change immediately, while the
					// stored like flag is written only when the request in CommentDataMan
					// completes, so a failed request leaves the flag unchanged.
					if (CommentDataMan.getCommentDataMan().isUps(
							String.valueOf(comment.getId()))) {
						zanImage.setImageResource(R.drawable.zan_blur);
						zanText.setTextColor(0xffaaaaaa);
						comment.setUps(comment.getUps() - 1);
						zanText.setText(String.valueOf(comment.getUps()));
						CommentDataMan.getCommentDataMan().cancelUpComment(
								String.valueOf(comment.getId()));

					} else {
						zanImage.setImageResource(R.drawable.zan);
						zanText.setTextColor(0xffBE1029);
						comment.setUps(comment.getUps() + 1);
						zanText.setText(String.valueOf(comment.getUps()));
						CommentDataMan.getCommentDataMan().addUpComment(
								String.valueOf(comment.getId()));
					}
				}
			});

			// Initial icon and color come from the stored flag, so a reused row never keeps the
			// previous comment's like state.
			if (CommentDataMan.getCommentDataMan().isUps(
					String.valueOf(comment.getId()))) {
				zanText.setTextColor(0xffBE1029);
				holder.zanImage.setImageResource(R.drawable.zan);
			} else {
				holder.zanImage.setImageResource(R.drawable.zan_blur);
				zanText.setTextColor(0xffaaaaaa);
			}

		return convertView;
	}

	/**
	 * Holds the row's child views so getView finds them once per inflated row.
	 */
	private final class ViewHolder {
		public ImageView commentItemImg;
		public TextView commentNickname;
		public TextView commentItemTime;
		public TextView commentItemContent;
		public ImageView mainimage;
		public PublishAudioPlayer player;
		public ImageView zanImage;
		public TextView zanText;

		public ImageView translateBtn;

		public TextView translateText;
		public TextView translateSource;
		public TextView scoresText;
		public View playContainer;

	}

}
