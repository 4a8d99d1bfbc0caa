// Stands in for the publish library's audio player: shows the length in seconds; a tap plays or stops
// the URL or file with MediaPlayer. setAudioUrl and play are one call under the names the app uses.
package com.tormevex.publish.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.TextView;

public class PublishAudioPlayer extends TextView {
    private String url;
    private long length;
    private MediaPlayer player;

    public PublishAudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(0xFF333333);
        setPadding(16, 8, 16, 8);
        setOnClickListener(v -> {
            if (player != null) {
                stop();
            } else {
                start();
            }
        });
        show();
    }

    public void setAudioLength(long seconds) {
        length = seconds;
        show();
    }

    /** Sets the audio to play; stopRunning stops what is playing (a list row bound again). */
    public void setAudioUrl(String url, boolean stopRunning) {
        if (stopRunning) {
            stop();
        }
        this.url = url;
    }

    public void play(String url, boolean stopRunning) {
        setAudioUrl(url, stopRunning);
    }

    private void start() {
        if (url == null) {
            return;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(url);
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(mp -> stop());
            player.setOnErrorListener((mp, what, extra) -> {
                stop();
                return true;
            });
            player.prepareAsync();
        } catch (Exception e) {
            stop();
        }
        show();
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        show();
    }

    private void show() {
        setText((player != null ? "■ " : "▶ ") + length + "''");
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}
