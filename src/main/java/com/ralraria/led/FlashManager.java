/*
 * Plays short system tones at full volume on the music stream, one per event code. A generator
 * that fails to build leaves the field null, which turns every later call into a no-op, and
 * release() frees it once.
 */
package com.ralraria.led;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The click sounds of the dial; the dial calls it only while the sound setting is on.
 */
public class FlashManager {
    private ToneGenerator toneGenerator;

    /** Prepares a tone generator on the music stream, the stream the main screen's volume keys set. */
    public FlashManager(Context context) {
        try {
            // ToneGenerator throws a RuntimeException when the audio system cannot give it a
            // track, so a failure here only silences the tones.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        } catch (RuntimeException e) {
            toneGenerator = null;
        }
    }

    /** Plays the sound of a dial event: 1 the switch, 2 a step of the frequency strip, 3 its end. */
    public void setBrightness(int level) {
        if (toneGenerator == null) {
            return;
        }
        // Durations are in milliseconds; codes other than 1 to 3 play nothing.
        switch (level) {
            case 1:
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 80);
                break;
            case 2:
                toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 40);
                break;
            case 3:
                toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK, 80);
                break;
            default:
                break;
        }
    }

    /** Frees the tone generator. */
    public void release() {
        if (toneGenerator != null) {
            // Nulled after release so that a second release() or a later tone does nothing.
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
