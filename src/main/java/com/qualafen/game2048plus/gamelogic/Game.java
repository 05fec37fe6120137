/*
 * Holds one game's state and rules: the grid, score and turns, the undo history, the undo and
 * power-up counters, the attack timers and the mode flags. A swipe is made cell by cell: walk
 * getLocationsInTraverseOrder, call move on each cell, then call newTurn and addRandomPiece if
 * anything moved; act does all of this in one call. Undo positions come from keptCopy, which drops
 * their history so kept copies never nest. clone gives each copy its own grid and lists, which
 * lets causeGameToLose try a move without changing this game.
 */
package com.qualafen.game2048plus.gamelogic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One game: the grid, the score and turns, the kept positions for undo, the counters, the attacks
 * and the mode flags. Directions are 0 up, 1 right, 2 down, 3 left. Attacks are 0 none, 1 ice,
 * 2 X tile, 3 ghost.
 */
public class Game implements Serializable, Cloneable {

    /**
     * Number of turns an attack lasts. newTurn lowers the count and clears the attack when it
     * reaches zero.
     */
    private static final int ATTACK_TURNS = 5;

    private Grid grid;
    private long score;
    private int turns = 1;
    /** Cells that received a tile in this turn. */
    private ArrayList<Location> destinations = new ArrayList<>();
    /** Cells whose tile was made by a merge in this turn. */
    private ArrayList<Location> merged = new ArrayList<>();
    /** Kept positions, newest last. They hold no history and no original game of their own. */
    private ArrayList<Game> history = new ArrayList<>();
    private Game originalGame;
    private int undosRemaining = 3;
    private int powerupsRemaining = 3;
    private boolean genieEnabled;
    /**
     * 0 when no attack is active; otherwise the number passed to startAttack.
     */
    private int activeAttack;
    private int attackDuration;
    private int iceDirection;
    private Location xTileLocation;
    private int gameModeId;
    private int timeLeft;
    // Mode flags, set by GameModes.
    boolean arcadeMode;
    boolean survivalMode;
    boolean speedMode;
    boolean ghostMode;

    Game(int rows, int cols) {
        grid = new Grid(rows, cols);
    }

    public Grid getGrid() {
        return grid;
    }

    public int getTurns() {
        return turns;
    }

    public long getScore() {
        return score;
    }

    public List<Location> getDestinationLocations() {
        return destinations;
    }

    /**
     * Slides the tile at loc as far as it goes over empty cells. A tile of the same value that was
     * not made by a merge in this turn takes it in, doubled, and the score grows by the new value.
     * Returns how many cells the tile travelled; empty cells and special tiles never move.
     */
    public int move(Location loc, int direction) {
        // Empty cells and special tiles (-1, -2) hold 0 or less, so they stop here. They also
        // block other tiles, because a slide crosses only cells equal to 0 and a merge needs the
        // same positive value.
        int value = grid.get(loc);
        if (value <= 0) {
            return 0;
        }
        Location to = loc;
        Location next = step(loc, direction);
        while (inside(next) && grid.get(next) == 0) {
            to = next;
            next = step(next, direction);
        }
        // The merged list lets a cell take in only one tile per turn. Example, moving left over
        // the row 2, 2, 2, 0: the second 2 merges into the first (4, score +4, cell marked). The
        // third 2 slides to column 1 and stops next to the 4, giving 4, 2, 0, 0.
        if (inside(next) && grid.get(next) == value && !merged.contains(next)) {
            to = next;
            value *= 2;
            score += value;
            merged.add(to);
        }
        if (to.equals(loc)) {
            return 0;
        }
        grid.set(loc, 0);
        grid.set(to, value);
        if (!destinations.contains(to)) {
            destinations.add(to);
        }
        // A tile moves along one row or column, so the row and column differences add up to the
        // cells travelled. In the example above, the third 2 returns 1.
        return Math.abs(to.getRow() - loc.getRow()) + Math.abs(to.getCol() - loc.getCol());
    }

    /**
     * Ends the turn: clears the destinations and merge marks and counts an active attack down.
     */
    public void newTurn() {
        destinations.clear();
        merged.clear();
        turns++;
        // The count only falls while it is above 0, so with no attack it stays at 0. A new
        // attack's 5 reaches 0 on the fifth call, which also clears activeAttack.
        if (attackDuration > 0 && --attackDuration == 0) {
            activeAttack = 0;
        }
    }

    /**
     * A whole move with no animation. When anything moved, a new turn starts, a random tile is
     * added and the position before the move is kept in the history.
     */
    public void act(int direction) {
        // The copy is taken before any tile moves, so the kept position is the one before the
        // swipe. It is thrown away if nothing moved.
        Game previous = clone();
        int moved = 0;
        for (Location loc : grid.getLocationsInTraverseOrder(direction)) {
            moved += move(loc, direction);
        }
        // moved adds up the distances from move, so it is 0 only when no tile left its cell. A
        // blocked swipe then adds no tile, no turn and no history entry.
        if (moved > 0) {
            newTurn();
            addRandomPiece();
            saveLastGameToHistory(previous);
        }
    }

    /**
     * Puts a 2 (nine times in ten) or a 4 in a random empty cell. Returns that cell, or null when
     * no cell is empty.
     */
    public Location addRandomPiece() {
        Location loc = randomEmptyLocation();
        if (loc != null) {
            // Math.random() is below 0.9 nine times in ten.
            grid.set(loc, Math.random() < 0.9 ? 2 : 4);
        }
        return loc;
    }

    /**
     * No empty cell, and no two side-by-side cells with the same positive value.
     */
    public boolean isGameLost() {
        if (!grid.getEmptyLocations().isEmpty()) {
            return false;
        }
        for (Location loc : grid.toList()) {
            int value = grid.get(loc);
            // Only right (1) and down (2) are checked. That covers every side-by-side pair once,
            // from its left or top cell.
            for (int direction = 1; direction <= 2; direction++) {
                Location next = step(loc, direction);
                if (value > 0 && inside(next) && grid.get(next) == value) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Whether the move would lose the game: a clone makes it.
     */
    public boolean causeGameToLose(int direction) {
        Game copy = clone();
        // act on the clone adds a random tile, so the answer covers the move plus one random new
        // tile. The clone has its own grid and history list, so this game is not changed.
        copy.act(direction);
        return copy.isGameLost();
    }

    public long highestPiece() {
        long highest = 0;
        for (Location loc : grid.toList()) {
            highest = Math.max(highest, grid.get(loc));
        }
        return highest;
    }

    public void saveGameInHistory() {
        history.add(keptCopy());
    }

    /**
     * Keeps a copy of previous, taken before a move.
     */
    public void saveLastGameToHistory(Game previous) {
        history.add(previous.keptCopy());
    }

    /**
     * Goes back to the grid, score and turns of the newest kept position and spends one undo.
     * With nothing kept it changes nothing.
     */
    public void undo() {
        if (history.isEmpty()) {
            return;
        }
        // The kept copy leaves the history, and its grid becomes this game's grid. Destinations,
        // merge marks, attacks and the other counters are not taken back.
        Game last = history.remove(history.size() - 1);
        grid = last.grid;
        score = last.score;
        turns = last.turns;
        // An undo is spent only when a position was actually taken back.
        undosRemaining--;
    }

    /**
     * Keeps a copy of the present position as the original game, which a restart plays.
     */
    public void finishedCreatingGame() {
        originalGame = keptCopy();
    }

    public Game getOriginalGame() {
        return originalGame;
    }

    public int getUndosRemaining() {
        return undosRemaining;
    }

    public void incrementUndosRemaining() {
        undosRemaining++;
    }

    public int getPowerupsRemaining() {
        return powerupsRemaining;
    }

    public void incrementPowerupsRemaining() {
        powerupsRemaining++;
    }

    public void decrementPowerupsRemaining() {
        powerupsRemaining--;
    }

    /**
     * Puts the tiles at random among the cells that hold no special tile.
     */
    public void shuffle() {
        List<Location> cells = new ArrayList<>();
        List<Integer> values = new ArrayList<>();
        for (Location loc : grid.toList()) {
            // Empty cells (0) are included, so a tile may land where the grid was empty; only
            // cells below 0 keep their place. With 15 tiles on a 4 x 4 grid, all 16 values, the
            // single 0 among them, are spread over the 16 cells.
            if (grid.get(loc) >= 0) {
                cells.add(loc);
                values.add(grid.get(loc));
            }
        }
        Collections.shuffle(values);
        for (int i = 0; i < cells.size(); i++) {
            grid.set(cells.get(i), values.get(i));
        }
    }

    public void removeTile(Location loc) {
        grid.set(loc, 0);
    }

    /**
     * Empties every 2 and every 4.
     */
    public void removeLowTiles() {
        for (Location loc : grid.getFilledLocations()) {
            // getFilledLocations also returns special tiles, but their values are negative and
            // never match.
            if (grid.get(loc) == 2 || grid.get(loc) == 4) {
                grid.set(loc, 0);
            }
        }
    }

    public boolean getGenieEnabled() {
        return genieEnabled;
    }

    public void setGenieEnabled(boolean genieEnabled) {
        this.genieEnabled = genieEnabled;
    }

    public int getActiveAttack() {
        return activeAttack;
    }

    /**
     * Turns left of the active attack.
     */
    public int getAttackDuration() {
        return attackDuration;
    }

    /**
     * The frozen direction while the ice attack is active, else -1.
     */
    public int getIceDirection() {
        // iceDirection keeps its value after the attack ends, so only the check on activeAttack
        // hides it.
        return activeAttack == 1 ? iceDirection : -1;
    }

    /**
     * Freezes a random direction.
     */
    public void ice() {
        // Math.random() * 4 is below 4, so the cast gives 0 to 3, one of the four directions.
        iceDirection = (int) (Math.random() * 4);
        startAttack(1);
    }

    /**
     * Hides the tiles; the activity draws them hidden while the attack is active.
     */
    public void ghostAttack() {
        startAttack(3);
    }

    /**
     * Puts an X tile in a random empty cell.
     */
    public void XTileAttack() {
        xTileLocation = randomEmptyLocation();
        grid.set(xTileLocation, -2);
        startAttack(2);
    }

    /**
     * Removes the X tile that XTileAttack placed and returns its cell, or null when there is none.
     */
    public Location endXTileAttack() {
        Location loc = xTileLocation;
        xTileLocation = null;
        // The field is cleared first, so a second call returns null. The result is also null when
        // the cell no longer holds -2, for example after removeTile emptied it.
        if (loc == null || grid.get(loc) != -2) {
            return null;
        }
        grid.set(loc, 0);
        return loc;
    }

    public boolean getArcadeMode() {
        return arcadeMode;
    }

    public boolean getSurvivalMode() {
        return survivalMode;
    }

    public boolean getSpeedMode() {
        return speedMode;
    }

    public boolean getGhostMode() {
        return ghostMode;
    }

    /**
     * No mode keeps items in an inventory.
     */
    public boolean getUseItemInventory() {
        return false;
    }

    public int getGameModeId() {
        return gameModeId;
    }

    public void setGameModeId(int gameModeId) {
        this.gameModeId = gameModeId;
    }

    /**
     * Stores the seconds left on the survival clock.
     */
    public void setTimeLimit(int seconds) {
        timeLeft = seconds;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    /**
     * A copy with its own grid, destinations, merge marks and history list.
     */
    @Override
    public Game clone() {
        try {
            Game copy = (Game) super.clone();
            // A new grid starts as all 0, so copying only the filled cells rebuilds it. Locations
            // cannot change, so the copied lists can share them.
            copy.grid = new Grid(grid.getNumRows(), grid.getNumCols());
            for (Location loc : grid.getFilledLocations()) {
                copy.grid.set(loc, grid.get(loc));
            }
            copy.destinations = new ArrayList<>(destinations);
            copy.merged = new ArrayList<>(merged);
            // The history list is new, but the kept games in it are the same objects. originalGame
            // and xTileLocation are also shared.
            copy.history = new ArrayList<>(history);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A copy to keep: it holds no history and no original game, so kept copies do not nest.
     */
    private Game keptCopy() {
        Game copy = clone();
        // This clears the copy's own list made by clone, not this game's history.
        copy.history.clear();
        copy.originalGame = null;
        return copy;
    }

    private void startAttack(int attack) {
        activeAttack = attack;
        attackDuration = ATTACK_TURNS;
    }

    private Location randomEmptyLocation() {
        List<Location> empty = grid.getEmptyLocations();
        // Every empty cell is equally likely; the result is null when the grid is full.
        return empty.isEmpty() ? null : empty.get((int) (Math.random() * empty.size()));
    }

    private Location step(Location loc, int direction) {
        // Up (0) lowers the row and down (2) raises it; right (1) raises the column and left (3)
        // lowers it. The result may lie outside the grid, which inside checks.
        return new Location(loc.getRow() + (direction == 2 ? 1 : direction == 0 ? -1 : 0),
                loc.getCol() + (direction == 1 ? 1 : direction == 3 ? -1 : 0));
    }

    private boolean inside(Location loc) {
        return loc.getRow() >= 0 && loc.getRow() < grid.getNumRows() && loc.getCol() >= 0
                && loc.getCol() < grid.getNumCols();
    }
}
