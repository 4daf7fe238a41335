/*
 * Shows a course's lessons as video playlist rows through VideoPlaylistHolder, sharing one Book
 * and click listener across all rows. Bound holders are kept in a lessonNo-keyed map so
 * updateProgress can set a lesson's bar in place, and release empties it. startPlay moves the
 * playing mark (playState 1) to the chosen row, refreshBook replaces the Book and rebinds
 * everything, and downloadStatusChangeNotify rebinds one row after a range check.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnPlaylistClickListener;
import com.bravano.vvportal.recyclerview.viewholder.VideoPlaylistHolder;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;

public class VideoPlaylistAdapter extends RecyclerView.Adapter<VideoPlaylistHolder> {

    private LayoutInflater layoutInflater;
    private OnPlaylistClickListener listener;
    private final Course course;
    private Book book;
    private final SparseArray<VideoPlaylistHolder> holderMap;

    public VideoPlaylistAdapter(Context context, Course course, Book book, OnPlaylistClickListener listener) {
        this.layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
        this.course = course;
        this.book = book;
        this.holderMap = new SparseArray<>();
    }

    @Override
    public VideoPlaylistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.holder_video_playlist, parent, false);
        return new VideoPlaylistHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(VideoPlaylistHolder holder, int position) {
        Lesson lesson = course.mLessons.get(position);
        // Holders are keyed by lessonNo, not by position, so updateProgress can reach a lesson's
        // bar without a rebind. A recycled holder leaves its old lesson.
        int old = holderMap.indexOfValue(holder);
        if (old >= 0) holderMap.removeAt(old);
        holderMap.put(lesson.lessonNo, holder);
        holder.bindModel(course, book, position);
    }

    @Override
    public int getItemCount() {
        // A null course yields no rows.
        return course != null ? course.mLessons.size() : 0;
    }

    /**
     * Out-of-range positions are ignored rather than passed to notifyItemChanged.
     */
    public void downloadStatusChangeNotify(int position) {
        if (position < 0 || position >= getItemCount()) return;
        notifyItemChanged(position);
    }

    /**
     * Acts only when the lesson's holder is tracked: the bar is set at once and, if notify is
     * true, the row at position is also rebound; otherwise the call does nothing.
     */
    public void updateProgress(int lessonNo, int progress, boolean notify, int position) {
        VideoPlaylistHolder videoPlaylistHolder = holderMap.get(lessonNo);

        if (videoPlaylistHolder != null) {
            videoPlaylistHolder.pb.setProgress(progress);
            if (notify) notifyItemChanged(position);
        }
    }

    public void release() {
        holderMap.clear();
    }

    public void refreshBook(Book book) {
        this.book = book;
        notifyDataSetChanged();
    }

    /**
     * selectedLessonNo is used as an index into mLessons, so the check bounds it by the list size.
     */
    public void startPlay(int selectedLessonNo) {
        if (selectedLessonNo < 0 || selectedLessonNo >= getItemCount()) return;

        // Only the first lesson marked playing is cleared, and its row at lessonNo - 1 is
        // refreshed, e.g. lesson 5 refreshes row 4.
        for (Lesson lesson : course.mLessons) {
            if (lesson.playState == 1) {
                lesson.playState = 0;
                notifyItemChanged(lesson.lessonNo - 1);
                break;
            }
        }

        Lesson selectedLesson = course.mLessons.get(selectedLessonNo);
        selectedLesson.playState = 1;
        notifyItemChanged(selectedLessonNo);
    }

}
