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
 * mvn -q -pl 001_unitywrapper test -Dtest=UnityHostExample -Drecord=IN.wav -Dout=OUT.pcm -Dplay=FILE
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
        Recorder recorder = new Recorder(wav.channels, wav.sampleRate, 1);
        if (recorder.startRecord()) {
            served.await();
            recorder.stopRecord(false);
        } else {
            System.out.println("startRecord() returned false");
        }
        Files.write(out.toPath(), recorder.pcm.toByteArray());
        System.out.println("getRecordTime() " + recorder.getRecordTime() + ", isRecording() " + recorder.isRecording());
        return recorder;
    }

    static Player play(String path) throws IOException {
        DeviceStandIn.mediaEngine(path);
        Player player = new Player(1, 2, path);
        player.start();
        while (player.calls.stream().allMatch("200/0"::equals) && player.getTime() != -1) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            System.out.println("getCurrentPosition() " + player.getCurrentPosition() + ", getTime() " + player.getTime());
        }
        player.stop(false);
        return player;
    }

    /** The game's native side of the recorder: prints each callback and keeps the data it is handed. */
    static class Recorder extends AudioRecorderWrapper {
        final List<String> calls = new CopyOnWriteArrayList<>();
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

        Recorder(int channal, int samplerate, long ptr) {
            super(channal, samplerate, ptr);
        }

        @Override
        public void audioRecordCallBack(long ptr, int code, int type, byte[] buffer, int rlen, String message) {
            System.out.println("audioRecordCallBack(" + ptr + ", " + code + ", " + type + ", " + rlen + ", " + message + ")");
            calls.add(code + "/" + type);
            if (code == 200 && type == 3) {
                pcm.write(buffer, 0, rlen);
            }
        }
    }

    /** The game's native side of the player: prints each callback. */
    static class Player extends MediaPlayerWrapper {
        final List<String> calls = new CopyOnWriteArrayList<>();

        Player(int type, long ptr, String path) {
            super(type, ptr, path);
        }

        @Override
        public void mediaPlayerCallBack(long ptr, int code, int type, String message) {
            System.out.println("mediaPlayerCallBack(" + ptr + ", " + code + ", " + type + ", " + message + ")");
            calls.add(code + "/" + type);
        }
    }
}
