/*
 * Exposes the game's audio through static methods. init creates both players and sets their
 * volumes to full only on its first call, although it stores the given context on every call.
 * playSound and loadSound use the effect player directly, so they must come after init. When the
 * enabled flag is off, playSound returns -1 without touching the effect player, and switching it
 * off stops the effects and rebuilds the music player.
 */
package com.qualafen.game2048plus.sound;

import android.content.Context;
import android.content.res.AssetManager;

public class SoundManager {

    public static boolean enabled = true;
    private static MusicPlayer musicPlayer;
    private static SoundEffectPlayer effectPlayer;
    private static AssetManager assets;
    private static String packageName;
    private static String filesPath;
    private static Context context;
    private static boolean initialized;

    public static void init(Context context) {
        SoundManager.context = context;
        if (!initialized) {
            packageName = context.getApplicationInfo().packageName;
            filesPath = context.getFilesDir().getAbsolutePath();
            musicPlayer = new MusicPlayer(context);
            effectPlayer = new SoundEffectPlayer(context);
            assets = context.getAssets();
            musicPlayer.setVolume(1);
            effectPlayer.setVolume(1);
            initialized = true;
        }
    }

    public static void restartMusic() {
        if (musicPlayer != null) {
            musicPlayer.restart();
        }
    }


    public static int playSound(String name, boolean loop, float rate, float pan, float gain) {
        if (!enabled) {
            return -1;
        }
        return effectPlayer.play(name, loop, rate, pan, gain);
    }

    public static void loadSound(String name) {
        // Loading a sound ahead of time lets its first playSound take the immediate path instead
        // of waiting for the load.
        effectPlayer.getSoundId(name);
    }


    public static void setEnabled(boolean enabled) {
        SoundManager.enabled = enabled;
        if (!SoundManager.enabled) {
            stopAllSounds();
            // restart releases the current music player and leaves a freshly prepared one that is
            // not playing.
            restartMusic();
        }
    }

    public static void stopAllSounds() {
        if (effectPlayer != null) {
            effectPlayer.stopAll();
        }
    }
}
