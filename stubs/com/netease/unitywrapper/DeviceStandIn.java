package com.netease.unitywrapper;

import android.media.AudioRecord;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-ins for the device, which both parts' host examples and tests use under Robolectric: a
 * microphone and a media engine, set up through Robolectric's shadows, and the WAV files they read.
 */
final class DeviceStandIn {
    private DeviceStandIn() {
    }

    /**
     * Microphone stand-in: serves pcm at byteRate, as a microphone delivers it, then nothing; the
     * latch is counted down on the first read that finds all of pcm served.
     */
    static CountDownLatch microphone(byte[] pcm, int byteRate) {
        CountDownLatch served = new CountDownLatch(1);
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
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
        };
        Microphone.source = record -> source;
        return served;
    }

    /**
     * The microphone, as the shadow of AudioRecord that robolectric.properties names: each read is
     * served by source, and the minimum buffer is about 250 ms of whole 16-bit frames, as on a
     * device (Robolectric's own shadow leaves out the channel count there).
     */
    @Implements(AudioRecord.class)
    public static class Microphone {
        static volatile ShadowAudioRecord.AudioRecordSourceProvider source;
        @RealObject
        private AudioRecord record;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return sampleRate / 4 * channelCount * 2;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] buffer, int offset, int size, boolean isBlocking) {
            return source.get(record).readInByteArray(buffer, offset, size, isBlocking);
        }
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
