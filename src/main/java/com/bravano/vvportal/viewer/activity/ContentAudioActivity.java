/*
 * Plays an audio course through LessonAudioPlayService, which is both started and bound, and
 * mirrors its state on screen. onCreate reads the course, book and state from the intent, wires
 * the buttons and seek bar, registers a receiver for lesson download broadcasts, and then starts
 * and binds the service. The adapter and the service's listener are set only when the connection
 * arrives, so service and adapter stay null until then, and each handler checks them. The service
 * calls back to move the highlighted lesson, the play label, the bar and saved positions.
 * Purchases and sign-ins fetch the book again and refresh the list and the download range.
 */
package com.bravano.vvportal.viewer.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnPlaylistClickListener;
import com.bravano.vvportal.recyclerview.adapter.AudioPlaylistAdapter;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.course.LessonAudioPlayService;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.viewer.course.variables.ViewerCourseState;
import com.bravano.vvportal.viewer.video.MultiMediaGetBookTask;
import com.bravano.vvportal.worker.MultiMediaPrefsWorker;
import com.bravano.vvportal.worker.ToastWorker;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

import java.util.Arrays;
import java.util.List;

/**
 * Audio course player: binds LessonAudioPlayService, which plays one lesson at a time, and shows
 * the lessons, the controls and the progress. Started with the video player's three extras.
 */
public class ContentAudioActivity extends ViewerBaseActivity implements OnPlaylistClickListener,
        LessonAudioPlayService.OnLessonAudioServiceListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    // download broadcast suffixes, in the order of the lesson states 1..5 that they set
    private static final List<String> SUFFIXES = Arrays.asList("start", "stop", "ok", "wait", "error");

    /**
     * Replaced by the service's own instance when the service already plays this course, so lesson
     * states and lastLesson are shared with it.
     */
    private Course course;
    private Book book;
    private ViewerCourseState viewerCourseState;
    /**
     * Null until onServiceConnected and again after a disconnect; clicks and callbacks that need
     * it check for null first.
     */
    private LessonAudioPlayService service;
    /**
     * Built only after the service connects, since it needs the settled course.
     */
    private AudioPlaylistAdapter adapter;
    private RecyclerView rvPlaylist;
    private TextView tvTitle;
    private Button btnPlay, btnRepeat;
    private SeekBar seekBar;
    private BroadcastReceiver mReceiver;

    /**
     * Order matters here: the course is settled first, then handed to the service with setParams,
     * then the adapter is built from that same course, so the list, the service and this screen
     * read one set of Lesson objects.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((LessonAudioPlayService.LocalBinder) binder).getService();
            // A service that still plays this course (the screen was recreated) keeps its state.
            Course playing = service.getCourse();
            if (playing != null && playing.courseId == course.courseId) {
                course = playing;
            }
            service.setParams(course, viewerCourseState);
            service.setAudioServiceListener(ContentAudioActivity.this);
            adapter = new AudioPlaylistAdapter(ContentAudioActivity.this, course, book, ContentAudioActivity.this);
            rvPlaylist.setAdapter(adapter);
            // lastLesson is 1-based; switchLesson turns it into the row index.
            switchLesson(course.lastLesson);
            // isShow true shows the play label, so a service that is already playing gets the
            // pause label.
            switchPlayIcon(!service.isPlayAudio());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_audio);
        // Uses the video player's extra keys, so callers build the same intent for either player.
        course = getIntent().getParcelableExtra(ContentVideoActivity.KEY_COURSE_DATA);
        book = (Book) getIntent().getSerializableExtra(ContentVideoActivity.KEY_BOOK_DATA);
        viewerCourseState = (ViewerCourseState) getIntent().getSerializableExtra(ContentVideoActivity.KEY_STATE_DATA);
        tvTitle = findViewById(R.id.tv_audio_title);
        btnPlay = findViewById(R.id.btn_audio_play);
        btnRepeat = findViewById(R.id.btn_audio_repeat);
        seekBar = findViewById(R.id.sb_audio);
        rvPlaylist = findViewById(R.id.rv_audio_playlist);
        rvPlaylist.setLayoutManager(new LinearLayoutManager(this));
        for (int id : new int[]{R.id.btn_audio_previous, R.id.btn_audio_play, R.id.btn_audio_next, R.id.btn_audio_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        seekBar.setOnSeekBarChangeListener(this);
        // Sets the repeat label from the stored mode before any service is bound.
        setRepeatText();
        mReceiver = new AudioPlaylistReceiver();
        // Registered before binding; until the adapter exists the receiver drops every broadcast.
        BroadcastTool.registerLocalReceiver(mReceiver, BroadcastTool.getDownloadFilter("lesson"));
        Intent intent = new Intent(this, LessonAudioPlayService.class);
        // Started as well as bound, so playing goes on while the screen is recreated or hidden.
        startService(intent);
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        // The started service outlives this screen, so its listener is cleared before unbinding,
        // or it would keep calling into a destroyed activity.
        if (service != null) service.setAudioServiceListener(null);
        unbindService(connection);
        // Adapter is null if the service never connected.
        if (adapter != null) adapter.release();
    }

    @Override
    public void onBackPressed() {
        // Only the back key ends playback: it stops the service, halts the course's downloads,
        // deletes its media cache off the main thread and tells the shelf to reload; leaving by
        // other means only unbinds, so the started service keeps playing.
        super.onBackPressed();
        stopService(new Intent(this, LessonAudioPlayService.class));
        DownloadManager.getInstance().stopDownloadWhileExitViewer(course.courseId);
        // Copied to a final local so the background task does not read the activity's course.
        final int courseId = course.courseId;
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                FileTool.deleteDir(FileTool.getMediaCacheDir(courseId));
            }
        });
        sendQuitViewerBroadcast();
    }

    private void setRepeatText() {
        // Mode 2 means repeat one lesson; every other value shows repeat off.
        btnRepeat.setText(MultiMediaPrefsWorker.getAudioRepeatMode() == 2 ? R.string.repeat_one : R.string.repeat_off);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_audio_repeat) {
            // Handled before the service check, so repeat toggles even while unbound; mode 2
            // becomes 1 and any other value becomes 2, e.g. 1 gives 2 and 0 gives 2.
            MultiMediaPrefsWorker.setAudioRepeatMode(MultiMediaPrefsWorker.getAudioRepeatMode() == 2 ? 1 : 2);
            setRepeatText();
        }
        if (service == null) return;
        switch (v.getId()) {
            case R.id.btn_audio_play:
                // The play button toggles between pause and play based on the service's current
                // state.
                if (service.isPlayAudio()) service.pausePlayAudio();
                else service.startPlayAudio();
                break;
            case R.id.btn_audio_previous:
                service.prePlayAudio();
                break;
            case R.id.btn_audio_next:
                service.nextPlayAudio();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks within the current lesson: lastLesson is 1-based, hence the minus 1, and the
        // position comes from the bar's progress, its max and the lesson's duration in ms; with no
        // lesson or no service nothing is sent.
        Lesson lesson = MultiMediaWorker.getCurLesson(course, course.lastLesson - 1);
        if (service != null && lesson != null) {
            service.changeTimePlayHandler(MultiMediaWorker.getMediaPosition(seekBar.getProgress(), seekBar.getMax(), lesson.lessonDuration));
        }
    }

    @Override
    public void onAudioPlayerProgressChange(int currentIndex, float scale) {
        // scale is taken as a fraction of the bar: with a max of 1000 and scale 0.25 the bar goes
        // to 250.
        seekBar.setProgress((int) (scale * seekBar.getMax()));
    }

    @Override
    public void switchLesson(final int lessonNo) {
        // The service reports a failed decode from its worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // lessonNo is 1-based, so lesson 3 is row 2; a missing lesson, or an adapter not
                // yet built, leaves the screen unchanged.
                Lesson lesson = MultiMediaWorker.getCurLesson(course, lessonNo - 1);
                if (lesson != null && adapter != null) {
                    adapter.startPlay(lessonNo - 1);
                    tvTitle.setText(lesson.lessonName);
                }
            }
        });
    }

    @Override
    public void switchPlayIcon(final boolean isShow) {
        // Posted to the UI thread like switchLesson; true shows the play label and false shows
        // pause.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnPlay.setText(isShow ? R.string.play : R.string.pause);
            }
        });
    }

    @Override
    public void recordPlayPosition(int lessonNo, int currentPosition) {
        // Stores the position for the 1-based lesson at index lessonNo - 1.
        MultiMediaWorker.insertRecord(course, lessonNo - 1, currentPosition);
    }

    @Override
    public void tipsFirstLesson() {
        ToastWorker.showNoImgToast(this, getString(R.string.first_lesson));
    }

    @Override
    public void tipsLastLesson() {
        ToastWorker.showNoImgToast(this, getString(R.string.last_video));
    }

    @Override
    public void lessonListPlayEnd() {
        // The end of the list gives the same last-lesson toast.
        tipsLastLesson();
    }

    @Override
    public void onPlaylistPlayClick(Lesson lesson) {
        // Ignored until the service is bound.
        if (service != null) service.startPlayAudioByNo(lesson.lessonNo);
    }

    @Override
    public void onPlaylistPayClick() {
        // Playback pauses before billing; goods kind 1 and fromDetail false are passed, and a paid
        // result comes back through buySuccess, which fetches the book again.
        if (service != null) service.pausePlayAudio();
        buyClick(book.id, 1, book.name, book.companyIdentifier, book.identifier, book.companyId, book.cover, book.type, false);
    }

    @Override
    public void onPlaylistLoginClick() {
        if (service != null) service.pausePlayAudio();
        // A successful sign-in reaches loginSuccess, which fetches the book again.
        loginClick(false);
    }

    @Override
    public void onPlaylistDownloadClick(Lesson lesson) {
        // Downloads are keyed by course id and lesson number; the receiver below updates the row
        // as their broadcasts arrive.
        DownloadManager.getInstance().courseLessonJump(course.courseId, course.courseType, viewerCourseState.isOffLineRead, lesson.lessonNo);
    }

    @Override
    public void onPlaylistPauseClick(Lesson lesson) {
        DownloadManager.getInstance().courseLessonPause(course.courseId, lesson.lessonNo);
    }

    @Override
    protected void loginSuccess() {
        getBook();
    }

    @Override
    protected void buySuccess(int bookId) {
        // Only a purchase of this book fetches it again.
        if (bookId == book.id) getBook();
    }

    private void getBook() {
        // The task runs on the shared executor and is stored in the retained fragment, so a
        // recreated screen takes it over in ViewerBaseActivity.onCreate; multiMediaGetNewBook
        // clears it.
        getBookTask = (MultiMediaGetBookTask) new MultiMediaGetBookTask(this).executeOnExecutor(MyApplication.instance.executorService, book.id);
        getViewerDataFragment().setGetBookTask(getBookTask);
    }

    @Override
    protected void bookRefreshViewReadState() {
    }

    @Override
    protected void bookRefreshViewBuyStatus() {
    }

    @Override
    public void multiMediaGetNewBook(Book book) {
        this.book = book;
        // The new book is applied to the course and state before the adapter and the download
        // range are refreshed from them.
        BookshelfWorker.applyCourseState(book, course, viewerCourseState);
        if (adapter != null) adapter.refreshBook(book);
        getViewerDataFragment().setGetBookTask(null);
        DownloadManager.getInstance().refreshCourseDownloadRange(course.courseId, course.courseType, viewerCourseState.isOffLineRead);
    }

    /**
     * The lesson_download_* broadcasts move the playlist's rows, as in the video player.
     */
    class AudioPlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);
            Lesson lesson = MultiMediaWorker.getCurLesson(course, MultiMediaWorker.getIndexByNo(lessonNo));
            // Broadcasts for another course, for an unknown lesson, or arriving before the adapter
            // exists are dropped; lessonNo is -1 when the extra is absent.
            if (intent.getIntExtra("KEY_PARAM_COURSE_ID", -1) != course.courseId || lesson == null || adapter == null) return;
            int index = MultiMediaWorker.getIndexByNo(lessonNo);
            // Strips the action prefix, so lesson_download_ok gives ok.
            String suffix = intent.getAction().substring("lesson_download_".length());
            if ("update_progress".equals(suffix)) {
                // notify is true only for the first progress event after another state, so the
                // adapter hears of the state change once.
                boolean notify = lesson.lessonDownloadState != 1;
                lesson.lessonDownloadState = 1;
                lesson.lessonDownloadProgress = intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0);
                adapter.updateProgress(lessonNo, lesson.lessonDownloadProgress, notify, index);
            } else {
                // ok is at index 2, giving state 3 (done); a suffix not in the list gives indexOf
                // -1 and state 0.
                lesson.lessonDownloadState = SUFFIXES.indexOf(suffix) + 1;
                adapter.downloadStatusChangeNotify(index);
            }
        }
    }
}
