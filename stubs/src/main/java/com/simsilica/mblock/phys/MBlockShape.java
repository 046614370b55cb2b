// Stand-in for the mblock library's MBlockShape: the block-built shape of a physical object.
package com.simsilica.mblock.phys;

import com.simsilica.mblock.CellData;

/**
 *  The shape of an object made of block cells (MaskUtils packed, like a leaf's), drawn at
 *  the given scale.  Subclasses (rigs) may have no cells.
 */
public class MBlockShape {
    private final CellData cells;
    private final double scale;

    protected MBlockShape() {
        this(null, 1);
    }

    public MBlockShape( CellData cells, double scale ) {
        this.cells = cells;
        this.scale = scale;
    }

    /** The block cells, or null when the shape has none. */
    public CellData getCells() {
        return cells;
    }

    public double getScale() {
        return scale;
    }
}
