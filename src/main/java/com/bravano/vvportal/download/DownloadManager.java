/*
 * Keeps one FIFO queue of lesson tasks and at most one running task. startNext takes the head and
 * runs it on the application's pool, and when runTask ends it clears running and calls startNext
 * again, so files download one after another. A book download registers a BookJob that counts
 * finished lessons. Each lesson state goes through sendState to updateBook, which derives the
 * book's status (1 downloading, 2 stopped, 3 done, 4 waiting) and progress. setBookState then
 * saves that state, updates any downloading series holding the book, and broadcasts it.
 * Interruptions work through flags on the running task that its progress callback reads. Queue
 * state is guarded by the instance lock, and the course cache by its own lock.
 */
package com.bravano.vvportal.download;

import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.worker.StoreWorker;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * One queue of lesson files, downloaded one at a time over HTTP. Each lesson sends the
 * "lesson_download_*" broadcasts; the lessons of a book download also move the book's state, which
 * is kept in the database and sent as "book_download_*". A book stops as a whole.
 */
public class DownloadManager {

    private static DownloadManager instance;

    /**
     * Lazily creates the single instance. It is synchronized so that two threads cannot create two
     * queues.
     */
    public static synchronized DownloadManager getInstance() {
        if (instance == null) instance = new DownloadManager();
        return instance;
    }

    /**
     * One lesson file; bookId is -1 for a lesson that a player asked for.
     */
    private static class Task {
        final int courseId;
        final int lessonNo;
        final String url;
        final int bookId;
        /**
         * volatile because the flag is set under the manager's lock but read without it by the
         * progress callback on the download thread.
         */
        volatile boolean stopped;
        // stopped by a jump: goes back to the queue
        volatile boolean requeue;

        Task(int courseId, int lessonNo, String url, int bookId) {
            this.courseId = courseId;
            this.lessonNo = lessonNo;
            this.url = url;
            this.bookId = bookId;
        }
    }

    /**
     * The lessons a book download queued, and how many of them are done.
     */
    private static class BookJob {
        /**
         * total is fixed when the lessons are queued. done counts the lessons that ended ok.
         */
        int total;
        int done;
    }

    /**
     * Waiting tasks. running is the one task taken from the queue and not yet finished, or null.
     */
    private final LinkedList<Task> queue = new LinkedList<>();
    private Task running;
    /**
     * Courses by id, fetched from the store once and kept for the life of the manager.
     */
    private final SparseArray<Course> courses = new SparseArray<>();
    private final SparseArray<BookJob> bookJobs = new SparseArray<>();
    /**
     * Series whose download was started. Each book state change updates those that contain the
     * book.
     */
    private final ArrayList<Series> seriesList = new ArrayList<>();

    private Course getCourse(int courseId) throws IOException, JSONException {
        // Locks the cache rather than this, so a store fetch never holds the queue lock.
        synchronized (courses) {
            Course course = courses.get(courseId);
            if (course == null) {
                course = StoreWorker.getCourse(courseId);
                courses.put(courseId, course);
            }
            return course;
        }
    }

    /**
     * Puts the lesson first and starts it now; a running download goes back to wait behind it.
     */
    public void courseLessonJump(final int courseId, int courseType, boolean isOffLineRead, final int lessonNo) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The index passed is lessonNo - 1, so lesson 3 is looked up at 2.
                    Lesson lesson = MultiMediaWorker.getCurLesson(getCourse(courseId), lessonNo - 1);
                    if (lesson != null) jump(courseId, lessonNo, lesson.lessonFileUrl);
                } catch (Exception e) {
                    // Any failure, including a failed course fetch, is reported as an error for
                    // that lesson with progress 0.
                    BroadcastTool.sendLessonDownload("error", courseId, lessonNo, 0);
                }
            }
        });
    }

    private synchronized void jump(int courseId, int lessonNo, String url) {
        // Nothing to do when that lesson is already running.
        if (isTask(running, courseId, lessonNo)) return;
        Task task = null;
        // A lesson that is already queued, for example by a book download, is moved rather than
        // duplicated, so it keeps its bookId.
        for (Task t : queue) {
            if (isTask(t, courseId, lessonNo)) task = t;
        }
        if (task == null) {
            // bookId -1: a lesson first queued by a jump belongs to no book.
            task = new Task(courseId, lessonNo, url, -1);
        } else {
            queue.remove(task);
        }
        queue.addFirst(task);
        // A running task is flagged to stop and requeue, and its end in runTask puts it back
        // second and starts this one. Otherwise startNext either starts this task or, while a
        // stopped task is still finishing, leaves that to runTask's end.
        if (running != null && !running.stopped) {
            running.requeue = true;
            running.stopped = true;
        } else {
            startNext();
        }
    }

    private static boolean isTask(Task task, int courseId, int lessonNo) {
        return task != null && task.courseId == courseId && task.lessonNo == lessonNo;
    }

    public void courseLessonPause(int courseId, int lessonNo) {
        // A single lesson, the range lessonNo..lessonNo.
        stopTasks(courseId, lessonNo, lessonNo);
    }

    public void stopDownloadWhileExitViewer(int courseId) {
        // Every lesson of the course, from 1 to Integer.MAX_VALUE.
        stopTasks(courseId, 1, Integer.MAX_VALUE);
    }

    /**
     * Stops the course's lesson downloads that lie past what the book now allows.
     */
    public void refreshCourseDownloadRange(final int courseId, int courseType, boolean isOffLineRead) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Book book = StoreWorker.getBook(courseId);
                    Course course = getCourse(courseId);
                    // Full lesson count when whetherChangeProgress holds, else the trial count.
                    // With a trial of 2, lessons 3 and up are stopped.
                    int allowed = BookshelfWorker.whetherChangeProgress(book) ? course.courseLessonCount : course.courseTrial;
                    stopTasks(courseId, allowed + 1, Integer.MAX_VALUE);
                } catch (Exception e) {
                    // The store cannot be read: the range stays as it is.
                }
            }
        });
    }

    /**
     * Stops the course's lessons fromNo..toNo, queued or running.
     */
    private synchronized void stopTasks(int courseId, int fromNo, int toNo) {
        // A running task in range is stopped without requeue. Its end in runTask reports its own
        // state.
        if (running != null && running.courseId == courseId && running.lessonNo >= fromNo && running.lessonNo <= toNo) {
            running.requeue = false;
            running.stopped = true;
        }
        // Removed tasks are reported only after the scan, because sendState can reach updateBook,
        // which iterates and removes from the same queue. The first removed lesson of a book stops
        // the whole book. Later ones find no job and change nothing.
        ArrayList<Task> removed = new ArrayList<>();
        for (Iterator<Task> it = queue.iterator(); it.hasNext(); ) {
            Task t = it.next();
            if (t.courseId == courseId && t.lessonNo >= fromNo && t.lessonNo <= toNo) {
                it.remove();
                removed.add(t);
            }
        }
        for (Task t : removed) {
            sendState(t, "stop", 0);
        }
    }

    public synchronized boolean itemIsInQueue(ShelfItem item) {
        // Compares each id that getBookIds returns for the item against the running task and every
        // queued task.
        for (int id : BookViewerWorker.getBookIds(item)) {
            if (running != null && running.courseId == id) return true;
            for (Task t : queue) {
                if (t.courseId == id) return true;
            }
        }
        return false;
    }

    /**
     * Queues the lessons the book's access allows, else its trial lessons. Runs off the main
     * thread.
     */
    public void downloadBook(Book book) throws IOException, JSONException {
        // The course fetch runs outside the lock. The block below then queues the lessons,
        // registers the job and starts the queue as one step.
        Course course = getCourse(book.id);
        int count = BookshelfWorker.whetherChangeProgress(book) ? course.courseLessonCount : course.courseTrial;
        synchronized (this) {
            BookJob job = new BookJob();
            // Bounded by both the allowed count and the lessons the course actually lists.
            for (int i = 0; i < count && i < course.mLessons.size(); i++) {
                Lesson lesson = course.mLessons.get(i);
                // Lessons already on disk are skipped and not counted in total.
                if (!FileTool.getLocalFileByUrl(course.courseId, lesson.lessonFileUrl).exists()) {
                    queue.add(new Task(course.courseId, lesson.lessonNo, lesson.lessonFileUrl, book.id));
                    BroadcastTool.sendLessonDownload("wait", course.courseId, lesson.lessonNo, 0);
                    job.total++;
                }
            }
            // Nothing left to fetch: the book is saved done (3) at 100 and no job is kept.
            if (job.total == 0) {
                setBookState(book.id, "ok", 3, 100);
                return;
            }
            bookJobs.put(book.id, job);
            // The job is registered before startNext, so the first lesson's states find it.
            setBookState(book.id, "wait", 4, 0);
            startNext();
        }
    }

    /**
     * Downloads each of the series' books. Runs off the main thread.
     */
    public void downloadSeries(Series series) throws IOException, JSONException {
        synchronized (this) {
            // Added before any of its books is queued, so the first book states already update the
            // series.
            seriesList.add(series);
        }
        for (int id : BookViewerWorker.getBookIds(series)) {
            downloadBook(StoreWorker.getBook(id));
        }
    }

    public synchronized void stopBook(int bookId) {
        if (running != null && running.bookId == bookId) {
            // The download's end stops the rest of the book.
            running.stopped = true;
        } else if (bookJobs.get(bookId) != null) {
            // The book is only queued, not running. Reporting stop through updateBook drops its
            // queued lessons and its job and saves it stopped. A book with neither a running
            // lesson nor a job is left alone.
            updateBook(bookId, "stop", 0);
        }
    }

    private synchronized void startNext() {
        // At most one task runs at a time. A finishing runTask calls this again.
        if (running != null || queue.isEmpty()) return;
        final Task task = queue.removeFirst();
        // running is set under the lock before the pool thread starts, so a second call returns at
        // once.
        running = task;
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                runTask(task);
            }
        });
    }

    private void runTask(final Task task) {
        sendState(task, "start", 0);
        String result;
        try {
            File dest = FileTool.getLocalFileByUrl(task.courseId, task.url);
            // A file already present counts as done without a request. The listener returns
            // !task.stopped.
            boolean done = dest.exists() || StoreWorker.download(task.url, dest, new StoreWorker.OnProgressListener() {
                int last = -1;

                @Override
                public boolean onProgress(int progress) {
                    // Only changes of the percentage are sent, so repeated 41s send one update,
                    // and none are sent once the task is stopped.
                    if (progress != last && !task.stopped) {
                        last = progress;
                        sendState(task, "update_progress", progress);
                    }
                    return !task.stopped;
                }
            });
            // Not done with requeue set means a jump stopped the task, so it is reported as wait.
            // Not done without requeue is a stop. An IOException is an error.
            result = done ? "ok" : task.requeue ? "wait" : "stop";
        } catch (IOException e) {
            result = "error";
        }
        synchronized (this) {
            running = null;
            if (task.requeue) {
                task.requeue = false;
                task.stopped = false;
                // Goes back at index min(1, size): behind the jumped task at the head, or first in
                // an empty queue. [J, A] becomes [J, T, A].
                queue.add(Math.min(1, queue.size()), task);
            }
            // ok carries 100 and every other result carries 0. The state is sent before the next
            // task starts.
            sendState(task, result, "ok".equals(result) ? 100 : 0);
            startNext();
        }
    }

    private void sendState(Task task, String suffix, int progress) {
        BroadcastTool.sendLessonDownload(suffix, task.courseId, task.lessonNo, progress);
        // Lessons of a book also move that book's state. Jumped lessons with bookId -1 do not.
        if (task.bookId != -1) updateBook(task.bookId, suffix, progress);
    }

    private synchronized void updateBook(int bookId, String suffix, int progress) {
        BookJob job = bookJobs.get(bookId);
        // No job means the book already finished or stopped, so later lesson states for it are
        // dropped.
        if (job == null) return;
        boolean ok = "ok".equals(suffix);
        if (ok) job.done++;
        // Each finished lesson counts 100, plus the current lesson's percent, divided by total.
        // With 4 lessons, 1 done and the current one at 50: (100 + 50) / 4 = 37. An ok adds its
        // 100 through done, so its progress is not added twice.
        int bookProgress = (job.done * 100 + (ok ? 0 : progress)) / job.total;
        if (ok && job.done == job.total) {
            bookJobs.remove(bookId);
            setBookState(bookId, "ok", 3, 100);
        } else if ("stop".equals(suffix) || "error".equals(suffix)) {
            bookJobs.remove(bookId);
            for (Iterator<Task> it = queue.iterator(); it.hasNext(); ) {
                Task t = it.next();
                if (t.bookId == bookId) {
                    it.remove();
                    BroadcastTool.sendLessonDownload("stop", t.courseId, t.lessonNo, 0);
                }
            }
            setBookState(bookId, "stop", 2, bookProgress);
        } else if ("wait".equals(suffix)) {
            // A jump put this lesson back, so the book shows waiting.
            setBookState(bookId, "wait", 4, bookProgress);
        } else {
            // start, update_progress and any other suffix mark the book downloading (1).
            setBookState(bookId, "start".equals(suffix) ? "start" : "update_progress", 1, bookProgress);
        }
    }

    /**
     * Keeps the book's state, and that of each downloading series that holds it, then tells the
     * screens.
     */
    private void setBookState(int bookId, String suffix, int status, int progress) {
        DatabaseWorker.saveDownloadState(1, bookId, status, progress);
        // Every caller holds this instance's lock, which guards seriesList.
        for (Series series : seriesList) {
            if (!BookViewerWorker.getBookIds(series).contains(bookId)) continue;
            // A null result leaves the series untouched. Only the status is also kept on the
            // series object.
            int[] state = UIWorker.getSeriesDownloadStatus(series, bookId, status, series.dStatus);
            if (state != null) {
                series.dStatus = state[0];
                DatabaseWorker.saveDownloadState(2, series.id, state[0], state[1]);
            }
        }
        // Broadcast after both saves, so a receiver that rereads the database sees the new state.
        BroadcastTool.sendBookDownload(suffix, bookId, progress);
    }
}
