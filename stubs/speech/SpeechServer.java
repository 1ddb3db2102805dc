/*
 * Stands in for the ViTTS speech server, which can't be had here: it speaks the text with Debian's
 * espeak-ng and answers over the same WebSocket protocol, 16 kHz mono 16-bit PCM, zlib, Base64.
 */
package speech;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.java_websocket.util.Base64;

/**
 * Does all its work in onOpen: it reads api-key and text from the handshake query, sends exactly
 * one JSON reply (the audio, a 401 or a 500), then closes the connection, so nothing the client
 * sends later is handled.
 */
public class SpeechServer extends WebSocketServer {
    private final String apiKey;

    public SpeechServer(int port, String apiKey) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.apiKey = apiKey;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        try {
            Map<String, String> params = new HashMap<>();
            for (String pair : new URI(handshake.getResourceDescriptor()).getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
            }
            if (!apiKey.equals(params.get("api-key"))) {
                conn.send("{\"code\": 401, \"message\": \"Invalid API key\"}");
            } else {
                Process espeak = new ProcessBuilder("espeak-ng", "-v", "vi", "--stdout", params.get("text")).start();
                byte[] wav = espeak.getInputStream().readAllBytes();
                byte[] pcm = AudioSystem.getAudioInputStream(new AudioFormat(16000, 16, 1, true, false),
                        AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))).readAllBytes();
                ByteArrayOutputStream zlib = new ByteArrayOutputStream();
                try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
                    out.write(pcm);
                }
                conn.send("{\"status\": 0, \"audio_data\": {\"value\": \"" + Base64.encodeBytes(zlib.toByteArray()) + "\"}}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            conn.send("{\"code\": 500, \"message\": \"Speech failed\"}");
        }
        conn.close();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }

    public static void main(String[] args) {
        new SpeechServer(Integer.parseInt(args[0]), args[1]).run();
    }
}
