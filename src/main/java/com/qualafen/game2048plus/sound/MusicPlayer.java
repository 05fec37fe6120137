/*
 * Wraps a single MediaPlayer together with its volume. createPlayer opens an absolute path (one
 * starting with "/") as a file and any other name as an app asset, then prepares the player
 * synchronously and applies the stored volume. Any failure yields null. restart releases the
 * current player and rebuilds it from the stored source, but only when a player already exists.
 * setVolume clamps the level and pushes it to the live player when there is one.
 */
package com.qualafen.game2048plus.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileInputStream;

public class MusicPlayer {
    private static final String TAG = "MusicPlayer";
    private final Context context;
    private boolean stopped = false, started = false;
    private MediaPlayer player;
    private float rightVolume, leftVolume;
    private boolean playing;
    private String source;

    public MusicPlayer(Context context) {
        this.context = context;
        reset();
    }

    private MediaPlayer createPlayer(String source) {
        MediaPlayer result = new MediaPlayer();
        try {
            // The player keeps its own hold on the descriptor once setDataSource returns, so the
            // stream or the asset descriptor is closed here.
            if (source.startsWith("/")) {
                try (FileInputStream fis = new FileInputStream(source)) {
                    result.setDataSource(fis.getFD());
                }
            } else {
                try (AssetFileDescriptor afd = context.getAssets().openFd(source)) {
                    result.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            result.prepare();
            result.setVolume(leftVolume, rightVolume);
        } catch (Exception e) {
            // Releasing the half-built player on failure frees its native resources; callers
            // receive null.
            result.release();
            result = null;
            Log.e(TAG, "error: " + e.getMessage(), e);
        }
        return result;
    }

    private void reset() {
        leftVolume = 0.5f;
        rightVolume = 0.5f;
        player = null;
        playing = false;
        source = null;
    }

    public void restart() {
        if (player != null) {
            player.release();
            // The rebuilt player is only prepared, not started, so playing becomes false.
            player = createPlayer(source);
            playing = false;
        }
    }


    public void setVolume(float volume) {
        // The level is clamped to 0..1, so for example 1.7 becomes 1 and -0.2 becomes 0.
        if (volume < 0) {
            volume = 0;
        }
        if (volume > 1) {
            volume = 1;
        }
        leftVolume = rightVolume = volume;
        if (player != null) {
            player.setVolume(leftVolume, rightVolume);
        }
    }

}
