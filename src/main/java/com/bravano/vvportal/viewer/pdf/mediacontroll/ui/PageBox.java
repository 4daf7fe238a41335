/*
 * Abstract RelativeLayout base for page overlays tied to a MediaBaseEntity. It declares link,
 * blink, audio-highlight and embedded-video operations for subclasses to implement, and leaves
 * View.OnClickListener's onClick to concrete subclasses.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.ui;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;

public abstract class PageBox extends RelativeLayout implements View.OnClickListener {

    /**
     * Never assigned in this class, so it stays null until a subclass or caller sets it.
     */
    public MediaBaseEntity mMediaEntity;

    public abstract void initParams(MediaBaseEntity entity, BookActivity activity, ViewerBookState bookState, boolean isFromVideo);

    public PageBox(Context context) {
        super(context);
    }

    public abstract void setLinkPosition();

    public abstract void refreshLinkImage(int state, int index);

    public abstract void clickLink(View v);

    public abstract void stopBlink();

    public abstract void startBlink();

    /**
     * Reports whether the given point falls in this box's link area; each subclass decides which
     * coordinate space applies.
     */
    public abstract boolean checkInLinkRect(float linkX, float linkY);

    public abstract void showAudioAnimRectColorByUrlIndex(int urlIndex);

    public abstract void hiddenAudioAnimRectColor();

    public abstract void showEmbedVideoView();

    public abstract void hiddenEmbedVideoView();

    public abstract void pauseVideoMedia();
}
