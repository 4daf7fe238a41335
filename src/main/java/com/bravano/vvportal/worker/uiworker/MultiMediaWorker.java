/*
 * Holds stateless helpers shared by the audio and video players: lesson lookup by index, position
 * scaling, source selection, saving the playback record, time text and the toolbar fragment, which
 * is found and added under one tag.
 */
package com.bravano.vvportal.worker.uiworker;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.viewer.fragment.VideoToolbarFragment;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;
import com.bravano.vvportal.worker.StoreWorker;

import java.io.File;
import java.util.Locale;

public class MultiMediaWorker {

    /**
     * add and find use the same tag, which is how the toolbar fragment is found again.
     */
    private static final String TAG_TOOLBAR = "frag_video_toolbar";

    /**
     * Null when index is out of range.
     */
    public static Lesson getCurLesson(Course course, int index) {
        if (course == null || index < 0 || index >= course.mLessons.size()) return null;
        return course.mLessons.get(index);
    }

    public static Lesson getNextLesson(Course course, int index) {
        return getCurLesson(course, index + 1);
    }

    public static int getIndexByNo(int lessonNo) {
        // Lesson numbers start at 1 and list indexes at 0.
        return lessonNo - 1;
    }

    /**
     * value scaled from 0..fromMax to 0..toMax; 0 when fromMax is 0.
     */
    public static int getMediaPosition(int value, int fromMax, int toMax) {
        if (fromMax == 0) return 0;
        // 30 of 100 onto 240000 gives 72000. The long product avoids int overflow when both values
        // are large.
        return (int) ((long) value * toMax / fromMax);
    }

    /**
     * The downloaded file when there is one, else the store's.
     */
    public static void setVideoPath(FullScreenVideoView videoView, Lesson lesson) {
        File file = FileTool.getLocalFileByUrl(lesson.lessonCourseId, lesson.lessonFileUrl);
        // A file already downloaded is played from disk. Otherwise the lesson URL is resolved
        // against the store.
        videoView.setVideoPath(file.exists() ? file.getAbsolutePath() : StoreWorker.getUrl(lesson.lessonFileUrl));
    }

    public static void insertRecord(Course course, int index, int position) {
        Lesson lesson = getCurLesson(course, index);
        if (lesson != null) {
            // An index out of range writes nothing.
            DatabaseWorker.insertRecord(course.courseId, lesson.lessonNo, position);
        }
    }

    public static void setDurTimeMilli(TextView textView, int ms) {
        int s = ms / 1000;
        // 3725000 ms gives "62:05", because minutes are not folded into hours.
        textView.setText(String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
    }

    public static VideoToolbarFragment getToolbarFragment(FragmentManager fragmentManager) {
        return (VideoToolbarFragment) fragmentManager.findFragmentByTag(TAG_TOOLBAR);
    }

    public static void addToolbarFragment(FragmentTransaction transaction, VideoToolbarFragment fragment) {
        // Commits the transaction it is given, so the caller must not commit it again.
        transaction.add(R.id.container_video_toolbar, fragment, TAG_TOOLBAR).commit();
    }
}
