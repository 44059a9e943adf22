/*
 * Holds one lesson as shown in a list: its text and audio fields, its pack key, its download state
 * and progress, and the button and progress bar that the list binds to it. The constructor fixes
 * the text fields, and setters change the state, the progress and the two views.
 */
package com.renvenia;

import android.widget.ImageButton;
import android.widget.ProgressBar;

import java.util.ArrayList;

public class DownloadItem {
    /**
     * Starts at NOT_STARTED, and only setStatus changes it.
     */
    public enum DownloadState {
        NOT_STARTED,
        QUEUED,
        DOWNLOADING,
        COMPLETE,
        FAILED
    }

    private String id = "",
            title = "",
            summary = "",
            content = "",
            audio = "",
            packName = "";
    private String packId = "";
    /**
     * Null until setProgressBar is called; the same holds for button and setButton.
     */
    private ProgressBar progressBar;
    private Integer progress = 0;
    private DownloadState status = DownloadState.NOT_STARTED;
    private ImageButton button;
    /**
     * Every lesson id of the list this item came from. The constructor stores the reference it is
     * given, so items built with the same list share it.
     */
    private ArrayList<String> ids;


    public String getAudio() {
        return audio;
    }

    public ImageButton getButton() {
        return button;
    }

    public String getSummary() {
        return summary;
    }

    public DownloadState getStatus() {
        return status;
    }

    public String getId() {
        return id;
    }

    public String getPackId() {
        return packId;
    }

    public String getTitle() {
        return title;
    }

    public String getPackName() {
        return packName;
    }

    public Integer getProgress() {
        return progress;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public String getContent() {
        return content;
    }

    public ArrayList<String> getIds() {
        return ids;
    }

    public DownloadItem(String id, String title, String summary, String content, String audio, String packName, String packId, ArrayList<String> idList) {
        this.ids = idList;

        this.id = id;
        this.title = title;
        this.summary = summary;
        this.content = content;
        this.audio = audio;
        this.packName = packName;
        this.packId = packId;
    }

    public void setButton(ImageButton button) {
        this.button = button;
    }

    public void setStatus(DownloadState status) {
        this.status = status;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    /**
     * Makes the same assignment as setProgress.
     */
    public void setProgressValue(Integer progress) {
        this.progress = progress;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

}
