/*
 * Holds one subtitle entry as plain public fields and makes it Parcelable, so lists of entries can
 * travel in Bundles and Intents.
 */
package com.bravano.vvportal.viewer.video;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One subtitle line, shown from start to end (ms).
 */
public class VVPSubtitle implements Parcelable {
    public int start;
    public int end;
    public String text;

    public VVPSubtitle(int start, int end, String text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }

    protected VVPSubtitle(Parcel in) {
        // Reads start, end and text in the same order that writeToParcel writes them, so changing
        // one side means changing the other.
        this(in.readInt(), in.readInt(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(start);
        dest.writeInt(end);
        dest.writeString(text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild entries, and arrays of them, from a Parcel.
     */
    public static final Creator<VVPSubtitle> CREATOR = new Creator<VVPSubtitle>() {
        @Override
        public VVPSubtitle createFromParcel(Parcel in) {
            return new VVPSubtitle(in);
        }

        @Override
        public VVPSubtitle[] newArray(int size) {
            return new VVPSubtitle[size];
        }
    };
}
