/*
 * Checks the download manager against the local test store through the lesson broadcasts it sends.
 * setUp registers a receiver that records each broadcast as suffix and lesson number, and each
 * test waits for the events it expects. Tests that need a download still in progress set
 * TestStore.gate and count it down only after pausing, stopping or narrowing the range. The last
 * test calls FileUtil.getCacheFile directly to check decryption by key.
 */
package com.bravano.vvportal;

import static com.bravano.vvportal.TestStore.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;
import com.bravano.vvportal.worker.StoreWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /** "suffix:lessonNo" of each lesson broadcast, in order. */
    private final List<String> events = new ArrayList<>();
    private final DownloadManager manager = DownloadManager.getInstance();

    @Before
    public void setUp() throws Exception {
        TestStore.start();
        BroadcastTool.registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // substring(16) drops the "lesson_download_" prefix, so
                // lesson_download_update_progress for lesson 2 is recorded as update_progress:2; a
                // missing lesson extra is recorded as 0.
                events.add(intent.getAction().substring(16) + ":" + intent.getIntExtra("KEY_PARAM_LESSON_NO", 0));
            }
        }, BroadcastTool.getDownloadFilter("lesson"));
    }

    private static File lesson(int courseId, int no) {
        return FileTool.getLocalFileByUrl(courseId, "lesson/" + courseId + "/" + no + ".mp4");
    }

    @Test
    public void lessonJumpDownloadsTheFileWithBroadcastsInOrder() throws Exception {
        DownloadManager.getInstance().courseLessonJump(101, 3, false, 2);
        waitFor(() -> events.contains("ok:2"));
        // The downloaded file must match the stub byte for byte, and the events must begin with
        // start, then update_progress, and end with ok.
        assertArrayEquals(Files.readAllBytes(new File("stubs/store/lesson/101/2.mp4").toPath()), Files.readAllBytes(lesson(101, 2).toPath()));
        assertEquals("start:2", events.get(0));
        assertEquals("update_progress:2", events.get(1));
        assertEquals("ok:2", events.get(events.size() - 1));
    }

    @Test
    public void missingFileFailsAndLandsNothing() throws Exception {
        TestStore.missing.add("lesson/101/3.mp4");
        manager.courseLessonJump(101, 3, false, 3);
        waitFor(() -> events.contains("error:3"));
        // The missing file ends in error and leaves no partial file.
        assertFalse(lesson(101, 3).exists());
    }

    @Test
    public void pausingABookLessonStopsTheWholeBook() throws Exception {
        TestStore.gate = new CountDownLatch(1);
        manager.downloadBook(StoreWorker.getBook(302));
        waitFor(() -> events.contains("start:1"));
        // Pausing lesson 2 while lesson 1 is held stops the rest of the book: lesson 1 still ends
        // with ok, lessons 2 and 3 stop, and the book's saved state is 2 rather than the 3 reached
        // by the full download in the next test.
        manager.courseLessonPause(302, 2);
        TestStore.gate.countDown();
        waitFor(() -> events.contains("ok:1") && events.contains("stop:3"));
        assertTrue(events.contains("stop:2"));
        assertFalse(lesson(302, 3).exists());
        assertEquals(2, DatabaseWorker.getDownloadState(1, 302)[0]);
    }

    @Test
    public void freeBookDownloadsAllItsLessons() throws Exception {
        manager.downloadBook(StoreWorker.getBook(302));
        waitFor(() -> DatabaseWorker.getDownloadState(1, 302)[0] == 3);
        assertTrue(lesson(302, 3).exists());
    }

    @Test
    public void exitStopsTheCourseLessons() throws Exception {
        TestStore.gate = new CountDownLatch(1);
        manager.courseLessonJump(101, 3, false, 4);
        waitFor(() -> events.contains("start:4"));
        // Lesson 1 is queued behind the held lesson 4, and the sleep lets that request register
        // before the exit call.
        manager.courseLessonJump(101, 3, false, 1);
        Thread.sleep(300);
        manager.stopDownloadWhileExitViewer(101);
        TestStore.gate.countDown();
        waitFor(() -> events.contains("stop:1") && events.contains("stop:4"));
        // The second wait lets any file written after the stop events appear before the check.
        Thread.sleep(300);
        assertFalse(lesson(101, 1).exists() || lesson(101, 4).exists());
    }

    @Test
    public void rangeStopsLessonsPastTheTrial() throws Exception {
        TestStore.gate = new CountDownLatch(1);
        manager.courseLessonJump(101, 3, false, 4);
        waitFor(() -> events.contains("start:4"));
        // the unbought course allows its two trial lessons
        manager.refreshCourseDownloadRange(101, 3, false);
        // This gives the range change time to act on the held lesson 4 before it is released.
        Thread.sleep(1000);
        TestStore.gate.countDown();
        waitFor(() -> events.contains("stop:4"));
        assertFalse(lesson(101, 4).exists());
    }

    @Test
    public void decryptsWithTheCallersKey() throws Exception {
        String src = new File("stubs/store/lesson/201/1.wav").getAbsolutePath();
        // The file decrypted with the matching key starts with the RIFF tag, another key gives
        // other bytes, and a source that does not exist yields an empty path.
        byte[] plain = Files.readAllBytes(new File(FileUtil.getCacheFile(201, src, "DECRYPT_KEY_PLACEHOLDER")).toPath());
        assertEquals("RIFF", new String(plain, 0, 4));
        byte[] wrong = Files.readAllBytes(new File(FileUtil.getCacheFile(201, src, "OTHER")).toPath());
        assertFalse("RIFF".equals(new String(wrong, 0, 4)));
        assertEquals("", FileUtil.getCacheFile(201, src + ".none", "DECRYPT_KEY_PLACEHOLDER"));
    }
}
