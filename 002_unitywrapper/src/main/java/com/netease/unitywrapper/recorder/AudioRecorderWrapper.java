/*
 * Captures 16-bit PCM with AudioRecord and streams it to native code through a callback on a
 * dedicated reader thread. mState moves from 1 (idle) to 2 after a successful init, to 3 once the
 * reader starts, to 5 while stopping, and back to 1 on release. Events carry code 200 with state 0
 * at start, 1 when the reader exits and 2 after a stop, 102 for each audio chunk, and 100 when
 * AudioRecord.stop throws.
 */
package com.netease.unitywrapper.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioRecorderWrapper {
    private static final int TIMER_INTERVAL = 30;
    private static final String TAG = "AudioRecordManager";

    private AudioRecord audioRecorder;
    private int mAudioSource;
    private int mSampleRates;
    private int mFramePeriod;
    private int mAudioFormat;
    private int samplerate;
    private int channal;
    private long cb;
    private long recordTime = 0;
    private byte mSamples;
    private byte[] mReadBuffer;
    private long userData;
    private int duration;
    private Thread mReadThread = null;
    private AtomicInteger mState = new AtomicInteger(1);
    private AtomicBoolean mIsStopping = new AtomicBoolean(false);

    public AudioRecorderWrapper(int channal, int samplerate, long recordHandle, long userData) {
        this.samplerate = samplerate;
        this.channal = channal;
        this.cb = recordHandle;
        this.userData = userData;
        mSampleRates = 44100;
        mSamples = 16;
        mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
        mAudioSource = MediaRecorder.AudioSource.DEFAULT;
    }

    private void init() {
        // At the fixed 44100 Hz rate this is 44100 * 30 / 1000 = 1323 frames per read.
        mFramePeriod = mSampleRates * TIMER_INTERVAL / 1000;

        // channal is a channel count, while AudioRecord takes a channel mask.
        final int channelConfig = channal == 1 ? AudioFormat.CHANNEL_IN_MONO : channal == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_INVALID;
        final int bufferSize = AudioRecord.getMinBufferSize(mSampleRates, channelConfig, mAudioFormat);
        try {
            audioRecorder = new AudioRecord(
                    mAudioSource, mSampleRates, channelConfig,
                    mAudioFormat, bufferSize);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "init system audio record error:" + e);
            // Any failure here leaves mState at 1, which startRecord treats as a failed init and
            // answers with release and false.
            return;
        }
        if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "init system audio record state error");
            return;
        }
        // Bytes per read are 1323 frames * 16 bits / 8 * channal, so 2646 for mono and 5292 for
        // stereo; mSamples serves as the bit depth here.
        mReadBuffer = new byte[mFramePeriod * mSamples / 8 * channal];
        mState.set(2);
        // A new flag rather than a reset, so a reader from an earlier start still sees its own
        // flag as set.
        mIsStopping = new AtomicBoolean(false);
    }

    public boolean startRecord() {
        Log.d(TAG, "startRecording() called");
        // Only idle (1) may start; a call while recording or stopping returns false without
        // touching the recorder.
        if (mState.get() != 1) {
            Log.e(TAG, "startRecording() called on error state.");
            return false;
        }

        init();
        if (mState.get() != 2) {
            release();
            Log.e(TAG, "startRecording() called failed");
            return false;
        }

        audioRecorder.startRecording();
        if (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            release();
            Log.e(TAG, "startRecording() called failed");
            return false;
        }

        Log.d(TAG, "startRecording() Ok");
        audioRecordCallBack(cb, 200, 0, null, 0, "", userData);
        // The reader keeps this start's stop flag, because the next init replaces the field.
        final AtomicBoolean isStopping = mIsStopping;
        mReadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Keep reading PCM frames until a stop is requested
                while (!isStopping.get()) {
                    // Copied to a local so the null check and the read use the same reference
                    // while release may clear the field.
                    AudioRecord recorder = audioRecorder;
                    if (recorder == null) {
                        break;
                    }
                    int n = recorder.read(mReadBuffer, 0, mReadBuffer.length);
                    if (n > 0) {
                        // The same mReadBuffer array is passed for every chunk and is overwritten
                        // by the next read; n is the byte count filled.
                        audioRecordCallBack(cb, 102, 0, mReadBuffer, n, "", userData);
                    }
                }
                audioRecordCallBack(cb, 200, 1, null, 0, "", userData);
            }
        });
        recordTime = System.currentTimeMillis();
        mReadThread.start();
        mState.set(3);
        return true;
    }

    private void release() {
        releaseAudioRecord();
        mState.set(1);
    }

    private void releaseAudioRecord() {
        Log.d(TAG, "releaseAudioRecord() called");
        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
    }

    public void stopRecord() {
        Log.d(TAG, "stopRecording() called");
        // Set first so the reader loop ends even if the state check below throws.
        mIsStopping.set(true);
        duration = (int) (System.currentTimeMillis() - recordTime);
        if (mState.get() == 5) {
            throw new IllegalStateException("stopRecording() called on illegal state");
        }
        // getAndSet makes the change atomic, so of two racing stop calls only one sees the earlier
        // state.
        int beforeState = mState.getAndSet(5);
        if (beforeState == 2 || beforeState == 3) {
            stop();
            release();
        } else {
            // From idle there is no recorder to stop, so the state just returns to 1 and no
            // callback is sent.
            mState.set(1);
        }
    }

    private void stop() {
        if (audioRecorder != null) {
            try {
                audioRecorder.stop();
            } catch (Exception e) {
                // A stop failure is reported with code 100, but release and the state 2 callback
                // still follow.
                audioRecordCallBack(cb, 100, 2, null, 0, "", userData);
                e.printStackTrace();
            }
        }
        release();
        audioRecordCallBack(cb, 200, 2, null, 0, "", userData);
    }

    public boolean isRecording() {
        // recordTime is set by startRecord and not cleared, so this stays true after a stop.
        return recordTime > 0;
    }

    public int getRecordTime() {
        if (isRecording()) {
            // The duration is live only while recording; after stopRecord it stays at the value
            // fixed there.
            if (mState.get() ==3) {
                duration = (int) (System.currentTimeMillis() - recordTime);
            }
            return duration;
        } else {
            return 0;
        }
    }
    // Implemented natively; reports recorder events and audio data back to the caller.
    public native void audioRecordCallBack(long cb, int errorCode, int state, byte[] data, int len, String log, long userData);
}
