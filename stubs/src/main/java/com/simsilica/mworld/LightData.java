// Stand-in for the mworld library's LightData: the light cells of one leaf, LightUtils packed.
package com.simsilica.mworld;

import com.simsilica.mblock.CellArray;

/**
 *  The 32x32x32 light cells of a leaf, each a LightUtils packed value.
 */
public class LightData {
    private final LeafId leafId;
    private final CellArray cells;

    public LightData( LeafId leafId, CellArray cells ) {
        this.leafId = leafId;
        this.cells = cells;
    }

    public LeafId getLeafId() {
        return leafId;
    }

    public CellArray getRawCells() {
        return cells;
    }

    /**
     *  Returns the light at the leaf-local cell x, y, z (0..31).
     */
    public int getCell( int x, int y, int z ) {
        return cells.getCell(x, y, z);
    }
}
