/*
 * Wraps an Android MediaPlayer that plays one fixed path and reports each event through a native
 * callback, keyed by the handle and user data given at construction. Each start tears down any
 * earlier player, builds a new one and prepares it asynchronously, and playback begins only in the
 * prepared listener. Callback codes are 200 for started (state 0) or stopped (state 2), 101 for
 * completion (state 2) or a null path (state 0), and 103 for a playback error.
 */
package com.netease.unitywrapper.player;

import android.media.MediaPlayer;

import java.io.IOException;

public class MediaPlayerWrapper {
    private int type;
    /**
     * Opaque handle passed back as the first argument of every native callback, together with
     * userData.
     */
    private long cb;
    private String path;
    private MediaPlayer mPlayer;
    private  long userData;

    public MediaPlayerWrapper(int t, long playHandle, String path, long userData) {
        this.type = t;
        this.cb = playHandle;
        this.path = path;
        this.userData = userData;
    }

    public void start() {
        // Stops any earlier player first, which reports code 200 with state 2, and releases it
        // before the new player is built.
        stop();
        destroy();
        mPlayer = new MediaPlayer();
        mPlayer.setLooping(false);
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

                // The player is released before the error is reported, so position and duration
                // queries return 0 and -1 afterwards.
                destroy();
                mediaPlayerCallBack(cb, 103, 0, "play error", userData);
                return true;
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                mediaPlayerCallBack(cb, 101, 2, "play complete", userData);
            }
        });
        try {
            if (path != null) {
                mPlayer.setDataSource(this.path);

                // 通过异步的方式装载媒体资源
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {

                        mPlayer.start();
                        mediaPlayerCallBack(cb, 200, 0, "", userData);
                    }
                });
                mPlayer.prepareAsync();
            } else {
                mediaPlayerCallBack(cb, 101, 0, "path is null", userData);
            }
        } catch (IOException ex) {
            // A failed setDataSource releases the player but sends no callback, so the caller sees
            // only that no start event arrives.
            ex.printStackTrace();
            destroy();
        }
    }

    public void destroy() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
            mediaPlayerCallBack(cb, 200, 2, "", userData);
        }
    }

    public int getCurrentPosition() {
        if (mPlayer != null) {
            return mPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getTime() {
        if (mPlayer != null) {
            return mPlayer.getDuration();
        }
        // -1 marks that no player exists; otherwise the value is MediaPlayer's duration in
        // milliseconds.
        return -1;
    }

    // Implemented natively; reports player events back to the caller.
    public native void mediaPlayerCallBack(long cb, int errorCode, int state, String log, long userData);
}
