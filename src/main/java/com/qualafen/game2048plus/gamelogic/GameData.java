/*
 * Keeps the best score and the highest tile for each pair of mode id and grid width, plus running
 * play counters. Everything is serializable, so the whole object can be saved as one file. Records
 * only grow: updateGameRecords keeps the larger of the stored value and the game's value.
 */
package com.qualafen.game2048plus.gamelogic;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Records by mode id and grid width, and play statistics.
 */
public class GameData implements Serializable {

    /**
     * Keyed by key(); for example, mode 1 on a 4-wide grid is "1x4".
     */
    private final HashMap<String, Long> highScores = new HashMap<>();
    private final HashMap<String, Long> highestTiles = new HashMap<>();
    private long gamesPlayed;
    private long totalMoves;
    private long undosUsed;
    private long shufflesUsed;
    /** Moves since the last resetPlayGamesPendingMoves. */
    private long playGamesPendingMoves;

    /**
     * 0 where nothing is recorded.
     */
    public long getHighScore(int modeId, int cols) {
        return get(highScores, key(modeId, cols));
    }

    /**
     * 0 where nothing is recorded.
     */
    public long getHighestTile(int modeId, int cols) {
        return get(highestTiles, key(modeId, cols));
    }

    /**
     * Raises the high score and the highest tile of the mode and the game's grid width.
     */
    public void updateGameRecords(int modeId, Game game) {
        String key = key(modeId, game.getGrid().getNumCols());
        // With no record, get returns 0, so the first game's score becomes the record. A lower
        // score later leaves the record as it is.
        highScores.put(key, Math.max(get(highScores, key), game.getScore()));
        highestTiles.put(key, Math.max(get(highestTiles, key), game.highestPiece()));
    }

    public void incrementGamesPlayed(int n) {
        gamesPlayed += n;
    }

    /**
     * Adds to the total and to the pending moves.
     */
    public void incrementTotalMoves(int n) {
        totalMoves += n;
        // Rises together with the total, but is set back to zero on its own.
        playGamesPendingMoves += n;
    }

    public void incrementUndosUsed(int n) {
        undosUsed += n;
    }

    public void incrementShufflesUsed(int n) {
        shufflesUsed += n;
    }

    public long getPlayGamesPendingMoves() {
        return playGamesPendingMoves;
    }

    public void resetPlayGamesPendingMoves() {
        playGamesPendingMoves = 0;
    }

    private static String key(int modeId, int cols) {
        return modeId + "x" + cols;
    }

    private static long get(HashMap<String, Long> records, String key) {
        Long value = records.get(key);
        // Unboxing a missing entry would throw, so a missing entry reads as 0.
        return value == null ? 0 : value;
    }
}
