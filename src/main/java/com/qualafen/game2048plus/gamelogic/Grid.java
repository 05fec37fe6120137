/*
 * Stores the board as a rows-by-columns int array and lists its cells in the orders the game
 * needs. toList and the empty and filled selections all go row by row from the top left.
 * getLocationsInTraverseOrder gives the order in which Game moves the tiles for a swipe.
 */
package com.qualafen.game2048plus.gamelogic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows by columns of int cells. 0 is empty, a positive value is a tile, -1 is a corner block and
 * -2 an X tile.
 */
public class Grid implements Serializable {

    private final int[][] cells;

    Grid(int rows, int cols) {
        cells = new int[rows][cols];
    }

    public int get(Location loc) {
        return cells[loc.getRow()][loc.getCol()];
    }

    void set(Location loc, int value) {
        cells[loc.getRow()][loc.getCol()] = value;
    }

    public int getNumRows() {
        return cells.length;
    }

    public int getNumCols() {
        // Reads the length of the first row, so a grid needs at least one row.
        return cells[0].length;
    }

    /**
     * Every cell, row by row (which is also the traverse order for up).
     */
    public List<Location> toList() {
        return getLocationsInTraverseOrder(0);
    }

    public List<Location> getEmptyLocations() {
        return select(true);
    }

    /**
     * Every cell that is not 0, special tiles included.
     */
    public List<Location> getFilledLocations() {
        return select(false);
    }

    /**
     * Cells nearest the wall that the tiles move toward come first: rows from the top for up (0),
     * columns from the right for right (1), rows from the bottom for down (2), columns from the
     * left for left (3). Moving tiles one by one in this order never passes one over another.
     */
    public List<Location> getLocationsInTraverseOrder(int direction) {
        List<Location> result = new ArrayList<>();
        int rows = getNumRows();
        int cols = getNumCols();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Down reverses the rows and right reverses the columns; up and left both go top
                // to bottom, left to right. On a 3 x 3 grid moving right, the list starts (0,2),
                // (0,1), (0,0), so the rightmost tile settles before its neighbour slides into it.
                result.add(new Location(direction == 2 ? rows - 1 - i : i,
                        direction == 1 ? cols - 1 - j : j));
            }
        }
        return result;
    }

    private List<Location> select(boolean empty) {
        List<Location> result = new ArrayList<>();
        for (Location loc : toList()) {
            // A cell is taken when "value is 0" matches the wanted kind, so negative special
            // values count as filled.
            if ((get(loc) == 0) == empty) {
                result.add(loc);
            }
        }
        return result;
    }
}
