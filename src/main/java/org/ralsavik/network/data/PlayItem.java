/*
 * Holds five string fields for one playable item. Each field is read and written through a plain
 * getter and setter with no checks, so any of them may be null.
 */
package org.ralsavik.network.data;

public class PlayItem {
    String videoPath;
    /**
     * The play time is kept as a String, not a number, so any reader has to parse it.
     */
    String playTime;
    String mediaFile;
    String lmsString;
    String title;

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getPlayTime() {
        return playTime;
    }

    public void setPlayTime(String playTime) {
        this.playTime = playTime;
    }

    public String getMediaFile() {
        return mediaFile;
    }

    public void setMediaFile(String mediaFile) {
        this.mediaFile = mediaFile;
    }

    public String getLmsString() {
        return lmsString;
    }

    public void setLmsString(String lmsString) {
        this.lmsString = lmsString;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
