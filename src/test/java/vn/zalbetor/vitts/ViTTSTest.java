/*
 * Tests ViTTS under Robolectric against a local SpeechServer, started once per class on a free
 * port that the vitts.host and vitts.port properties point it at. Handler callbacks are queued
 * into events, and each AudioTrack write is captured into written, so tests check what reached the
 * handler and what was played. With a Context, callbacks wait for the main looper to be idled;
 * with the two-argument constructor they arrive without it.
 */
package vn.zalbetor.vitts;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import speech.SpeechServer;

@RunWith(RobolectricTestRunner.class)
public class ViTTSTest {
    private static final String KEY = "test-key";
    private static SpeechServer server;
    /**
     * Static because the shared server records into it; holds each handshake's path and query, so
     * the built URL can be checked.
     */
    private static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

    /**
     * JUnit makes a new instance per test, so events and written start empty in each test.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final ViTTSHandler handler = new ViTTSHandler() {
        public void onSoundReady(byte[] audio) { events.add(audio); }
        public void onSoundReady(String audioPath) { events.add(audioPath); }
        public void onSoundError(String message) { events.add("error: " + message); }
    };
    private final List<byte[]> written = new CopyOnWriteArrayList<>();
    private AudioTrack track;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the override records the request before the
        // usual reply.
        server = new SpeechServer(0, KEY) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                requests.add(handshake.getResourceDescriptor());
                super.onOpen(conn, handshake);
            }
        };
        server.start();
        while (server.getPort() <= 0) Thread.sleep(10);
        System.setProperty("vitts.host", "127.0.0.1");
        System.setProperty("vitts.port", String.valueOf(server.getPort()));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void listenToTracks() {
        ShadowAudioTrack.addAudioDataListener((t, bytes, format) -> { track = t; written.add(bytes); });
    }

    private ViTTS direct(String key) {
        return new ViTTS(key, handler);
    }

    /**
     * Runs waitData on another thread and fails if it is still blocked after ten seconds, so a
     * failed request must still release waiters.
     */
    private static void assertWaitEnds(ViTTS tts) throws InterruptedException {
        Thread waiter = new Thread(tts::waitData);
        waiter.start();
        waiter.join(10000);
        assertFalse(waiter.isAlive());
    }

    @Test
    public void makeWavHandsSpeechToHandlerOnMainLooper() {
        ViTTS tts = new ViTTS(KEY, RuntimeEnvironment.getApplication(), handler);
        // Clears requests left by earlier tests, since the queue is static.
        requests.clear();
        tts.makeWav("xin chào");
        tts.waitData();
        // The space becomes + and à its UTF-8 bytes %C3%A0, with the key appended as api-key.
        assertEquals("/client/ws/text?text=xin+ch%C3%A0o&api-key=" + KEY, requests.poll());
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        byte[] audio = (byte[]) events.poll();
        // At 16 kHz mono 16-bit, 8000 bytes is a quarter second; an even length means whole
        // samples.
        assertTrue(audio.length > 8000 && audio.length % 2 == 0);
        // The handler gets the very array kept in wavBytes, not a copy.
        assertSame(tts.wavBytes, audio);
        assertTrue(written.isEmpty());
    }

    @Test
    public void makeSoundPlaysSpeechWithoutDataCallback() {
        ViTTS tts = direct(KEY);
        tts.makeSound("xin chào");
        tts.waitData();
        assertArrayEquals(tts.wavBytes, written.get(0));
        assertTrue(events.isEmpty());
    }

    @Test
    public void blockingVariantsReachTheSameResults() {
        ViTTS tts = direct(KEY);
        tts.makeWavBlocking("xin chào");
        tts.waitData();
        // No looper idling is needed, as this ViTTS has no Context.
        assertSame(tts.wavBytes, events.poll());
        tts.makeSoundBlocking("xin chào");
        tts.waitData();
        assertArrayEquals(tts.wavBytes, written.get(0));
    }

    @Test
    public void playPlaysTheLatestRequestsAudio() {
        ViTTS tts = direct(KEY);
        tts.makeWav("xin chào");
        // play is called without waitData, so the first write matching wavBytes relies on play
        // waiting for the pending request.
        tts.play();
        byte[] first = tts.wavBytes;
        assertArrayEquals(first, written.get(0));
        tts.makeWav("một hai ba bốn năm");
        tts.play();
        // Different text gives different audio, showing play uses the latest request rather than
        // the first.
        assertFalse(Arrays.equals(first, written.get(1)));
        assertArrayEquals(tts.wavBytes, written.get(1));
    }

    @Test
    public void pauseAndResumeTheTrack() {
        ViTTS tts = direct(KEY);
        tts.makeSound("xin chào");
        tts.waitData();
        tts.pauseAudio();
        // track is the one the audio listener captured when makeSound played.
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        tts.resumeAudio();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
    }

    @Test
    public void errorsReachTheHandler() throws Exception {
        direct(KEY).makeWav("");
        direct("").makeWav("xin chào");
        ViTTS wrongKey = direct("wrong-key");
        wrongKey.makeWav("xin chào");
        int closedPort;
        // Binding and then closing a socket yields a port nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("vitts.port", String.valueOf(closedPort));
        ViTTS unreachable = direct(KEY);
        // Restores the port for later tests; unreachable keeps the closed one because it was built
        // while it was set.
        System.setProperty("vitts.port", String.valueOf(server.getPort()));
        assertEquals("error: API or text is empty", events.poll());
        assertEquals("error: API or text is empty", events.poll());
        assertEquals("error: Invalid API key", events.poll(10, SECONDS));
        assertWaitEnds(wrongKey);
        unreachable.makeWav("xin chào");
        // A failed connection reaches the handler as Unknown error.
        assertEquals("error: Unknown error", events.poll(10, SECONDS));
        assertWaitEnds(unreachable);
    }

    @Test
    public void pathReachesHandlerOnMainLooperWithContext() {
        new ViTTS(KEY, RuntimeEnvironment.getApplication(), handler).onSoundReady("/sdcard/a.wav");
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/sdcard/a.wav", events.poll());
        direct(KEY).onSoundReady("/sdcard/b.wav");
        assertEquals("/sdcard/b.wav", events.poll());
    }
}
