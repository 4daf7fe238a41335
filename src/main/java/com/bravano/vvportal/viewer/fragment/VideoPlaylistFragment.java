/*
 * Shows a video course's lessons in a list, its view built from arguments that hold the course,
 * the book and the playing row. The methods that change the book or the playing row also write
 * them back into the arguments, so a rebuilt view starts from current values. Every call that
 * reaches the adapter is skipped while no view exists.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnPlaylistClickListener;
import com.bravano.vvportal.recyclerview.adapter.VideoPlaylistAdapter;
import com.bravano.vvportal.viewer.course.entiry.Course;

/**
 * The video course's lessons, opened from the toolbar beside the video.
 */
public class VideoPlaylistFragment extends Fragment {

    private VideoPlaylistAdapter adapter;
    /**
     * Kept only in a field, not in the arguments, so it must be set before onCreateView for the
     * adapter to get it.
     */
    private OnPlaylistClickListener listener;

    public static VideoPlaylistFragment newInstance(Course course, Book book, int playingIndex) {
        VideoPlaylistFragment fragment = new VideoPlaylistFragment();
        Bundle args = new Bundle();
        args.putParcelable("course", course);
        args.putSerializable("book", book);
        args.putInt("index", playingIndex);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnPlaylistClickListener(OnPlaylistClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView rv = (RecyclerView) inflater.inflate(R.layout.fragment_video_playlist, container, false);
        Bundle args = getArguments();
        Course course = args.getParcelable("course");
        adapter = new VideoPlaylistAdapter(getActivity(), course, (Book) args.getSerializable("book"), listener);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(adapter);
        // index is the 0-based row to mark as playing.
        adapter.startPlay(args.getInt("index"));
        return rv;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released and nulled, so calls after the view is gone do nothing.
        adapter.release();
        adapter = null;
    }

    public void refreshBookObj(Book book) {
        getArguments().putSerializable("book", book);
        if (adapter != null) adapter.refreshBook(book);
    }

    public void setPlayListPlaying(int index) {
        // Saved into the arguments first, so a rebuilt view marks the same row.
        getArguments().putInt("index", index);
        if (adapter != null) adapter.startPlay(index);
    }

    public void notifyAdapterWhenStatusChange(int index) {
        if (adapter != null) adapter.downloadStatusChangeNotify(index);
    }

    /**
     * Passed straight to the adapter; index is the lesson's row.
     */
    public void updateProgress(int lessonNo, int progress, boolean notify, int index) {
        if (adapter != null) adapter.updateProgress(lessonNo, progress, notify, index);
    }
}
