// Stand-in for the mworld library's LightNeighborhood: the light of a leaf plus the one-cell
// border around it, read from the neighbor leaves.
package com.simsilica.mworld.base;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.World;

/**
 *  A read-only CellData over the leaf-local cells -1..32 on each axis: 0..31 come from the
 *  leaf's own LightData, the border cells from the neighbor leaves' LightData.  Where a
 *  neighbor has no light data the nearest cell of the leaf is used; with no light data at
 *  all every cell is direct sun.
 */
public class LightNeighborhood implements CellData {
    private static final int SIZE = 32;

    private final World world;
    private final LightData center;
    private final Vec3i origin;
    private final LightData[] around = new LightData[27];
    private final boolean[] fetched = new boolean[27];

    public LightNeighborhood( World world, LightData center ) {
        this.world = world;
        this.center = center;
        this.origin = center == null ? null : center.getLeafId().getWorld(null);
    }

    @Override
    public int getSizeX() {
        return SIZE + 2;
    }

    @Override
    public int getSizeY() {
        return SIZE + 2;
    }

    @Override
    public int getSizeZ() {
        return SIZE + 2;
    }

    @Override
    public int getCell( int x, int y, int z ) {
        if( center == null ) {
            return LightUtils.DIRECT_SUN;
        }
        int ix = x < 0 ? 0 : x >= SIZE ? 2 : 1;
        int iy = y < 0 ? 0 : y >= SIZE ? 2 : 1;
        int iz = z < 0 ? 0 : z >= SIZE ? 2 : 1;
        if( ix == 1 && iy == 1 && iz == 1 ) {
            return center.getCell(x, y, z);
        }
        int i = ix + iy * 3 + iz * 9;
        if( !fetched[i] ) {
            around[i] = world.getLight(LeafId.fromWorld(origin.x + (ix - 1) * SIZE,
                                                        origin.y + (iy - 1) * SIZE,
                                                        origin.z + (iz - 1) * SIZE));
            fetched[i] = true;
        }
        LightData data = around[i];
        if( data == null ) {
            return center.getCell(clamp(x), clamp(y), clamp(z));
        }
        return data.getCell(x - (ix - 1) * SIZE, y - (iy - 1) * SIZE, z - (iz - 1) * SIZE);
    }

    private static int clamp( int v ) {
        return Math.max(0, Math.min(SIZE - 1, v));
    }

    @Override
    public void setCell( int x, int y, int z, int value ) {
        throw new UnsupportedOperationException("LightNeighborhood is read-only");
    }
}
