/*
 * Decides what a shelf item lets the user do and opens a book in the right player. openBook
 * fetches on the app executor, merges the stored reading record and the local download state into
 * the course, computes the trial state, and then starts ContentAudioActivity or
 * ContentVideoActivity on the UI thread. Any failure along the way ends in the store error toast
 * instead.
 */
package com.bravano.vvportal.worker.uiworker;

import android.app.Activity;
import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.activity.ContentAudioActivity;
import com.bravano.vvportal.viewer.activity.ContentVideoActivity;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.viewer.course.variables.ViewerCourseState;
import com.bravano.vvportal.worker.StoreWorker;
import com.bravano.vvportal.worker.ToastWorker;
import com.bravano.vvportal.worker.UIWorker;

import org.json.JSONObject;

public class BookshelfWorker {

    /**
     * True when the user may download the whole item. A series counts as charge 3.
     */
    public static boolean whetherChangeProgress(ShelfItem item) {
        if (item.type == 1) return whetherChangeProgress((Book) item.goods);
        // getFreeType with charge 3 returns 0 only when payed is 2, so a series must be bought.
        return UIWorker.getFreeType(3, item.goods.payed) == 0;
    }

    public static boolean whetherChangeProgress(Book book) {
        // Free books, bought books and charge-2 books for a logged-in member of a type other than
        // 2 may be downloaded.
        return UIWorker.getFreeType(book.charge, book.payed) == 0;
    }

    /**
     * The rule of ContentVideoActivity.setCourseState: trial mode unless bought, for charge 3 and
     * for charge 2 with a member of type 2; lastLesson kept within 1..validLessonNo.
     */
    public static void applyCourseState(Book book, Course course, ViewerCourseState state) {
        // Example: charge 3, not bought, courseTrial 2 and 10 lessons give shidu true and
        // validLessonNo 2. A lastLesson of 5 is then reset to 1.
        if (book.payed == 2) {
            state.shidu = false;
        } else if (book.charge == 3) {
            state.shidu = true;
        } else {
            state.shidu = book.charge == 2 && null != MyApplication.instance.member && MyApplication.instance.member.type == 2;
        }
        state.validLessonNo = state.shidu ? course.courseTrial : course.courseLessonCount;
        if (course.lastLesson < 1 || course.lastLesson > state.validLessonNo) {
            course.lastLesson = 1;
        }
    }

    /**
     * Fetches the book and its course from the store, puts the reading record on it and opens
     * the video or the audio player.
     */
    public static void openBook(final Activity activity, final int bookId) {
        // Runs on the background executor because every store call here does network I/O.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The raw JSON is kept so that the same text can be both parsed and saved as
                    // the book's record.
                    String json = StoreWorker.getBookJson(bookId);
                    Book book = StoreWorker.parseBook(new JSONObject(json));
                    Course course = StoreWorker.getCourse(bookId);
                    int[] record = DatabaseWorker.getRecord(bookId);
                    if (record != null) {
                        course.lastLesson = record[0];
                        // record[0] is a lesson number, and it is looked up by list position
                        // record[0]-1, so lessons are taken to be listed from number 1 in order.
                        Lesson lesson = MultiMediaWorker.getCurLesson(course, record[0] - 1);
                        if (lesson != null) lesson.lastPosition = record[1];
                    }
                    for (Lesson lesson : course.mLessons) {
                        // A lesson whose file is already on disk is marked with download state 3.
                        if (FileTool.getLocalFileByUrl(lesson.lessonCourseId, lesson.lessonFileUrl).exists()) {
                            lesson.lessonDownloadState = 3;
                        }
                    }
                    ViewerCourseState state = new ViewerCourseState();
                    state.serialNo = book.identifier;
                    // Runs after lastLesson comes from the record, so a recorded lesson outside
                    // the allowed range falls back to 1.
                    applyCourseState(book, course, state);
                    DatabaseWorker.saveRecordBook(bookId, json);
                    // Course type 2 opens the audio player. Every other type opens the video
                    // player.
                    final Intent intent = new Intent(activity, course.courseType == 2 ? ContentAudioActivity.class : ContentVideoActivity.class)
                            .putExtra(ContentVideoActivity.KEY_COURSE_DATA, course)
                            .putExtra(ContentVideoActivity.KEY_BOOK_DATA, book)
                            .putExtra(ContentVideoActivity.KEY_STATE_DATA, state);
                    // startActivity must run on the UI thread, so the intent is posted there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.startActivity(intent);
                        }
                    });
                } catch (Exception e) {
                    // Network, HTTP, JSON and database errors all end in one toast.
                    showStoreError(activity);
                }
            }
        });
    }

    public static void showStoreError(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastWorker.showNoImgToast(activity, activity.getString(R.string.store_error));
            }
        });
    }
}
