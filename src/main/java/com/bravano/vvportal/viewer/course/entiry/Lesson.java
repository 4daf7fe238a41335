/*
 * Parcelable lesson record, carried inside Course, with its number, name, duration, file and
 * subtitle links, download state and progress, last position and play state; the audio screen's
 * receiver writes its download fields directly.
 */
package com.bravano.vvportal.viewer.course.entiry;

import android.os.Parcel;
import android.os.Parcelable;

public class Lesson implements Parcelable {
    // 1-based
    public int lessonNo;
    public String lessonName;
    // ms
    public int lessonDuration;
    public int lessonCourseId;
    public String lessonFileUrl;
    // 1 yes
    public int lessonHasSubtitle;
    public String lessonSubtitleUrl;
    // 0 none, 1 downloading, 2 stopped, 3 done, 4 waiting, 5 error
    public int lessonDownloadState;
    // 0..100
    public int lessonDownloadProgress;
    // ms
    public int lastPosition;
    // 1 playing
    public int playState;

    public Lesson() {
    }

    protected Lesson(Parcel in) {
        // Eleven fields are read in the order writeToParcel writes them; strings and ints must
        // stay in the same sequence, or every later value shifts.
        lessonNo = in.readInt();
        lessonName = in.readString();
        lessonDuration = in.readInt();
        lessonCourseId = in.readInt();
        lessonFileUrl = in.readString();
        lessonHasSubtitle = in.readInt();
        lessonSubtitleUrl = in.readString();
        lessonDownloadState = in.readInt();
        lessonDownloadProgress = in.readInt();
        lastPosition = in.readInt();
        playState = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mirrors the reading constructor's order field for field.
        dest.writeInt(lessonNo);
        dest.writeString(lessonName);
        dest.writeInt(lessonDuration);
        dest.writeInt(lessonCourseId);
        dest.writeString(lessonFileUrl);
        dest.writeInt(lessonHasSubtitle);
        dest.writeString(lessonSubtitleUrl);
        dest.writeInt(lessonDownloadState);
        dest.writeInt(lessonDownloadProgress);
        dest.writeInt(lastPosition);
        dest.writeInt(playState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Lesson> CREATOR = new Creator<Lesson>() {
        @Override
        public Lesson createFromParcel(Parcel in) {
            return new Lesson(in);
        }

        @Override
        public Lesson[] newArray(int size) {
            return new Lesson[size];
        }
    };
}
