/*
 * Shows the comment thread for one target named in the launching intent, and lets the signed-in
 * user post new comments or replies with an optional image and voice attachment. The list loads
 * through CommentDataMan when the screen is created and on swipe-to-refresh, and CommentAdapter
 * renders the shared list field. A post runs doReply, then publishComment or replyComment, then
 * postComments, then postBean. doReply copies the reply panel's text, image, audio and audio
 * length into fields and sets the toast texts; the builders turn these into a Comment;
 * postComments first uploads local attachment files on a background thread and swaps in the
 * returned URLs; postBean submits the comment and appends it to the list on success. Tapping a row
 * switches the panel into reply mode through the handler, and camera, gallery and crop results all
 * write into one reusable image file.
 */
package com.tormevex.rtool.comment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevex.publish.util.PublishImageHelper;
import com.tormevex.publish.view.ImageSelectorListener;
import com.tormevex.publish.view.PublishReplyListener;
import com.tormevex.publish.view.PublishReplyView;
import com.tormevex.rtool.ChatHelper;
import com.tormevex.rtool.EToolFragmentActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.book.data.AudioMgr;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.util.FileUploader;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.user.User;
import com.tormevex.rtool.user.UserManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Listens for swipe refreshes, and for image-selection and send callbacks from the reply panel.
 */
@SuppressLint("NewApi")
public class CommentActivity extends EToolFragmentActivity implements SwipeRefreshLayout.OnRefreshListener, ImageSelectorListener, PublishReplyListener {

    /**
     * The source tag and target id come from the launching intent and are copied into the list
     * request and into every posted comment.
     */
    String source;
    long targetId;
    /**
     * Success and failure toast texts. doReply sets them before each post, and the upload and
     * submission callbacks read them when they finish.
     */
    String tips;
    String failTips;
    /**
     * Reply-mode flag and the index of the row being replied to. The handler's row-tap message
     * sets both, and doReply clears isReply after sending a reply.
     */
    boolean isReply;
    int position;
    SwipeRefreshLayout mSwipeLayout;
    private AnimationDrawable rocketAnimation;
    private String followread;

    public void loginBack(View v) {
        this.finish();
    }

    ListView commentList;
    CommentAdapter adapter;
    /**
     * Copy of the reply panel taken in doReply: text, image file, audio file and audio length. The
     * comment builders read these fields, not the panel.
     */
    private String comment = "";
    private File mainImage = null;
    private File audio = null;
    private long time;

    /**
     * Holds the number of attachment files in the current upload. While it is above zero another
     * post is refused.
     */
    protected int uploadCount = 0;
    /**
     * Single file that receives camera photos and every crop result. It is created once in
     * onCreate.
     */
    private File image;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the reply panel is open, any key press closes it and is not passed to super, so
        // Back hides the panel instead of leaving the screen.
        if (publishView.isPanelShowing()) {
            publishView.hidePanel();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    List<Comment> list = new ArrayList<Comment>();
    ImageView refreshDrawable;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is set to OK at the start, so the caller receives OK however the screen is
        // closed.
        this.setResult(Activity.RESULT_OK);
        source = this.getIntent().getStringExtra("source");
        targetId = this.getIntent().getLongExtra("targetId", 4);
        followread = this.getIntent().getStringExtra("followread");

        // Window features must be requested before setContentView. A failure here is ignored and
        // the screen runs without the progress feature.
        try {
            getWindow().requestFeature(Window.FEATURE_PROGRESS);
            getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        } catch (Exception e){

        }

        setContentView(R.layout.comment_list);

        TextView titleText = (TextView) findViewById(R.id.titleText);
        final String title = this.getIntent().getStringExtra("title");
        titleText.setText(title);

        commentList = (ListView) findViewById(R.id.commentList);


        // The adapter wraps the shared list field, so changes to list appear only after
        // notifyDataSetChanged. The adapter also receives this activity's handler.
        adapter = new CommentAdapter(this, list, handler);
        if (!TextUtils.isEmpty(followread))
            adapter.setFollowRead(followread);
        commentList.setAdapter(adapter);

        // Starts the first load. Its callbacks stop the swipe spinner and hide refreshDrawable
        // when the request ends.
        refreshComments();

        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int index, long arg3) {
                // Row taps go through the handler as message 10 carrying the row index, which puts
                // the panel into reply mode for that row.
                handler.sendMessage(handler.obtainMessage(10, index));
            }
        });

        findViewById(R.id.totargetBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a chat with the target, passing its id as a string together with the
                // source tag.
                ChatHelper.startChat(targetId + "", source);
            }
        });




        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_dark);


        // The loading animation is the background of refreshDrawable. It is stopped at the end of
        // onCreate, and the view is hidden when the first refresh returns.
        refreshDrawable = (ImageView) findViewById(R.id.refreshDrawable);
        refreshDrawable.setBackgroundResource(R.drawable.refreshdrawable);
        rocketAnimation = (AnimationDrawable) refreshDrawable.getBackground();
        rocketAnimation.start();

        publishView = (PublishReplyView)findViewById(R.id.comment_view);
        publishView.setReplyListener(this);
        publishView.setImageSelectorActionListener(this);

        // Each new photo or crop overwrites this same file.
        image = new File(PublishImageHelper.getDirectory(this), PublishImageHelper.getFileName());

        rocketAnimation.stop();

    }

    ProgressDialog progressDialog = null;
    private Handler waitHandler = new Handler();

    /**
     * Both loading helpers post to waitHandler, which is created with the activity on the main
     * thread, so the upload thread can call them. They act only when progressDialog is non-null
     * and in the matching shown state.
     */
    final void showLoadingView(final String loadingmsg) {
        waitHandler.post(new Runnable(){
            @Override
            public void run() {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.setMessage(loadingmsg);
                    progressDialog.show();
                }
            }
        });


    }

    final void dismissLoadingView() {
        waitHandler.post(new Runnable(){
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });

    }

    /**
     * Replaces the whole list with the server result; a null result keeps the current rows. Both
     * outcomes stop the swipe spinner and hide refreshDrawable, and on failure any error from
     * those view calls is swallowed.
     */
    public void refreshComments() {
        CommentDataMan.getCommentDataMan().listComment(targetId, source, new HttpModuleHandleListener() {

            @Override
            public void onComplete(Object obj, Object httpData) {
                List<Comment> tmp = (List<Comment>) httpData;
                if (tmp != null) {
                    list.clear();
                    list.addAll(tmp);
                    adapter.notifyDataSetChanged();
                }
                mSwipeLayout.setRefreshing(false);
                refreshDrawable.setVisibility(View.GONE);

            }

            @Override
            public void onFail(Object obj, String msg) {
                try {
                    mSwipeLayout.setRefreshing(false);
                    refreshDrawable.setVisibility(View.GONE);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Uploads local attachments before posting. uploadCount keeps the number of queued files until
     * the upload ends, so a second post during that time is refused. A text-only post never raises
     * the count and goes straight to postBean.
     */
    public void postComments(final Comment comment) {

        if (uploadCount > 0) {
            ToastUtil.show("请稍后再评论");
            return;
        }
        uploadCount = 0;
        // The image always goes first and the audio second, so the slots line up with file0 and
        // file1 in the upload reply. Example: image plus audio gives files[0]=image,
        // files[1]=audio and uploadCount=2; audio alone gives files[0]=audio and uploadCount=1.
        final File[] files = new File[2];

        if (!TextUtils.isEmpty(comment.getImgUrl())) {
            files[uploadCount++] = new File(comment.getImgUrl());
        }

        if (!TextUtils.isEmpty(comment.getSpeakUrl())) {
            files[uploadCount++] = new File(comment.getSpeakUrl());
        }

        if (uploadCount > 0) {
            try {
                // Only the poster's user id is sent as a form field alongside the files.
                final Map map = new HashMap();
                map.put("userId", comment.getFromId());

                // The upload runs off the main thread because FileUploader.upload returns the
                // response text directly.
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        showLoadingView("正在发送，请稍等");

                        try {
                            String url = "http://filesystem.service.example/filesystem/file.s";
                            String fileResult = FileUploader.upload(url, map, files);
                            JSONObject json = new JSONObject(fileResult);
                            String code = json.optString("code");
                            // Any code other than the string "200" counts as failure: the busy
                            // count is cleared and the failure toast is shown.
                            if (!"200".equals(code)) {
                                uploadCount = 0;
                                ToastUtil.show(failTips);
                                return;
                            }

                            // uploaded files come back as file0, file1 in the order they were sent
                            uploadCount = 0;
                            if (!TextUtils.isEmpty(comment.getImgUrl())) {
                                String url0 = json.optString("file0");
                                comment.setImgUrl(url0);
                            }

                            // When only audio was sent it sits in slot 0, so an empty file1 falls
                            // back to file0. When both attachments were sent, file1 holds the
                            // audio URL.
                            if (!TextUtils.isEmpty(comment.getSpeakUrl())) {
                                String url1 = json.optString("file1");
                                if (TextUtils.isEmpty(url1))
                                    url1 = json.optString("file0");
                                comment.setSpeakUrl(url1);
                            }
                            // The comment now carries remote URLs instead of local paths.
                            postBean(comment);

                            dismissLoadingView();
                        } catch (Exception e) {
                            e.printStackTrace();
                            uploadCount = 0;
                            ToastUtil.show(failTips);
                            dismissLoadingView();

                        }

                    }
                }).start();


            } catch (Exception e) {
                e.printStackTrace();
                dismissLoadingView();

            }
        } else {
            postBean(comment);
        }

    }

    /**
     * Submits the finished comment through CommentDataMan.addComment, posted on the handler so it
     * runs on the main thread even when called from the upload thread. On success the comment is
     * appended to the list, the list scrolls to it, the panel input is cleared and the success
     * toast shows. On failure only the busy count is reset and the failure toast shows.
     */
    final void postBean(final Comment comment) {
        User user = UserManager.getInstance().getUser();
        HttpModuleHandleListener addLis = new HttpModuleHandleListener() {
            @Override
            public void onFail(Object arg0, String arg1) {
                uploadCount = 0;
                ToastUtil.show(CommentActivity.this.failTips);
            }

            @Override
            public void onComplete(Object arg0, Object arg1) {
                list.add(comment);
                adapter.notifyDataSetChanged();
                commentList.setSelection(list.size() - 1);
                publishView.clearInput();
                uploadCount = 0;
                ToastUtil.show(CommentActivity.this.tips);
            }
        };

        handler.post(new Runnable(){

            @Override
            public void run() {
                CommentDataMan.getCommentDataMan().addComment(comment, addLis);            }

        });



    }

    /**
     * Builds a top-level comment, with toTargetId "0", from the copied panel fields and the
     * signed-in user. Attachments are stored as local absolute paths, which postComments replaces
     * after upload. If no user is signed in it shows a login toast and stops.
     */
    private void publishComment() {
        User user = UserManager.getInstance().getUser();
        if (user == null) {
            ToastUtil.show("请先登录，再发表评论");
            return;
        }

        String fromImgUrl = user.getHeadImgUrl();

        Comment comment = new Comment();
        comment.setSource(source);
        comment.setContent(this.comment);
        comment.setTranslateText(publishView.getTranslateText());
        comment.setTargetId(targetId + "");
        comment.setFromId(String.valueOf(user.getUserId()));
        comment.setFromLabel(user.getNickname());

        comment.setCreateTime(new Date().getTime());
        comment.setContentType(1);

        comment.setToTargetId("0");
        comment.setFromImgUrl(fromImgUrl);
        if (audio != null) {
            comment.setSpeakTime(time);
            comment.setSpeakUrl(audio.getAbsolutePath());
        }
        if (mainImage != null) {
            comment.setImgUrl(mainImage.getAbsolutePath());
        }

        postComments(comment);

    }

    /**
     * Works like publishComment, but aims at the comment at position: that comment's id becomes
     * toTargetId.
     */
    private void replyComment() {
        User user = UserManager.getInstance().getUser();
        if (user == null) {
            ToastUtil.show("请先登录，再发表评论");
            return;
        }

        String fromImgUrl = user.getHeadImgUrl();

        Comment comment = new Comment();
        comment.setContent(this.comment);
        comment.setSource(source);

        comment.setTranslateText(publishView.getTranslateText());

        comment.setTargetId(targetId + "");
        comment.setFromId(String.valueOf(user.getUserId()));
        comment.setFromLabel(user.getNickname());

        Comment repliedComment = list.get(position);
        String toTargetId = String.valueOf(repliedComment.getId());

        comment.setContentType(1);
        // The reply count on the local row goes up here, before the post is sent.
        repliedComment.addReplyCount();
        comment.setCreateTime(new Date().getTime());
        comment.setToTargetId(toTargetId);
        comment.setFromImgUrl(fromImgUrl);
        if (audio != null) {
            comment.setSpeakTime(time);
            comment.setSpeakUrl(audio.getAbsolutePath());
        }
        if (mainImage != null) {
            comment.setImgUrl(mainImage.getAbsolutePath());
        }

        postComments(comment);
    }

    private String speakRUrl;

    /**
     * Plays only when voice is a URL starting with "http"; otherwise nothing happens.
     */
    public synchronized void playVoice(String voice) {
        speakRUrl = voice;
        if (!TextUtils.isEmpty(speakRUrl) && speakRUrl.startsWith("http")) {
            ToastUtil.show("正在发音");

            // Both playback callbacks are empty, so nothing else reacts when playback succeeds or
            // ends.
            AudioMgr.startPlayVoice(this.speakRUrl,
                    new AudioMgr.SuccessListener() {

                        @Override
                        public void success() {
                        }

                        @Override
                        public void playover() {

                        }

                    });
        }
    }

    public String loadFont() {
        StringBuilder sb = new StringBuilder();
        sb.append("body {").append("font-family:'palatino';")
                .append("line-height:36px;").append("font-size:18px;")
                .append("padding:12px;").append("}\n");
        // 你可以在这里定义多个你需要的字体信息
        sb.append("@font-face {").append("font-family: 'palatino';")
                .append("font-style: normal;").append("font-weight: normal;")
                .append("src: url('file:///android_asset/palatino.ttf') ;}\n");

        return sb.toString();
    }




    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();

    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Reads scripts/catchword.js from the assets into a buffer sized by available(), then runs it
     * in the page by loading it as a javascript: URL. Any failure shows a short toast with the
     * exception message.
     */
    public void loadCatchWordJs(WebView webView) {
        InputStream is;
        try {
            is = webView.getContext().getAssets()
                    .open("scripts/catchword.js");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String script = new String(buffer, "utf-8");
            webView.loadUrl("javascript:" + script);
        } catch (Exception e) {
            Toast.makeText(webView.getContext(),
                    "add tranJs error: " + e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Image flow: a camera photo is written to image and then cropped in place; a gallery pick is
     * cropped from its URI into image; a finished crop hands image to the panel. Results other
     * than OK are dropped, and a gallery result without a URI does nothing.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CAMERA:
                PublishImageHelper.cropImage(this, image.getAbsolutePath(), image.getAbsolutePath(), REQUEST_CROP);
                break;
            case REQUEST_GALLERY:
                if (data.getData() != null)
                    PublishImageHelper.cropImage(this, data.getData(), image.getAbsolutePath(), REQUEST_CROP);
                break;
            case REQUEST_CROP:
                publishView.setImage(image);
                break;
            default:
                break;
        }
    }

    /**
     * These request codes link each started camera, gallery or crop action to its case in
     * onActivityResult.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    private static final int REQUEST_CROP = 3;

    PublishReplyView publishView;
    /**
     * The camera is told to write straight into the shared image file.
     */
    @Override
    public void onPhotoTake() {
        PublishImageHelper.takePhoto(this, Uri.fromFile(image), REQUEST_CAMERA);
    }

    @Override
    public void onImageSelect() {
        PublishImageHelper.selectImage(this, REQUEST_GALLERY);
    }

    @Override
    public void onImageCancel() {
        publishView.setImage(null);
    }

    /**
     * Handles the panel's send action. It requires a signed-in user, copies the panel's text,
     * image, audio and audio length into fields, and refuses a post that has none of text, image
     * or audio. It then hides the input, sets the toast texts the later callbacks read, and builds
     * either a reply or a new comment depending on isReply.
     */
    @Override
    public void doReply() {
        User user=UserManager.getInstance().getUser();
        if (user == null) {
            ToastUtil.show("请先登录，再发表评论，谢谢！");
            return;
        }

        comment = publishView.getComment();
        mainImage = publishView.getImage();
        audio = publishView.getAudio();
        time = publishView.getAudioLength();
        if (TextUtils.isEmpty(comment)
                && mainImage == null && audio == null) {
            ToastUtil.show("评论为空");
            return;
        }

        publishView.hideInput();
        if (isReply) {
            tips = "回复成功";
            failTips = "回复失败";
            replyComment();
            // Reply mode ends once the reply is handed off, so the next send is a new comment
            // unless a row is tapped again.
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
        refreshComments();
    }

    /**
     * Created on the main thread along with the activity, so row-tap messages and the Runnables
     * posted by postBean run there.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            // Message 10 carries the tapped row index in obj. The panel is prefilled with a reply
            // prefix that names that row's author, then opened.
            if (msg.what == 10) {
                isReply = true;
                position = (Integer) msg.obj;
                String nickname = list.get(position).getFromLabel();
                publishView.setText("回复" + nickname + " : ");
                publishView.showInput();
            }
        }

        ;

    };

}
