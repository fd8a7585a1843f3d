/*
 * Plays one audio source with an Android MediaPlayer and reports each outcome to native code
 * through mediaPlayerCallBack, passing back the ptr given at construction. start tears down any
 * earlier player, builds a new one and prepares it asynchronously, so playback begins in the
 * prepared listener. Errors, completion and stop each send their own code and type pair. The
 * isStop flag makes stop act once per start, and start clears it only after its own teardown call.
 */
package com.netease.unitywrapper.player;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class MediaPlayerWrapper {
    private static final String TAG = "nim_audio";
    private String path;
    private MediaPlayer mPlayer;
    private int type;
    private long ptr;
    private boolean isStop;

    public MediaPlayerWrapper(int type, long ptr, String path) {
        this.type = type;
        this.ptr = ptr;
        this.path = path;
        Log.d(TAG, "MediaPlayerWrapper create success:type->" + type + " ptr->" + ptr + " path->"+ path);
    }

    public void start() {
        Log.d(TAG, "MediaPlayerWrapper start() called");
        // Releases a player left from an earlier start without sending the stop callback. isStop
        // is reset only after this call, so a later stop is not skipped.
        stop(true);
        isStop = false;
        Log.d(TAG, "reset stop to false");
        mPlayer = new MediaPlayer();
        mPlayer.setLooping(false);

        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Releases the failed player first, which sends the stop callback (200, 2) before
                // the error report (101, 1).
                stop(false);
                mediaPlayerCallBack(ptr, 101, 1, "");
                return true;
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayerCallBack(ptr, 200, 3,"");
            }
        });

        try {
            if (path != null) {
                Log.d(TAG, "MediaPlayerWrapper path != null,path->" + path);
                mPlayer.setDataSource(path);
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mPlayer.start();
                        mediaPlayerCallBack(ptr, 200, 0, "MediaPlayerWrapper start success");
                    }
                });
                // Playback starts in onPrepared, not here, so start returns before any audio
                // plays.
                mPlayer.prepareAsync();
            } else {
                Log.d(TAG, "MediaPlayerWrapper path is null");
                mediaPlayerCallBack(ptr, 101, 0, "path is null");
            }
        } catch (IOException e) {
            mediaPlayerCallBack(ptr, 105, 0, "MediaPlayerWrapper can not handle the path");
            Log.d(TAG, "MediaPlayerWrapper can not handle the path:" + e);
            stop(false);
        }
    }

    public void stop(boolean isDestroy) {
        Log.d(TAG, "MediaPlayerWrapper stop() called,isDestroy->" + String.valueOf(isDestroy) + "mPlayer != null->" + String.valueOf(mPlayer != null));
        // Prevents a double release, for example when the error listener has already stopped the
        // player and the caller then calls stop as well.
        if (isStop) {
            Log.d(TAG, "MediaPlayerWrapper stop() already called");
            return;
        }
        isStop = true;
        if (mPlayer != null) {
            mPlayer.stop();
            if (mPlayer != null) {
                mPlayer.release();
            }
            mPlayer = null;
            if (!isDestroy) {
                mediaPlayerCallBack(ptr, 200, 2, "MediaPlayerWrapper stop finish");
            }
        }
    }

    public int getCurrentPosition(){
        Log.d(TAG, "MediaPlayerWrapper getCurrentPosition() called");
        if (mPlayer != null){
            return mPlayer.getCurrentPosition();
        }else {
            return 0;
        }
    }

    /**
     * Returns -1 when no player exists, whereas getCurrentPosition returns 0 in the same case.
     */
    public int getTime() {
        if (mPlayer != null){
            return mPlayer.getDuration();
        }else {
            return -1;
        }
    }

    public native void mediaPlayerCallBack(long ptr, int code, int type, String message);
}
