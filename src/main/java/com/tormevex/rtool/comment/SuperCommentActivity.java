/*
 * Base activity for screens that post a comment through a PublishReplyView. Camera and gallery
 * picks are cropped into one fixed image file, and that file is shown in the view. On reply, the
 * text, image and audio are copied into fields and built into a Comment. Attached files are
 * uploaded on a worker thread, and their local paths are swapped for the values the server
 * returns. The comment is then posted through CommentDataMan on the main thread. Subclasses supply
 * getTargetId and getSource, and initPubishView must run before input arrives, because publishView
 * is used without null checks.
 */
package com.tormevex.rtool.comment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.tormevex.publish.util.PublishImageHelper;
import com.tormevex.publish.view.ImageSelectorListener;
import com.tormevex.publish.view.PublishReplyListener;
import com.tormevex.publish.view.PublishReplyView;
import com.tormevex.rtool.EToolActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.util.FileUploader;
import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.user.User;
import com.tormevex.rtool.user.UserManager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class SuperCommentActivity extends EToolActivity implements ImageSelectorListener, PublishReplyListener {
    /**
     * Null until initPubishView runs; onKeyDown, the crop result and doReply all dereference it.
     */
    protected PublishReplyView publishView = null;
    /**
     * comment, mainImage, audio and time hold what doReply reads from the view, and publishComment
     * builds the Comment from them.
     */
    private String comment = "";
    private File mainImage = null;
    private File audio = null;

    private String source;
    private long time;

    /**
     * Camera and gallery results both lead into a crop with REQUEST_CROP, and only the crop result
     * reaches the view.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    private static final int REQUEST_CROP = 3;
    /**
     * One target file serves camera output, crop input and crop output, so each new pick
     * overwrites the previous image.
     */
    protected File image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        image = new File(PublishImageHelper.getImageDir(this), PublishImageHelper.createImageName());
        // Created on the thread running onCreate, so runnables posted from the upload thread run
        // there.
        commentHandler = new Handler();
        progressDialog = new ProgressDialog(this);
    }

    public void initPubishView(String source) {
        publishView = (PublishReplyView) findViewById(R.id.comment_view);
        publishView.setReplyListener(this);
        publishView.setImageSelectorActionListener(this);
        publishView.setVisibility(View.VISIBLE);
        this.source = source;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored and the view keeps its current image.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CAMERA:
                    // The camera has already written to image, so the crop reads that path and
                    // writes its output back to the same path.
                    PublishImageHelper
                            .startCropFromPath(SuperCommentActivity.this, image.getAbsolutePath(), image.getAbsolutePath(), REQUEST_CROP);
                    break;
                case REQUEST_GALLERY:
                    // A gallery result with no URI is dropped without starting a crop.
                    if (data.getData() != null) {
                        PublishImageHelper
                                .startCropFromUri(SuperCommentActivity.this, data.getData(), image.getAbsolutePath(), REQUEST_CROP);
                    }
                    break;
                case REQUEST_CROP:
                    publishView.setImage(image);
                    break;
                default:

            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back first closes the open input and reports false; only when no input is showing does
        // the key reach the base class.
        if (publishView.isInputShowing()) {
            publishView.hideInput();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onDisplayStatusChanged(final int status) {

    }

    @Override
    public void onPhotoTake() {
        PublishImageHelper.startCamera(this, Uri.fromFile(image), REQUEST_CAMERA);
    }

    @Override
    public void onImageSelect() {
        PublishImageHelper.startGallery(this, REQUEST_GALLERY);
    }

    @Override
    public void onImageCancel() {
        // Only the view's reference is cleared; the file on disk stays and is reused by the next
        // pick.
        publishView.setImage(null);
    }

    public abstract String getTargetId();

    public abstract String getSource();


    @Override
    public void doReply() {
        if (UserManager.getInstance().getUser() == null) {
            ToastUtil.show("请先登录，再发表评论，谢谢！");
        } else {
            comment = publishView.getComment();
            mainImage = publishView.getImage();
            audio = publishView.getAudio();
            time = publishView.getAudioLength();
            // A reply is rejected only when all three are empty; for example, an empty text with
            // an image still goes on to publish.
            if (TextUtils.isEmpty(comment) && mainImage == null && audio == null) {
                ToastUtil.show("评论为空");
            } else {
                // The input is cleared before the upload starts; the fields set above keep the
                // content for publishComment.
                publishView.clearInput();
                // These messages are read later by the upload thread and by postBean's callbacks.
                tips = "发布成功";
                failTips = "发布失败";
                publishComment();
            }
        }
    }

    /**
     * 发表评论
     */
    private void publishComment() {
        User user = UserManager.getInstance().getUser();
        if (user == null) {
            ToastUtil.show("请先登录，再发表评论");
            return;
        }
        String headImgUrl = user.getHeadImgUrl();
        Comment bean = new Comment();
        bean.setSource(getSource());
        bean.setContent(comment);
        bean.setTranslateText(publishView.getTranslateText());
        bean.setTargetId(getTargetId());
        bean.setFromId(String.valueOf(user.getUserId()));
        bean.setFromLabel(user.getNickname());
        bean.setCreateTime(new Date().getTime());
        bean.setContentType(1);
        bean.setToTargetId("0");
        bean.setFromImgUrl(headImgUrl);
        // Local absolute paths go into speakUrl and imgUrl; postComments treats a non-empty value
        // as a file to upload and replaces it with the server's value.
        if (audio != null) {
            bean.setSpeakTime(time);
            bean.setSpeakUrl(audio.getAbsolutePath());
        }
        if (mainImage != null) {
            bean.setImgUrl(mainImage.getAbsolutePath());
        }

        postComments(bean);
    }

    Handler commentHandler;

    /**
     * Serves as both the upload slot index and the busy flag. It is above zero while an upload
     * thread runs, and every outcome of that thread resets it to zero.
     */
    protected int uploadCount = 0;

    ProgressDialog progressDialog = null;


    /**
     * Created with the activity on the main thread, so the dialog is shown and dismissed there
     * even when called from the upload thread.
     */
    private Handler waitHandler = new Handler();

    final void showLoadingView(final String message) {

        waitHandler.post(new Runnable() {

            @Override
            public void run() {

                // The isShowing checks stop a second show and a dismiss of a hidden dialog.
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.setMessage(message);
                    progressDialog.show();

                }

            }
        });

    }

    final void dismissLoadingView() {

        waitHandler.post(new Runnable() {

            @Override
            public void run() {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();

                }

            }
        });

    }


    public void postComments(final Comment comment) {
        // A second reply during an upload is refused with a wait toast.
        if (uploadCount > 0) {
            ToastUtil.show("正在发送，请稍等");
            return;
        }
        uploadCount = 0;
        // Slots fill in order: image first, then audio. With both, files = [image, audio] and
        // uploadCount is 2; with audio only, files = [audio, null] and uploadCount is 1.
        final File[] files = new File[2];
        if (!TextUtils.isEmpty(comment.getImgUrl())) {//上传图片

            files[uploadCount++] = new File(comment.getImgUrl());

        }

        if (!TextUtils.isEmpty(comment.getSpeakUrl())) {//上传音频
            files[uploadCount++] = new File(comment.getSpeakUrl());
        }

        // With no attachments the comment is posted at once on the calling thread, with no dialog.
        if (uploadCount > 0)
            try {
                final String filesystemHost = "http://files.example/filesystem/file.s";
                final Map<String, String> map = new HashMap<String, String>();
                map.put("userId", comment.getFromId());
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        showLoadingView("正在发送，请稍等");
                        try {
                            String result = FileUploader.upload(filesystemHost, map,
                                    files);
                            JSONObject data = new JSONObject(result);
                            // Any code other than "200", including a missing one, counts as
                            // failure and the comment is not posted.
                            if (!("200".equals(data.optString("code")))) {
                                uploadCount = 0;
                                ToastUtil.show(failTips);
                                dismissLoadingView();
                                return;
                            } else {
                                if (!TextUtils.isEmpty(comment.getImgUrl())) {
                                    // When an image was attached it is always the first slot, so
                                    // its server value is under file0.
                                    String img = data.optString("file0");
                                    comment.setImgUrl(img);
                                }
                                if (!TextUtils.isEmpty(comment.getSpeakUrl())) {
                                    // with no image uploaded, the audio is the first file
                                    String speakUrl = data.optString("file1");
                                    // Example: audio only gives a response with file0 and no
                                    // file1, so optString returns empty and file0 is used.
                                    if (TextUtils.isEmpty(speakUrl)) {
                                        speakUrl = data.optString("file0");
                                    }
                                    comment.setSpeakUrl(speakUrl);
                                }
                                // Cleared before posting so a new reply is accepted while
                                // addComment is still running.
                                uploadCount = 0;
                                // postBean is posted to commentHandler because its success
                                // callback updates publishView.
                                commentHandler.post(new Runnable() {
                                    public void run() {
                                        postBean(comment);
                                    }
                                });

                                dismissLoadingView();
                            }
                        } catch (Exception e) {
                            // On an exception the failure toast is shown too. The busy flag and the
                            // dialog are reset.
                            e.printStackTrace();
                            uploadCount = 0;
                            ToastUtil.show(failTips);
                            dismissLoadingView();
                        }

                    }
                }).start();
            } catch (Exception e1) {
                e1.printStackTrace();
                dismissLoadingView();
            }
        else {
            postBean(comment);
        }
    }

    /**
     * Reset by every doReply, so callbacks always show the messages of the latest reply.
     */
    String tips = "发布成功";
    String failTips = "发布失败";


    final void postBean(Comment comment) {
        if (UserManager.getInstance().getUser() == null) {
            ToastUtil.show("请先登录，再发表评论，谢谢！");
        } else {
            // On success the view is told the comment was posted and the success toast is shown;
            // on failure only the failure toast is shown.
            CommentDataMan.getCommentDataMan().addComment(comment, new HttpModuleHandleListener() {
                @Override
                public void onComplete(Object key, Object o) {
                    publishView.onCommentPosted();
                    ToastUtil.show(tips);
                }

                @Override
                public void onFail(Object key, String s) {
                    ToastUtil.show(failTips);
                }
            });
        }

    }
}
