/*
 * Builds a ViTTS from the vitts.key and vitts.text system properties, both empty when unset, and
 * waits until one handler callback fills in a result. It then prints that result.
 */
package vn.zalbetor.vitts;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What an app does: asks for the speech of a text, then plays it (run by the README's command). */
@RunWith(RobolectricTestRunner.class)
public class ViTTSExample {
    /**
     * Written by whichever handler callback fires and read by the polling loop, so volatile makes
     * the write visible to the loop whichever thread runs the callback.
     */
    private volatile String result;

    @Test
    public void speak() throws InterruptedException {
        ViTTS tts = new ViTTS(System.getProperty("vitts.key", ""), RuntimeEnvironment.getApplication(), new ViTTSHandler() {
            public void onSoundReady(byte[] audio) { result = "Received " + audio.length + " bytes of PCM"; }
            public void onSoundReady(String audioPath) { result = "Audio at " + audioPath; }
            public void onSoundError(String message) { result = "Error: " + message; }
        });
        tts.makeWav(System.getProperty("vitts.text", ""));
        while (result == null) {
            Thread.sleep(50);
            // Callbacks posted to the main looper only run when it is idled, so without this a
            // result sent there would never arrive and the loop would not end.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(result);
        // Only a byte result leaves audio to play; a path or an error is just printed.
        if (result.startsWith("Received")) tts.play();
    }
}
