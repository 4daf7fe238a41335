/*
 * Exercises the video viewer under Robolectric against the local test store: each test opens a
 * book from the bookshelf, starts ContentVideoActivity with the intent the shelf sends, and checks
 * titles, positions, saved records, playlist rows and subtitles. VideoView callbacks are fired by
 * hand through its shadow, and prepare must run before seek, because seek scales against the
 * maxPro set up for a 2000 ms lesson. Download, purchase and sign-in paths are driven through the
 * playlist rows. One test holds a download with the TestStore.gate latch, which tearDown also
 * counts down, and the members test puts a second local HTTP server in front of the store.
 */
package com.bravano.vvportal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravano.vvportal.activity.MainActivity;
import com.bravano.vvportal.billing.BillingStandIn;
import com.bravano.vvportal.billing.SignInStandIn;
import com.bravano.vvportal.customview.BookDownloadProgressBar;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.recyclerview.adapter.VideoPlaylistAdapter;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.activity.ContentVideoActivity;
import com.bravano.vvportal.worker.MultiMediaPrefsWorker;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ContentVideoActivityTest {
    private ActivityController<ContentVideoActivity> ctl;
    private ContentVideoActivity a;
    private HttpServer members;

    @Before
    public void setUp() throws Exception {
        TestStore.start();
    }

    @After
    public void tearDown() {
        // Releases anything still waiting on the latch, so a test that failed before counting it
        // down leaves no thread blocked; the members server is stopped with no delay.
        if (TestStore.gate != null) TestStore.gate.countDown();
        if (members != null) members.stop(0);
    }

    /** Opens the book from the shelf as the app does and starts the player with the intent it sends. */
    private void open(int id) throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BookshelfWorker.openBook(main, id);
        // A one-element array is used because the lambda cannot assign a local variable; it keeps
        // the intent taken by the same check that found it.
        Intent[] i = {null};
        TestStore.waitFor(() -> (i[0] = shadowOf(main).getNextStartedActivity()) != null);
        ctl = Robolectric.buildActivity(ContentVideoActivity.class, i[0]).setup();
        a = ctl.get();
        // Runs the work the activity posted during setup, such as loading the lesson, before any
        // assertion.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private VideoView video() {
        return a.findViewById(R.id.vv_content_video);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the playlist with the toolbar's button. */
    private RecyclerView playlist() {
        a.findViewById(R.id.btn_toolbar_playlist).performClick();
        idle();
        RecyclerView rv = a.findViewById(R.id.rv_video_playlist);
        // With no item animator, rows are not held in animations, so a rebind after a change shows
        // at once.
        rv.setItemAnimator(null);
        return rv;
    }

    private static View row(RecyclerView rv, int pos) {
        // Rows exist only after measure and layout, so every lookup first lays the list out at 600
        // by 2000 px; this fresh pass also picks up rows changed by notifications.
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 2000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static TextView btn(RecyclerView rv, int pos) {
        return row(rv, pos).findViewById(R.id.btn_video_playlist_action);
    }

    private static String act(RecyclerView rv, int pos) {
        TextView b = btn(rv, pos);
        // A hidden action button is reported as "hidden" so that assertions can tell it apart from
        // any label.
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "hidden";
    }

    /** Moves the toolbar's seek bar to ms of a 2000 ms lesson that was prepared. */
    private void seek(int ms) {
        ((SeekBar) a.findViewById(R.id.sb_toolbar)).setProgress(ms * a.maxPro / 2000);
    }

    private void prepare() {
        shadowOf(video()).setDuration(2000);
        // The duration must be set before onPrepared, which reads it to set up the seek bar; the
        // callback gets null because no real player exists.
        shadowOf(video()).getOnPreparedListener().onPrepared(null);
    }

    private void subtitle(String s) throws Exception {
        // Subtitle text changes on the viewer's own timing, so the tests poll until it matches.
        TestStore.waitFor(() -> s.equals(text(R.id.tv_video_subtitle)));
    }

    @Test
    public void completionPlaysNextLessonAndRecordsIt() throws Exception {
        open(302);
        assertEquals("Choosing Seeds", text(R.id.tv_toolbar_title));
        // Ending lesson 1 saves the record [2, 0], meaning lesson 2 at position 0, and loads 2.mp4
        // into the same view in the START state.
        shadowOf(video()).getOnCompletionListener().onCompletion(null);
        idle();
        assertArrayEquals(new int[]{2, 0}, DatabaseWorker.getRecord(302));
        assertEquals("Sowing Trays", text(R.id.tv_toolbar_title));
        assertTrue(shadowOf(video()).getVideoPath().endsWith("lesson/302/2.mp4"));
        assertEquals(ShadowVideoView.START, shadowOf(video()).getCurrentVideoState());
    }

    @Test
    public void resumesRecordAndKeepsLessonAndPositionAcrossRecreation() throws Exception {
        // A saved record of lesson 2 at 1500 ms is restored on open; after next and a seek to 900,
        // recreate must keep lesson 3 at 900, leave a single toolbar in its container and save [3,
        // 900].
        DatabaseWorker.insertRecord(302, 2, 1500);
        open(302);
        assertEquals("Sowing Trays", text(R.id.tv_toolbar_title));
        assertEquals(1500, video().getCurrentPosition());
        a.findViewById(R.id.btn_toolbar_next).performClick();
        idle();
        video().seekTo(900);
        ctl.recreate();
        a = ctl.get();
        idle();
        assertEquals("Pricking Out", text(R.id.tv_toolbar_title));
        assertEquals(900, video().getCurrentPosition());
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.container_video_toolbar)).getChildCount());
        assertArrayEquals(new int[]{3, 900}, DatabaseWorker.getRecord(302));
    }

    @Test
    public void lessonDownloadBroadcastsMoveTheirRowOnly() throws Exception {
        open(302);
        RecyclerView rv = playlist();
        assertEquals("Download", act(rv, 0));
        // start turns row 0 to Pause; progress 40 for course 302 moves its bar, an ok for course
        // 101 with the same lesson number is ignored, and the ok for 302 hides only row 0's
        // button, leaving row 1 at Download.
        BroadcastTool.sendLessonDownload("start", 302, 1, 0);
        idle();
        assertEquals("Pause", act(rv, 0));
        BroadcastTool.sendLessonDownload("update_progress", 302, 1, 40);
        BroadcastTool.sendLessonDownload("ok", 101, 1, 100);
        idle();
        assertEquals("Pause", act(rv, 0));
        assertEquals(40, ((BookDownloadProgressBar) row(rv, 0).findViewById(R.id.pb_video_playlist)).getProgress());
        BroadcastTool.sendLessonDownload("ok", 302, 1, 100);
        idle();
        assertEquals("hidden", act(rv, 0));
        assertEquals("Download", act(rv, 1));

        // a row recycled for lesson 2 takes no more progress of lesson 1
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(0);
        // Rebinding row 0's holder to lesson 2 and then sending progress 70 for lesson 1 must
        // leave its bar at 0.
        rv.getAdapter().bindViewHolder(h, 1);
        ((VideoPlaylistAdapter) rv.getAdapter()).updateProgress(1, 70, false, 0);
        assertEquals(0, ((BookDownloadProgressBar) h.itemView.findViewById(R.id.pb_video_playlist)).getProgress());
    }

    @Test
    public void backStopsTheCourseDownloads() throws Exception {
        // The gate is set before the download starts so that the download is still running when
        // back is pressed; it is counted down only after the activity is finishing.
        TestStore.gate = new CountDownLatch(1);
        List<String> got = new CopyOnWriteArrayList<>();
        // The receiver records every lesson download action, so the test can see stop arrive and
        // ok never arrive.
        BroadcastTool.registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i.getAction());
            }
        }, BroadcastTool.getDownloadFilter("lesson"));
        open(302);
        RecyclerView rv = playlist();
        btn(rv, 0).performClick();
        TestStore.waitFor(() -> "Pause".equals(act(rv, 0)));
        a.onBackPressed();
        assertTrue(a.isFinishing());
        TestStore.gate.countDown();
        // Once released, the download reports stop, never ok, and leaves no lesson file on disk.
        TestStore.waitFor(() -> got.contains("lesson_download_stop"));
        assertFalse(got.contains("lesson_download_ok"));
        assertFalse(FileTool.getLocalFileByUrl(302, "lesson/302/1.mp4").exists());
    }

    @Test
    public void shareHandsTheLessonToTheChooser() throws Exception {
        open(302);
        a.findViewById(R.id.btn_toolbar_share).performClick();
        // Share opens a dialog, and its positive button starts a chooser; the intent wrapped
        // inside it carries the course name, the lesson number and a video id in its text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Seed Starting Video Course, lesson 1 (video302)", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void subtitleIsDownloadedParsedAndFollowsPosition() throws Exception {
        open(101);
        // Opening book 101 downloads its subtitle file into the subtitle directory and shows the
        // first cue before the video is prepared.
        subtitle("Hold the knife firmly.");
        assertTrue(FileTool.getSubtitleFile(101, "subtitle/101/1.srt").exists());
        prepare();
        // Each seek changes the shown cue; at 650 ms no cue is shown, so the text is empty.
        seek(1000);
        subtitle("Curl your fingers in.");
        seek(650);
        subtitle("");
        seek(2000);
        subtitle("Now slice slowly.");
        shadowOf(video()).getOnCompletionListener().onCompletion(null);
        // The sleep gives the next lesson's background loading time before the posted work runs;
        // afterwards the new title shows and the old subtitle is cleared.
        Thread.sleep(300);
        idle();
        assertEquals("The Claw Grip", text(R.id.tv_toolbar_title));
        assertEquals("", text(R.id.tv_video_subtitle));
    }

    @Test
    public void localSubtitleWithTrailingBlankLinesAndToggleIsRemembered() throws Exception {
        File f = FileTool.getSubtitleFile(101, "subtitle/101/1.srt");
        f.getParentFile().mkdirs();
        // The file starts with a byte order mark, uses CRLF line ends, has a two-line cue and ends
        // with extra blank lines, and the parser must cope with all of these.
        Files.write(f.toPath(), "\uFEFF1\r\n00:00:00,000 --> 00:00:00,600\r\nOne\r\n\r\n2\r\n00:00:00,700 --> 00:00:01,300\r\nTwo\r\nlines\r\n\r\n\r\n".getBytes(UTF_8));
        // Marking the subtitle missing in the store leaves this local file as the only source the
        // viewer can show.
        TestStore.missing.add("subtitle/101/1.srt");
        open(101);
        subtitle("One");
        prepare();
        // 1300 ms is cue 2's end time, and the cue still shows with its two lines joined by a
        // newline.
        seek(1300);
        subtitle("Two\nlines");
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_video_subtitle).getVisibility());
        // The toggle hides the subtitle panel and saves the choice; after recreate the panel stays
        // invisible and the button reads Subtitles off.
        a.findViewById(R.id.btn_toolbar_subtitle).performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.rl_video_subtitle).getVisibility());
        assertFalse(MultiMediaPrefsWorker.getSubtitleEnable());
        ctl.recreate();
        a = ctl.get();
        idle();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.rl_video_subtitle).getVisibility());
        assertEquals("Subtitles off", text(R.id.btn_toolbar_subtitle));
    }

    @Test
    public void paidCourseUnlocksPastTrialOnlyAfterPurchase() throws Exception {
        open(101);
        RecyclerView rv = playlist();
        // In the unbought course, rows 0 and 1 can be downloaded and row 2 shows Buy; a click
        // while payment is refused shows a toast and leaves Buy.
        assertEquals("Download", act(rv, 1));
        assertEquals("Buy", act(rv, 2));
        row(rv, 2).performClick();
        idle();
        assertEquals("The purchase was not completed", ShadowToast.getTextOfLatestToast());
        assertEquals("Buy", act(rv, 2));
        // With payment allowed, the same click buys the course and turns rows 2 and 3 to Download;
        // one more click on row 2 plays lesson 3.
        BillingStandIn.setPayForTest(true);
        row(rv, 2).performClick();
        TestStore.waitFor(() -> "Download".equals(act(rv, 2)));
        assertEquals("Download", act(rv, 3));
        row(rv, 2).performClick();
        idle();
        assertEquals("Dicing an Onion", text(R.id.tv_toolbar_title));
    }

    /** Serves book 101 as a members' book (charge 2) and redirects the rest to the test store. */
    private void membersStore() throws Exception {
        // The current store address is read before it is replaced, so that redirects can point
        // back to it.
        String store = PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).getString("store_url", "");
        // Port 0 lets the system pick a free port, which is read back below.
        members = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        members.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath().substring(1);
            if (path.equals("book/101.json")) {
                // Only book 101's JSON is served, from the stub file with charge 3 replaced by
                // charge 2; the replace matches only the exact text with one space after the
                // colon.
                byte[] d = new String(Files.readAllBytes(Paths.get("stubs/store", path)), UTF_8).replace("\"charge\": 3", "\"charge\": 2").getBytes(UTF_8);
                ex.sendResponseHeaders(200, d.length);
                ex.getResponseBody().write(d);
            } else {
                ex.getResponseHeaders().add("Location", store + path);
                // Every other path gets a 302 redirect to the same path on the current store, and
                // length -1 sends no body.
                ex.sendResponseHeaders(302, -1);
            }
            ex.close();
        });
        members.start();
        // commit writes at once, so the viewer opened next reads the new address.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.instance).edit()
                .putString("store_url", "http://127.0.0.1:" + members.getAddress().getPort() + "/").commit();
    }

    @Test
    public void membersCourseAsksToLogInAndUnlocksForMember() throws Exception {
        membersStore();
        open(101);
        RecyclerView rv = playlist();
        assertEquals("Download", act(rv, 1));
        // Rows past the trial ask to log in; with nobody signed in, a click shows a toast and the
        // rows still read Log in.
        assertEquals("Log in", act(rv, 2));
        row(rv, 2).performClick();
        idle();
        assertEquals("Nobody is signed in", ShadowToast.getTextOfLatestToast());
        assertEquals("Log in", act(rv, 3));
        Member m = new Member();
        // Signing in a member of type 1 through SignInStandIn unlocks rows 2 and 3 and makes the
        // same object MyApplication.instance.member.
        m.type = 1;
        SignInStandIn.setMemberForTest(m);
        row(rv, 2).performClick();
        TestStore.waitFor(() -> "Download".equals(act(rv, 2)));
        assertEquals("Download", act(rv, 3));
        assertSame(m, MyApplication.instance.member);
    }
}
