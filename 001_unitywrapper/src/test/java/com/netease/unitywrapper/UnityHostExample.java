package com.netease.unitywrapper;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.netease.unitywrapper.player.MediaPlayerWrapper;
import com.netease.unitywrapper.recorder.AudioRecorderWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Does the host's part, which a Unity game's native plug-in does on a device: it constructs the
 * wrappers, calls them and implements their native callbacks. The microphone, the media engine and
 * the native callback side are stand-ins. Run as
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
        Wav wav = Wav.read(in);
        CountDownLatch served = microphone(wav.data, wav.byteRate);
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
        mediaEngine(path);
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

    /**
     * Microphone stand-in: serves pcm at byteRate, as a microphone delivers it, then nothing; the
     * latch is counted down on the first read that finds all of pcm served.
     */
    static CountDownLatch microphone(byte[] pcm, int byteRate) {
        CountDownLatch served = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int at;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                int n = Math.min(size, pcm.length - at);
                System.arraycopy(pcm, at, buffer, offset, n);
                at += n;
                if (n == 0) {
                    served.countDown();
                }
                try {
                    Thread.sleep(size * 1000L / byteRate);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return n;
            }
        });
        return served;
    }

    /**
     * Media engine stand-in: a WAV plays for the duration its header gives, a missing file can't be
     * set as the data source, and any other file makes the player report an error.
     */
    static void mediaEngine(String path) throws IOException {
        DataSource source = DataSource.toDataSource(path);
        File file = new File(path);
        if (!file.exists()) {
            ShadowMediaPlayer.addException(source, new FileNotFoundException(path));
            return;
        }
        Wav wav = Wav.read(file);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(wav == null ? 0 : (int) (wav.data.length * 1000L / wav.byteRate), 0);
        if (wav == null) {
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        }
        ShadowMediaPlayer.addMediaInfo(source, info);
    }

    /** A PCM WAV file's header fields and sample data. */
    static class Wav {
        int channels;
        int sampleRate;
        int byteRate;
        byte[] data;

        /** Returns null when the file isn't a WAV. */
        static Wav read(File file) throws IOException {
            byte[] bytes = Files.readAllBytes(file.toPath());
            ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            if (bytes.length < 12 || !chunk(bytes, 0).equals("RIFF") || !chunk(bytes, 8).equals("WAVE")) {
                return null;
            }
            Wav wav = new Wav();
            for (int at = 12; at + 8 <= bytes.length; at += 8 + header.getInt(at + 4) + (header.getInt(at + 4) & 1)) {
                if (chunk(bytes, at).equals("fmt ")) {
                    wav.channels = header.getShort(at + 10);
                    wav.sampleRate = header.getInt(at + 12);
                    wav.byteRate = header.getInt(at + 16);
                } else if (chunk(bytes, at).equals("data")) {
                    wav.data = Arrays.copyOfRange(bytes, at + 8, Math.min(bytes.length, at + 8 + header.getInt(at + 4)));
                }
            }
            return wav.data == null || wav.byteRate <= 0 ? null : wav;
        }

        private static String chunk(byte[] bytes, int at) {
            return new String(bytes, at, 4, StandardCharsets.US_ASCII);
        }
    }
}
