// Stand-in for the mworld library's LeafData: the block cells of one leaf, each a block type with
// its visible-side bits (MaskUtils).
package com.simsilica.mworld;

import com.simsilica.mblock.CellArray;

/**
 *  The 32x32x32 block cells of a leaf.  Cell values are MaskUtils packed: block type (0 = air)
 *  plus the bits of the sides that face a non-solid neighbor.
 */
public class LeafData {
    private final LeafId leafId;
    private final CellArray cells;
    private final boolean empty;

    public LeafData( LeafId leafId, CellArray cells ) {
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

    @Override
    public String toString() {
        return "LeafData[" + leafId + (empty ? ", empty" : "") + "]";
    }
}
