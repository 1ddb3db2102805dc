/*
 * Converts text to speech by sending it to a WebSocket service, then turning the reply into 16 kHz
 * mono 16-bit PCM audio that is either played at once or handed to the caller. Each make method
 * builds a request URI from the text and API key and opens a client. That client's message
 * callback decodes the audio, stores it in wavBytes and sets doneTTS. waitData and play block on a
 * shared lock object until that flag is set, so play belongs after a makeWav call. Handler
 * callbacks go through a main-thread Handler when a Context was given, otherwise they run directly
 * on whichever thread reports them.
 */
package vn.zalbetor.vitts;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.zip.DataFormatException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class ViTTS {
    private String protocol = "ws";
    /**
     * Host and port can be overridden through the vitts.host and vitts.port system properties,
     * read once when each instance is created.
     */
    private String host = System.getProperty("vitts.host", "speech-api.example");
    private int port = Integer.getInteger("vitts.port", 8888);
    private String api_key = "";
    private String TAG = "ViTTS";
    private Context ctx;

    private Handler mainHandler = null;

    private ViTTSHandler viTTSHandler;

    private AudioTrack mAudioTrack = null;

    /**
     * Volatile because the WebSocket thread sets it while another thread may be checking it in
     * waitData.
     */
    public volatile boolean doneTTS = false;

    /**
     * Holds the audio from the most recent successful reply; each new reply replaces it.
     */
    public byte[] wavBytes;

    /**
     * Replaced by a fresh lock for every request; until the first request it is null, and waitData
     * then returns at once.
     */
    private Object syncObject;
    /**
     * With a Context, a Handler on the main looper is built so every handler callback is delivered
     * on the UI thread.
     */
    public ViTTS(String api_key, Context ctx, ViTTSHandler viTTSHandler){
        this.api_key = api_key;
        this.ctx = ctx;
        this.mainHandler = new Handler(ctx.getMainLooper());
        this.viTTSHandler = viTTSHandler;
    }

    /**
     * Without a Context mainHandler stays null, so handler callbacks run on the thread that
     * reports them, usually the WebSocket client's thread.
     */
    public ViTTS(String api_key, ViTTSHandler viTTSHandler){
        this.api_key = api_key;

        this.viTTSHandler = viTTSHandler;
    }

    public void onSoundReady(final byte[] audio){
        if (mainHandler == null) {
            viTTSHandler.onSoundReady(audio);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    viTTSHandler.onSoundReady(audio);
                }
            });
        }
    }

    public void onSoundReady(final String audio_url){
        if (mainHandler == null) {
            viTTSHandler.onSoundReady(audio_url);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    viTTSHandler.onSoundReady(audio_url);
                }
            });
        }

    }

    public void onSoundError(final String message){

        if (mainHandler == null) {
            viTTSHandler.onSoundError(message);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    viTTSHandler.onSoundError(message);
                }
            });
        }

    }

    /**
     * auto_play true plays the audio as soon as it arrives and does not call onSoundReady; makeWav
     * instead delivers the bytes through onSoundReady.
     */
    public void makeSound(String text){
        _makeSound(text, true, false);
    }

    public void makeWav(String text){
        _makeSound(text, false, false);
    }

    /**
     * The blocking variants wait only until the connection is open, not for the audio; waitData is
     * what waits for the reply.
     */
    public void makeSoundBlocking(String text){
        _makeSound(text, true, true);
    }

    public void makeWavBlocking(String text){
        _makeSound(text, false, true);
    }

    /**
     * The flag is checked again inside the lock because the callback sets it before notifying
     * under the same lock, so a reply landing between the first check and wait is not missed. An
     * interrupt ends the wait silently.
     */
    public void waitData(){
        if(!doneTTS){
            if(this.syncObject == null)
                return;
            synchronized (syncObject){
                try {
                    if(!doneTTS)
                        syncObject.wait();
                } catch (InterruptedException ignored) {}
            }
        }
    }

    public void pauseAudio(){
        if(mAudioTrack != null){
            try {
                mAudioTrack.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void resumeAudio(){
        if(mAudioTrack != null){
            try {
                mAudioTrack.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nothing is played when no audio was stored or the stored array is empty.
     */
    public void play(){
        waitData();
        if(wavBytes != null){
            if(wavBytes.length > 0)
                play_audio_array(wavBytes);
        }
    }

    private void play_audio_array(byte[] audio_data){
        // Stream mode lets write feed an array larger than this minimum buffer, a chunk at a time.
        int bufferSize = AudioTrack.getMinBufferSize(16000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The previous track is released so only one AudioTrack is held at a time.
        if(mAudioTrack != null)
            mAudioTrack.release();
        this.mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM) ;
        if(mAudioTrack.getState()==AudioTrack.STATE_INITIALIZED){
            mAudioTrack.play();
            // Start muted and raise the volume shortly after playback begins
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mAudioTrack.setVolume(0);
            } else {
                mAudioTrack.setStereoVolume(0, 0);
            }
            // Raises the volume to full 100 ms after play starts, while the write below is still
            // feeding data on this thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {}
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mAudioTrack.setVolume(1.0F);
                    } else {
                        mAudioTrack.setStereoVolume(1.0F, 1.0F);
                    }
                }
            }).start();
            // Blocks until every byte has been handed to the track; at 16000 samples of 2 bytes
            // per second, 64000 bytes is about 2 seconds of sound.
            mAudioTrack.write(audio_data, 0, audio_data.length);
            // The track is muted again but not stopped, so pauseAudio and resumeAudio still act on
            // it until the next playback replaces it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mAudioTrack.setVolume(0);
            } else {
                mAudioTrack.setStereoVolume(0, 0);
            }
        }

    }

    private String _makeSound(String text, final boolean auto_play, boolean block){
        String path = "";
        // An empty key and empty text report the same message, and both paths return null.
        if(!api_key.isEmpty()){

            if(!text.isEmpty()){
                String textEncoded = null;

                try {
                    // The text is URL-encoded so spaces and Vietnamese letters survive in the
                    // query string, e.g. "xin chào" becomes "xin+ch%C3%A0o".
                    textEncoded = URLEncoder.encode(text, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (textEncoded != null){
                    URI uri = null;
                    try {
                        uri = new URI(protocol + "://" + host + ":" + port + "/client/ws/text?text=" + textEncoded + "&api-key=" + api_key);
                    } catch (URISyntaxException e) {
                        onSoundError("Cannot encode url, please contact with our support center!");
                        e.printStackTrace();
                    }
                    // A new lock and a cleared flag are set before connecting so waitData waits
                    // for this request instead of returning on the previous one's flag.
                    this.syncObject = new Object();
                    doneTTS = false;
                    WebSocketClient ws = new WebSocketClient(uri) {

                        @Override
                        public void onOpen(ServerHandshake handshakedata) {
                        }

                        // A nonzero code reports the server's message and stops; only status 0
                        // carries audio under audio_data.value.
                        @Override
                        public void onMessage(String message) {
                            Log.d(TAG, message);
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(message);
                                if(jsonObject.has("code")){
                                    if(jsonObject.getInt("code") != 0){
                                        onSoundError(jsonObject.getString("message"));
                                        return;
                                    }

                                }
                                if(jsonObject.has("status")){
                                    if(jsonObject.getInt("status") == 0){
                                        String audio_data = jsonObject.getJSONObject("audio_data").getString("value");

                                        // The payload is Base64 text, decoded here and then passed
                                        // through CompressionUtils.decompress before use.
                                        byte[] audio_compressed = Base64.decode(audio_data);
                                        byte[] audio = CompressionUtils.decompress(audio_compressed);
                                        wavBytes = audio;
                                        // Playing here runs on the WebSocket thread, so this
                                        // callback does not return until the whole array has been
                                        // written to the track.
                                        if(auto_play){
                                            play_audio_array(audio);
                                        } else {
                                            onSoundReady(audio);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                onSoundError("Unknown error");
                                e.printStackTrace();
                            } catch (IOException e) {
                                onSoundError("Unknown error");
                                e.printStackTrace();
                            } catch (DataFormatException e) {
                                onSoundError("Unknown error");
                                e.printStackTrace();
                            } finally {
                                doneTTS = true;
                                synchronized (syncObject){
                                    syncObject.notify();
                                }
                            }
                        }

                        @Override
                        public void onClose(int code, String reason, boolean remote) {

                        }

                        @Override
                        public void onError(Exception ex) {
                            onSoundError("Unknown error");
                            doneTTS = true;
                            synchronized (syncObject){
                                syncObject.notify();
                            }
                        }

                    };
                    // block only decides whether this call waits for the handshake; in both cases
                    // the audio arrives later on the client's thread.
                    if(block){
                        Log.d(TAG, "Connect blocking");
                        try {
                            ws.connectBlocking();
                        } catch (InterruptedException ignored) {}
                    } else {
                        Log.d(TAG, "Connect non-blocking");
                        ws.connect();
                    }
                    // The empty path marks a started request; every error path falls through to
                    // return null.
                    return path;
                } else {
                    onSoundError("Cannot encode text, please contact with our support center!");
                }
            } else {
                onSoundError("API or text is empty");
            }
        } else {
            onSoundError("API or text is empty");
        }
        return null;
    }
}
