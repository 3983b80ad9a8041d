/*
 * Runs MusicPlayer on Robolectric's media shadows. Each test registers a silent 64 KiB AAC track
 * and a pass-through decoder whose first buffer blocks on a latch, and it counts the bytes and
 * channels handed to AudioTrack as well as the completion callbacks. Opening the latch lets the
 * track play through, while holding it keeps the player mid-track so that pause and stop can act
 * while audio is still pending. A test waits on the completion count, or on the first buffer,
 * before it asserts on what was written.
 */
package com.welnorio.looptheloop.play;

import static com.welnorio.looptheloop.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicPlayerTest.ShadowDeviceMediaExtractor.class)
public class MusicPlayerTest {
    /** As on a device, advance() reports false once the last sample has been read. */
    @Implements(MediaExtractor.class)
    public static class ShadowDeviceMediaExtractor extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected boolean advance() {
            // After moving to the next sample, a read that returns a negative size means none is
            // left, so advance reports false, as it does past the end on a device.
            return super.advance() && readSampleData(ByteBuffer.allocate(1024), 0) >= 0;
        }
    }

    private static final String PATH = "/music/track.aac";
    /**
     * With 1024-byte codec buffers this is 64 input buffers, and the decoder copies each one
     * unchanged, so a full play writes exactly this many bytes.
     */
    private static final int TRACK_BYTES = 64 * 1024;

    private final AtomicInteger written = new AtomicInteger();
    private final AtomicInteger completions = new AtomicInteger();
    private final AtomicInteger channels = new AtomicInteger();
    /** The decoder holds its first buffer until this opens, so a test can act while it plays. */
    private final CountDownLatch firstBuffer = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private MusicPlayer player;

    @Before
    public void registerTrack() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        // Duration is given in microseconds, so 3,000,000 µs comes back from getDuration as 3000
        // ms.
        format.setLong(MediaFormat.KEY_DURATION, 3_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(PATH), format, new byte[TRACK_BYTES]);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
                    out.put(in);
                    firstBuffer.countDown();
                    try {
                        // Only the first wait blocks: once release reaches zero, every later
                        // buffer passes straight through.
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }));
        ShadowAudioTrack.addAudioDataListener((track, audioData, format1) -> {
            written.addAndGet(audioData.length);
            channels.set(format1.getChannelCount());
        });

        player = new MusicPlayer();
        player.setOnCompletionListener(new MusicPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MusicPlayer mp) {
                completions.incrementAndGet();
            }
        });
        player.setDataSource(PATH);
        player.prepare();
    }

    @After
    public void releasePlayer() {
        // Opening the latch first lets a decoder thread still parked in the codec callback return
        // before the player is released.
        release.countDown();
        player.release();
    }


    @Test
    public void playsToTheEndAndReportsCompletion() throws Exception {
        assertEquals(3000, player.getDuration());
        release.countDown();
        player.start();
        waitUntil(() -> completions.get() == 1);
        assertEquals(TRACK_BYTES, written.get());
    }

    @Test
    public void monoTrackPlaysAsMono() throws Exception {
        MediaFormat mono = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        mono.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/music/mono.aac"), mono, new byte[4096]);
        player.setDataSource("/music/mono.aac");
        // The same player is prepared again on a mono source, and the listener should see a
        // channel count of 1 from the AudioTrack format.
        player.prepare();
        release.countDown();
        player.start();
        waitUntil(() -> completions.get() == 1);
        assertEquals(1, channels.get());
    }

    @Test
    public void pauseHoldsPlayAndStartResumesIt() throws Exception {
        player.start();
        assertTrue(firstBuffer.await(10, TimeUnit.SECONDS));
        player.pause();
        release.countDown();
        // The decoder is unblocked by now, so any audio still being written after pause would show
        // up as a difference between the two samples.
        Thread.sleep(200);
        int heldAt = written.get();
        assertTrue(heldAt < TRACK_BYTES);
        Thread.sleep(200);
        assertEquals(heldAt, written.get());
        assertFalse(player.isPlaying());

        player.start();
        waitUntil(() -> completions.get() == 1);
        assertEquals(TRACK_BYTES, written.get());
    }

    @Test
    public void stopEndsWithoutCompletion() throws Exception {
        player.start();
        assertTrue(firstBuffer.await(10, TimeUnit.SECONDS));
        player.stop();
        // Runs the callbacks posted to the main thread, so a completion queued by stop would
        // already have been delivered when the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        assertTrue(written.get() < TRACK_BYTES);
        assertEquals(0, completions.get());
    }
}
