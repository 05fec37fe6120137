/*
 * Maps mode ids to their setup and to their name, title and description resources. createGame
 * builds the grid and places the mode's special tiles before the two random starting tiles, so the
 * starting tiles land only on empty cells. It then records the mode id and keeps the finished
 * position as the game's original. The three resource arrays are indexed by the mode's position in
 * MODE_IDS, so all four lists must stay in the same order.
 */
package com.qualafen.game2048plus.gamelogic;

import com.qualafen.game2048plus.R;

import java.util.Arrays;
import java.util.List;

/**
 * The game modes: 1 classic, 3 arcade, 4 X, 5 corner, 6 survival, 7 rush, 9 speed, 10 crazy.
 * An unknown id is classic.
 */
public class GameModes {

    /** In the order of the mode names in the splash screen's spinner. */
    private static final List<Integer> MODE_IDS = Arrays.asList(1, 3, 4, 5, 6, 7, 9, 10);
    /**
     * Entry i here belongs to entry i of MODE_IDS. Mode 4 is at position 2, so its name is the
     * third entry.
     */
    private static final int[] NAMES = { R.string.mode_normal, R.string.mode_arcade,
            R.string.mode_x, R.string.mode_corner, R.string.mode_survival, R.string.mode_rush,
            R.string.mode_speed, R.string.mode_crazy };
    private static final int[] TITLES = { R.string.mode_title_normal, R.string.mode_title_arcade,
            R.string.mode_title_x, R.string.mode_title_corner, R.string.mode_title_survival,
            R.string.mode_title_rush, R.string.mode_title_speed, R.string.mode_title_crazy };
    private static final int[] DESCRIPTIONS = { R.string.mode_desc_normal,
            R.string.mode_desc_arcade, R.string.mode_desc_x, R.string.mode_desc_corner,
            R.string.mode_desc_survival, R.string.mode_desc_rush, R.string.mode_desc_speed,
            R.string.mode_desc_crazy };

    public static List<Integer> getModeIds() {
        return MODE_IDS;
    }

    /**
     * A gridSize by gridSize game set up for the mode, with two random tiles, kept as its own
     * original game.
     */
    public static Game createGame(int modeId, int gridSize) {
        Game game = new Game(gridSize, gridSize);
        Grid grid = game.getGrid();
        // Mode 1, and any id not listed, gets no flags and no special tiles.
        switch (modeId) {
        case 3:
            game.arcadeMode = true;
            break;
        // The grid is still empty here, so the X tile can take any cell; row and column each run
        // from 0 to gridSize - 1.
        case 4:
            // one X tile for the whole game
            grid.set(new Location((int) (Math.random() * gridSize),
                    (int) (Math.random() * gridSize)), -2);
            break;
        case 5:
            // a corner block in each corner
            for (int row : new int[] { 0, gridSize - 1 }) {
                // On a 4 x 4 grid the blocks go to (0,0), (0,3), (3,0) and (3,3).
                for (int col : new int[] { 0, gridSize - 1 }) {
                    grid.set(new Location(row, col), -1);
                }
            }
            break;
        case 6:
            game.survivalMode = true;
            break;
        case 7:
            // Rush (7) sets both the survival flag and the speed flag.
            game.survivalMode = true;
            game.speedMode = true;
            break;
        case 9:
            game.speedMode = true;
            break;
        case 10:
            game.arcadeMode = true;
            game.ghostMode = true;
            break;
        default:
            break;
        }
        game.addRandomPiece();
        game.addRandomPiece();
        // Set before the original is kept, so a restarted game keeps its mode.
        game.setGameModeId(modeId);
        game.finishedCreatingGame();
        return game;
    }

    /**
     * The string resource of the mode's name, as the spinner shows it.
     */
    public static int getModeName(int modeId) {
        return NAMES[index(modeId)];
    }

    public static int getModeTitleRes(int modeId) {
        return TITLES[index(modeId)];
    }

    public static int getModeDescRes(int modeId) {
        return DESCRIPTIONS[index(modeId)];
    }

    /** The mode's place in MODE_IDS; classic's for an unknown id. */
    private static int index(int modeId) {
        // indexOf returns -1 for an id not in the list, and max turns it into 0, the classic
        // entry. Mode 9, for example, gives 6.
        return Math.max(MODE_IDS.indexOf(modeId), 0);
    }
}
