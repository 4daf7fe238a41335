/*
 * Wraps AudioManager focus for music playback: requestFocus asks for lasting focus on the music
 * stream and reports whether it was granted. The system's later focus changes arrive in
 * onAudioFocusChange and go to the one callback given at construction.
 */
package com.bravano.vvportal.viewer.course;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus and maps AudioManager's focus changes to the callbacks.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioFocusChangeCallBack callBack;

    public AudioFocusHelper(Context context, AudioFocusChangeCallBack callBack) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callBack = callBack;
    }

    public boolean requestFocus() {
        // Any result other than granted gives false.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonFocus() {
        // Uses this same listener, which is the one passed to requestAudioFocus.
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any other focus change value is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                callBack.onGainAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                callBack.onLossAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                callBack.onLossTransientAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                callBack.onLossTransientCanDuckAudioFocus();
                break;
        }
    }

    public interface AudioFocusChangeCallBack {
        void onGainAudioFocus();

        void onLossAudioFocus();

        void onLossTransientAudioFocus();

        void onLossTransientCanDuckAudioFocus();
    }
}
