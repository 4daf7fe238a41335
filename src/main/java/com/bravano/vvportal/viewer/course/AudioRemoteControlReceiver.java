/*
 * Turns media-button key presses into calls on LessonAudioPlayService. It reaches the service
 * through peekService, which returns a binder only when the service is already bound and never
 * starts it.
 */
package com.bravano.vvportal.viewer.course;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.KeyEvent;

/**
 * Media buttons drive the running lesson audio service; nothing happens when none runs.
 */
public class AudioRemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only key-down events are handled, so each press acts once and not again on release.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        IBinder binder = peekService(context, new Intent(context, LessonAudioPlayService.class));
        if (binder == null) return;
        // The binder is cast to the service's LocalBinder to reach the service directly.
        LessonAudioPlayService service = ((LessonAudioPlayService.LocalBinder) binder).getService();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // Play/pause and the headset hook toggle; play starts only when stopped, and pause
                // always pauses.
                if (service.isPlayAudio()) service.pausePlayAudio();
                else service.startPlayAudio();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!service.isPlayAudio()) service.startPlayAudio();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                service.pausePlayAudio();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                service.nextPlayAudio();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                service.prePlayAudio();
                break;
        }
    }
}
