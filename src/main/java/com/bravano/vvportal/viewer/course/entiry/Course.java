/*
 * Parcelable course record passed between the screens, the service and the fragments: its lessons,
 * ids, type, trial count and the 1-based last lesson.
 */
package com.bravano.vvportal.viewer.course.entiry;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Course implements Parcelable {
    /**
     * Starts empty; after unparceling it holds the list read from the parcel.
     */
    public ArrayList<Lesson> mLessons = new ArrayList<>();
    // equals the book's id
    public int courseId;
    // 2 audio, 3 video
    public int courseType;
    // the number of trial lessons
    public int courseTrial;
    public int courseLessonCount;
    // 1-based
    public int lastLesson;

    public Course() {
    }

    protected Course(Parcel in) {
        // Fields are read in the exact order writeToParcel writes them; a new field must be added
        // at the same place in both.
        mLessons = in.createTypedArrayList(Lesson.CREATOR);
        courseId = in.readInt();
        courseType = in.readInt();
        courseTrial = in.readInt();
        courseLessonCount = in.readInt();
        lastLesson = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mLessons);
        dest.writeInt(courseId);
        dest.writeInt(courseType);
        dest.writeInt(courseTrial);
        dest.writeInt(courseLessonCount);
        dest.writeInt(lastLesson);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Course> CREATOR = new Creator<Course>() {
        @Override
        public Course createFromParcel(Parcel in) {
            return new Course(in);
        }

        @Override
        public Course[] newArray(int size) {
            return new Course[size];
        }
    };
}
