/*
 * Keeps two player settings in the private "multimedia" preferences of the application instance.
 * Setters write with apply, which returns at once and saves in the background.
 */
package com.bravano.vvportal.worker;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;

public class MultiMediaPrefsWorker {

    private static SharedPreferences prefs() {
        return MyApplication.instance.getSharedPreferences("multimedia", Context.MODE_PRIVATE);
    }

    /**
     * 2 repeats one lesson; 1 plays on through the list.
     */
    public static int getAudioRepeatMode() {
        // Defaults to 1 when nothing is stored yet.
        return prefs().getInt("audio_repeat_mode", 1);
    }

    public static void setAudioRepeatMode(int mode) {
        prefs().edit().putInt("audio_repeat_mode", mode).apply();
    }

    public static boolean getSubtitleEnable() {
        // Subtitles are shown by default.
        return prefs().getBoolean("subtitle_enable", true);
    }

    public static void setSubtitleEnable(boolean enable) {
        prefs().edit().putBoolean("subtitle_enable", enable).apply();
    }
}
