/*
 * Plays a course's lesson audio as a bound Android service: a client binds through LocalBinder,
 * calls setParams with the course and its state, then starts, pauses, skips or seeks lessons, with
 * course.lastLesson (1-based) as the shared cursor for the current lesson. Starting a lesson
 * either asks the download manager to fetch a missing file or decodes the local file on a
 * background executor into a cache path. A local "decode success" broadcast then resets the
 * MediaPlayer onto that cache file and prepares it asynchronously. Preparation seeks to the saved
 * position, seek completion requests audio focus and starts playback, and a Handler polls progress
 * every 200 ms. Completion, errors, headphone unplugging and focus changes run through the same
 * pause-and-record paths, and the listener hears of each lesson switch, icon change and recorded
 * position.
 */
package com.bravano.vvportal.viewer.course;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.viewer.course.variables.ViewerCourseState;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;
import com.bravano.vvportal.worker.MultiMediaPrefsWorker;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

import java.io.File;

public class LessonAudioPlayService extends Service implements AudioFocusHelper.AudioFocusChangeCallBack {
    /**
     * Message code for the progress poll; audioStart schedules it, the poll reschedules itself,
     * and pausing removes it.
     */
    protected final static int MESSAGE_LESSON_UPDATE_PROGRESS = 1;

    /**
     * Every call on this listener is null-checked, so the service keeps playing with no client
     * attached.
     */
    private OnLessonAudioServiceListener lessonAudioServiceListener;

    /**
     * 每200毫秒更新一次播放进度
     */
    private final int UPDATE_PROGRESS_TIME_INTERVAL = 200;


    /**
     * Created once in onCreate and reused for each lesson through reset; it is released only in
     * onDestroy.
     */
    private MediaPlayer player;

    /**
     * decodeMedia compares this with the new lesson's source path, and when they differ it deletes
     * the previous cache before overwriting audioCachePath.
     */
    private String audioSrcPath;//源路径
    private String audioCachePath;//解密后缓存路径

    /**
     * Position in milliseconds; seeded from the lesson's lastPosition, used as the seek target
     * once the player is prepared, then refreshed by each progress poll.
     */
    private int audioCurrentTime;

    private int audioTotalTime;

    /**
     * Set by the pause methods and cleared when a lesson starts; onSeekComplete checks it, so a
     * pause that arrives while a lesson is still decoding or preparing wins over the pending
     * start.
     */
    public boolean isStopLessonCommand;

    private AudioFocusHelper audioFocusHelper;

    private Course course;

    private ViewerCourseState courseState;

    /**
     * Built in onCreate, so it runs on that thread's looper; removeFinishHandler sets it to null
     * during onDestroy.
     */
    private Handler mHandler;

    //注册广播接收者
    private AudioPlayerReceiver mReceiver;
    private NoisyAudioStreamReceiver noisyAudioStreamReceiver;
    private ComponentName remoteControlComponentName;

    /**
     * isResumePlay and isResumeVolume record what a transient focus loss changed, so
     * onGainAudioFocus can undo only that.
     */
    private boolean isResumePlay;
    private boolean isResumeVolume;
    private float volumeValueRecord;

    public Course getCourse() {
        return course;
    }

    public void setAudioServiceListener(OnLessonAudioServiceListener serviceListener) {
        this.lessonAudioServiceListener = serviceListener;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public LessonAudioPlayService getService() {
            return LessonAudioPlayService.this;
        }
    }
    private final IBinder mBinder = new LocalBinder();

    /**
     * Must be called before any play, pause or skip call, since those dereference course and
     * courseState without a check.
     */
    public void setParams(Course course, ViewerCourseState courseState) {
        this.course = course;
        this.courseState = courseState;
    }

    public boolean isPlayAudio() {
        return player != null && player.isPlaying();
    }

    /**
     * Out-of-range numbers are ignored; for example, with validLessonNo 5, lesson 6 or 0 does
     * nothing. Pausing happens before the cursor moves, so the position is recorded against the
     * old lesson.
     */
    public void startPlayAudioByNo(int lessonNo) {
        if(lessonNo <= 0 || lessonNo > courseState.validLessonNo) {
            return;
        }
        //暂停播放
        pauseAudioAndKeepIcon(true);
        //修改课程对象播放索引
        course.lastLesson = lessonNo;
        startPlayAudio();
    }

    public void startPlayAudio() {
        // The cursor is 1-based and capped by validLessonNo; outside that range the position is
        // reset through playError instead of starting.
        if(!(course.lastLesson > 0 && course.lastLesson <= courseState.validLessonNo)) {
            playError();
            return;
        }

        try {
            // The lesson list is looked up with a 0-based index, hence lastLesson - 1.
            Lesson curLesson = MultiMediaWorker.getCurLesson(course, course.lastLesson - 1);
            if(curLesson != null) {
                // 1 marks the lesson as playing; recordPlayPosition sets it back to 0.
                curLesson.playState = 1;
                if (lessonAudioServiceListener != null) {
                    lessonAudioServiceListener.switchLesson(course.lastLesson);
                }

                audioCurrentTime = curLesson.lastPosition;
                // audioSrcPath keeps the source last decoded until decodeMedia moves it on.
                File audioFile = FileTool.getLocalFileByUrl(curLesson.lessonCourseId, curLesson.lessonFileUrl);
                // pausePlayAudio sets isStopLessonCommand, so it is cleared again here; otherwise
                // the download-complete broadcast would decode and prepare, but onSeekComplete
                // would pause instead of starting.
                if(!audioFile.exists()) {
                    pausePlayAudio();
                    isStopLessonCommand = false;
                    jumpDownloadAudioFile();
                } else {
                    isStopLessonCommand = false;
                    decodeMedia();
                }
            } else {
                playError();
            }
        } catch (Exception e) {
            e.printStackTrace();
            playError();
        }
    }

    /**
     * Differs from pausePlayAudioNotRecord only in passing true, which makes the listener receive
     * the recorded position.
     */
    public void pausePlayAudio() {
        audioFocusHelper.abandonFocus();
        isStopLessonCommand = true;
        pauseAudioAndKeepIcon(true);

        if (lessonAudioServiceListener != null) {
            lessonAudioServiceListener.switchPlayIcon(true);
        }
    }

    public void pausePlayAudioNotRecord() {
        audioFocusHelper.abandonFocus();
        isStopLessonCommand = true;
        pauseAudioAndKeepIcon(false);

        if (lessonAudioServiceListener != null) {
            lessonAudioServiceListener.switchPlayIcon(true);
        }
    }

    /**
     * The player is paused and its position recorded only if it is actually playing, yet the
     * listener is told of the current lesson whenever a player exists, and every pending handler
     * message is cleared either way.
     */
    private void pauseAudioAndKeepIcon(boolean isRecord) {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();

                //记录播放位置
                recordPlayPosition(player.getCurrentPosition(), isRecord);

                if (mHandler != null) {
                    mHandler.removeMessages(MESSAGE_LESSON_UPDATE_PROGRESS);
                }
            }

            if (lessonAudioServiceListener != null) {
                lessonAudioServiceListener.switchLesson(course.lastLesson);
            }
        }
        clearFinishHandler();
    }

    /**
     * Pausing with record before incrementing saves the leaving lesson's position; at the last
     * valid lesson the listener is asked to show a tip instead.
     */
    public void nextPlayAudio() {
        if (course.lastLesson < courseState.validLessonNo) {
            pauseAudioAndKeepIcon(true);
            course.lastLesson++;
            startPlayAudio();
        } else {
            if (lessonAudioServiceListener != null) {
                lessonAudioServiceListener.tipsLastLesson();
            }
        }
    }

    public void prePlayAudio() {
        if (course.lastLesson > 1) {
            pauseAudioAndKeepIcon(true);
            course.lastLesson--;
            startPlayAudio();
        } else {
            if (lessonAudioServiceListener != null) {
                lessonAudioServiceListener.tipsFirstLesson();
            }
        }
    }

    /**
     * Repeat mode 2 replays the same lesson, which starts at 0 because playCompleted has just
     * reset its position; otherwise it advances, or at the last lesson stops without recording and
     * shows a tip.
     */
    private void oneAudioPlayEnd() {
        if(MultiMediaPrefsWorker.getAudioRepeatMode() == 2) {//单课循环播放
            startPlayAudio();
        } else if (course.lastLesson < courseState.validLessonNo) {
            nextPlayAudio();
        } else {
            pausePlayAudioNotRecord();
            if (lessonAudioServiceListener != null) {
                lessonAudioServiceListener.tipsLastLesson();
            }
        }
    }


    /**
     * Only seeks; playback starts in onSeekComplete through audioStartPlayHandler, so start always
     * follows a finished seek.
     */
    private void audioSeekToAndStartPlay () {
        player.seekTo(audioCurrentTime);
    }

    /**
     * A pause issued after the lesson began loading keeps it paused; failing to get audio focus is
     * handled like a playback error.
     */
    private void audioStartPlayHandler() {
        if(isStopLessonCommand){
            pausePlayAudioNotRecord();
        } else {
            try {
                if (audioFocusHelper.requestFocus()) {
                    audioStart();
                } else {
                    playError();
                }
            } catch (Exception e) {
                e.printStackTrace();
                playError();
            }
        }
    }

    /**
     * Starts the first progress poll after 200 ms; each poll then schedules the next one.
     */
    private void audioStart() {
        player.start();
        mHandler.sendEmptyMessageDelayed(MESSAGE_LESSON_UPDATE_PROGRESS, UPDATE_PROGRESS_TIME_INTERVAL);

        if (lessonAudioServiceListener != null) {
            lessonAudioServiceListener.switchPlayIcon(false);
        }
    }

    /**
     * Resets and records the current lesson's position as 0, shows the play icon and drops any
     * pending polls, so a failed lesson later restarts from the beginning.
     */
    private void playError() {
        recordPlayPosition(0, true);
        if (lessonAudioServiceListener != null) {
            lessonAudioServiceListener.switchLesson(course.lastLesson);
            lessonAudioServiceListener.switchPlayIcon(true);
        }
        clearFinishHandler();
    }

    private void playCompleted() {
        recordPlayPosition(0, true);
        if (lessonAudioServiceListener != null) {
            lessonAudioServiceListener.switchLesson(course.lastLesson);
        }
        oneAudioPlayEnd();
    }

    /**
     * Every lesson's lastPosition is zeroed first, so only the current lesson keeps a resume
     * point. The cursor is then set to the found lesson's own lessonNo and its playState back to
     * 0; the listener gets the position only when isRecord is true.
     */
    private void recordPlayPosition (int playPosition, boolean isRecord) {
        for (int i = 0; i < course.mLessons.size(); i++) {
            course.mLessons.get(i).lastPosition = 0;
        }

        Lesson curLesson = MultiMediaWorker.getCurLesson(course, course.lastLesson - 1);

        if (curLesson != null) {
            course.lastLesson = curLesson.lessonNo;
            curLesson.lastPosition = playPosition;
            curLesson.playState = 0;

            if (lessonAudioServiceListener != null && isRecord) {
                lessonAudioServiceListener.recordPlayPosition(curLesson.lessonNo, playPosition);
            }
        }
    }

    /**
     * While playing, the new time is applied by seeking at once; otherwise it is stored on the
     * current lesson so the next start resumes there.
     */
    public void changeTimePlayHandler(int currentTime) {
        audioCurrentTime = currentTime;
        if (player != null && player.isPlaying()) {
            player.seekTo(audioCurrentTime);
        } else {
            //记录播放位置
            Lesson curLesson = MultiMediaWorker.getCurLesson(course, course.lastLesson - 1);
            if (curLesson != null) {
                curLesson.lastPosition = currentTime;
            }
        }
    }

    /**
     * Polling is cut off first so no message reaches a released player; then playback pauses
     * without recording, the player is released, and the receivers registered in initReceiver are
     * removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        removeFinishHandler();
        pausePlayAudioNotRecord();
        removePlayer();

        //移除广播接收者
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        unregisterReceiver(noisyAudioStreamReceiver);
        //移除监听
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.unregisterMediaButtonEventReceiver(remoteControlComponentName);
    }

    private void removeFinishHandler() {
        clearFinishHandler();
        mHandler = null;
    }

    public void clearFinishHandler() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void removePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Focus callbacks are routed back to this service through the AudioFocusHelper created here.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        isResumePlay = false;
        isResumeVolume = false;

        audioFocusHelper = new AudioFocusHelper(this, this);

        mHandler = new Handler(new LessonPlayCallBack());

        // Player setup, listeners and receivers happen only when no player exists yet, so they are
        // registered at most once for each player.
        if (null == player) {
            player = new MediaPlayer();
            //设置为音乐类型
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            //设置后台时CPU也工作
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            //加载准备事件
            initAudioListener();
            //初始化远程控制广播器
            initReceiver();
        }
    }

    /**
     * These listeners form the playback chain: prepared leads to seek, seek complete leads to
     * start, and completion or error leads to recording the position and choosing what plays next.
     */
    private void initAudioListener() {
        if (player != null) {
            //加载准备事件
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    //获取音频总时长
                    audioTotalTime = player.getDuration();
                    audioSeekToAndStartPlay();
                }
            });
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    audioStartPlayHandler();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playCompleted();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    playError();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
        }
    }

    /**
     * 注册广播接收者及远程控制锁屏音乐
     */
    private void initReceiver() {
        // Both actions travel as local broadcasts: the download manager's completion notice and
        // this service's own decode success.
        mReceiver = new AudioPlayerReceiver();
        //设置过滤器
        IntentFilter filter = new IntentFilter();
        filter.addAction("lesson_download_ok");
        filter.addAction("com.bravano.vvportal.viewer.lesson.audio.decode.Success");
        //注册广播接收者
        BroadcastTool.registerLocalReceiver(mReceiver, filter);

        noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
        // Headphones being unplugged makes the system send this action, which pauses playback with
        // the position recorded.
        registerReceiver(noisyAudioStreamReceiver,new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        remoteControlComponentName = new ComponentName(getPackageName(),
                AudioRemoteControlReceiver.class.getName());

        // Media button events are routed to AudioRemoteControlReceiver; onDestroy unregisters the
        // same component name.
        am.registerMediaButtonEventReceiver(remoteControlComponentName);
    }


    class AudioPlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {

                case "lesson_download_ok":
                    // A missing extra reads as 0; decoding starts only if the finished download is
                    // this course's current lesson, so a download of some other lesson does not
                    // replace the current playback.
                    int prmCourseId = intent.getIntExtra("KEY_PARAM_COURSE_ID",0);
                    int prmLessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", 0);

                    //判断是否是当前播放课程
                    if (prmCourseId == course.courseId && prmLessonNo == course.lastLesson) {
                        //下载完成，开始解密
                        decodeMedia();
                    }
                    break;
                case "com.bravano.vvportal.viewer.lesson.audio.decode.Success":
                    try {
                        // reset is needed before setDataSource on a player that already held a
                        // lesson; prepareAsync then leads to onPrepared and the seek-start chain.
                        player.reset();
                        player.setDataSource(audioCachePath);
                        player.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                        playError();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pausePlayAudio();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private void jumpDownloadAudioFile() {
        // Hands the current course, offline flag and lesson number to the download manager;
        // playback resumes when the lesson_download_ok broadcast arrives.
        DownloadManager.getInstance().courseLessonJump(course.courseId, 2, courseState.isOffLineRead, course.lastLesson);
    }

    class LessonPlayCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_LESSON_UPDATE_PROGRESS:
                    // The listener gets a 0-based index and the fraction played; for example,
                    // 30000 of 120000 ms reports 0.25.
                    if (null != player && player.isPlaying()) {
                        audioCurrentTime = player.getCurrentPosition();
                        if (lessonAudioServiceListener != null) {
                            lessonAudioServiceListener.onAudioPlayerProgressChange(course.lastLesson - 1, (float) audioCurrentTime / audioTotalTime);
                        }

                        //有可能MediaPlayer解析出来的结果大于音频文件或者视频文件原来的时间
                        Lesson curLesson = MultiMediaWorker.getCurLesson(course, course.lastLesson - 1);
                        // When the decoded duration is longer than the lesson's stored length,
                        // playback is ended at the stored length; with lessonDuration 60000 and
                        // audioTotalTime 60500, reaching 60000 ends the lesson.
                        if (curLesson != null
                                && audioTotalTime > curLesson.lessonDuration
                                && audioCurrentTime >= curLesson.lessonDuration) {
                            pausePlayAudioNotRecord();
                            playCompleted();
                        }
                    }
                    // Rescheduled whenever a player exists, even if not playing; the pause paths
                    // clear these messages.
                    if (null != player) {
                        mHandler.sendEmptyMessageDelayed(MESSAGE_LESSON_UPDATE_PROGRESS, UPDATE_PROGRESS_TIME_INTERVAL);
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Runs on the application's executor, so the file work and any playError here, including its
     * listener calls, happen off the thread that called it.
     */
    private void decodeMedia() {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //获取当前课程
                    Lesson curLesson = MultiMediaWorker.getCurLesson(course, course.lastLesson - 1);
                    if (curLesson != null) {
                        String currentSrcPath = FileTool.getLocalFileByUrl(curLesson.lessonCourseId, curLesson.lessonFileUrl).getAbsolutePath();
                        //删除旧的音频缓存文件
                        if (!TextUtils.isEmpty(audioSrcPath) && !TextUtils.isEmpty(currentSrcPath) && !audioSrcPath.equals(currentSrcPath)) {
                            if (!TextUtils.isEmpty(audioCachePath)) {
                                FileTool.deleteDir(new File(audioCachePath));
                            }
                        }
                        audioSrcPath = currentSrcPath;

                        // An empty result or a missing file both count as a failure through
                        // playError.
                        audioCachePath = FileUtil.getCacheFile(course.courseId, audioSrcPath, "DECRYPT_KEY_PLACEHOLDER");
                        if (!TextUtils.isEmpty(audioCachePath)) {
                            File decodeFile = new File(audioCachePath);
                            if (decodeFile.exists()) {
                                // Preparing the player is handed to AudioPlayerReceiver through
                                // the local broadcast instead of being done on this executor
                                // thread.
                                sendDecodeSuccess();
                            } else {
                                playError();
                            }
                        } else {
                            playError();
                        }
                    } else {
                        playError();
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    playError();
                }
            }
        });
    }

    private void sendDecodeSuccess() {
        Intent i = new Intent("com.bravano.vvportal.viewer.lesson.audio.decode.Success");
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * Resumes only what the transient loss changed, then clears the flags so a later focus gain
     * does not replay or change the volume.
     */
    @Override
    public void onGainAudioFocus() {
        if (isResumePlay && player != null) {
            audioStart();
        }
        if (isResumeVolume && volumeValueRecord > 0 && player != null) {
            player.setVolume(volumeValueRecord, volumeValueRecord);
        }
        isResumePlay = false;
        isResumeVolume = false;
        volumeValueRecord = 0;
    }

    @Override
    public void onLossAudioFocus() {
        pausePlayAudio();
    }

    @Override
    public void onLossTransientAudioFocus() {
        if (player != null) {
            if (player.isPlaying()) {
                // Marked only if it was actually playing, so a lesson the user paused stays paused
                // after focus returns. Focus is kept, so that its return is delivered.
                isResumePlay = true;
                pauseAudioAndKeepIcon(true);
                if (lessonAudioServiceListener != null) {
                    lessonAudioServiceListener.switchPlayIcon(true);
                }
            }
        }
    }

    /**
     * Ducks to 10% volume while the player keeps running; onGainAudioFocus restores the recorded
     * volume.
     */
    @Override
    public void onLossTransientCanDuckAudioFocus() {
        if (player != null) {
            if (player.isPlaying()) {
                isResumeVolume = true;
                volumeValueRecord = 1.0f; // the player is never set below full volume except by this duck
                player.setVolume(0.1f, 0.1f);
            }
        }
    }

    /**
     * switchLesson and recordPlayPosition take 1-based lesson numbers, while
     * onAudioPlayerProgressChange takes a 0-based index; switchPlayIcon(true) means playback has
     * stopped.
     */
    public interface OnLessonAudioServiceListener {
        void onAudioPlayerProgressChange(int currentIndex, float scale);

        void switchLesson(int lessonNo);

        void switchPlayIcon(boolean isShow);

        void recordPlayPosition(int lessonNo, int currentPosition);

        void tipsFirstLesson();

        void tipsLastLesson();

        void lessonListPlayEnd();
    }
}
