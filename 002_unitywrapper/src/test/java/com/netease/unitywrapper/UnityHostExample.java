package com.netease.unitywrapper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.unitywrapper.player.MediaPlayerWrapper;
import com.netease.unitywrapper.recorder.AudioRecorderWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Does the host's part, which a Unity game's native plug-in does on a device: it constructs the
 * wrappers, calls them and implements their native callbacks. The microphone, the media engine and
 * the native callback side are stand-ins; the first two are in DeviceStandIn. Run as
 * mvn -q -pl 002_unitywrapper test -Dtest=UnityHostExample -Drecord=IN.wav -Dout=OUT.pcm -Dplay=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        if (System.getProperty("record") != null) {
            record(new File(System.getProperty("record")), new File(System.getProperty("out")));
        }
        if (System.getProperty("play") != null) {
            play(System.getProperty("play"));
        }
    }

    static Recorder record(File in, File out) throws Exception {
        DeviceStandIn.Wav wav = DeviceStandIn.Wav.read(in);
        CountDownLatch served = DeviceStandIn.microphone(wav.data, wav.byteRate);
        Recorder recorder = new Recorder(wav.channels, wav.sampleRate, 1, 10);
        if (recorder.startRecord()) {
            served.await();
            recorder.stopRecord();
            recorder.readerEnded.await();
        } else {
            System.out.println("startRecord() returned false");
        }
        Files.write(out.toPath(), recorder.pcm.toByteArray());
        System.out.println("getRecordTime() " + recorder.getRecordTime() + ", isRecording() " + recorder.isRecording());
        return recorder;
    }

    static Player play(String path) throws IOException {
        DeviceStandIn.mediaEngine(path);
        Player player = new Player(1, 2, path, 20);
        player.start();
        while (player.calls.stream().allMatch("200/0"::equals) && player.getTime() != -1) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            System.out.println("getCurrentPosition() " + player.getCurrentPosition() + ", getTime() " + player.getTime());
        }
        player.stop();
        player.destroy();
        return player;
    }

    /** The game's native side of the recorder: prints each callback and keeps the data it is handed. */
    static class Recorder extends AudioRecorderWrapper {
        final List<String> calls = new CopyOnWriteArrayList<>();
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        final CountDownLatch readerEnded = new CountDownLatch(1);

        Recorder(int channal, int samplerate, long recordHandle, long userData) {
            super(channal, samplerate, recordHandle, userData);
        }

        @Override
        public void audioRecordCallBack(long cb, int errorCode, int state, byte[] data, int len, String log, long userData) {
            System.out.println("audioRecordCallBack(" + cb + ", " + errorCode + ", " + state + ", " + len + ", " + userData + ")");
            calls.add(errorCode + "/" + state);
            if (errorCode == 102) {
                pcm.write(data, 0, len);
            } else if (errorCode == 200 && state == 1) {
                readerEnded.countDown();
            }
        }
    }

    /** The game's native side of the player: prints each callback. */
    static class Player extends MediaPlayerWrapper {
        final List<String> calls = new CopyOnWriteArrayList<>();

        Player(int t, long playHandle, String path, long userData) {
            super(t, playHandle, path, userData);
        }

        @Override
        public void mediaPlayerCallBack(long cb, int errorCode, int state, String log, long userData) {
            System.out.println("mediaPlayerCallBack(" + cb + ", " + errorCode + ", " + state + ", " + log + ", " + userData + ")");
            calls.add(errorCode + "/" + state);
        }
    }
}
