// Stand-in for the mworld library's LeafId: the id of one 32x32x32 leaf of the block world,
// the leaf grid's cell id.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  Identifies a leaf by its LEAF_GRID cell id.
 */
public final class LeafId {
    private final long id;

    public LeafId( long id ) {
        this.id = id;
    }

    public static LeafId fromWorld( int x, int y, int z ) {
        return new LeafId(WorldGrids.LEAF_GRID.worldToId(x, y, z));
    }

    public static LeafId fromWorld( Vec3d world ) {
        return new LeafId(WorldGrids.LEAF_GRID.worldToId(world));
    }

    public long getId() {
        return id;
    }

    /**
     *  Returns the world location of the leaf's origin (its minimum corner) in store, or
     *  in a new Vec3i when store is null.
     */
    public Vec3i getWorld( Vec3i store ) {
        return WorldGrids.LEAF_GRID.cellToWorld(WorldGrids.LEAF_GRID.idToCell(id), store);
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof LeafId && ((LeafId)o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "LeafId[" + WorldGrids.LEAF_GRID.idToCell(id) + "]";
    }
}
