/*
 * Reads the lesson's subtitle file from local storage on a background thread and parses it into
 * timed VVPSubtitle entries. The result goes to the attached ContentVideoActivity on the main
 * thread, together with the bookId and url, so the activity can match it to the lesson it asked
 * for.
 */
package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;

import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.activity.ContentVideoActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Parses a lesson's SRT subtitle file and hands the lines to the attached activity.
 */
public class ParseSubtitleTask extends AsyncTask<Void, Void, ArrayList<VVPSubtitle>> {

    private final int bookId;
    private final String url;
    private ContentVideoActivity activity;

    public ParseSubtitleTask(int bookId, String url, ContentVideoActivity activity) {
        this.bookId = bookId;
        this.url = url;
        this.activity = activity;
    }

    /**
     * Null detaches the task, so its result goes nowhere.
     */
    public void setActivity(ContentVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    protected ArrayList<VVPSubtitle> doInBackground(Void... params) {
        ArrayList<VVPSubtitle> subtitles = new ArrayList<>();
        // FileTool.getSubtitleFile maps the book id and url to the local file, which is decoded as
        // UTF-8.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(FileTool.getSubtitleFile(bookId, url)), "UTF-8"))) {
            VVPSubtitle cur = null;
            String line;
            while ((line = reader.readLine()) != null) {
                // Strips a byte order mark, which would otherwise stick to the first line.
                line = line.replace("\uFEFF", "").trim();
                // A timing line opens a new entry with empty text. The cue number line before it
                // arrives while cur is null, so it is dropped. For example, "1", "00:00:01,500 -->
                // 00:00:03,000", "Hi", "there", "" gives start 1500, end 3000 and text
                // "Hi\nthere".
                if (line.contains("-->")) {
                    String[] times = line.split("-->");
                    cur = new VVPSubtitle(parseTime(times[0]), parseTime(times[1]), "");
                    subtitles.add(cur);
                } else if (line.isEmpty()) {
                    // A blank line closes the entry, so later stray lines are not attached to it.
                    cur = null;
                } else if (cur != null) {
                    cur.text = cur.text.isEmpty() ? line : cur.text + "\n" + line;
                }
            }
        } catch (Exception e) {
            // Any read or parse error yields null, not a partial list.
            return null;
        }
        return subtitles;
    }

    /**
     * "hh:mm:ss,mmm" in ms.
     */
    private static int parseTime(String time) {
        // Commas and dots both become colons, so "00:01:02,345" and "00:01:02.345" split into 00,
        // 01, 02 and 345, which gives ((0*60+1)*60+2)*1000+345 = 62345.
        String[] parts = time.trim().replace(',', ':').replace('.', ':').split(":");
        return ((Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) * 60 + Integer.parseInt(parts[2])) * 1000
                + Integer.parseInt(parts[3]);
    }

    @Override
    protected void onPostExecute(ArrayList<VVPSubtitle> subtitles) {
        if (activity != null) {
            activity.onSubtitleParseFinish(bookId, url, subtitles);
        }
    }
}
