/*
 * Small UI helpers: a process-wide double-tap guard and immersive fullscreen.
 */
package com.bravano.vvportal.tools;

import android.os.SystemClock;
import android.view.View;

public class UITool {

    private static final long QUICK_CLICK_TIME = 500;
    /**
     * Static, so taps on any screen share one timer; 0 means no tap has been seen yet.
     */
    private static long lastClickTime;

    /**
     * True for a second tap within QUICK_CLICK_TIME of the one before.
     */
    public static boolean quickClick() {
        long now = SystemClock.uptimeMillis();
        // Taps at 1000 and 1300 ms differ by 300, below 500, so the second is quick; the time
        // updates on every call, so taps 400 ms apart keep returning true.
        boolean quick = lastClickTime != 0 && now - lastClickTime < QUICK_CLICK_TIME;
        lastClickTime = now;
        return quick;
    }

    public static void hideSystemUI(View decorView) {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
