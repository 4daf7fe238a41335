/*
 * Plays a course's lessons as full-screen video, with a toolbar fragment, an optional playlist
 * fragment, subtitles and live lesson-download status. onCreate takes the course, book and course
 * state from the launching intent or the saved bundle, picks the lesson and position, and sets the
 * video path; onPrepared then records the duration, and a handler polls progress and buffering
 * every half second. When a lesson completes, playback moves to the next one, except at the end of
 * the trial, where the buy or login flow opens instead. Subtitle files are downloaded if missing
 * and parsed by a task kept in the viewer data fragment across recreation. GetSubtitleTask then
 * looks up the line for each progress change. Local download broadcasts update the lessons'
 * download fields and the open playlist.
 */
package com.bravano.vvportal.viewer.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.DownloadSingleFileTask;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.interfaces.OnPlaylistClickListener;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.viewer.course.variables.ViewerCourseState;
import com.bravano.vvportal.viewer.fragment.VideoPlaylistFragment;
import com.bravano.vvportal.viewer.fragment.VideoToolbarFragment;
import com.bravano.vvportal.viewer.video.GetSubtitleTask;
import com.bravano.vvportal.viewer.video.MultiMediaGetBookTask;
import com.bravano.vvportal.viewer.video.ParseSubtitleTask;
import com.bravano.vvportal.viewer.video.VVPSubtitle;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;
import com.bravano.vvportal.worker.MultiMediaPrefsWorker;
import com.bravano.vvportal.worker.ToastWorker;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the listener for the video view, its gestures, the toolbar, the playlist, subtitle
 * downloads and subtitle lookups, so every callback below runs against this activity's shared
 * fields.
 */
public class ContentVideoActivity extends ViewerBaseActivity implements MediaPlayer.OnPreparedListener, FullScreenVideoView.FSVVGestureListener,
        VideoToolbarFragment.OnVideoToolbarClickListener, MediaPlayer.OnCompletionListener, OnPlaylistClickListener, DownloadSingleFileTask.LoadSingleFileListener, GetSubtitleTask.OnGetSubtitleListener {
    /**
     * Set only when the current lesson's subtitle file is missing locally; kept so quitActivity
     * can cancel it.
     */
    private DownloadSingleFileTask downloadSubtitleTask;
    // key
    public static final String KEY_COURSE_DATA = "KEY_COURSE_DATA";
    /**
     * These keys name both the incoming intent extras and the matching saved-state entries.
     */
    public static final String KEY_BOOK_DATA = "KEY_BOOK_DATA";
    public static final String KEY_STATE_DATA = "KEY_STATE_DATA";

    /**
     * Keys used only for the saved-state bundle written in onSaveInstanceState and read back in
     * restoreData.
     */
    private static final String KEY_CURRENT_LESSON = "KEY_CURRENT_LESSON";
    private static final String KEY_TOOLBAR_SHOW = "KEY_TOOLBAR_SHOW";
    private static final String KEY_CURRENT_POSITION = "KEY_CURRENT_POSITION";
    private static final String KEY_PLAY_STATE = "KEY_PLAY_STATE";
    private static final String KEY_SUBTITLE_DATA = "KEY_SUBTITLE_DATA";
    private static final String KEY_RESTORE_PLAY_VIDEO = "KEY_RESTORE_PLAY_VIDEO";
    // Play状态
    private static final int PLAY_DEFAULT = 0;
    /**
     * PLAY_DEFAULT is only the field's initial value; restoreData turns it into PLAY_PLAY or
     * PLAY_PAUSE before anything else reads it.
     */
    private static final int PLAY_PLAY = 1;
    private static final int PLAY_PAUSE = 2;
    // 等待时间
    private static final long TOOL_BAR_HIDE_TIME = 5000;
    /**
     * Polling interval in milliseconds for ChangeProgressRunnable.
     */
    private static final long BUFFER_CHECK_TIME = 500;

    private FullScreenVideoView videoView;
    private Handler videoHandler;
    /**
     * Seek bar maximum from resources; getMediaPosition converts between this scale and
     * milliseconds, with the argument order choosing the direction.
     */
    public int maxPro;
    private Book book;
    private Course course;
    private VideoToolbarFragment toolbarFrag;
    private ViewerCourseState viewerCourseState;
    private ArrayList<VVPSubtitle> subtitleList;

    /**
     * Zero-based index of the playing lesson; playLesson sets it to lessonNo - 1.
     */
    private int currentLessonPos;
    /**
     * Last known playback position in milliseconds, saved on pause, on rotation and with each
     * history record.
     */
    private int curMediaPosition;
    /**
     * Stays 0 until onPrepared, and the progress code checks for 0 before using it as a scale.
     */
    public int duration;
    private int playState;
    /**
     * Latest seek bar value from a user drag; it is applied only when the drag ends.
     */
    private int seekProgress;
    private boolean toolbarIsShow;
    /**
     * Mirrors window focus; onPrepared and onWindowFocusChanged only start playback while it is
     * true.
     */
    private boolean focus;
    /**
     * Set by onPause when the video was playing, and consumed the next time the window gains
     * focus.
     */
    private boolean restorePlayVideo;
    /**
     * Derived from the book's charge and payed values; playNextEP treats 2 as buy and 1 as login
     * at the trial boundary.
     */
    private int freeType;

    private BroadcastReceiver mReceiver;
    private AutoHideRunnable autoHideRunnable;
    private ChangeProgressRunnable changeProgressRunnable;

    private TextView tvSubtitle;
    private View rlSubtitle;
    public boolean subtitleEnable;
    /**
     * The same task object is stored in the viewer data fragment; it is detached from this
     * activity on save and reattached in onCreate.
     */
    private ParseSubtitleTask parseSubtitleTask;
    /**
     * Runs the GetSubtitleTask lookups, one per progress change; it is shut down in onDestroy.
     */
    private ExecutorService subtitleExecutorService;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver, the pending handler callbacks and the pool all outlive the activity unless
        // released here, and the callbacks would otherwise touch destroyed views.
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        videoHandler.removeCallbacksAndMessages(null);
        subtitleExecutorService.shutdown();
    }

    @Override
    protected void loginSuccess() {
        // The book is fetched again after login; the task is stored in the data fragment, and
        // multiMediaGetNewBook clears it from there.
        getBookTask = (MultiMediaGetBookTask) new MultiMediaGetBookTask(this).executeOnExecutor(MyApplication.instance.executorService, book.id);
        getViewerDataFragment().setGetBookTask(getBookTask);
    }

    @Override
    protected void buySuccess(int bookId) {
        // Only a purchase of the book being viewed triggers a refetch.
        if (bookId == book.id) {
            getBookTask = (MultiMediaGetBookTask) new MultiMediaGetBookTask(this).executeOnExecutor(MyApplication.instance.executorService, book.id);
            getViewerDataFragment().setGetBookTask(getBookTask);
        }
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
        // This charge/payed pair opens the purchase flow straight away.
        if (book.charge == 3 && book.payed == 1) {
            buyBook();
        }
        setFreeType();
        setCourseState();
        VideoPlaylistFragment videoPlaylistFragment = getVideoPlaylistFragment();
        if (videoPlaylistFragment != null) {
            videoPlaylistFragment.refreshBookObj(book);
        }
        getViewerDataFragment().setGetBookTask(null);
        DownloadManager.getInstance().refreshCourseDownloadRange(course.courseId, course.courseType, viewerCourseState.isOffLineRead);
    }

    /**
     * Chooses trial mode (shidu) from the book and member, then caps playable lessons; for
     * example, payed 2 gives shidu false and validLessonNo = courseLessonCount, while charge 3
     * otherwise gives the trial count.
     */
    private void setCourseState() {
        if (book.payed == 2) {
            viewerCourseState.shidu = false;
        } else if (book.charge == 3) {
            viewerCourseState.shidu = true;
        } else if (book.charge == 2 && null != MyApplication.instance.member && MyApplication.instance.member.type == 2) {
            viewerCourseState.shidu = true;
        } else {
            viewerCourseState.shidu = false;
        }

        if (viewerCourseState.shidu) viewerCourseState.validLessonNo = course.courseTrial;
        else viewerCourseState.validLessonNo = course.courseLessonCount;

        // A stored last lesson outside 1..validLessonNo falls back to 1; for example, lastLesson 7
        // with validLessonNo 3 becomes 1.
        if (course.lastLesson < 1 || course.lastLesson > viewerCourseState.validLessonNo) {
            course.lastLesson = 1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initField builds the handler and runnables, restoreData may replace the
        // intent data with saved data, initToolbar and initSubtitle need the restored course, and
        // setViews needs the views found by getViews.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_video);
        initReceiver();
        initField();
        restoreData(savedInstanceState);
        initToolbar();
        initSubtitle();
        initFragment();
        setFreeType();
        getViews();
        setViews();
        // A parse task started by a previous instance is pointed at this one, so its finish
        // callback reaches live fields.
        parseSubtitleTask = getViewerDataFragment().getParseSubtitleTask();
        if (parseSubtitleTask != null) {
            parseSubtitleTask.setActivity(this);
        }
    }

    private void setFreeType() {
        freeType = UIWorker.getFreeType(book.charge, book.payed);
    }

    /**
     * Reads the intent extras and creates the handler, runnables and subtitle pool; restoreData
     * reads the same extras again or overrides them from the saved bundle.
     */
    private void initField() {
        course = getIntent().getParcelableExtra(KEY_COURSE_DATA);
        book = (Book) getIntent().getSerializableExtra(KEY_BOOK_DATA);
        viewerCourseState = (ViewerCourseState) getIntent().getSerializableExtra(KEY_STATE_DATA);
        maxPro = getResources().getInteger(R.integer.seek_bar_max);
        videoHandler = new Handler();
        autoHideRunnable = new AutoHideRunnable();
        changeProgressRunnable = new ChangeProgressRunnable();
        subtitleExecutorService = Executors.newCachedThreadPool();
    }

    /**
     * If the playlist fragment already exists in the manager, its listener is pointed at this
     * instance.
     */
    private void initFragment() {
        VideoPlaylistFragment frag = getVideoPlaylistFragment();
        if (frag != null) {
            frag.setOnPlaylistClickListener(this);
        }
    }

    /**
     * Does nothing when subtitles are off or the lesson has none. A list restored from the bundle
     * is used directly; otherwise a missing file is downloaded first, and an existing one is
     * parsed.
     */
    private void initSubtitle() {
        if (subtitleEnable) {
            Lesson curLesson = MultiMediaWorker.getCurLesson(course, currentLessonPos);
            if (curLesson == null) {
                return;
            }
            if (curLesson.lessonHasSubtitle == 1) {
                if (subtitleList != null && !subtitleList.isEmpty()) {
                    calculateSubtitle(curMediaPosition);
                } else {
                    try {
                        File localFile = FileTool.getSubtitleFile(book.id, curLesson.lessonSubtitleUrl);
                        // A null file falls to the parse branch, not the download branch.
                        if (localFile != null && !localFile.exists()) {
                            downloadSubtitleTask = (DownloadSingleFileTask) new DownloadSingleFileTask(book.id, curLesson.lessonSubtitleUrl, this).executeOnExecutor(MyApplication.instance.executorService);
                        } else {
                            parseSubtitleTask = (ParseSubtitleTask) new ParseSubtitleTask(book.id, curLesson.lessonSubtitleUrl, this).executeOnExecutor(MyApplication.instance.executorService);
                            getViewerDataFragment().setParseSubtitleTask(parseSubtitleTask);
                        }
                    } catch (SdCardNotMountException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A zero reading does not overwrite the stored position or write a history record.
        int tempPos = videoView.getCurrentPosition();
        if (tempPos != 0) {
            curMediaPosition = tempPos;
            MultiMediaWorker.insertRecord(course, currentLessonPos, curMediaPosition);
        }

        // Playback is paused and remembered, so onWindowFocusChanged resumes it once focus
        // returns.
        if (playState == PLAY_PLAY) {
            restorePlayVideo = true;
            pauseVideoAndState();
            setBtnPlayState();
        }
        stopChangeProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UITool.hideSystemUI(getWindow().getDecorView());
        // Returns the player to the position saved in onPause or restored from the bundle, then
        // restarts polling.
        if (curMediaPosition != 0) {
            videoView.seekTo(curMediaPosition);
        }
        startChangeProgress();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        focus = hasFocus;
        if (playState == PLAY_PLAY && focus) {
            videoView.start();
        }
        if (restorePlayVideo && hasFocus) {
            restorePlayVideo = false;
            playVideoAndState();
            setBtnPlayState();
        }
    }

    /**
     * Listeners are registered before the path is set so onPrepared and onCompletion reach this
     * activity.
     */
    private void setViews() {
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setKeepScreenOn(true);
        videoView.setFSVVGestureListener(this);

        Lesson lastLesson = MultiMediaWorker.getCurLesson(course, currentLessonPos);
        if (lastLesson != null) {
            MultiMediaWorker.setVideoPath(videoView, lastLesson);
        }

        // Posted to the handler so it runs after onCreate returns rather than inline.
        videoHandler.post(new Runnable() {
            @Override
            public void run() {
                setToolbarTitle(MultiMediaWorker.getCurLesson(course, currentLessonPos));
                if (subtitleEnable) {
                    showSubtitle();
                } else {
                    hideSubtitle();
                }
            }
        });
    }

    private void getViews() {
        videoView = findViewById(R.id.vv_content_video);
        tvSubtitle = findViewById(R.id.tv_video_subtitle);
        rlSubtitle = findViewById(R.id.rl_video_subtitle);
    }

    /**
     * A toolbar fragment surviving recreation is reused; a new one is created only when none is
     * found.
     */
    private void initToolbar() {
        toolbarFrag = MultiMediaWorker.getToolbarFragment(fragmentManager);
        FragmentTransaction fragmentTransaction = FragmentWorker.getTransactionWithAlphaAnim(fragmentManager);

        if (toolbarFrag == null) {
            toolbarFrag = VideoToolbarFragment.newInstance(course);
            MultiMediaWorker.addToolbarFragment(fragmentTransaction, toolbarFrag);
        }

        toolbarFrag.setOnVideoToolbarClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Everything restoreData reads back is written here, including any subtitles already
        // parsed.
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_TOOLBAR_SHOW, toolbarIsShow);
        outState.putInt(KEY_CURRENT_POSITION, curMediaPosition);
        outState.putInt(KEY_CURRENT_LESSON, currentLessonPos);
        outState.putInt(KEY_PLAY_STATE, playState);
        outState.putParcelable(KEY_COURSE_DATA, course);
        outState.putSerializable(KEY_BOOK_DATA, book);
        outState.putSerializable(KEY_STATE_DATA, viewerCourseState);
        outState.putParcelableArrayList(KEY_SUBTITLE_DATA, subtitleList);
        outState.putBoolean(KEY_RESTORE_PLAY_VIDEO, restorePlayVideo);
        // The parse task lives on in the data fragment, so it is detached from this instance and
        // reattached by the next onCreate.
        if (parseSubtitleTask != null) {
            parseSubtitleTask.setActivity(null);
        }
    }

    private void restoreData(Bundle savedInstanceState) {
        // The subtitle preference is read whether or not there is saved state.
        subtitleEnable = MultiMediaPrefsWorker.getSubtitleEnable();
        if (savedInstanceState != null) {
            // if rotation, then restore
            toolbarIsShow = savedInstanceState.getBoolean(ContentVideoActivity.KEY_TOOLBAR_SHOW, true);
            // Missing entries default to a visible toolbar, a paused player and position 0.
            playState = savedInstanceState.getInt(ContentVideoActivity.KEY_PLAY_STATE, PLAY_PAUSE);
            course = savedInstanceState.getParcelable(ContentVideoActivity.KEY_COURSE_DATA);
            curMediaPosition = savedInstanceState.getInt(ContentVideoActivity.KEY_CURRENT_POSITION, 0);
            currentLessonPos = savedInstanceState.getInt(ContentVideoActivity.KEY_CURRENT_LESSON, 0);
            viewerCourseState = (ViewerCourseState) savedInstanceState.getSerializable(ContentVideoActivity.KEY_STATE_DATA);
            book = (Book) savedInstanceState.getSerializable(KEY_BOOK_DATA);
            subtitleList = savedInstanceState.getParcelableArrayList(KEY_SUBTITLE_DATA);
            restorePlayVideo = savedInstanceState.getBoolean(KEY_RESTORE_PLAY_VIDEO, false);
        } else {
            toolbarIsShow = true;
            // On a fresh instance playState is still PLAY_DEFAULT, so a first launch always lands
            // on PLAY_PLAY.
            if (playState == PLAY_DEFAULT) {
                playState = PLAY_PLAY;
            } else {
                playState = PLAY_PAUSE;
            }
            course = getIntent().getParcelableExtra(ContentVideoActivity.KEY_COURSE_DATA);
            book = (Book) getIntent().getSerializableExtra(KEY_BOOK_DATA);
            viewerCourseState = (ViewerCourseState) getIntent().getSerializableExtra(ContentVideoActivity.KEY_STATE_DATA);
            subtitleList = null;
            // Starts at the course's last lesson, and at that lesson's stored lastPosition.
            currentLessonPos = MultiMediaWorker.getIndexByNo(course.lastLesson);
            curMediaPosition = course.mLessons.get(currentLessonPos).lastPosition;
        }
    }

    /**
     * Hiding the toolbar also removes any open playlist.
     */
    private void hideToolbar() {
        if (toolbarFrag != null) {
            toolbarIsShow = false;
            FragmentWorker.getTransactionWithAlphaAnim(fragmentManager).hide(toolbarFrag).commit();
        }

        Fragment videoPlaylistFragment = getVideoPlaylistFragment();
        if (videoPlaylistFragment != null) {
            FragmentWorker.removeFragment(fragmentManager, videoPlaylistFragment);
        }
    }

    private void showToolbar() {
        if (toolbarFrag != null) {
            toolbarIsShow = true;
            FragmentWorker.getTransactionWithAlphaAnim(fragmentManager).show(toolbarFrag).commit();
        }
    }

    @Override
    public void onBackPressed() {
        pressBackBtn();
    }

    private void pressBackBtn() {
        // An empty back stack means this press finishes the activity, so cleanup runs; otherwise
        // it only pops a fragment.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            super.onBackPressed();
            quitActivity();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stops this course's downloads, cancels the subtitle tasks and deletes the book's media cache
     * on the app executor, then broadcasts that the viewer quit.
     */
    private void quitActivity() {
        if (course != null) {
            DownloadManager.getInstance().stopDownloadWhileExitViewer(course.courseId);
        }
        if (downloadSubtitleTask != null) {
            downloadSubtitleTask.cancel(true);
        }
        if (parseSubtitleTask != null) {
            parseSubtitleTask.cancel(true);
        }
        // The directory is resolved on the calling thread and only the deletion runs in the
        // background.
        final File cacheDir = FileTool.getMediaCacheDir(book.id);
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                FileTool.deleteDir(cacheDir);
            }
        });
        sendQuitViewerBroadcast();
    }

    @Override
    public void onReturnClick() {
        pressBackBtn();
    }

    @Override
    public void onPlayClick() {
        if (playState == PLAY_PLAY) {
            pauseVideoAndState();
        } else {
            playVideoAndState();
        }
        changeBtnStateAndAutoHideBar();
    }

    private void pauseVideoAndState() {
        videoView.pause();
        playState = PLAY_PAUSE;
        stopChangeProgress();
    }

    /**
     * A position equal to the duration means the lesson ended, so playback is rewound to 0 first;
     * for example, duration 60000 and curMediaPosition 60000 restart from 0.
     */
    private void playVideoAndState() {
        videoView.start();
        if (curMediaPosition == duration) resetVideoAndState();
        playState = PLAY_PLAY;
        startChangeProgress();
    }

    /**
     * Rewinds the player and the toolbar seek bar together, keeping them in step.
     */
    private void resetVideoAndState() {
        curMediaPosition = 0;
        videoView.seekTo(0);
        toolbarFrag.resetSeekBar();
    }

    private void changeBtnStateAndAutoHideBar() {
        setBtnPlayState();
        autoHideToolbar(false);
    }

    /**
     * Cancels any pending hide, then schedules one for five seconds later only when forced or when
     * no playlist is open, so an open playlist keeps the toolbar up.
     */
    private void autoHideToolbar(boolean forceHide) {
        videoHandler.removeCallbacks(autoHideRunnable);
        Fragment frag = getVideoPlaylistFragment();
        if (forceHide || frag == null)
            videoHandler.postDelayed(autoHideRunnable, TOOL_BAR_HIDE_TIME);
    }

    private void setBtnPlayState() {
        if (playState == PLAY_PLAY) {
            toolbarFrag.startState();
        } else {
            toolbarFrag.pauseState();
        }
    }

    @Override
    public void onSubtitleClick() {
        if (subtitleEnable) {
            subtitleEnable = false;
            toolbarFrag.subtitleDisableState();
            hideSubtitle();
        } else {
            subtitleEnable = true;
            toolbarFrag.subtitleEnableState();
            showSubtitle();
            initSubtitle();
        }
        MultiMediaPrefsWorker.setSubtitleEnable(subtitleEnable);
        changeBtnStateAndAutoHideBar();
    }

    private void hideSubtitle() {
        rlSubtitle.setVisibility(View.INVISIBLE);
    }

    private void showSubtitle() {
        rlSubtitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlayNext() {
        playNextEP();
    }

    /**
     * At the last trial lesson (index courseTrial - 1), freeType 2 opens buy and 1 opens login,
     * and playback does not advance; for example, courseTrial 3 at index 2 stops here.
     */
    private void playNextEP() {
        if (currentLessonPos == course.courseTrial - 1) {
            if (freeType == 2) {
                buyBook();
                return;
            } else if (freeType == 1) {
                loginBook();
                return;
            }
        }

        Lesson nextLesson = MultiMediaWorker.getNextLesson(course, currentLessonPos);
        if (nextLesson != null) {
            playLesson(nextLesson);
        } else {
            ToastWorker.showNoImgToast(this, getString(R.string.last_video));
            pauseVideoAndState();
            setBtnPlayState();
        }
    }

    /**
     * The old subtitles are cleared before the switch so they don't show on the new lesson.
     * currentLessonPos is updated before playVideoAndState and initSubtitle, which look up the
     * lesson through it, and the history record is written with position 0.
     */
    private void playLesson(Lesson lesson) {
        MultiMediaWorker.setVideoPath(videoView, lesson);
        clearSubtitleList();
        resetVideoAndState();
        setToolbarTitle(lesson);
        changeBtnStateAndAutoHideBar();
        changePlaylistStatus(lesson);
        currentLessonPos = lesson.lessonNo - 1;
        playVideoAndState();
        initSubtitle();
        MultiMediaWorker.insertRecord(course, currentLessonPos, curMediaPosition);
    }

    private void clearSubtitleList() {
        if (subtitleList != null) subtitleList.clear();
    }

    private void changePlaylistStatus(Lesson lesson) {
        VideoPlaylistFragment videoPlaylistFragment = getVideoPlaylistFragment();
        if (videoPlaylistFragment != null) {
            int indexByNo = MultiMediaWorker.getIndexByNo(lesson.lessonNo);
            videoPlaylistFragment.setPlayListPlaying(indexByNo);
        }
    }

    @Override
    public void startTrackingTouch() {
        stopAutoHideToolbar();
    }

    @Override
    public void stopTrackingTouch() {
        // The dragged seek bar value is converted to milliseconds only once the duration is known;
        // polling restarts if the video was playing.
        autoHideToolbar(false);
        if (duration != 0) {
            curMediaPosition = MultiMediaWorker.getMediaPosition(seekProgress, maxPro, duration);
            videoView.seekTo(curMediaPosition);
        }
        if (playState == PLAY_PLAY) {
            playVideoAndState();
        }
    }

    @Override
    public void onUserChangeProgress(int progress) {
        seekProgress = progress;
    }

    @Override
    public void onProgressBarChange(int progress, boolean forceChange) {
        int position = MultiMediaWorker.getMediaPosition(progress, maxPro, duration);
        LogTool.vp("calculate subtitle");
        calculateSubtitle(position);
    }

    @Override
    public void onPlaylistClick() {
        // Toggles the playlist; opening it cancels auto-hide, and closing it forces a hide to be
        // scheduled.
        VideoPlaylistFragment frag = getVideoPlaylistFragment();
        if (frag == null) {
            stopAutoHideToolbar();
            frag = VideoPlaylistFragment.newInstance(course, book, currentLessonPos);
            frag.setOnPlaylistClickListener(this);
            // commitAllowingStateLoss lets the add go through even after the state has been saved.
            FragmentWorker.getTransactionWithAlphaAnim(fragmentManager)
                    .add(R.id.container_video_playlist, frag, "frag_video_playlist")
                    .commitAllowingStateLoss();
        } else {
            FragmentWorker.removeFragment(fragmentManager, frag);
            autoHideToolbar(true);
        }
    }

    private VideoPlaylistFragment getVideoPlaylistFragment() {
        return (VideoPlaylistFragment) fragmentManager.findFragmentByTag("frag_video_playlist");
    }

    @Override
    public void onShareClick() {
        // Playback is paused before the share dialog opens.
        pauseWhileBuyLogin();
        openShareDialog(book, currentLessonPos + 1, viewerCourseState.serialNo);
    }

    @Override
    public void onSingleTap() {
        toggleToolbar();
        autoHideToolbar(false);
    }

    /**
     * Returns the new visibility.
     */
    private boolean toggleToolbar() {
        if (toolbarIsShow) {
            hideToolbar();
        } else {
            showToolbar();
        }
        return toolbarIsShow;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Pauses and rewinds, then records position 0 so the finished lesson restarts from the
        // beginning next time, before moving on.
        pauseVideoAndState();
        setBtnPlayState();
        resetVideoAndState();
        MultiMediaWorker.insertRecord(course, currentLessonPos, curMediaPosition);
        playNextEP();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek bar is positioned from the saved position as soon as the duration is known.
        duration = videoView.getDuration();
        int percentage = MultiMediaWorker.getMediaPosition(curMediaPosition, duration, maxPro);
        toolbarFrag.setProgress(percentage);

        // A saved position is resumed only when the window has focus and the state says playing.
        if (curMediaPosition != 0 && focus && playState == PLAY_PLAY) {
            videoView.seekTo(curMediaPosition);
            playVideoAndState();
        }

        changeBtnStateAndAutoHideBar();
        setTotalTime();
        startChangeProgress();
    }

    private void setToolbarTitle(Lesson curLesson) {
        if (curLesson != null) {
            toolbarFrag.setTitle(curLesson.lessonName);
        }
    }

    private void setTotalTime() {
        toolbarFrag.setTotalTime(videoView.getDuration());
    }

    private void startChangeProgress() {
        // Removing first keeps a single polling chain alive even when this is called repeatedly.
        videoHandler.removeCallbacks(changeProgressRunnable);
        videoHandler.postDelayed(changeProgressRunnable, BUFFER_CHECK_TIME);
    }

    private void stopChangeProgress() {
        videoHandler.removeCallbacks(changeProgressRunnable);
    }

    private void stopAutoHideToolbar() {
        videoHandler.removeCallbacks(autoHideRunnable);
    }

    @Override
    public void onPlaylistPlayClick(Lesson lesson) {
        // After a playlist pick, the toolbar is toggled, which hides it and the playlist when they
        // are shown.
        playLesson(lesson);
        toggleToolbar();
    }

    @Override
    public void onPlaylistPayClick() {
        buyBook();
    }

    private void buyBook() {
        closeShareDialog();
        pauseWhileBuyLogin();
        // The book's own fields go to buyClick.
        buyClick(book.id, 1, book.name, book.companyIdentifier, book.identifier, book.companyId, book.cover, book.type, false);
    }

    private void loginBook() {
        closeShareDialog();
        pauseWhileBuyLogin();
        loginClick(false);
    }

    @Override
    public void onPlaylistLoginClick() {
        loginBook();
    }

    private void pauseWhileBuyLogin() {
        pauseVideoAndState();
        setBtnPlayState();
    }

    @Override
    public void onPlaylistDownloadClick(Lesson lesson) {
        // Nothing is queued while course.lastLesson is beyond validLessonNo; otherwise the lesson
        // number goes to courseLessonJump.
        if (course.lastLesson > viewerCourseState.validLessonNo) return;
        DownloadManager.getInstance().courseLessonJump(course.courseId, course.courseType, viewerCourseState.isOffLineRead, lesson.lessonNo);
    }

    @Override
    public void onPlaylistPauseClick(Lesson lesson) {
        DownloadManager.getInstance().courseLessonPause(course.courseId, lesson.lessonNo);
    }

    @Override
    public void singleFileLoadCompleted(int bookId, String url) {
        Lesson curLesson = MultiMediaWorker.getCurLesson(course, currentLessonPos);
        if (curLesson == null) return;
        if (curLesson.lessonHasSubtitle == 1 && curLesson.lessonSubtitleUrl.equals(url)) {
            parseSubtitleTask = (ParseSubtitleTask) new ParseSubtitleTask(bookId, url, this).executeOnExecutor(MyApplication.instance.executorService);
            getViewerDataFragment().setParseSubtitleTask(parseSubtitleTask);
        }
    }

    /**
     * Stale or empty results are dropped: the book, the lesson and its subtitle URL must still
     * match, and the list must hold at least one line.
     */
    public void onSubtitleParseFinish(int bookId, String url, ArrayList<VVPSubtitle> subtitles) {
        Lesson curLesson = MultiMediaWorker.getCurLesson(course, currentLessonPos);
        LogTool.vp("字幕解析完成：" + (subtitles != null ? subtitles.size() : 0));
        if (curLesson == null) return;
        if (curLesson.lessonHasSubtitle == 1
                && bookId == book.id
                && curLesson.lessonSubtitleUrl.equals(url)
                && subtitles != null && !subtitles.isEmpty()) {
            subtitleList = subtitles;
            calculateSubtitle(curMediaPosition);
        }
    }

    /**
     * Each call starts its own lookup task on the pool; the result comes back through
     * onGetSubtitle.
     */
    private void calculateSubtitle(int pos) {
        if (!subtitleEnable) return;

        Lesson curLesson = MultiMediaWorker.getCurLesson(course, currentLessonPos);
        if (curLesson == null || curLesson.lessonHasSubtitle == 0) {
            return;
        }
        new GetSubtitleTask(subtitleList, pos, this).executeOnExecutor(subtitleExecutorService);
    }

    @Override
    public void onGetSubtitle(VVPSubtitle subtitle) {
        LogTool.vp("calculate complete");
        setSubtitleText(subtitle);
    }

    /**
     * A null result clears the subtitle line.
     */
    private void setSubtitleText(VVPSubtitle vvpSubtitle) {
        if (vvpSubtitle != null) {
            tvSubtitle.setText(vvpSubtitle.text);
        } else {
            tvSubtitle.setText("");
        }
    }

    /**
     * Registers through BroadcastTool for the six lesson-download actions handled by
     * VideoPlaylistReceiver.
     */
    private void initReceiver() {
        mReceiver = new VideoPlaylistReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("lesson_download_start");
        filter.addAction("lesson_download_stop");
        filter.addAction("lesson_download_update_progress");
        filter.addAction("lesson_download_ok");
        filter.addAction("lesson_download_wait");
        filter.addAction("lesson_download_error");
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    /**
     * Updates the lesson in the course model first, then tells the playlist, if open, which row
     * changed.
     */
    private void changeStatusAndView(int lessonNo, int status) {
        VideoPlaylistFragment frag = getVideoPlaylistFragment();
        int index = changeStatus(lessonNo, status);
        if (frag != null) {
            frag.notifyAdapterWhenStatusChange(index);
        }
    }

    /**
     * An out-of-range index is returned without touching any lesson; a zero download progress is
     * raised to 3.
     */
    private int changeStatus(int lessonNo, int status) {
        int index = MultiMediaWorker.getIndexByNo(lessonNo);
        if (index < 0 || index >= getItemCount()) {
            return index;
        }
        Lesson lesson = course.mLessons.get(index);
        lesson.lessonDownloadState = status;
        if (lesson.lessonDownloadProgress == 0)
            lesson.lessonDownloadProgress = 3;
        return index;
    }

    /**
     * Progress is stored only when BookshelfWorker.whetherChangeProgress allows it or the lesson
     * is within the trial. notify is true only when the state switches to 1, but the open playlist
     * always receives the progress.
     */
    private void updatePro(Intent intent, int lessonNo) {
        int progress = intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0);
        int index = MultiMediaWorker.getIndexByNo(lessonNo);
        boolean notify = false;
        if (index < getItemCount()) {
            if (BookshelfWorker.whetherChangeProgress(book) || lessonNo <= course.courseTrial) {
                Lesson lesson = course.mLessons.get(index);
                lesson.lessonDownloadProgress = progress;
                if (lesson.lessonDownloadState != 1) {
                    lesson.lessonDownloadState = 1;
                    notify = true;
                }
            }
        }
        VideoPlaylistFragment frag = getVideoPlaylistFragment();
        if (frag != null) {
            frag.updateProgress(lessonNo, progress, notify, index);
        }
    }

    /**
     * Returns 0 when there is no course, so the range checks reject every index.
     */
    private int getItemCount() {
        return course != null ? course.mLessons.size() : 0;
    }


    /**
     * Scheduled by autoHideToolbar, and runs hideToolbar.
     */
    class AutoHideRunnable implements Runnable {
        @Override
        public void run() {
            hideToolbar();
        }
    }

    /**
     * Scales getBufferPercentage, a 0 to 100 value, by 1000 for the toolbar; for example, 50
     * becomes 50000. It reschedules itself until both buffer and progress reach maxPro.
     */
    class ChangeProgressRunnable implements Runnable {
        @Override
        public void run() {
            int bufferPercentage = videoView.getBufferPercentage() * 1000;
            toolbarFrag.setBuffer(bufferPercentage);

            int percentage = 0;
            int currentPosition = videoView.getCurrentPosition();
            // A zero reading falls back to the stored position, so the bar doesn't drop to the
            // start before playback reports a position.
            if (currentPosition == 0) {
                currentPosition = curMediaPosition;
            }
            if (duration != 0) {
                percentage = MultiMediaWorker.getMediaPosition(currentPosition, duration, maxPro);
            }
            toolbarFrag.setProgress(percentage);

            // The chain ends once both values are full; startChangeProgress starts a new one.
            if (bufferPercentage < maxPro || percentage < maxPro) {
                videoHandler.postDelayed(this, BUFFER_CHECK_TIME);
            }
        }
    }

    class VideoPlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Missing extras default to -1.
            int courseId = intent.getIntExtra("KEY_PARAM_COURSE_ID", -1);
            int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);

            // Broadcasts for another course or without a lesson id are dropped.
            if (courseId != course.courseId || lessonNo == -1) return;

            // Each action maps to a lesson download state: start 1, stop 2, ok 3, wait 4, error 5;
            // progress updates go to updatePro instead.
            switch (action) {
                case "lesson_download_start":
                    changeStatusAndView(lessonNo, 1);
                    return;
                case "lesson_download_stop":
                    changeStatusAndView(lessonNo, 2);
                    return;
                case "lesson_download_update_progress":
                    updatePro(intent, lessonNo);
                    return;
                case "lesson_download_ok":
                    changeStatusAndView(lessonNo, 3);
                    return;
                case "lesson_download_wait":
                    changeStatusAndView(lessonNo, 4);
                    return;
                case "lesson_download_error":
                    changeStatusAndView(lessonNo, 5);
            }
        }
    }
}
