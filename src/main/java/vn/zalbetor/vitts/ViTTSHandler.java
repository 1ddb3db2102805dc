/*
 * Callbacks through which ViTTS delivers audio bytes, an audio path or errors.
 */
package vn.zalbetor.vitts;

public interface ViTTSHandler {
    void onSoundReady(byte[] audio);
    void onSoundReady(String audioPath);
    void onSoundError(String message);
}
