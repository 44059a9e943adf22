/*
 * Runs one lesson's audio downloads off the UI thread and reports progress to the lesson's row
 * through ItemListAdapter.showState. The constructor marks the item QUEUED and onPreExecute
 * registers the task in AppState.downloadTasks. doInBackground then fetches each listed file in
 * turn and publishes an overall percent. onPostExecute records the final state and unregisters the
 * task.
 */
package com.renvenia;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import data.ItemListAdapter;

/**
 * Downloads the audio files of one lesson into AppState.audioPath, in the background. Tasks run one
 * after another, so an item stays QUEUED until its task starts. Setting cancelled stops the task
 * and removes the partial file.
 */
public class DownloadTask extends AsyncTask<Void, Integer, DownloadItem.DownloadState> {
    /**
     * Volatile because the UI thread sets it while the background loop reads it between buffers.
     */
    public volatile boolean cancelled = false;
    private final DownloadItem item;

    public DownloadTask(DownloadItem item) {
        this.item = item;
        item.setStatus(DownloadItem.DownloadState.QUEUED);
        item.setProgress(0);
        ItemListAdapter.showState(item);
    }

    @Override
    protected void onPreExecute() {
        AppState.downloadTasks.add(this);
    }

    @Override
    protected DownloadItem.DownloadState doInBackground(Void... params) {
        try {
            publishProgress(0);
            // Names are separated by ";", so "a.mp3;b.mp3" means two downloads, each taking an
            // equal slice of the bar.
            String[] names = item.getAudio().split(";");
            for (int i = 0; i < names.length && !cancelled; i++) {
                download(names[i], i, names.length);
            }
            // A cancelled task ends NOT_STARTED, which lets the download button start it again;
            // files already saved stay.
            return cancelled ? DownloadItem.DownloadState.NOT_STARTED : DownloadItem.DownloadState.COMPLETE;
        } catch (IOException e) {
            e.printStackTrace();
            return DownloadItem.DownloadState.FAILED;
        }
    }

    /**
     * Fetches one file through a partial file, which is removed when the download fails or is
     * cancelled.
     */
    private void download(String name, int index, int count) throws IOException {
        File target = new File(AppState.audioPath + name);
        File partial = new File(target.getPath() + ".part");
        target.getParentFile().mkdirs();
        URL url = new URL(AppState.buildPath(AppState.baseUrl + "/Data/EnglishConversation/", name));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        boolean saved = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
            long length = connection.getContentLengthLong();
            long done = 0;
            byte[] buffer = new byte[8192];
            int read;
            while (!cancelled && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                if (length > 0) {
                    // Overall percent across all files: the second of two files, half done, gives
                    // (1*100 + 50) / 2 = 75. An unknown length of -1 publishes nothing beyond the
                    // first 0.
                    publishProgress((int) ((index * 100 + done * 100 / length) / count));
                }
            }
            // Closed before renaming so every byte is written out; the try-with-resources close
            // that follows has nothing left to do.
            out.close();
            saved = !cancelled && partial.renameTo(target);
        } finally {
            connection.disconnect();
            if (!saved) {
                partial.delete();
            }
        }
        // A cancel returns quietly; only a failed rename throws, which ends the task FAILED.
        if (!saved && !cancelled) {
            throw new IOException("Can't save " + target);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // The first report, the 0 sent at the start, moves the item from QUEUED to DOWNLOADING.
        item.setStatus(DownloadItem.DownloadState.DOWNLOADING);
        item.setProgress(values[0]);
        ItemListAdapter.showState(item);
    }

    @Override
    protected void onPostExecute(DownloadItem.DownloadState state) {
        AppState.downloadTasks.remove(this);
        item.setStatus(state);
        item.setProgress(state == DownloadItem.DownloadState.COMPLETE ? 100 : 0);
        ItemListAdapter.showState(item);
    }
}
