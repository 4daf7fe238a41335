/*
 * Binds one lesson of a course into a playlist row and turns the row's taps into play, buy or
 * login requests. bindModel picks the lesson by position and derives a free type from the book's
 * charge and payed values. It then applies either one download-state look plus an optional playing
 * look, or a disabled look when the lesson is outside the free or trial range. Each state method
 * sets actionType, which onClick reads to choose the listener call, so a tap follows the most
 * recent bind.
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

public class AudioPlaylistHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final View group;
    private ImageView ivPlaying;
    private TextView tvName;
    private TextView tvDuration;
    private ImageView ivDuration;
    public BookDownloadProgressBar pb;
    private ImageView btnAction;

    private Lesson lesson;
    /**
     * Set by whichever state method ran last in bindModel. Only BUY, LOGIN and PLAYING are ever
     * assigned.
     */
    private int actionType;
    private int freeType;

    private static final int PLAYING = 1;
    private static final int PAUSE = 2;
    private static final int DOWNLOAD = 3;
    private static final int NOTHING = 4;
    private static final int BUY = 5;
    private static final int LOGIN = 6;

    private OnPlaylistClickListener listener;

    public AudioPlaylistHolder(View itemView, OnPlaylistClickListener l) {
        super(itemView);
        group = itemView;

        listener = l;
        getViews(itemView);
        setViews();
    }

    private void getViews(View itemView) {
        ivPlaying = itemView.findViewById(R.id.iv_audio_playlist_playing);
        tvName = itemView.findViewById(R.id.tv_audio_playlist_name);
        tvDuration = itemView.findViewById(R.id.tv_audio_playlist_duration);
        ivDuration = itemView.findViewById(R.id.iv_audio_playlist_duration);
        pb = itemView.findViewById(R.id.pb_audio_playlist);
        btnAction = itemView.findViewById(R.id.btn_audio_playlist_action);
    }

    private void setViews() {
        btnAction.setOnClickListener(this);
        group.setOnClickListener(this);
    }

    public void bindModel(Course course, Book b, int pos) {
        // Must be assigned before any state method runs, because setPBVisible reads this lesson's
        // download progress.
        lesson = course.mLessons.get(pos);
        TextTool.setText(tvName, lesson.lessonName);
        MultiMediaWorker.setDurTimeMilli(tvDuration,lesson.lessonDuration);

        freeType = UIWorker.getFreeType(b.charge,b.payed);

        // 可播放：非收费/登录限制类型，或在试听范围内
        if (freeType != 2 && freeType != 1 || pos < course.courseTrial) {

            if (lesson.lessonDownloadState == 1) {//下载
                setDownloadingState();
            } else if (lesson.lessonDownloadState == 4) {//等待
                setWaitState();
            } else if (lesson.lessonDownloadState == 2) {//暂停
                setStopState();
            } else if(lesson.lessonDownloadState == 3){//完成
                setOKState();
            } else if(lesson.lessonDownloadState == 5){//失败
                setErrorState();
            } else {
                setNoState();
            }

            // Checked after the download state, so a playing lesson gets the blue name and playing
            // icon. The progress bar keeps whatever the download state left.
            if (lesson.playState == 1) {
                setPlayingState();
            }
        } else {
            setDisableState();
        }
    }


    /**
     * Unlike the dark variant, this shows the progress bar in the default color with the lesson's
     * progress. The no-state and disabled looks hide it again afterwards, while the error, pause
     * and wait states leave it showing.
     */
    private void setTextColorDef() {
        setTVColor(tvName, R.color.video_playlist_def);
        ivDuration.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTVColor(tvDuration, R.color.video_playlist_def);
        setPBVisible(R.color.video_playlist_def);
        ivPlaying.setVisibility(View.INVISIBLE);
    }

    private void setTextColorDark() {
        setTVColor(tvName, R.color.video_playlist_dark);
        ivDuration.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTVColor(tvDuration, R.color.video_playlist_def);
        pb.setVisibility(View.INVISIBLE);
        ivPlaying.setVisibility(View.INVISIBLE);
    }

    private void setTextColorBlue() {
        setTVColor(tvName, R.color.blue);
        ivDuration.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTVColor(tvDuration, R.color.video_playlist_def);
        ivPlaying.setVisibility(View.VISIBLE);
    }

    private void setDisableState() {
        // A free type of 1 makes a tap ask for login. Any other disabled case asks for payment.
        if (freeType == 1) {
            actionType = LOGIN;
        } else {
            actionType = BUY;
        }

        setTextColorDef();
        btnAction.setVisibility(View.VISIBLE);
        pb.setVisibility(View.INVISIBLE);
    }

    private void setOKState() {
        actionType = PLAYING;
        btnAction.setVisibility(View.INVISIBLE);
        setTextColorDark();
    }

    private void setNoState() {
        actionType = PLAYING;
        setTextColorDef();
        pb.setVisibility(View.INVISIBLE);
        btnAction.setVisibility(View.INVISIBLE);
    }

    private void setErrorState() {
        actionType = PLAYING;
        setTextColorDef();
        btnAction.setVisibility(View.INVISIBLE);
    }

    private void setStopState() {
        actionType = PLAYING;
        setTextColorDef();
        btnAction.setVisibility(View.INVISIBLE);
    }

    private void setWaitState() {
        actionType = PLAYING;
        setTextColorDef();
        btnAction.setVisibility(View.INVISIBLE);
    }

    private void setDownloadingState() {
        actionType = PLAYING;
        setTextColorDef();
        btnAction.setVisibility(View.INVISIBLE);
        // Only the downloading state recolors the bar blue. setTextColorDef has just made it
        // visible in the default color.
        setPBVisible(R.color.blue);

    }

    private void setPlayingState() {
        actionType = PLAYING;
        btnAction.setVisibility(View.INVISIBLE);
        setTextColorBlue();
    }


    private void setPBVisible(int color) {
        pb.setVisibility(View.VISIBLE);
        pb.setProgressColor(MyApplication.instance.getResources().getColor(color));
        pb.setProgress(lesson.lessonDownloadProgress);
    }

    private void setTVColor(TextView textview, int color) {
        textview.setTextColor(MyApplication.instance.getResources().getColor(color));
    }

    @Override
    public void onClick(View v) {
        // With no listener, taps are ignored. The row and the action button dispatch the same way
        // by actionType: BUY asks for payment, LOGIN asks for login, and anything else plays the
        // bound lesson.
        if (listener != null) {
            switch (v.getId()) {

                case R.id.group_video_playlist:
                    if (actionType == BUY) {
                        listener.onPlaylistPayClick();
                    } else if (actionType == LOGIN) {
                        listener.onPlaylistLoginClick();
                    } else {
                        listener.onPlaylistPlayClick(lesson);
                    }
                    break;
                case R.id.btn_audio_playlist_action:
                    if (actionType == BUY) {
                        listener.onPlaylistPayClick();
                    } else if (actionType == LOGIN) {
                        listener.onPlaylistLoginClick();
                    } else {
                        listener.onPlaylistPlayClick(lesson);
                    }
                    break;
            }
        }
    }
}
