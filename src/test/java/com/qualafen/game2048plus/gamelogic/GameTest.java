/*
 * Plain JUnit tests of the game logic: sliding and merging, blocking tiles (-1 and -2), loss
 * checks, undo history, the size of saved history, restart, power-ups, attacks, per-mode setup and
 * saving and loading. The game helper fills a fresh grid in the order of toList, and assertSlide
 * moves every cell once in traverse order, as a turn does. From the traces, direction 3 is left, 1
 * is right, 0 is up (toward index 0 of a column) and 2 is down. The tests that save files write
 * them under a temporary folder that is removed after each test.
 */
package com.qualafen.game2048plus.gamelogic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualafen.game2048plus.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GameTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A rows by cols game holding the values row by row.
     */
    private static Game game(int rows, int cols, int... values) {
        // Values go into cells in toList order. Cells past the last given value keep what new Game
        // put there.
        Game game = new Game(rows, cols);
        List<Location> cells = game.getGrid().toList();
        for (int i = 0; i < values.length; i++) {
            game.getGrid().set(cells.get(i), values[i]);
        }
        return game;
    }

    /**
     * Moves every tile in traverse order, as GameActivity does, on a line of four cells: a row
     * for left and right, a column for up and down.
     */
    private static void assertSlide(int direction, int[] before, int[] after, long score) {
        // Even directions use a 4-by-1 column and odd ones a 1-by-4 row, so the same four values
        // always lie along the move.
        Game game = direction % 2 == 0 ? game(4, 1, before) : game(1, 4, before);
        for (Location loc : game.getGrid().getLocationsInTraverseOrder(direction)) {
            game.move(loc, direction);
        }
        assertArrayEquals(after, Positions.values(game));
        assertEquals(score, game.getScore());
    }

    @Test
    public void slidesAndMerges() {
        // Four 2s moving left become 4, 4, 0, 0, and the score adds each merged tile: 4 + 4 = 8.
        assertSlide(3, new int[] { 2, 2, 2, 2 }, new int[] { 4, 4, 0, 0 }, 8);
        assertSlide(1, new int[] { 2, 2, 2, 2 }, new int[] { 0, 0, 4, 4 }, 8);
        assertSlide(3, new int[] { 4, 2, 2, 0 }, new int[] { 4, 4, 0, 0 }, 4);
        // a tile made by a merge takes no other in the same turn
        assertSlide(3, new int[] { 2, 2, 4, 0 }, new int[] { 4, 4, 0, 0 }, 4);
        assertSlide(0, new int[] { 0, 2, 0, 2 }, new int[] { 4, 0, 0, 0 }, 4);
        // Nothing merges, so the score stays 0.
        assertSlide(2, new int[] { 8, 0, 4, 0 }, new int[] { 0, 0, 8, 4 }, 0);

        Game game = game(1, 4, 0, 2, 0, 2);
        // move reports what happened: 1 when the tile at (0,1) slides to (0,0), 3 when the tile at
        // (0,3) merges into it, and 0 for the empty cell.
        assertEquals(1, game.move(new Location(0, 1), 3));
        assertEquals(3, game.move(new Location(0, 3), 3));
        assertEquals(0, game.move(new Location(0, 2), 3));
        // Both tiles ended at (0,0), yet it is listed once.
        assertEquals(Arrays.asList(new Location(0, 0)), game.getDestinationLocations());
        game.newTurn();
        assertTrue(game.getDestinationLocations().isEmpty());
        // newTurn clears the destinations and adds a turn; a game starts at turn 1.
        assertEquals(2, game.getTurns());
    }

    @Test
    public void specialTilesBlockAndNeverMove() {
        // The -1 cells neither move nor let the 2 pass them.
        assertSlide(3, new int[] { 0, -1, -1, 2 }, new int[] { 0, -1, -1, 2 }, 0);
        // The -2 stays against the wall, and the two 2s merge into a 4 beside it.
        assertSlide(3, new int[] { -2, 0, 2, 2 }, new int[] { -2, 4, 0, 0 }, 4);
    }

    @Test
    public void loss() {
        assertTrue(game(2, 2, 2, 4, 4, 2).isGameLost());
        // Cells holding -1 never count as matching neighbours, so this full grid is lost.
        assertTrue(game(2, 2, -1, -1, 2, 4).isGameLost());
        assertFalse(game(2, 2, 2, 2, 4, 8).isGameLost());
        // A vertical pair (2 above 2) still leaves a move, just as a horizontal pair or an empty
        // cell does.
        assertFalse(game(2, 2, 2, 4, 2, 8).isGameLost());
        assertFalse(game(2, 2, 2, 4, 8, 0).isGameLost());

        // left leaves 16 2|4 over 32 16, right leaves 2|4 16 over 32 16
        Game game = game(2, 2, 8, 8, 32, 16);
        // Left leaves a grid with no move, while right leaves one that can still merge the stacked
        // 16s. Both checks leave the grid as it was.
        assertTrue(game.causeGameToLose(3));
        assertFalse(game.causeGameToLose(1));
        assertArrayEquals(new int[] { 8, 8, 32, 16 }, Positions.values(game));
    }

    @Test
    public void undoGoesBackThroughKeptPositions() {
        Game game = game(1, 4, 2, 0, 0, 0);
        // Undo with no history changes nothing and costs nothing: 3 undos remain.
        game.undo();
        assertArrayEquals(new int[] { 2, 0, 0, 0 }, Positions.values(game));
        assertEquals(3, game.getUndosRemaining());

        game.act(1);
        int[] afterFirst = Positions.values(game);
        long scoreAfterFirst = game.getScore();
        assertEquals(2, afterFirst[3]);
        // the tile at the right end always has room to its left
        game.act(3);
        assertEquals(3, game.getTurns());

        // The first real undo returns the grid, score and turn count to after the first act,
        // leaving 2 undos.
        game.undo();
        assertArrayEquals(afterFirst, Positions.values(game));
        assertEquals(scoreAfterFirst, game.getScore());
        assertEquals(2, game.getTurns());
        game.undo();
        // Counting: 3 becomes 2, then 1; the last undo finds no earlier position and costs
        // nothing, so 1 undo remains at the start position.
        game.undo();
        assertArrayEquals(new int[] { 2, 0, 0, 0 }, Positions.values(game));
        assertEquals(0, game.getScore());
        assertEquals(1, game.getTurns());
        assertEquals(1, game.getUndosRemaining());
    }

    @Test
    public void keptCopiesHoldNoHistory() throws Exception {
        Game game = game(4, 4, 2, 4);
        long[] sizes = new long[3];
        for (int i = 0; i < sizes.length; i++) {
            File file = folder.newFile();
            GameFileIo.save(game, file);
            sizes[i] = file.length();
            for (int j = 0; j < 50; j++) {
                // Each round adds 50 kept copies before the next save.
                game.saveGameInHistory();
            }
        }
        // each kept copy adds the same bytes
        assertEquals(sizes[1] - sizes[0], sizes[2] - sizes[1]);
    }

    @Test
    public void restartPlaysTheOriginal() {
        Game game = GameModes.createGame(1, 4);
        int[] start = Positions.values(game);
        game.removeLowTiles();
        game.newTurn();
        // Tiles are removed and a turn and a history entry are added before asking for the
        // original game.
        game.saveGameInHistory();

        Game original = game.getOriginalGame();
        assertArrayEquals(start, Positions.values(original));
        assertEquals(1, original.getTurns());
        original.undo();
        // The original starts at turn 1 with no history, so its undo spends nothing.
        assertEquals(3, original.getUndosRemaining());
    }

    @Test
    public void powerups() {
        Game game = game(2, 3, -1, 2, 4, 8, 0, -2);
        game.shuffle();
        int[] shuffled = Positions.values(game);
        // Shuffle leaves -1 at index 0 and -2 at index 5 in place and only rearranges the other
        // four cells, including the empty one.
        assertEquals(-1, shuffled[0]);
        assertEquals(-2, shuffled[5]);
        int[] others = Arrays.copyOfRange(shuffled, 1, 5);
        Arrays.sort(others);
        assertArrayEquals(new int[] { 0, 2, 4, 8 }, others);

        game = game(1, 4, 2, 4, 8, -1);
        game.removeLowTiles();
        // Here the 2 and the 4 are cleared, while the 8 and the -1 stay.
        assertArrayEquals(new int[] { 0, 0, 8, -1 }, Positions.values(game));
    }

    @Test
    public void attackEndsAfterItsTurns() {
        Game game = game(1, 2, 2, 0);
        game.XTileAttack();
        // The attack puts a -2 into the only empty cell.
        assertArrayEquals(new int[] { 2, -2 }, Positions.values(game));
        // The attack reports code 2 and lasts 5 turns, and each newTurn takes one off until both
        // read 0.
        for (int turnsLeft = 5; turnsLeft > 0; turnsLeft--) {
            assertEquals(2, game.getActiveAttack());
            assertEquals(turnsLeft, game.getAttackDuration());
            game.newTurn();
        }
        assertEquals(0, game.getActiveAttack());
        assertEquals(0, game.getAttackDuration());
        // Ending the attack returns the cell it cleared; once no -2 is left, it returns null.
        assertEquals(new Location(0, 1), game.endXTileAttack());
        assertArrayEquals(new int[] { 2, 0 }, Positions.values(game));
        assertNull(game.endXTileAttack());

        game.ice();
        assertEquals(1, game.getActiveAttack());
        // Ice reports code 1 and picks a direction from 0 to 3.
        assertTrue(game.getIceDirection() >= 0 && game.getIceDirection() < 4);
    }

    @Test
    public void modesSetUpTheirGames() {
        // The listed ids leave out 2 and 8, yet createGame still builds mode 2, so the loop also
        // covers it.
        assertEquals(Arrays.asList(1, 3, 4, 5, 6, 7, 9, 10), GameModes.getModeIds());
        for (int id : new int[] { 1, 2, 3, 4, 5, 6, 7, 9, 10 }) {
            Game game = GameModes.createGame(id, 4);
            int[] cells = Positions.values(game);
            int tiles = 0;
            int corners = 0;
            int xTiles = 0;
            for (int value : cells) {
                tiles += value > 0 ? 1 : 0;
                corners += value == -1 ? 1 : 0;
                xTiles += value == -2 ? 1 : 0;
            }
            String mode = "mode " + id;
            assertEquals(mode, 2, tiles);
            assertEquals(mode, id == 5 ? 4 : 0, corners);
            if (id == 5) {
                // Mode 5 places exactly four -1 cells and no -2, so a sum of -4 over indices 0, 3,
                // 12 and 15 means all four corners of the 4-by-4 grid hold -1.
                assertEquals(-4, cells[0] + cells[3] + cells[12] + cells[15]);
            }
            assertEquals(mode, id == 4 ? 1 : 0, xTiles);
            assertEquals(mode, id == 3 || id == 10, game.getArcadeMode());
            assertEquals(mode, id == 6 || id == 7, game.getSurvivalMode());
            assertEquals(mode, id == 7 || id == 9, game.getSpeedMode());
            assertEquals(mode, id == 10, game.getGhostMode());
            assertFalse(mode, game.getUseItemInventory());
            assertEquals(mode, 3, game.getUndosRemaining());
            assertEquals(mode, 3, game.getPowerupsRemaining());
            assertEquals(mode, 0, game.getTimeLeft());
            // The original game keeps the starting cells and the mode id.
            assertArrayEquals(mode, cells, Positions.values(game.getOriginalGame()));
            assertEquals(mode, id, game.getOriginalGame().getGameModeId());
        }
        assertEquals(R.string.mode_crazy, GameModes.getModeName(10));
        assertEquals(R.string.mode_title_x, GameModes.getModeTitleRes(4));
        assertEquals(R.string.mode_desc_normal, GameModes.getModeDescRes(2));
    }

    @Test
    public void saveAndLoadRoundTrip() throws Exception {
        Game game = game(1, 4, 2, 2, 0, 0);
        // Left merges 2 and 2 for a score of 4.
        game.act(3);
        GameData data = new GameData();
        data.updateGameRecords(3, game);
        // A weaker game recorded later does not lower the stored high score or highest tile.
        data.updateGameRecords(3, game(1, 4, 2, 0, 0, 0));
        data.incrementTotalMoves(2);
        File gameFile = folder.newFile();
        File dataFile = folder.newFile();
        GameFileIo.save(game, gameFile);
        GameFileIo.save(data, dataFile);

        Game loaded = (Game) GameFileIo.load(gameFile);
        assertArrayEquals(Positions.values(game), Positions.values(loaded));
        assertEquals(4, loaded.getScore());
        // History survives saving and loading: undo goes back to 2, 2, 0, 0.
        loaded.undo();
        assertArrayEquals(new int[] { 2, 2, 0, 0 }, Positions.values(loaded));

        data = (GameData) GameFileIo.load(dataFile);
        assertEquals(4, data.getHighScore(3, 4));
        assertEquals(4, data.getHighestTile(3, 4));
        // Records are kept per size, so size 5 of the same mode still reads 0.
        assertEquals(0, data.getHighScore(3, 5));
        assertEquals(2, data.getPlayGamesPendingMoves());
        data.resetPlayGamesPendingMoves();
        // The pending moves counter stands at 2 after the increment and is cleared to 0 by the
        // reset.
        assertEquals(0, data.getPlayGamesPendingMoves());
    }
}
