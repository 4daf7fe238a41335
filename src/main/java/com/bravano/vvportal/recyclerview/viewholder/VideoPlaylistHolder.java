/*
 * Binds one lesson of a course into a playlist row and turns taps into OnPlaylistClickListener
 * calls. bindModel decides from the book's free type, the trial count and the lesson's download
 * state which action the row offers, stores it in actionType and sets up the button, bar and
 * colours to match. onClick then reads only actionType and which view was tapped, so it depends on
 * bindModel having run for the current lesson.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.BookDownloadProgressBar;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnPlaylistClickListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

/**
 * One lesson row in a video course playlist. A tap plays, or asks to log in or to buy a locked
 * lesson; the button downloads a lesson that is not done and pauses one that is downloading or
 * waiting.
 */
public class VideoPlaylistHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private ImageView ivPlaying;
    private TextView tvName;
    private TextView tvDuration;
    private ImageView ivDuration;
    /**
     * Public so code outside can update the bar directly, for example on progress broadcasts,
     * without a full rebind.
     */
    public BookDownloadProgressBar pb;
    private TextView btnAction;

    private Lesson lesson;
    /**
     * Set only through setButton; it is the sole state onClick branches on.
     */
    private int actionType;

    /**
     * Row action codes, compared only within this class.
     */
    private static final int PAUSE = 2;
    private static final int DOWNLOAD = 3;
    private static final int NOTHING = 4;
    private static final int BUY = 5;
    private static final int LOGIN = 6;

    private final OnPlaylistClickListener listener;

    public VideoPlaylistHolder(View itemView, OnPlaylistClickListener l) {
        super(itemView);
        listener = l;
        ivPlaying = itemView.findViewById(R.id.iv_video_playlist_playing);
        tvName = itemView.findViewById(R.id.tv_video_playlist_name);
        tvDuration = itemView.findViewById(R.id.tv_video_playlist_duration);
        ivDuration = itemView.findViewById(R.id.iv_video_playlist_duration);
        pb = itemView.findViewById(R.id.pb_video_playlist);
        btnAction = itemView.findViewById(R.id.btn_video_playlist_action);
        btnAction.setOnClickListener(this);
        itemView.setOnClickListener(this);
    }

    public void bindModel(Course course, Book b, int pos) {
        // pos indexes course.mLessons directly, so it must be within that list's size.
        lesson = course.mLessons.get(pos);
        TextTool.setText(tvName, lesson.lessonName);
        MultiMediaWorker.setDurTimeMilli(tvDuration, lesson.lessonDuration);
        // Duration icon and colour are reset on each bind so a recycled row starts from defaults.
        ivDuration.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTVColor(tvDuration, R.color.video_playlist_def);

        // Locked as in the audio list: a login- or pay-restricted course past its trial lessons.
        int freeType = UIWorker.getFreeType(b.charge, b.payed);
        // && binds tighter than ||, so this reads (free type is neither 1 nor 2) or pos is below
        // courseTrial; with courseTrial 3, positions 0, 1 and 2 stay open even on a locked course.
        if (freeType != 2 && freeType != 1 || pos < course.courseTrial) {
            int state = lesson.lessonDownloadState;
            // Downloading (1) and waiting (4) offer pause, done (3) offers nothing, and every
            // other state, including stopped and error, offers download.
            if (state == 1 || state == 4) {
                setButton(PAUSE, R.string.pause);
            } else if (state == 3) {
                setButton(NOTHING, 0);
            } else {
                setButton(DOWNLOAD, R.string.download);
            }
            // The bar shows for downloading, stopped, waiting and error and is hidden for none and
            // done.
            boolean showBar = state == 1 || state == 2 || state == 4 || state == 5;
            pb.setVisibility(showBar ? View.VISIBLE : View.INVISIBLE);
            // Blue only while actively downloading; other visible states use the default colour.
            pb.setProgressColor(MyApplication.instance.getResources().getColor(state == 1 ? R.color.blue : R.color.video_playlist_def));
            pb.setProgress(lesson.lessonDownloadProgress);
            boolean playing = lesson.playState == 1;
            ivPlaying.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
            // Playing wins over done: a playing lesson is blue even when downloaded, a downloaded
            // one that is not playing is dark.
            setTVColor(tvName, playing ? R.color.blue : state == 3 ? R.color.video_playlist_dark : R.color.video_playlist_def);
        } else {
            // Only free types 1 and 2 reach here: 1 asks to log in and 2 asks to buy.
            setButton(freeType == 1 ? LOGIN : BUY, freeType == 1 ? R.string.login : R.string.buy);
            pb.setVisibility(View.INVISIBLE);
            ivPlaying.setVisibility(View.INVISIBLE);
            setTVColor(tvName, R.color.video_playlist_def);
        }
    }

    private void setButton(int type, int text) {
        actionType = type;
        // NOTHING hides the button; the other codes show it.
        btnAction.setVisibility(type == NOTHING ? View.INVISIBLE : View.VISIBLE);
        // Text 0 keeps whatever text was there, which is harmless because that case hides the
        // button.
        if (text != 0) btnAction.setText(text);
    }

    private void setTVColor(TextView textview, int color) {
        textview.setTextColor(MyApplication.instance.getResources().getColor(color));
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;
        // Buy and login are checked before the view, so a tap anywhere on a locked row, button or
        // not, goes to pay or login.
        if (actionType == BUY) {
            listener.onPlaylistPayClick();
        } else if (actionType == LOGIN) {
            listener.onPlaylistLoginClick();
        } else if (v == btnAction && actionType == DOWNLOAD) {
            listener.onPlaylistDownloadClick(lesson);
        } else if (v == btnAction && actionType == PAUSE) {
            listener.onPlaylistPauseClick(lesson);
        } else if (v != btnAction) {
            listener.onPlaylistPlayClick(lesson);
        }
    }
}
