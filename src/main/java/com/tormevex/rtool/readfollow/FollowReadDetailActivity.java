/*
 * Shows one follow-read item with its text, a player for its spoken audio and a pull-to-refresh
 * list of comments, and lets the user post an audio comment or reply to a listed comment. The item
 * arrives as the serializable "news" extra set by the static open methods, one of which first
 * fetches it by id. initPlayer fills the header row and starts the comment-list and comment-count
 * requests, and onRefresh repeats both. A post runs doReply, then publishComment or replyComment
 * to build a Comment, then postComments to upload local files on a worker thread, then postBean to
 * send the comment. The handler, list, position and isReply fields carry a tapped comment row
 * through to the reply that doReply later builds.
 */
package com.tormevex.rtool.readfollow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormevex.etool.a.d;
import com.tormevex.publish.util.PublishImageHelper;
import com.tormevex.publish.view.PublishAudioPlayer;
import com.tormevex.publish.view.PublishFollowReadView;
import com.tormevex.publish.view.b;
import com.tormevex.publish.view.PublishReplyListener;
import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.ChatHelper;
import com.tormevex.rtool.comment.CommentDataMan;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.e.SourceUtils;
import com.tormevex.rtool.util.TextViewStyler;
import com.tormevex.rtool.etata.TataDataMan;
import com.tormevex.rtool.comment.Comment;
import com.tormevex.rtool.user.User;
import com.tormevex.rtool.user.UserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FollowReadDetailActivity extends EToolActivity implements
        SwipeRefreshLayout.OnRefreshListener, PublishReplyListener {
    /**
     * Fetches the item by id and hands a non-null result to the other open overload; a null result
     * or a failed request only shows a toast, so nothing opens.
     */
    public static void open(final String id, final Context context) {
        FollowReadDataMan.getDataMan().detailFollowRead(id,
                new HttpModuleHandleListener() {
                    @Override
                    public void onComplete(Object message, Object result) {
                        FollowRead news = (FollowRead) result;
                        if (news != null) {
                            open(news, context);
                        } else {
                            ToastUtil.show("获取数据失败");
                        }
                    }

                    @Override
                    public void onFail(Object message, String tip) {
                        ToastUtil.show("获取数据失败");
                    }
                });
    }

    /**
     * Passes the item as the "news" extra that onCreate reads back. From an activity it starts for
     * a result with request code 0 and a custom transition; any other context gets
     * FLAG_ACTIVITY_NEW_TASK, which Android needs when starting an activity from outside an
     * activity.
     */
    public static void open(FollowRead news, Context context) {
        if (news == null || context == null)
            return;

        Intent intent = new Intent(context, FollowReadDetailActivity.class);
        intent.putExtra("news", news);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, 0);
            activity.overridePendingTransition(R.anim.listen_activity_open_in_anim,
                    R.anim.listen_activity_open_out_anim);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 评论列表
     */
    ListView commentList;
    /**
     * Rows shown by the adapter: refreshComments replaces its contents, postBean appends to it,
     * and the handler and replyComment index into it with position.
     */
    List<Comment> list = new ArrayList<Comment>();

    PublishFollowReadView publishView = null;
    FollowReadCommentAdapter adapter;
    FollowRead news;
    TextView commentText;
    /**
     * Set by the handler when a comment row is tapped and read by doReply to choose a reply over a
     * new post; doReply clears it only on the reply branch.
     */
    boolean isReply;
    /**
     * Success toast text; doReply sets it and failTips before each post so postBean and the upload
     * thread report with reply or publish wording.
     */
    String tips;
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // message 10: open the reply box for the tapped comment
            if (msg.what == 10) {
                isReply = true;
                // msg.obj carries the tapped comment's index (the header row is already taken off).
                // An index outside the current list returns without opening the reply box, but
                // isReply has already been set.
                position = ((Integer) msg.obj).intValue();
                if (position >= list.size() || position < 0)
                    return;

                publishView.e();
            }
        }
    };
    private TextView contentText;
    private TextView source;
    private RelativeLayout headview;
    private View allCommentBtn;
    private View fayinContainer;
    String failTips;

    private String comment = "";
    private File mainImage = null;
    private File image;
    private PublishAudioPlayer player;
    private File audio = null;
    /**
     * Index into list of the tapped comment, written by the handler and read by replyComment.
     */
    int position;
    /**
     * Number of files queued by the current postComments call; while it is above zero new posts
     * are refused. The upload thread sets it back to 0 on success, on a non-200 reply and on an
     * exception.
     */
    protected int uploadCount = 0;
    /**
     * Audio length from publishView.getAudioLength, copied into the comment's speak time.
     */
    private long time;
    SwipeRefreshLayout mSwipeLayout;
    /**
     * Request codes matched in onActivityResult; REQUEST_CROP is passed to cropImage so the
     * cropped result comes back under it.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    private static final int REQUEST_CROP = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set at creation so a caller that used startActivityForResult gets RESULT_OK however this
        // screen is closed.
        setResult(RESULT_OK);
        // requestFeature has to run before setContentView below; any exception from these two
        // window calls is ignored and the screen opens anyway.
        try {
            this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
            this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
                    Window.PROGRESS_VISIBILITY_ON);
        } catch (Exception e) {
        }

        // Read without a null check, yet the lines below and initPlayer dereference it, so the
        // activity must be started with this extra as open does.
        news = (FollowRead) getIntent().getSerializableExtra("news");
        setContentView(R.layout.followread_detail);

        // Inflated without a parent and added as the list's header row so it scrolls with the
        // comments; this is why click positions subtract getHeaderViewsCount.
        headview = (RelativeLayout) LayoutInflater.from(this).inflate(
                R.layout.followread_detail_head, null);
        contentText = (TextView) headview.findViewById(R.id.contentText);
        player = (PublishAudioPlayer) headview.findViewById(R.id.fayin);
        source = (TextView) headview.findViewById(R.id.source);
        allCommentBtn = headview.findViewById(R.id.allCommentBtn);
        commentText = (TextView) headview.findViewById(R.id.commentText);
        fayinContainer = headview.findViewById(R.id.fayinContainer);

        TextViewStyler.applyStyle(contentText);
        TextViewStyler.applyStyle(source);
        TextViewStyler.applyStyle(commentText);

        commentList = (ListView) findViewById(R.id.commentList);

        adapter = new FollowReadCommentAdapter(this, list, handler);
        adapter.setFollowRead(news);
        // The header is added before setAdapter, which older ListView versions require.
        commentList.addHeaderView(headview);
        commentList.setAdapter(adapter);

        contentText.setText(news.getContent());

        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // With one header, tapping the first comment (list position 1) gives 0; tapping
                // the header gives -1, which the handler rejects after setting isReply.
                int commentPosition = position - commentList.getHeaderViewsCount();
                handler.sendMessage(handler
                        .obtainMessage(10, commentPosition));
            }
        });
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_dark);
        publishView = (PublishFollowReadView) findViewById(R.id.comment_view);
        publishView.setReplyListener(this);

        // Shared output file for camera capture and crop in onActivityResult; the name is made
        // once per activity instance, so later captures overwrite the same file.
        image = new File(PublishImageHelper.getImageDir(this), PublishImageHelper.newImageName());
        publishView.setAudioRecorderActionListener(new b() {
            @Override
            public void onRecordStop() {
                // Calls g() on d.e() when recording stops; the start and delete callbacks do
                // nothing.
                d.e().g();
            }

            @Override
            public void onRecordStart() {
            }

            @Override
            public void onAudioDelete() {
            }
        });

        initPlayer();
    }

    private void initPlayer() {
        // Builds the source line from the source label and the item's origin title; tapping it
        // opens a chat through ChatHelper with the origin id and source.
        String name = SourceUtils.getSourceText(news.getSource());
        source.setText("来源：" + name + "  " + news.getFromTitle());

        String audioUrl = news.getSpeakUrl();

        // Falls back to a URL built from the item's text when the speak URL is empty or lacks an
        // http prefix; startsWith("http") also lets https URLs through.
        if (TextUtils.isEmpty(audioUrl) || !audioUrl.startsWith("http"))
            audioUrl = "http://dict.youdao.com/dictvoice?le=eng&audio=" + news.getContent();

        // A missing or zero length becomes 12000, and the player gets length / 1000 by integer
        // division, so 12000 gives 12 and 4500 gives 4.
        Integer length = news.getSpeakTime();
        if (length == null || length == 0)
            length = 12000;
        player.setAudioLength(length / 1000);
        player.setAudioUrl(audioUrl, true);

        source.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatHelper.open(news.getFromId(), news.getSource());
            }
        });

        allCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FollowReadForwardHelper.toFollowReadCommentActivity(FollowReadDetailActivity.this, news);
            }
        });

        // Runs each time initPlayer runs, which is from onCreate and again from the first
        // onResume, so both requests are sent twice on opening.
        refreshComments();
        refreshCommentNum();
    }

    public void refreshComments() {
        CommentDataMan.getCommentDataMan().listComment(news.getId(), "followread",
                new HttpModuleHandleListener() {
                    @Override
                    public void onComplete(Object message, Object result) {
                        // A null result keeps the old rows, but the refresh spinner is stopped in
                        // both cases.
                        List<Comment> comments = (List<Comment>) result;
                        if (comments != null) {
                            list.clear();
                            list.addAll(comments);
                            adapter.notifyDataSetChanged();
                        }

                        mSwipeLayout.setRefreshing(false);
                    }

                    @Override
                    public void onFail(Object message, String tip) {
                        try {
                            mSwipeLayout.setRefreshing(false);
                        } catch (Exception e) {

                        }
                    }
                });
    }

    private void refreshCommentNum() {
        CommentDataMan.getCommentDataMan().listCommentSummary(news.getId(), "followread",
                new HttpModuleHandleListener() {
                    @Override
                    public void onComplete(Object message, Object result) {
                        // The count arrives as a String and is put inside the header's caption; a
                        // failed request leaves the caption unchanged.
                        String num = (String) result;
                        commentText.setText("查看其他人的跟读（" + num + "）");
                    }

                    @Override
                    public void onFail(Object message, String tip) {

                    }
                });

    }


    public void postComments(final Comment comment) {
        // Refuses a new post while files from an earlier post are still uploading.
        if (uploadCount > 0) {
            ToastUtil.show("请稍后再评论");
            return;
        }
        uploadCount = 0;
        // Two slots, image first and audio second, filled only for non-empty paths, so uploadCount
        // ends as 0, 1 or 2; unfilled slots stay null in the array passed to the uploader.
        final File files[] = new File[2];
        if (!TextUtils.isEmpty(comment.getImgUrl())) {
            files[uploadCount++] = new File(comment.getImgUrl());
        }
        if (!TextUtils.isEmpty(comment.getSpeakUrl())) {
            files[uploadCount++] = new File(comment.getSpeakUrl());
        }

        // With no local files the comment goes straight to postBean on the calling thread.
        if (uploadCount > 0) {

            try {
                final Map<String, String> params = new HashMap<String, String>();
                params.put("userId", comment.getFromId());
                // The upload is a blocking network call, so it runs on a new thread and the
                // follow-up postBean is posted back to the main thread through handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String result = com.tormevex.rtool.util.FileUploader.upload(
                                    "http://filesystem.example/filesystem/file.s",
                                    params, files);
                            JSONObject object = new JSONObject(result);
                            // The status is compared as the string "200"; any other code, or a
                            // missing one, takes the failure branch.
                            if ("200".equals(object.optString("code"))) {
                                uploadCount = 0;
                                // uploaded file urls come back as file0, file1 in upload order
                                if (!TextUtils.isEmpty(comment.getImgUrl())) {
                                    String imgurl = object.optString("file0");
                                    comment.setImgUrl(imgurl);
                                }
                                if (!TextUtils.isEmpty(comment.getSpeakUrl())) {
                                    // With an image and audio, file0 is the image and file1 the
                                    // audio; with audio only, the audio sat in slot 0, file1 is
                                    // empty, and the fallback takes file0.
                                    String speakUrl = object.optString("file1");
                                    if (TextUtils.isEmpty(speakUrl)) {
                                        speakUrl = object.optString("file0");
                                    }
                                    comment.setSpeakUrl(speakUrl);
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        postBean(comment);
                                    }
                                });

                            } else {
                                uploadCount = 0;
                                // The comment is dropped here; the failure toast uses the text
                                // doReply last set.
                                ToastUtil.show(failTips);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // An upload or JSON parse failure only resets the counter, so no toast
                            // is shown and the comment is not sent.
                            uploadCount = 0;
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();

            }
        } else {
            postBean(comment);
        }

    }

    /**
     * Sends the comment; on success the same local Comment object is appended to list instead of
     * reloading, the list scrolls and the input box is cleared.
     */
    final void postBean(final Comment comment) {
        CommentDataMan.getCommentDataMan()
                .addComment(comment,
                        new HttpModuleHandleListener() {

                            @Override
                            public void onComplete(Object message,
                                                   Object result) {
                                list.add(comment);
                                adapter.notifyDataSetChanged();
                                commentList.setSelection(130);
                                publishView.clearInput();

                                // Shows the success text set by doReply; a failed send leaves the
                                // input in place and shows failTips.
                                ToastUtil.show(tips);

                            }

                            @Override
                            public void onFail(Object message, String tip) {
                                ToastUtil.show(failTips);

                            }
                        });

    }

    /**
     * Builds a top-level comment that uses "0" as the to-target id, where replyComment uses the
     * tapped comment's id.
     */
    private void publishComment() {
        User user = UserManager.getInstance().getUser();
        // No signed-in user means a toast and no post; doReply has already hidden the input by
        // then.
        if (user == null) {
            ToastUtil.show("请先登录，在发表评论");
            return;
        }

        String headUrl = user.getHeadImgUrl();
        Comment comment = new Comment();
        comment.setSource("followread");
        comment.setContent(this.comment);
        comment.setTranslateText(publishView.getTranslateText());
        comment.setTargetId(String.valueOf(news.getId()));
        comment.setFromId(String.valueOf(user.getUserId()));
        comment.setFromLabel(user.getNickname());
        comment.setCreateTime(new Date().getTime());
        comment.setContentType(1);
        comment.setToTargetId("0");
        comment.setFromImgUrl(headUrl);
        // audio and mainImage come from doReply; the local paths stored here are swapped for
        // uploaded URLs in postComments before sending.
        if (audio != null) {
            comment.setSpeakTime(time);
            comment.setSpeakUrl(audio.getAbsolutePath());
        }
        if (mainImage != null) {
            comment.setImgUrl(mainImage.getAbsolutePath());
        }

        postComments(comment);

    }

    private void replyComment() {
        User user = UserManager.getInstance().getUser();
        if (user == null) {
            ToastUtil.show("请先登录，在发表评论");
            return;
        }

        String headUrl = user.getHeadImgUrl();
        Comment comment = new Comment();
        comment.setContent(this.comment);
        comment.setSource("followread");
        comment.setTranslateText(publishView.getTranslateText());
        comment.setTargetId(String.valueOf(news.getId()));
        comment.setFromId(String.valueOf(user.getUserId()));
        comment.setFromLabel(user.getNickname());

        // Checked after the comment is partly built; if a refresh shrank the list since the tap,
        // the reply is dropped silently.
        if (position < 0 || list == null || position >= list.size()) {
            return;
        }
        String commentId = String.valueOf(list.get(position).getId());
        comment.setContentType(1);
        comment.addReplyCount();
        comment.setCreateTime(new Date().getTime());
        comment.setToTargetId(commentId);
        comment.setFromImgUrl(headUrl);
        if (audio != null) {
            comment.setSpeakTime(time);
            comment.setSpeakUrl(audio.getAbsolutePath());
        }
        if (mainImage != null) {
            comment.setImgUrl(mainImage.getAbsolutePath());
        }

        postComments(comment);

    }

    @Override
    public void loginBack(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While publishView.isPanelShowing() is true, the key goes to publishView.hidePanel() and
        // super is skipped, so the activity stays open.
        if (publishView.isPanelShowing()) {
            publishView.hidePanel();
            // Returning false here consumes nothing from super, which is how the back key only
            // closes the panel.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Guards the one-time work in onResume so it runs on the first resume only.
     */
    private boolean isFirst = true;

    @Override
    protected void onResume() {
        super.onResume();
        if (isFirst) {
            isFirst = false;

            try {
                // Any exception from the stat call is ignored so initPlayer below still runs.
                TataDataMan.getDataMan().transferStat(String.valueOf(news.getId()), news.getSource());
            } catch (Exception e) {

            }

            initPlayer();
        }
    }

    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CAMERA:
                    // The camera photo is written to image and then cropped in place.
                    PublishImageHelper.cropImage(this,
                            image.getAbsolutePath(), image.getAbsolutePath(),
                            REQUEST_CROP);
                    break;
                case REQUEST_GALLERY:
                    // A gallery pick is cropped from its content URI into image; a pick without a
                    // URI is ignored.
                    if (data.getData() != null) {
                        PublishImageHelper.cropImage(this, data.getData(),
                                image.getAbsolutePath(), REQUEST_CROP);
                    }
                    break;
                case REQUEST_CROP:
                    // The cropped file goes to the publish panel, which returns it from getImage
                    // when doReply runs.
                    publishView.setImage(image);
                    break;

            }
        }
    }

    @Override
    public void doReply() {
        // Copies the panel's audio, length and image into fields that publishComment and
        // replyComment read. Audio is required: an image or nothing alone shows the empty toast
        // and posts nothing.
        audio = publishView.getAudio();
        time = publishView.getAudioLength();
        mainImage = publishView.getImage();
        if (audio == null) {
            ToastUtil.show("评论为空");
            return;
        }
        publishView.hideInput();
        if (isReply) {
            tips = "回复成功";
            failTips = "回复失败";
            replyComment();
            // Cleared after replyComment returns, whether the reply was sent or rejected by the
            // login or range checks.
            isReply = false;
        } else {
            tips = "发布成功";
            failTips = "发布失败";
            publishComment();
        }
    }

    @Override
    public void onDisplayStatusChanged(int status) {

    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh repeats both requests; only refreshComments' callbacks stop the spinner.
        refreshComments();
        refreshCommentNum();
    }

}
