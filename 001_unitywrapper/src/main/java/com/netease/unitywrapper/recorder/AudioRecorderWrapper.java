/*
 * Captures 16-bit PCM audio with AudioRecord and streams it to native code through
 * audioRecordCallBack in chunks of about 30 ms, tagged with the ptr given at construction.
 * startRecord builds the recorder in init, starts it and launches a high-priority reader thread.
 * stopRecord sets the stop flag, waits on a latch until the reader loop has ended, and then stops
 * and releases the recorder. mState, an atomic state value, allows startRecord only from the
 * uninitialized state, and both public entry points are synchronized on the instance. Status
 * callbacks use code 200 for success and 100, 101 or 104 for failures, with type 0 for start, 2
 * for stop and 3 for data.
 */
package com.netease.unitywrapper.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioRecorderWrapper {
    private static final String TAG = "nim_audio";
    private Thread mReadThread;
    private AudioRecord audioRecorder;
    private int channal;
    private int samplerate;
    private byte mSamples;
    private int mAudioFormat;
    private int mAudioSource;
    private long ptr;
    private long recordTime = 0;

    private CountDownLatch barrier;
    private int duration;

    private byte mReadBuffer[];
    private int mFramePeriod;
    private static final int TIMER_INTERVAL = 30;
    /**
     * Moves from UNINITIALIZED to INITIALIZED in init, to RECORDING in startRecord and to STOPPING
     * in stopRecord, and returns to UNINITIALIZED through release or stopRecord.
     */
    private AtomicInteger mState = new AtomicInteger(State.STATE_UNINITIALIZED);
    private AtomicBoolean mIsStopping = new AtomicBoolean(false);
    /**
     * Set by the reader thread once it runs. stopRecord waits on the latch only when this is true,
     * because otherwise no reader exists to count it down.
     */
    private AtomicBoolean mIsReadData = new AtomicBoolean(false);

    private final class State {
        static final int STATE_UNINITIALIZED = 1;
        static final int STATE_INITIALIZED = 2;
        static final int STATE_RECORDING = 3;
        static final int STATE_STOPPING = 4;
    }

    public AudioRecorderWrapper(int channal, int samplerate, long ptr) {
        this.channal = channal;
        this.samplerate = samplerate;
        this.ptr = ptr;
        this.mSamples = 16;
        this.mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
        this.mAudioSource = MediaRecorder.AudioSource.DEFAULT;
        Log.d(TAG, "AudioRecorderWrapper create success:channal->" + channal + " samplerate->" + samplerate + " cb->" + ptr);
    }

    public synchronized boolean startRecord() {
        Log.d(TAG, "startRecording() called");
        if (mState.get() != State.STATE_UNINITIALIZED) {
            audioRecordCallBack(ptr, 101, 0, null, 0, "startRecording() called on error state.");
            Log.e(TAG, "startRecording() called on error state.");
            return false;
        }
        if (!init()) {
            return false;
        }
        try {
            audioRecorder.startRecording();
        } catch (IllegalStateException e) {
            audioRecordCallBack(ptr, 104, 0, null, 0, "startRecording error:" + e);
            Log.e(TAG, "startRecording error:" + e);
            return false;
        }
        // A recorder can fail to enter the recording state without throwing; it is then released
        // and the state returns to uninitialized.
        if (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            release();
            audioRecordCallBack(ptr, 100, 0, null, 0, "startRecording() called failed");
            Log.e(TAG, "startRecording() called failed");
            return false;
        } else {
            Log.d(TAG, "startRecording() Ok");
            audioRecordCallBack(ptr, 200, 0, null, 0, "startRecording() Ok");
        }

        barrier = new CountDownLatch(1);
        // The reader keeps this start's stop flag and latch, because the next start replaces both.
        final AtomicBoolean isStopping = mIsStopping;
        final CountDownLatch latch = barrier;
        mReadThread = new Thread(new Runnable() {
            private boolean isReadThreadInit = false;

            @Override
            public void run() {
                Log.d(TAG, "audio record read thread start");
                if (!isReadThreadInit) {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                }
                mIsReadData.set(true);
                // The latch is counted down only after the loop has ended on the stop flag.
                // stopRecord therefore resumes only after the last data callback using
                // mReadBuffer has returned.
                while (!isStopping.get() && audioRecorder != null) {
                    int rlen = audioRecorder.read(mReadBuffer, 0, mReadBuffer.length);
                    if (rlen > 0) {
                        audioRecordCallBack(ptr, 200, 3, mReadBuffer, rlen, "audio record data callback");
                    }
                }

                // releases stopRecord(), which waits for the reader to see the stop flag
                latch.countDown();
                Log.d(TAG, "barrier.countDown()");
            }
        });
        // Set only after the recorder is confirmed to be recording, so a failed start leaves the
        // elapsed time unchanged.
        recordTime = System.currentTimeMillis();
        mReadThread.start();
        mState.set(State.STATE_RECORDING);
        return true;
    }


    private boolean init() {
        // At 16000 Hz, mFramePeriod is 16000 * 30 / 1000 = 480 samples per chunk.
        mFramePeriod = samplerate * TIMER_INTERVAL / 1000;
        // channal is a channel count, while AudioRecord takes a channel mask.
        int channelConfig = channal == 1 ? AudioFormat.CHANNEL_IN_MONO : channal == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_INVALID;
        int minBufferSize = AudioRecord.getMinBufferSize(samplerate, channelConfig, mAudioFormat);
        try {
            audioRecorder = new AudioRecord(mAudioSource, samplerate, channelConfig, mAudioFormat, minBufferSize);
        } catch (IllegalArgumentException e) {
            audioRecordCallBack(ptr, 104, 0, null, 0, "init audio record error:" + e);
            Log.e(TAG, "init audio record error:" + e);
            return false;
        }

        if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecordCallBack(ptr, 104, 0, null, 0, "init audio record state error");
            Log.e(TAG, "init audio record state error");
            releaseAudioRecord();
            return false;
        }

        // Bytes per chunk: 480 samples * 16 bits / 8 * 1 channel = 960 bytes for mono at 16000 Hz,
        // and twice that for stereo.
        int recordSegmentSize = mFramePeriod * mSamples / 8 * channal;
        mReadBuffer = new byte[recordSegmentSize];

        mState.set(State.STATE_INITIALIZED);
        // Each start gets a new flag, so the reader of the previous recording keeps seeing its own
        // flag as true.
        mIsStopping = new AtomicBoolean(false);
        return true;
    }

    private void release() {
        releaseAudioRecord();
        mState.set(State.STATE_UNINITIALIZED);
    }

    private void releaseAudioRecord() {
        Log.d(TAG, "releaseAudioRecord() called");
        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
    }

    public synchronized void stopRecord(boolean isDestroy) {
        Log.d(TAG, "stopRecording() called");
        // Set before waiting. The wait happens only once a reader has begun; each reader counts
        // its own latch down when its loop ends.
        mIsStopping.set(true);
        try {
            if (audioRecorder != null && barrier != null && mIsReadData.get()) {
                barrier.await();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Measured after the reader has exited, so the duration includes the wait for the last
        // read to return.
        duration = (int) (System.currentTimeMillis() - recordTime);

        // Calling stopRecord while the state is STOPPING throws, after the wait and the duration
        // update above have already run.
        if (mState.get() == State.STATE_STOPPING) {
            throw new IllegalStateException("stopRecording() called on illegal state");
        }
        int oldState = mState.getAndSet(State.STATE_STOPPING);
        if (oldState == State.STATE_RECORDING || oldState == State.STATE_INITIALIZED) {
            // stop releases the recorder and, unless isDestroy is set, sends (200, 2). A failure
            // inside AudioRecord.stop is reported as (100, 2), but the release still follows.
            stop(isDestroy);
        } else {
            mState.set(State.STATE_UNINITIALIZED);
        }
    }

    private void stop(boolean isDestroy) {
        Log.d(TAG, "stop(boolean isDestroy) called, isDestroy->" + isDestroy + " audioRecorder != null->" + String.valueOf(audioRecorder != null));
        if (audioRecorder != null) {
            try {
                audioRecorder.stop();
            } catch (Exception e) {
                audioRecordCallBack(ptr, 100, 2, null, 0, "stop method catch a exception:" + e);
                e.printStackTrace();
            }
            release();
            if (!isDestroy) {
                audioRecordCallBack(ptr, 200, 2, null, 0, "audioRecordCallBack called");
            }
        }
    }

    public boolean isRecording() {
        // True from the first successful start onward. recordTime is never cleared, so this stays
        // true after stopping.
        return recordTime > 0;
    }

    public int getRecordTime() {
        if (isRecording()) {
            // The elapsed time is recomputed only while recording; otherwise the value frozen by
            // stopRecord is returned.
            if (mState.get() == State.STATE_RECORDING) {
                duration = (int) (System.currentTimeMillis() - recordTime);
            }
            return duration;
        }
        return 0;
    }

    public native void audioRecordCallBack(long ptr, int code, int type, byte[] buffer, int rlen, String message);
}
