/*
 * Prepares three media players from raw resources on a background thread, then plays either an
 * intro track or a loop track, with a one-shot track that bridges from the intro to the loop.
 * start executes the task, and onPostExecute picks current, starts it unless pause ran first, and
 * marks the players prepared. Before preparation, pause, resume and stop only record state or
 * cancel the task; afterwards they act on current.
 */
package com.calralia.mlist.presenter;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;

import com.calralia.mlist.R;

import java.io.IOException;

public class MusicPlayerTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private boolean prepared = false;
    private boolean active = true;
    private boolean looping = false;
    MediaPlayer current;
    MediaPlayer intro;
    MediaPlayer ee;
    MediaPlayer loop;

    public MusicPlayerTask(Context context) {
        this.context = context;
    }

    private MediaPlayer createPlayer(int resId, boolean looping) throws IOException {
        final MediaPlayer player = new MediaPlayer();
        player.setLooping(looping);
        // Before Lollipop the music stream type is set; later versions get the matching
        // media-usage audio attributes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } else {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
        }
        AssetFileDescriptor assetFd = context.getResources().openRawResourceFd(resId);
        // If the resource cannot be opened as a descriptor, the player is returned with no data
        // source and unprepared.
        if (assetFd != null) {
            player.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
            assetFd.close();
            player.prepare();
        }
        return player;
    }

    private void releasePlayer(MediaPlayer player) {
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignore) {
            }
        }
    }

    private void releaseAll() {
        releasePlayer(intro);
        releasePlayer(ee);
        releasePlayer(loop);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            intro = createPlayer(R.raw.mallamb, true);
            ee = createPlayer(R.raw.ee, false);
            loop = createPlayer(R.raw.eeloop, true);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public void stop() {
        // Before preparation nothing is playing; cancelling makes onCancelled release the created
        // players instead of onPostExecute starting one.
        if (prepared) releaseAll();
        else cancel(false);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        try {
            if (success) {
                // start(true), or a skipToLoop before preparation, begins straight in the loop
                // track.
                current = looping ? loop : intro;
                if (active) current.start();
                prepared = true;
            } else {
                releaseAll();
            }
        } catch (Exception ignore) {

        }
    }

    public void start(boolean loop) {
        looping = loop;
        execute();
    }

    public void pause() {
        if (prepared) current.pause();
        active = false;
    }

    public void resume() {
        if (prepared) current.start();
        active = true;
    }

    public void skipToLoop() {
        looping = true;
        // Releases the intro and plays the one-shot track; its completion listener then switches
        // to the loop.
        if (prepared) {
            intro = null;
            current.release();
            current = ee;
            current.setOnCompletionListener(completionListener);
            current.start();
        }
    }

    public void toggle() {
        // Once looping, toggle does nothing, so pause and resume are only toggled during the
        // intro.
        if(!looping) {
            if (active) pause();
            else resume();
        }
    }

    final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Clearing ee, like clearing intro in skipToLoop, keeps releaseAll from releasing an
            // already released player.
            ee = null;
            current = loop;
            mp.setOnCompletionListener(null);
            mp.release();
            current.start();
        }
    };

    @Override
    protected void onCancelled() {
        releaseAll();
    }
}
