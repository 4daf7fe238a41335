/*
 * Drives the lesson audio player end to end under Robolectric: each test opens course 201 through
 * the bookshelf, binds the play service to the activity by hand, and then reads the service's
 * private MediaPlayer by reflection so that its shadow can report the data source and volume.
 * setUp gives the decrypted cache file of lessons 1 to 3 a 500 ms media entry, and a test may
 * overwrite one entry before it calls open. Playback is then driven by clicks, direct service
 * calls, audio focus callbacks and advancing the main looper clock past the media length.
 */
package com.bravano.vvportal;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bravano.vvportal.activity.MainActivity;
import com.bravano.vvportal.customview.BookDownloadProgressBar;
import com.bravano.vvportal.recyclerview.adapter.AudioPlaylistAdapter;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.activity.ContentAudioActivity;
import com.bravano.vvportal.viewer.course.LessonAudioPlayService;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.worker.MultiMediaPrefsWorker;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContentAudioActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ContentAudioActivity act;
    private LessonAudioPlayService svc;
    private MediaPlayer mp;

    @Before
    public void setUp() throws Exception {
        TestStore.start();
        // Each lesson's cached file lasts 500 ms, so advancing the clock 600 ms is enough to reach
        // its completion.
        for (int i = 1; i <= 3; i++) media(i, 500);
    }

    private static String cache(int no) {
        // Builds the path of the decrypted copy the service plays; for example, lesson 2 of course
        // 201 maps to 2.wav in that course's media cache directory, and the shadow player looks up
        // its media info by this exact path.
        return new File(FileTool.getMediaCacheDir(201), no + ".wav").getAbsolutePath();
    }

    private static void media(int no, int duration) {
        // The second MediaInfo argument is the preparation delay, so with 0 the shadow player
        // prepares without waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache(no)), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /** Opens course 201 as the bookshelf does, with the service bound. */
    private void open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BookshelfWorker.openBook(main, 201);
        // The bookshelf starts the viewer in the background, so the test waits until an intent is
        // queued before it takes it.
        TestStore.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        svc = Robolectric.setupService(LessonAudioPlayService.class);
        // Robolectric does not start the real service on bind, so the binder of the service built
        // above is registered for the component, and the activity's bindService receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LessonAudioPlayService.class), svc.onBind(intent));
        act = Robolectric.buildActivity(ContentAudioActivity.class, intent).setup().get();
        // The course must be loaded before the player field is read and before any play call.
        TestStore.waitFor(() -> svc.getCourse() != null);
        Field f = LessonAudioPlayService.class.getDeclaredField("player");
        f.setAccessible(true);
        // The service plays through the MediaPlayer in its private field player, and later
        // assertions inspect it through its shadow.
        mp = (MediaPlayer) f.get(svc);
    }

    private void play(int no) throws Exception {
        svc.startPlayAudioByNo(no);
        // Starting a lesson goes through download and decryption in the background, so the test
        // waits instead of checking at once.
        TestStore.waitFor(svc::isPlayAudio);
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static void advance(int ms) {
        // Moves the main looper's clock forward by ms and runs every task posted for that span,
        // which is how the shadow player reaches completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playDownloadsDecryptsAndPlaysLessonThenNextMovesOn() throws Exception {
        open();
        // the media buttons' receiver was taken, not refused
        assertFalse(ShadowLog.getLogsForTag("AudioManager").stream().anyMatch(l -> l.msg.contains("don't match")));
        // The encrypted lesson is not on disk before the first click, so the click must trigger
        // its download.
        assertFalse(FileTool.getLocalFileByUrl(201, "lesson/201/1.wav").exists());
        act.findViewById(R.id.btn_audio_play).performClick();
        TestStore.waitFor(svc::isPlayAudio);
        assertTrue(FileTool.getLocalFileByUrl(201, "lesson/201/1.wav").exists());
        // The first four bytes of the decrypted cache file must be the RIFF tag of a WAV header,
        // which shows that decryption produced a playable file.
        byte[] head = Arrays.copyOf(Files.readAllBytes(new File(cache(1)).toPath()), 4);
        assertEquals("RIFF", new String(head, "US-ASCII"));
        assertEquals(DataSource.toDataSource(cache(1)), shadowOf(mp).getDataSource());
        assertEquals("Pause", text(R.id.btn_audio_play));
        assertEquals("Breathing In", text(R.id.tv_audio_title));

        act.findViewById(R.id.btn_audio_next).performClick();
        Course c = svc.getCourse();
        // After next, lesson 1's playState goes back to 0 and lesson 2's becomes 1, and lesson 1's
        // decrypted cache file is deleted once it is no longer playing.
        TestStore.waitFor(() -> svc.isPlayAudio() && c.lastLesson == 2);
        assertEquals(DataSource.toDataSource(cache(2)), shadowOf(mp).getDataSource());
        assertEquals(0, c.mLessons.get(0).playState);
        assertEquals(1, c.mLessons.get(1).playState);
        assertEquals("Letting Go", text(R.id.tv_audio_title));
        assertEquals("Pause", text(R.id.btn_audio_play));
        assertFalse(new File(cache(1)).exists());

        // a row recycled for lesson 3 takes no more progress of lesson 1
        RecyclerView rv = act.findViewById(R.id.rv_audio_playlist);
        // The holder for position 0 is bound to position 2, and then progress 70 arrives for
        // lesson 1; the bar must keep the value it showed for lesson 3.
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(0);
        rv.getAdapter().bindViewHolder(h, 2);
        BookDownloadProgressBar pb = h.itemView.findViewById(R.id.pb_audio_playlist);
        int shown = pb.getProgress();
        ((AudioPlaylistAdapter) rv.getAdapter()).updateProgress(1, 70, false, 0);
        assertEquals(shown, pb.getProgress());
    }

    @Test
    public void lastLessonStopsWithTipUnlessRepeatOne() throws Exception {
        open();
        play(3);
        // 600 ms passes the 500 ms media length, so lesson 3 completes; as the last lesson it
        // stops, keeps lastLesson at 3 and shows the tip toast.
        advance(600);
        assertFalse(svc.isPlayAudio());
        assertEquals(3, svc.getCourse().lastLesson);
        assertEquals("This is the last lesson", ShadowToast.getTextOfLatestToast());
        assertEquals("Play", text(R.id.btn_audio_play));

        // Repeat mode 2 replays lesson 3 on completion instead of stopping, and it shows no second
        // toast, so the count stays at 1.
        MultiMediaPrefsWorker.setAudioRepeatMode(2);
        play(3);
        advance(600);
        TestStore.waitFor(svc::isPlayAudio);
        assertEquals(3, svc.getCourse().lastLesson);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void focusChangesAndUnpluggedHeadphonesPauseDuckOrResume() throws Exception {
        open();
        play(1);
        AudioManager am = app.getSystemService(AudioManager.class);
        // This is the listener the service passed with its last focus request; calling it directly
        // stands for the system's focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(svc.isPlayAudio());
        // Ducking keeps playback going at volume 0.1, and a later gain restores it to 1.
        assertEquals(0.1f, shadowOf(mp).getLeftVolume(), 0);
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(mp).getLeftVolume(), 0);

        // Clearing the recorded abandoned listener lets the null check below show that a transient
        // loss pauses without giving up focus.
        ReflectionHelpers.setField(shadowOf(am), "lastAbandonedAudioFocusListener", null);
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(svc.isPlayAudio());
        assertNull(shadowOf(am).getLastAbandonedAudioFocusListener());
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertTrue(svc.isPlayAudio());

        // A permanent loss stops playback, and a later gain does not resume it, unlike the
        // transient case above.
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS);
        assertFalse(svc.isPlayAudio());
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertFalse(svc.isPlayAudio());

        play(1);
        // Unplugged headphones arrive as this broadcast; idling the main looper delivers it, after
        // which playback is paused and the button reads Play again.
        app.sendBroadcast(new Intent(ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(svc.isPlayAudio());
        assertEquals("Play", text(R.id.btn_audio_play));
    }

    @Test
    public void lessonLongerThanLessonDurationEndsThereAndMovesOn() throws Exception {
        // Lesson 1's media is set to 900 ms before open, so the entry is in place when the player
        // loads it.
        media(1, 900);
        open();
        play(1);
        // After 650 ms, before the 900 ms media would end, the service has already moved to lesson
        // 2, so the lesson was ended short of its media length.
        advance(650);
        assertEquals(2, svc.getCourse().lastLesson);
        TestStore.waitFor(svc::isPlayAudio);
        assertEquals(DataSource.toDataSource(cache(2)), shadowOf(mp).getDataSource());
    }
}
