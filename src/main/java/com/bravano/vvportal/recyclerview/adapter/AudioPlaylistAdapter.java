/*
 * Shows a course's lessons as audio playlist rows, one row per entry of course.mLessons, each
 * bound through AudioPlaylistHolder with the shared Book and click listener. A lessonNo-keyed map
 * of bound holders lets updateProgress move a row's progress bar directly, and release empties
 * that map. startPlay moves the playing mark (playState 1) onto the chosen row, and refreshBook
 * swaps the Book and rebinds every row.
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
import com.bravano.vvportal.recyclerview.viewholder.AudioPlaylistHolder;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;

public class AudioPlaylistAdapter extends RecyclerView.Adapter<AudioPlaylistHolder> {

    private LayoutInflater layoutInflater;
    private OnPlaylistClickListener listener;
    private final Course course;
    private Book book;
    /**
     * Bound holders keyed by lessonNo; a holder sits under at most one key because
     * onBindViewHolder drops its previous entry first.
     */
    private final SparseArray<AudioPlaylistHolder> holderMap;

    public AudioPlaylistAdapter(Context context, Course course, Book book, OnPlaylistClickListener listener) {
        this.layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
        this.course = course;
        this.book = book;
        this.holderMap = new SparseArray<>();
    }

    @Override
    public AudioPlaylistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.holder_audio_playlist, parent, false);
        return new AudioPlaylistHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(AudioPlaylistHolder holder, int position) {
        // Holders are keyed by lessonNo, not by position, so updateProgress can reach a lesson's
        // bar without knowing which row it is bound to. A recycled holder leaves its old lesson.
        Lesson lesson = course.mLessons.get(position);
        int old = holderMap.indexOfValue(holder);
        if (old >= 0) holderMap.removeAt(old);
        holderMap.put(lesson.lessonNo, holder);
        holder.bindModel(course, book, position);
    }

    @Override
    public int getItemCount() {
        // A null course gives an empty list; otherwise row positions are indices into mLessons.
        return course != null ? course.mLessons.size() : 0;
    }

    /**
     * Sets the bar only if the lesson's holder is still tracked, but notify rebinds the row at
     * position whether or not a holder was found.
     */
    public void updateProgress(int lessonNo, int progress, boolean notify, int position) {
        AudioPlaylistHolder audioPlaylistHolder = holderMap.get(lessonNo);
        if (audioPlaylistHolder != null) {
            audioPlaylistHolder.pb.setProgress(progress);
        }

        if (notify) notifyItemChanged(position);
    }

    public void startPlay(int selectedLessonNo) {
        // selectedLessonNo is used as an index into mLessons, so it must be below the list size.
        if (selectedLessonNo < 0 || selectedLessonNo >= getItemCount()) return;

        // Clears every lesson marked playing and refreshes its row at lessonNo - 1, e.g. lesson 3
        // refreshes row 2.
        for (Lesson lesson : course.mLessons) {
            if (lesson.playState == 1) {
                lesson.playState = 0;
                notifyItemChanged(lesson.lessonNo - 1);
            }
        }

        Lesson selectedLesson = course.mLessons.get(selectedLessonNo);
        selectedLesson.playState = 1;
        notifyItemChanged(selectedLessonNo);
    }

    public void release() {
        holderMap.clear();
    }

    public void refreshBook(Book book) {
        this.book = book;
        notifyDataSetChanged();
    }

    public void downloadStatusChangeNotify(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= getItemCount()) return;
        notifyItemChanged(groupPosition);
    }
}
