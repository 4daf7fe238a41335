/*
 * Runs StoreWorker.getBook off the main thread and delivers the result on the main thread to
 * whichever activity is attached at that moment. setActivity can swap or clear that activity while
 * the request is in flight.
 */
package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.viewer.activity.ViewerBaseActivity;
import com.bravano.vvportal.worker.StoreWorker;

/**
 * Fetches the book (executed with its id) from the store again and hands it to the player.
 */
public class MultiMediaGetBookTask extends AsyncTask<Integer, Void, Book> {

    private ViewerBaseActivity activity;

    public MultiMediaGetBookTask(ViewerBaseActivity activity) {
        this.activity = activity;
    }

    public void setActivity(ViewerBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Book doInBackground(Integer... ids) {
        try {
            // Only the first id passed to execute is used.
            return StoreWorker.getBook(ids[0]);
        } catch (Exception e) {
            // Any failure, whether network, HTTP status or JSON, ends as null, so the activity
            // hears nothing.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Book book) {
        // Nothing is delivered when the fetch failed or no activity is attached.
        if (book != null && activity != null) {
            activity.multiMediaGetNewBook(book);
        }
    }
}
