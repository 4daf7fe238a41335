package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Finds the line whose time span holds pos, or null.
 */
public class GetSubtitleTask extends AsyncTask<Void, Void, VVPSubtitle> {

    private final ArrayList<VVPSubtitle> playerList;
    private final ArrayList<VVPSubtitle> subtitles;
    private final int pos;
    private final OnGetSubtitleListener listener;

    public GetSubtitleTask(ArrayList<VVPSubtitle> subtitles, int pos, OnGetSubtitleListener listener) {
        // A copy, as the player may clear its list meanwhile.
        this.playerList = subtitles;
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
        // A list cleared meanwhile belonged to a lesson that has been left.
        listener.onGetSubtitle(playerList == null || playerList.isEmpty() ? null : subtitle);
    }

    public interface OnGetSubtitleListener {
        void onGetSubtitle(VVPSubtitle subtitle);
    }
}
