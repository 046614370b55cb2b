// Stand-in for the bpos library's LargeGridCell component: the large object grid cell an object is
// in. Written from its callers.
package com.simsilica.bpos;

import com.simsilica.es.EntityComponent;

/**
 * The id of the LARGE_OBJECT_GRID cell that holds a large object.
 */
public class LargeGridCell implements EntityComponent {
    private long cellId;

    protected LargeGridCell() {
    }

    public LargeGridCell( long cellId ) {
        this.cellId = cellId;
    }

    public long getCellId() {
        return cellId;
    }

    @Override
    public String toString() {
        return "LargeGridCell[" + cellId + "]";
    }
}
