package com.dalvevio.keepingquran.service.audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * Used to request, listen to, and abandon Audio focus.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {


    /**
     * The same listener instance is passed to both requestAudioFocus and abandonAudioFocus, which
     * matches requests by listener, so focus is released only through this object.
     */
    private AudioManager audioManager;

    /**
     * Callback used to notify the user of audio events that are relevant. Uses the
     * AudioFocusCallback interface.
     */
    private AudioFocusCallback callback;

    public AudioFocusManager(Context context, AudioFocusCallback callback) {
        this.audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
    }

    /**
     * Requests audio focus. Returns whether request was successful or not.
     */
    public boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.requestAudioFocus(
                        this,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Abandons audio focus. Returns whether request was successful or not.
     */
    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no callback, every focus change is ignored; focus is still requested and abandoned
        // as usual.
        if (callback == null) return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                callback.onFocusGain();
                break;
            // Only a loss that allows ducking passes true. Transient and permanent losses both
            // pass false, so the callback cannot tell them apart.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                callback.onFocusLoss(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Also fall through to here
            case AudioManager.AUDIOFOCUS_LOSS:
                callback.onFocusLoss(false);
                break;
            // Other codes, such as the transient gain variants, reach neither callback method.
            default:
                // Ignore
        }
    }
}
