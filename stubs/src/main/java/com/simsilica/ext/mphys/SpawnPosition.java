// Stand-in for the mphys extension's SpawnPosition component: where an object is placed and the
// spawn bin (grid cell id) it falls in. Written from its callers.
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 * The location and orientation an object spawns at; binId is the id of the cell of the spawn
 * grid that holds the location (views query by it).
 */
public class SpawnPosition implements EntityComponent {
    private long binId;
    private Vec3d location;
    private Quatd orientation;

    protected SpawnPosition() {
    }

    public SpawnPosition( long binId, Vec3d location, Quatd orientation ) {
        this.binId = binId;
        this.location = location;
        this.orientation = orientation;
    }

    public SpawnPosition( Grid grid, Vec3d location, Quatd orientation ) {
        this(grid.worldToId(location), location, orientation);
    }

    public long getBinId() {
        return binId;
    }

    public Vec3d getLocation() {
        return location;
    }

    public Quatd getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        return "SpawnPosition[binId=" + binId + ", location=" + location + ", orientation=" + orientation + "]";
    }
}
