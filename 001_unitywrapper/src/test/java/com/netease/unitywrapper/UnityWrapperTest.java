/*
 * Exercises the recorder and player wrappers through UnityHostExample's Recorder and Player, which
 * log each native callback as a "code/type" string, so most assertions compare those lists.
 * DeviceStandIn feeds the recorder, through microphone() or a replaced Microphone.source, and
 * mediaEngine() sets how Robolectric's MediaPlayer shadow treats each path. Inputs come from
 * wav(), so their byte lengths fix the expected timings.
 */
package com.netease.unitywrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.netease.unitywrapper.UnityHostExample.Player;
import com.netease.unitywrapper.UnityHostExample.Recorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    /**
     * 9600 bytes of 16 kHz mono 16-bit audio last 300 ms at 32000 bytes a second; the timeout ends
     * the test if the latch in record() or a stop never returns.
     */
    @Test(timeout = 10000)
    public void recordsTheMicrophoneThirtyMillisecondsACallback() throws Exception {
        byte[] pcm = noise(9600);
        File out = folder.newFile();
        Recorder recorder = UnityHostExample.record(wav(16000, pcm), out);
        assertArrayEquals(pcm, Files.readAllBytes(out.toPath()));
        List<String> calls = recorder.calls;
        assertEquals("200/0", calls.get(0));
        // Ten data callbacks between the start and end callbacks means 960 bytes, or 30 ms of
        // audio, in each.
        assertEquals(Collections.nCopies(10, "200/3"), calls.subList(1, calls.size() - 1));
        assertEquals("200/2", calls.get(calls.size() - 1));
        assertTrue(recorder.isRecording());
        // Each microphone read sleeps in proportion to its size, so the 300 ms of audio served set
        // a lower bound on the recorded time.
        assertTrue(recorder.getRecordTime() >= 300);
        // Later recordings stopped at once, often before their readers run, still stop.
        for (int i = 0; i < 5; i++) {
            assertTrue(recorder.startRecord());
            long begin = System.currentTimeMillis();
            recorder.stopRecord(false);
            // Only elapsed wall time shows that the stop returned; no callback is checked here.
            assertTrue(System.currentTimeMillis() - begin < 1000);
        }
    }

    @Test
    public void opensTheChannelCountAskedForAndReportsAnInitError() throws Exception {
        Recorder recorder = new Recorder(5, 16000, 1);
        // Five channels makes startRecord fail, with 104/0 as its only callback.
        assertFalse(recorder.startRecord());
        assertEquals(Arrays.asList("104/0"), recorder.calls);
        AtomicInteger channels = new AtomicInteger();
        CountDownLatch read = new CountDownLatch(1);
        // Called on every read; the first call releases read, so the stop below only happens once
        // the reader is running.
        DeviceStandIn.Microphone.source = record -> {
            channels.set(record.getChannelCount());
            read.countDown();
            return new ShadowAudioRecord.AudioRecordSource() {};
        };
        recorder = new Recorder(2, 16000, 1);
        assertTrue(recorder.startRecord());
        read.await();
        recorder.stopRecord(true);
        assertEquals(2, channels.get());
    }

    @Test
    public void refusesASecondStartAndStopsWithoutCallbackOnDestroy() throws Exception {
        // Gives the first start audio to read; 32000 bytes a second matches 16 kHz mono 16-bit.
        DeviceStandIn.microphone(noise(9600), 32000);
        Recorder recorder = new Recorder(1, 16000, 1);
        assertTrue(recorder.startRecord());
        assertFalse(recorder.startRecord());
        recorder.stopRecord(true);
        // The time is read twice, 50 ms apart, to show that stopRecord(true) froze it.
        int time = recorder.getRecordTime();
        Thread.sleep(50);
        assertEquals(time, recorder.getRecordTime());
        // The 200/2 end callback that stopRecord(false) sent in the first test must be absent
        // after stopRecord(true).
        assertTrue(recorder.calls.contains("101/0"));
        assertFalse(recorder.calls.contains("200/2"));
    }

    @Test
    public void playsAWavForTheDurationInItsHeaderAndStopsOnce() throws Exception {
        long begin = SystemClock.uptimeMillis();
        // 8000 bytes at 16000 bytes a second gives mediaEngine a 500 ms duration. play() idles the
        // main looper 250 ms per step, and that moves SystemClock under Robolectric, so the loop
        // ends after exactly two steps.
        Player player = UnityHostExample.play(wav(8000, new byte[8000]).getPath());
        assertEquals(500, SystemClock.uptimeMillis() - begin);
        // This second stop, after the one inside play(), must add no callback.
        player.stop(false);
        assertEquals(Arrays.asList("200/0", "200/3", "200/2"), player.calls);
    }

    @Test
    public void reportsANullPathAnUnusablePathAndAPlayerError() throws Exception {
        // A null path fails at start, with 101/0 as the only callback.
        Player player = new Player(1, 2, null);
        player.start();
        assertEquals(Arrays.asList("101/0"), player.calls);
        String missing = new File(folder.getRoot(), "missing.wav").getPath();
        // mediaEngine registers a FileNotFoundException for the missing file, and the test expects
        // it as 105/0, followed by 200/2 from play()'s stop.
        assertEquals(Arrays.asList("105/0", "200/2"), UnityHostExample.play(missing).calls);
        String notWav = folder.newFile().getPath();
        // An empty file is shorter than the 12 bytes Wav.read needs, so read returns null and the
        // engine schedules an error 1 ms in; 101/1 is expected after the stop's 200/2.
        assertEquals(Arrays.asList("200/0", "200/2", "101/1"), UnityHostExample.play(notWav).calls);
    }

    private static byte[] noise(int length) {
        byte[] bytes = new byte[length];
        // The fixed seed makes the noise repeatable: equal lengths give equal bytes.
        new Random(1).nextBytes(bytes);
        return bytes;
    }

    /** Writes a mono 16-bit PCM WAV holding pcm. */
    private File wav(int sampleRate, byte[] pcm) throws IOException {
        // The header is 44 bytes; the RIFF size counts everything after its first 8 bytes, so it
        // is 36 + pcm.length.
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length);
        // A 16-byte fmt chunk, format 1 (PCM), one channel.
        wav.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        // One 16-bit channel gives a byte rate of sampleRate × 2 (16000 Hz gives 32000) and a
        // block align of 2.
        wav.putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        File file = folder.newFile();
        Files.write(file.toPath(), wav.array());
        return file;
    }
}
