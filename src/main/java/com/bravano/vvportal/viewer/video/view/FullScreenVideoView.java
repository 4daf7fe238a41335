/*
 * Fills the whole space its parent gives it, whatever the video's own size. All touches go through
 * a GestureDetector, so the only thing it does with touch is report confirmed single taps to one
 * registered listener.
 */
package com.bravano.vvportal.viewer.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.VideoView;

/**
 * A VideoView that fills its parent and reports single taps.
 */
public class FullScreenVideoView extends VideoView {

    private FSVVGestureListener listener;
    private final GestureDetector gestureDetector;

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector see the rest of the gesture
                // and recognise a tap.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap fires only after the double-tap timeout passes, so it
                // arrives slightly late.
                if (listener != null) listener.onSingleTap();
                return true;
            }
        });
    }

    public void setFSVVGestureListener(FSVVGestureListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size from the measure specs alone and ignores the video's aspect ratio. An
        // UNSPECIFIED spec gives 0.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // VideoView's own touch handling is bypassed, and every event goes to the detector
        // instead.
        return gestureDetector.onTouchEvent(event);
    }

    public interface FSVVGestureListener {
        void onSingleTap();
    }
}
