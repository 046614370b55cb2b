// Stand-in for the mblock library's CellData: a 3D block of int cells.
package com.simsilica.mblock;

/**
 *  A box of int cells (block types, fluid, light...).  The size accessors give the extent
 *  of the box; cells are addressed 0..size-1 unless an implementation says otherwise.
 */
public interface CellData {
    public int getSizeX();

    public int getSizeY();

    public int getSizeZ();

    public int getCell( int x, int y, int z );

    public void setCell( int x, int y, int z, int value );
}
