// Stand-in for the mworld library's FluidData: the fluid cells of one leaf (0 = none, 1 = water).
package com.simsilica.mworld;

import com.simsilica.mblock.CellArray;

/**
 *  The 32x32x32 fluid cells of a leaf: 0 is no fluid, 1 is water.
 */
public class FluidData {
    public static final int WATER = 1;

    private final LeafId leafId;
    private final CellArray cells;
    private final boolean empty;

    public FluidData( LeafId leafId, CellArray cells ) {
        this.leafId = leafId;
        this.cells = cells;
        this.empty = cells.isEmpty();
    }

    public LeafId getLeafId() {
        return leafId;
    }

    /**
     *  Returns the cells themselves (not a copy): callers only read them.
     */
    public CellArray getRawCells() {
        return cells;
    }

    public boolean isEmpty() {
        return empty;
    }
}
