/*
 * Builds the video player's control bar and forwards each button and seek-bar event to one
 * OnVideoToolbarClickListener. The player pushes state back through setters for the title,
 * progress, buffer, total time, and the play and subtitle labels. Each setter checks its view for
 * null, so it may be called before onCreateView or after the view is gone. Only the total time is
 * kept in a field and shown again when the view is built.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.worker.MultiMediaPrefsWorker;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

/**
 * The video player's controls: return, title, subtitle toggle, playlist and share on top; play,
 * next, times and the seek bar (0..seek_bar_max, buffer as secondary progress) below.
 */
public class VideoToolbarFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * May stay null; clicks then do nothing, and seek-bar moves only update the time text.
     */
    private OnVideoToolbarClickListener listener;
    private TextView tvTitle, tvCurrent, tvTotal;
    private Button btnPlay, btnSubtitle;
    private SeekBar seekBar;
    /**
     * In ms; kept so a value set before the view exists is shown in onCreateView, and so bar
     * positions can be turned into times.
     */
    private int totalTime;

    public static VideoToolbarFragment newInstance(Course course) {
        VideoToolbarFragment fragment = new VideoToolbarFragment();
        Bundle args = new Bundle();
        args.putParcelable("course", course);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnVideoToolbarClickListener(OnVideoToolbarClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_video_toolbar, container, false);
        tvTitle = v.findViewById(R.id.tv_toolbar_title);
        tvCurrent = v.findViewById(R.id.tv_toolbar_current);
        tvTotal = v.findViewById(R.id.tv_toolbar_total);
        btnPlay = v.findViewById(R.id.btn_toolbar_play);
        btnSubtitle = v.findViewById(R.id.btn_toolbar_subtitle);
        seekBar = v.findViewById(R.id.sb_toolbar);
        seekBar.setOnSeekBarChangeListener(this);
        for (int id : new int[]{R.id.btn_toolbar_return, R.id.btn_toolbar_play, R.id.btn_toolbar_next, R.id.btn_toolbar_subtitle,
                R.id.btn_toolbar_playlist, R.id.btn_toolbar_share}) {
            v.findViewById(id).setOnClickListener(this);
        }
        // The play button starts by showing pause, and the subtitle label follows the stored
        // preference.
        startState();
        if (MultiMediaPrefsWorker.getSubtitleEnable()) subtitleEnableState();
        else subtitleDisableState();
        setTotalTime(totalTime);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Without a listener every button does nothing.
        if (listener == null) return;
        switch (v.getId()) {
            case R.id.btn_toolbar_return:
                listener.onReturnClick();
                break;
            case R.id.btn_toolbar_play:
                listener.onPlayClick();
                break;
            case R.id.btn_toolbar_next:
                listener.onPlayNext();
                break;
            case R.id.btn_toolbar_subtitle:
                listener.onSubtitleClick();
                break;
            case R.id.btn_toolbar_playlist:
                listener.onPlaylistClick();
                break;
            case R.id.btn_toolbar_share:
                listener.onShareClick();
                break;
        }
    }

    public void setTitle(String title) {
        if (tvTitle != null) tvTitle.setText(title);
    }

    public void setProgress(int progress) {
        // Programmatic changes also reach onProgressChanged, with fromUser false, when the value
        // differs.
        if (seekBar != null) seekBar.setProgress(progress);
    }

    public void setBuffer(int buffer) {
        if (seekBar != null) seekBar.setSecondaryProgress(buffer);
    }

    public void setTotalTime(int ms) {
        // Stored even without a view, for onCreateView to show later.
        totalTime = ms;
        if (tvTotal != null) MultiMediaWorker.setDurTimeMilli(tvTotal, ms);
    }

    public void resetSeekBar() {
        setProgress(0);
    }

    public void startState() {
        // Labels name the action offered: pause while playing, play while paused.
        if (btnPlay != null) btnPlay.setText(R.string.pause);
    }

    public void pauseState() {
        if (btnPlay != null) btnPlay.setText(R.string.play);
    }

    public void subtitleEnableState() {
        if (btnSubtitle != null) btnSubtitle.setText(R.string.subtitle_on);
    }

    public void subtitleDisableState() {
        if (btnSubtitle != null) btnSubtitle.setText(R.string.subtitle_off);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The current-time text follows every change, by the user or not, computed from the
        // position, the bar's max and totalTime.
        MultiMediaWorker.setDurTimeMilli(tvCurrent, MultiMediaWorker.getMediaPosition(progress, seekBar.getMax(), totalTime));
        if (listener == null) return;
        // onUserChangeProgress fires only for changes made by the user, while onProgressBarChange
        // fires for all, with fromUser passed as forceChange.
        if (fromUser) listener.onUserChangeProgress(progress);
        listener.onProgressBarChange(progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Start and stop of a drag are forwarded so the player can bracket the seek.
        if (listener != null) listener.startTrackingTouch();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) listener.stopTrackingTouch();
    }

    public interface OnVideoToolbarClickListener {
        void onReturnClick();

        void onPlayClick();

        void onPlayNext();

        void startTrackingTouch();

        void stopTrackingTouch();

        void onUserChangeProgress(int progress);

        /**
         * forceChange receives the seek bar's fromUser flag.
         */
        void onProgressBarChange(int progress, boolean forceChange);

        void onPlaylistClick();

        void onShareClick();

        void onSubtitleClick();
    }
}
