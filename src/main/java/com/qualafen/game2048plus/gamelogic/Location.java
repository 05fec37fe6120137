/*
 * An unchangeable row-and-column pair, used as a grid cell and compared by value in Game's lists.
 */
package com.qualafen.game2048plus.gamelogic;

import java.io.Serializable;

/**
 * A cell of the grid by row and column. Two locations are equal when both are equal.
 */
public class Location implements Serializable {

    private final int row;
    private final int col;

    public Location(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Location)) {
            return false;
        }
        Location loc = (Location) other;
        return row == loc.row && col == loc.col;
    }

    @Override
    public int hashCode() {
        // Agrees with equals; (1, 2) gives 33. Different cells can share a hash, such as (0, 33),
        // and equals then tells them apart.
        return 31 * row + col;
    }
}
