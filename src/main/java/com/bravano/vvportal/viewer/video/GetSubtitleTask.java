package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Finds the line whose time span holds pos, or null.
 */
public class GetSubtitleTask extends AsyncTask<Void, Void, VVPSubtitle> {

    private final ArrayList<VVPSubtitle> subtitles;
    private final int pos;
    private final OnGetSubtitleListener listener;

    public GetSubtitleTask(ArrayList<VVPSubtitle> subtitles, int pos, OnGetSubtitleListener listener) {
        // A copy, as the player may clear its list meanwhile.
        this.subtitles = subtitles != null ? new ArrayList<>(subtitles) : new ArrayList<VVPSubtitle>();
        this.pos = pos;
        this.listener = listener;
    }

    @Override
    protected VVPSubtitle doInBackground(Void... params) {
        for (VVPSubtitle subtitle : subtitles) {
            if (subtitle.start <= pos && pos <= subtitle.end) return subtitle;
        }
        return null;
    }

    @Override
    protected void onPostExecute(VVPSubtitle subtitle) {
        listener.onGetSubtitle(subtitle);
    }

    public interface OnGetSubtitleListener {
        void onGetSubtitle(VVPSubtitle subtitle);
    }
}
