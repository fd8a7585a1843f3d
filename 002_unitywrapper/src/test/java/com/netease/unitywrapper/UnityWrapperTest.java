/*
 * Exercises the recorder and player wrappers through UnityHostExample's Recorder and Player, which
 * log each callback as an "errorCode/state" string for the assertions. Recorded audio arrives in
 * 102 callbacks, and a reader that has finished reports 200/1. DeviceStandIn supplies the
 * microphone reads and, for each path, what Robolectric's MediaPlayer shadow does. wav() builds
 * the inputs, whose lengths set the expected timings.
 */
package com.netease.unitywrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;

import com.netease.unitywrapper.UnityHostExample.Player;
import com.netease.unitywrapper.UnityHostExample.Recorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UnityWrapperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordsTheMicrophoneAndEndsTheReaderOnce() throws Exception {
        // 26460 bytes of 44.1 kHz mono 16-bit audio last 300 ms at 88200 bytes a second.
        byte[] pcm = noise(26460);
        File out = folder.newFile();
        Recorder recorder = UnityHostExample.record(wav(44100, pcm), out);
        assertArrayEquals(pcm, Files.readAllBytes(out.toPath()));
        List<String> calls = recorder.calls;
        assertEquals("200/0", calls.get(0));
        // Ten data callbacks means 2646 bytes, or 30 ms of audio, in each.
        assertEquals(Collections.nCopies(10, "102/0"), calls.subList(1, 11));
        // The test doesn't depend on the order of the reader's 200/1 and the 200/2, so it sorts
        // the remaining callbacks before comparing.
        assertEquals(Arrays.asList("200/1", "200/2"), calls.subList(11, calls.size()).stream().sorted().toList());
        assertTrue(recorder.isRecording());
    }

    @Test
    public void opensTheChannelCountAskedForAndRefusesAStartOnAnInitErrorOrWhileRecording() throws Exception {
        // Five channels makes startRecord return false.
        assertFalse(new Recorder(5, 44100, 1, 10).startRecord());
        AtomicInteger channels = new AtomicInteger();
        CountDownLatch read = new CountDownLatch(1);
        // Called on every read; the first call records the channel count the AudioRecord was
        // opened with and releases read.
        DeviceStandIn.Microphone.source = record -> {
            channels.set(record.getChannelCount());
            read.countDown();
            return new ShadowAudioRecord.AudioRecordSource() {};
        };
        Recorder recorder = new Recorder(2, 44100, 1, 10);
        assertTrue(recorder.startRecord());
        // A start while a recording runs is refused.
        assertFalse(recorder.startRecord());
        // Waiting for the first read makes the stop happen while the reader is running.
        read.await();
        recorder.stopRecord();
        assertEquals(2, channels.get());
    }

    @Test
    public void freezesTheRecordTimeAtAStopAndEndsTheReaderBeforeARestart() throws Exception {
        // A single source object serves every recording below, so its read position carries over
        // from one recording to the next.
        DeviceStandIn.microphone(noise(26460), 88200);
        Recorder recorder = new Recorder(1, 44100, 1, 10);
        recorder.startRecord();
        Thread.sleep(50);
        int time = recorder.getRecordTime();
        // While recording, the time grows with wall time, so it is at least the 50 ms slept.
        assertTrue(time >= 50);
        recorder.stopRecord();
        time = recorder.getRecordTime();
        Thread.sleep(50);
        // After stopRecord the time stays fixed.
        assertEquals(time, recorder.getRecordTime());
        // Restarted at once after a stop, the earlier reader ends and leaves the new recorder to its own.
        assertTrue(recorder.startRecord());
        Thread.sleep(50);
        recorder.stopRecord();
        assertTrue(recorder.startRecord());
        Thread.sleep(100);
        // Exactly two 200/1 callbacks: the readers of both stopped recordings ended, and the
        // reader of the recording that is still running has not.
        assertEquals(2, Collections.frequency(recorder.calls, "200/1"));
        recorder.stopRecord();
    }

    @Test
    public void playsAWavForTheDurationInItsHeader() throws Exception {
        long begin = SystemClock.uptimeMillis();
        // 8000 bytes at 16000 bytes a second give a 500 ms duration. play() idles the main looper
        // 250 ms per step, which moves SystemClock, so the loop takes two steps.
        Player player = UnityHostExample.play(wav(8000, new byte[8000]).getPath());
        assertEquals(500, SystemClock.uptimeMillis() - begin);
        // play() ends with stop() and then destroy(), and the list must hold exactly these three
        // callbacks.
        assertEquals(Arrays.asList("200/0", "101/2", "200/2"), player.calls);
    }

    @Test
    public void reportsANullPathAndAPlayerErrorAndReleasesAnUnusablePath() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer the shadow creates, in order, so the player made for the null
        // path can be checked after the second start.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(mediaPlayer));
        Player player = new Player(1, 2, null, 20);
        player.start();
        // A null path fails at start, with 101/0 as the only callback.
        assertEquals(Arrays.asList("101/0"), player.calls);
        // A second start releases the first player.
        player.start();
        // The second start must release the first MediaPlayer, leaving its shadow in the END
        // state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        String missing = new File(folder.getRoot(), "missing.wav").getPath();
        // Registers a FileNotFoundException for the missing path; the test expects start to send
        // no callback and getTime to report -1.
        DeviceStandIn.mediaEngine(missing);
        player = new Player(1, 2, missing, 20);
        player.start();
        assertEquals(Collections.emptyList(), player.calls);
        assertEquals(-1, player.getTime());
        // An empty file fails Wav.read's 12-byte check, so the engine schedules an error 1 ms in;
        // the test expects it as 103/0 after the start's 200/0.
        assertEquals(Arrays.asList("200/0", "103/0"), UnityHostExample.play(folder.newFile().getPath()).calls);
    }

    private static byte[] noise(int length) {
        byte[] bytes = new byte[length];
        // The fixed seed makes the noise repeatable: equal lengths give equal bytes.
        new Random(1).nextBytes(bytes);
        return bytes;
    }

    /** Writes a mono 16-bit PCM WAV holding pcm. */
    private File wav(int sampleRate, byte[] pcm) throws IOException {
        // 44 header bytes; the RIFF size is 36 + pcm.length, all that follows its first 8 bytes.
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length);
        // A 16-byte fmt chunk with format 1 (PCM) and one channel.
        wav.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        // One 16-bit channel gives a byte rate of sampleRate × 2 (44100 Hz gives 88200) and a
        // block align of 2.
        wav.putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        File file = folder.newFile();
        Files.write(file.toPath(), wav.array());
        return file;
    }
}
