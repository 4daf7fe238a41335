/*
 * Runs one subtitle download off the main thread and reports success back on it. doInBackground
 * resolves the target with FileTool.getSubtitleFile and hands it to StoreWorker.download;
 * onPostExecute calls the listener only when that result is true.
 */
package com.bravano.vvportal.download;

import android.os.AsyncTask;

import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.worker.StoreWorker;

/**
 * Downloads a lesson's subtitle file to FileTool.getSubtitleFile.
 */
public class DownloadSingleFileTask extends AsyncTask<Void, Void, Boolean> {

    private final int bookId;
    private final String url;
    private final LoadSingleFileListener listener;

    public DownloadSingleFileTask(int bookId, String url, LoadSingleFileListener listener) {
        this.bookId = bookId;
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            return StoreWorker.download(url, FileTool.getSubtitleFile(bookId, url), null);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (ok && listener != null) {
            listener.singleFileLoadCompleted(bookId, url);
        }
    }

    public interface LoadSingleFileListener {
        void singleFileLoadCompleted(int bookId, String url);
    }
}
