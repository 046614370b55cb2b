// Stand-in for the mworld library's WorldGrids: the grids that split the block world into leaves.
package com.simsilica.mworld;

import com.simsilica.mathd.Grid;

/**
 *  The standard grids of the block world.
 */
public class WorldGrids {
    /** Leaves are 32x32x32 blocks. */
    public static final Grid LEAF_GRID = new Grid(32, 32, 32);
}
