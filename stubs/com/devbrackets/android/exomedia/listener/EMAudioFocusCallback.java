// Stand-in for ExoMedia 2.x's EMAudioFocusCallback, which no registry serves in a matching version: audio focus events.
package com.devbrackets.android.exomedia.listener;

public interface EMAudioFocusCallback {
    /** Returns true when the event was handled. */
    boolean onAudioFocusGained();

    boolean onAudioFocusLost(boolean canDuckAudio);
}
