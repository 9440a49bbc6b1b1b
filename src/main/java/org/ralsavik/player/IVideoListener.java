/*
 * Declares five callbacks: a progress range, the current and buffered positions, and start and
 * pause events.
 */
package org.ralsavik.player;

public interface IVideoListener {
    public void setProgressMax(int max);
    public void updateProgress(int position);
    public void setSecondaryProgress(int buffered);
    public void onVideoStart();
    public void onVideoPause();
}
