package com.dalvevio.keepingquran.service.audio;

/**
 * Callback for audio focus events.
 */
public interface AudioFocusCallback {
    /**
     * Called when focus is gained.
     */
    void onFocusGain();

    /**
     * Called when focus is lost. Provides whether we can simply duck
     * instead of stopping.
     */
    void onFocusLoss(boolean canDuck);
}
