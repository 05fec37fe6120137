/*
 * Plays short named sounds through a SoundPool. soundIds maps names to pool ids, loadedIds records
 * the ids whose loading has finished, and activeStreams keeps every started stream id per name so
 * that stopAll and setVolume can reach them. When a sound is already loaded, play starts it right
 * away. Otherwise play registers a PendingPlay under the id and blocks for up to timeoutMs; the
 * load listener then starts that sound on its own callback and wakes the waiter. playLoaded,
 * stopAll and setVolume synchronize on the player so that activeStreams is changed by only one
 * thread at a time.
 */
package com.qualafen.game2048plus.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SoundEffectPlayer {

    /**
     * The longest time play blocks while waiting for a first load, in milliseconds.
     */
    private static int timeoutMs = 500;
    /**
     * Stream ids are added on every play and dropped only by stopAll.
     */
    private final HashMap<String, ArrayList<Integer>> activeStreams = new HashMap<>();
    private final ConcurrentHashMap<String, Integer> soundIds = new ConcurrentHashMap<>();
    // ids whose sample has finished loading
    private final Set<Integer> loadedIds = Collections.synchronizedSet(new HashSet<Integer>());
    private final Context context;
    private SoundPool soundPool;
    private float rightVolume, leftVolume;
    private ConcurrentHashMap<Integer, PendingPlay> pendingPlays = new ConcurrentHashMap<>();

    public SoundEffectPlayer(Context context) {
        this.context = context;
        init();
    }

    private float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(v, max));
    }

    private synchronized int playLoaded(String source, int soundId, boolean loop, float rate, float pan, float gain) {
        // A positive pan lowers the left channel and a negative one lowers the right. For example,
        // with volume 0.5, gain 1 and pan 0.5, the left level is 0.5*1*(1-0.5)=0.25 and the right
        // stays 0.5.
        float panLeft = clamp(pan, 0, 1);
        float panRight = clamp(-pan, 0, 1);
        float l = leftVolume * gain * (1f - panLeft);
        float r = rightVolume * gain * (1f - panRight);
        // The rate is kept within 0.5 to 2. A loop value of -1 repeats the sound until it is
        // stopped, and 0 plays it once.
        float playbackRate = clamp(rate, 0.5f, 2f);
        int streamId = soundPool.play(soundId, clamp(l, 0f, 1f), clamp(r, 0f, 1f), 1, loop ? -1 : 0, playbackRate);

        ArrayList<Integer> streams = activeStreams.get(source);
        if (streams == null) {
            streams = new ArrayList<Integer>();
            activeStreams.put(source, streams);
        }
        streams.add(streamId);
        return streamId;
    }

    private void init() {
        // smaller pool on this device model
        soundPool = Build.MODEL.contains("GT-I9100") ? new SoundPool(3, AudioManager.STREAM_MUSIC, 5) : new SoundPool(5, AudioManager.STREAM_MUSIC, 5);
        soundPool.setOnLoadCompleteListener(new LoadListener());
        leftVolume = 0.5f;
        rightVolume = 0.5f;

    }

    /**
     * The sound id is returned before the sample finishes loading. A failed load (-1) is not
     * cached, nor is one that the load listener reports failed, so the next call tries again.
     */
    public int getSoundId(String name) {
        Integer id = soundIds.get(name);
        if (id == null) {
            id = load(name);
            if (id != -1) {
                soundIds.put(name, id);
            }
        }
        return id;
    }

    // plays at once if loaded, else loads and waits up to timeoutMs for the load listener to play it
    public int play(String name, boolean loop, float rate, float pan, float gain) {
        int streamId;
        Integer id = soundIds.get(name);
        // The fast path requires both a cached id and a finished load; a cached id whose load is
        // still running goes to the waiting path.
        if (id != null && loadedIds.contains(id)) {
            streamId = playLoaded(name, id, loop, rate, pan, gain);
        } else {
            id = getSoundId(name);
            if (id == -1) {
                return -1;
            }
            final PendingPlay pending = new PendingPlay(name, loop, rate, pan, gain);
            // putIfAbsent keeps the first waiter for an id. A second concurrent caller keeps its
            // own unregistered PendingPlay, so it waits the full timeout and gets -1.
            pendingPlays.putIfAbsent(id, pending);
            synchronized (pending) {
                try {
                    pending.wait(timeoutMs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // After a timeout, streamId is still its initial -1.
            streamId = pending.streamId;
            // Removing the entry ensures that a later load completion does not replay this
            // request.
            pendingPlays.remove(id);
        }
        return streamId;
    }

    public synchronized void stopAll() {
        if (!activeStreams.isEmpty()) {
            for (Map.Entry<String, ArrayList<Integer>> entry : activeStreams.entrySet()) {
                for (int streamId : entry.getValue()) {
                    soundPool.stop(streamId);
                }
            }
        }
        // The map is cleared even when empty, so stopped streams are never addressed again.
        activeStreams.clear();
    }

    public synchronized void setVolume(float volume) {
        if (volume < 0) {
            volume = 0;
        }
        if (volume > 1) {
            volume = 1;
        }
        leftVolume = rightVolume = volume;
        if (!activeStreams.isEmpty()) {
            for (Map.Entry<String, ArrayList<Integer>> entry : activeStreams.entrySet()) {
                for (int streamId : entry.getValue()) {
                    // The new level is also applied to the tracked streams, but this ignores the
                    // pan and gain they started with.
                    soundPool.setVolume(streamId, leftVolume, rightVolume);
                }
            }
        }
    }

    public class PendingPlay {
        public String source;
        public boolean loop;
        public float rate;
        public float pan;
        public float gain;
        public int streamId;

        public PendingPlay(String source, boolean loop, float rate, float pan, float gain) {
            this.source = source;
            this.loop = loop;
            this.rate = rate;
            this.pan = pan;
            this.gain = gain;
            // -1 marks a request that the load listener has not yet played.
            streamId = -1;
        }
    }


    public int load(String source) {
        int soundId = 0;
        try {
            if (source.startsWith("/")) {
                soundId = soundPool.load(source, 0);
            } else {
                try (AssetFileDescriptor afd = context.getAssets().openFd(source)) {
                    // The asset descriptor is closed as soon as load returns.
                    soundId = soundPool.load(afd, 0);
                }
            }
        } catch (Exception e) {
            Log.e("GameSound", "error: " + e.getMessage(), e);
        }
        // soundId stays 0 when an exception is thrown, and 0 is mapped to -1, so callers test for
        // a single failure value.
        return soundId == 0 ? -1 : soundId;
    }

    public class LoadListener implements SoundPool.OnLoadCompleteListener {
        @Override
        public void onLoadComplete(SoundPool pool, int sampleId, int status) {
            // Only a successful load (status 0) that still has a waiting request gets played. The
            // waiter is woken after streamId is set. A failed load leaves the cache.
            if (status == 0) {
                loadedIds.add(sampleId);
                final PendingPlay p = pendingPlays.get(sampleId);
                if (p != null) {
                    p.streamId = playLoaded(p.source, sampleId, p.loop, p.rate, p.pan, p.gain);
                    synchronized (p) {
                        p.notifyAll();
                    }
                }
            } else {
                // This removes the cached name for the failed id, so getSoundId loads it again
                // next time.
                soundIds.values().remove(sampleId);
            }
        }
    }

}
