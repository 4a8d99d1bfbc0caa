/*
 * Keeps at most one MediaPlayer in the static player field. startPlayVoice releases the current
 * one, prepares a new one asynchronously and starts it when it is ready. Completion, playback
 * errors and setup failures each release the player and call playover, and release clears the
 * field only while it still points at that player.
 */
package com.tormevex.rtool.book.data;

import android.media.MediaPlayer;

/** Plays one voice clip from a URL at a time; a new clip stops the one playing. */
public class AudioMgr {

    public interface SuccessListener {
        void success();

        void playover();
    }

    /**
     * The player in use, or null once it has been released.
     */
    private static MediaPlayer player;

    public static synchronized void startPlayVoice(String url, final SuccessListener listener) {
        stop();
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                // success is reported only once playback has started.
                p.start();
                listener.success();
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                release(p);
                listener.playover();
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra) {
                release(p);
                listener.playover();
                // Returning true marks the error as handled, so the completion listener isn't
                // called as well.
                return true;
            }
        });
        try {
            mp.setDataSource(url);
            mp.prepareAsync();
        } catch (Exception e) {
            // A bad URL or a setup error ends at once with playover; success is never called.
            release(mp);
            listener.playover();
        }
    }

    private static synchronized void stop() {
        if (player != null) {
            release(player);
        }
    }

    private static synchronized void release(MediaPlayer p) {
        p.release();
        // An old player that ends late must not clear the newer one from the field.
        if (player == p) {
            player = null;
        }
    }
}
