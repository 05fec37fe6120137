/*
 * Builds test positions and reads them back. game fills a new game's grid in its toList order, and
 * values reads the cells in that same order, so the two line up cell for cell.
 */
package com.qualafen.game2048plus.gamelogic;

import java.util.List;

/**
 * Test helper for the screens' tests: a new game of a mode with a given position.
 */
public class Positions {

    /**
     * A size by size game of the mode whose cells hold the values row by row, the rest empty,
     * kept as its own original game.
     */
    public static Game game(int modeId, int size, int... values) {
        Game game = GameModes.createGame(modeId, size);
        List<Location> cells = game.getGrid().toList();
        for (int i = 0; i < cells.size(); i++) {
            // Values past the last cell are ignored and cells past the last value get 0, so
            // game(id, 2, 2, 4) leaves the last two of four cells at 0.
            game.getGrid().set(cells.get(i), i < values.length ? values[i] : 0);
        }
        game.finishedCreatingGame();
        return game;
    }

    /** The game's cell values, row by row. */
    public static int[] values(Game game) {
        return game.getGrid().toList().stream().mapToInt(game.getGrid()::get).toArray();
    }
}
