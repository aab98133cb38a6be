package com.calralia.mlist.presenter;

import android.content.Context;

/**
 * Plays the About screen's easter-egg music through a MusicPlayerTask. The task starts on the
 * first icon click; unlocking skips it to the loop.
 */
public class BillingHelper {
    private final Context context;
    private MusicPlayerTask player;
    private boolean unlocked;
    /** The user's pause, which resume() keeps. */
    private boolean paused;

    public BillingHelper(Context context) {
        this.context = context;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    /**
     * The first click starts the music, straight in the loop when unlocked; later clicks pause
     * and resume it until the loop, which plays on.
     */
    public void onIconClick() {
        if (player == null) {
            player = new MusicPlayerTask(context);
            player.start(unlocked);
        } else if (!unlocked) {
            paused = !paused;
            player.toggle();
        }
    }

    /** Skipping to the loop plays it, so it ends the user's pause. */
    public void unlock() {
        unlocked = true;
        paused = false;
        if (player != null) player.skipToLoop();
    }

    public void pause() {
        if (player != null) player.pause();
    }

    public void resume() {
        if (player != null && !paused) player.resume();
    }

    public void destroy() {
        if (player != null) player.stop();
        player = null;
    }
}
