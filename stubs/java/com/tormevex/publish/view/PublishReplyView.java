// Stands in for the publish library's reply panel: text input, a translation, a chosen image and a
// recorded audio (with its length); "发送" calls the reply listener, which reads them back.
package com.tormevex.publish.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormevex.etool.a.d;

import java.io.File;

public class PublishReplyView extends LinearLayout {
    private static final int STATUS_CLOSED = 0, STATUS_INPUT = 1, STATUS_PANEL = 2;
    private final EditText input, translate;
    private final LinearLayout panel, imageRow;
    private final ImageView imageView;
    private final Button recordButton;
    private final TextView audioText;
    private PublishReplyListener replyListener;
    private ImageSelectorListener imageListener;
    b recorderListener;
    private File image, audio, recording;
    private long audioLength;
    private boolean inputShowing;

    public PublishReplyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFF2F2F2);
        LinearLayout bar = row(this);
        button(bar, "+", v -> {
            if (isPanelShowing()) {
                hidePanel();
            } else {
                showPanel();
            }
        });
        input = new EditText(context);
        input.setHint("说点什么...");
        bar.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        input.setOnFocusChangeListener((v, focused) -> {
            if (focused && !inputShowing) {
                inputShowing = true;
                status(STATUS_INPUT);
            }
        });
        button(bar, "发送", v -> {
            if (replyListener != null) {
                replyListener.doReply();
            }
        });

        panel = new LinearLayout(context);
        panel.setOrientation(VERTICAL);
        panel.setVisibility(GONE);
        addView(panel);
        translate = new EditText(context);
        translate.setHint("译文（可不填）");
        panel.addView(translate);
        imageRow = row(panel);
        imageRow.setVisibility(GONE);
        button(imageRow, "拍照", v -> imageListener.onPhotoTake());
        button(imageRow, "相册", v -> imageListener.onImageSelect());
        imageView = new ImageView(context);
        imageView.setOnClickListener(v -> imageListener.onImageCancel());
        imageRow.addView(imageView, new LayoutParams(120, 120));
        LinearLayout audioRow = row(panel);
        recordButton = button(audioRow, "录音", v -> {
            if (recording == null) {
                startRecord();
            } else {
                stopRecord();
            }
        });
        audioText = new TextView(context);
        audioText.setTextColor(0xFF333333);
        audioText.setOnClickListener(v -> deleteAudio());
        audioRow.addView(audioText);
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        parent.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private Button button(LinearLayout parent, String text, OnClickListener l) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(l);
        parent.addView(button);
        return button;
    }

    private void status(int status) {
        if (replyListener != null) {
            replyListener.onDisplayStatusChanged(status);
        }
    }

    private void keyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            imm.showSoftInput(input, 0);
        } else {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    private void startRecord() {
        recording = new File(getContext().getCacheDir(), "publish/audio_" + System.currentTimeMillis() + ".amr");
        d.e().start(recording);
        recordButton.setText("停止");
        if (recorderListener != null) {
            recorderListener.onRecordStart();
        }
    }

    private void stopRecord() {
        long length = d.e().g();
        audio = recording.exists() ? recording : null;
        audioLength = audio == null ? 0 : length;
        recording = null;
        recordButton.setText("录音");
        audioText.setText(audio == null ? "" : "语音 " + audioLength / 1000 + "''  删除");
        if (recorderListener != null) {
            recorderListener.onRecordStop();
        }
    }

    private void deleteAudio() {
        if (audio == null) {
            return;
        }
        audio.delete();
        forgetAudio();
        if (recorderListener != null) {
            recorderListener.onAudioDelete();
        }
    }

    private void forgetAudio() {
        audio = null;
        audioLength = 0;
        audioText.setText("");
    }

    public void setReplyListener(PublishReplyListener listener) {
        replyListener = listener;
    }

    public void setImageSelectorActionListener(ImageSelectorListener listener) {
        imageListener = listener;
        imageRow.setVisibility(VISIBLE);
    }

    public String getComment() {
        return input.getText().toString().trim();
    }

    public String getTranslateText() {
        return translate.getText().toString().trim();
    }

    public File getImage() {
        return image;
    }

    public void setImage(File image) {
        this.image = image;
        imageView.setImageBitmap(image == null ? null : BitmapFactory.decodeFile(image.getAbsolutePath()));
    }

    public File getAudio() {
        return audio;
    }

    public long getAudioLength() {
        return audioLength;
    }

    public void setText(String text) {
        input.setText(text);
        input.setSelection(input.length());
    }

    public void showInput() {
        inputShowing = true;
        input.requestFocus();
        keyboard(true);
        status(STATUS_INPUT);
    }

    /** Closes the keyboard and the panel. */
    public void hideInput() {
        inputShowing = false;
        panel.setVisibility(GONE);
        input.clearFocus();
        keyboard(false);
        status(STATUS_CLOSED);
    }

    public boolean isInputShowing() {
        return inputShowing || isPanelShowing();
    }

    void showPanel() {
        keyboard(false);
        panel.setVisibility(VISIBLE);
        status(STATUS_PANEL);
    }

    public void hidePanel() {
        panel.setVisibility(GONE);
        status(inputShowing ? STATUS_INPUT : STATUS_CLOSED);
    }

    public boolean isPanelShowing() {
        return panel.getVisibility() == VISIBLE;
    }

    /** Empties the reply; the image and audio files stay on disk (they may still be uploading). */
    public void clearInput() {
        input.setText("");
        translate.setText("");
        setImage(null);
        forgetAudio();
        hideInput();
    }

    public void onCommentPosted() {
        clearInput();
    }
}
