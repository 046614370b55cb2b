// Stand-in for the mworld library's BlockIterator: walks the block cells a ray passes through,
// nearest first (3D DDA voxel traversal).
package com.simsilica.mworld;

import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 *  Iterates every cell a ray enters up to a maximum distance, giving where the ray enters the
 *  cell and the normal of the face it enters through.  The first cell is the one holding the
 *  ray's origin; its normal is zero.
 */
public class BlockIterator implements Iterator<BlockIterator.Intersection> {
    private final Vec3d origin;
    private final Vec3d dir;
    private final double maxDistance;
    private final Vec3i cell;
    private final int[] step = new int[3];
    private final double[] tMax = new double[3];
    private final double[] tDelta = new double[3];
    private final Vec3d normal = new Vec3d();
    private double t = 0;

    public BlockIterator( Rayd ray, double maxDistance ) {
        this.origin = ray.getOrigin().clone();
        this.dir = ray.getDirection().normalize();
        this.maxDistance = maxDistance;
        this.cell = new Vec3i((int)Math.floor(origin.x), (int)Math.floor(origin.y), (int)Math.floor(origin.z));
        for( int i = 0; i < 3; i++ ) {
            double d = dir.get(i);
            double o = origin.get(i);
            step[i] = d > 0 ? 1 : d < 0 ? -1 : 0;
            tDelta[i] = d == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / d);
            if( d > 0 ) {
                tMax[i] = (cell.get(i) + 1 - o) / d;
            } else if( d < 0 ) {
                tMax[i] = (o - cell.get(i)) / -d;
            } else {
                tMax[i] = Double.POSITIVE_INFINITY;
            }
        }
    }

    @Override
    public boolean hasNext() {
        return t <= maxDistance;
    }

    @Override
    public Intersection next() {
        if( !hasNext() ) {
            throw new NoSuchElementException();
        }
        Intersection result = new Intersection(cell.clone(), dir.mult(t).addLocal(origin),
                                               normal.clone(), 0, t);
        // Step into the next cell across the nearest boundary
        int axis = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
        t = tMax[axis];
        tMax[axis] += tDelta[axis];
        cell.set(axis, cell.get(axis) + step[axis]);
        normal.set(0, 0, 0);
        normal.set(axis, -step[axis]);
        return result;
    }

    /**
     *  One cell a ray passes through.
     */
    public static class Intersection {
        private final Vec3i block;
        private final Vec3d point;
        private final Vec3d normal;
        private final int type;
        private final double distance;

        public Intersection( Vec3i block, Vec3d point, Vec3d normal, int type, double distance ) {
            this.block = block;
            this.point = point;
            this.normal = normal;
            this.type = type;
            this.distance = distance;
        }

        /** The world cell location of the block. */
        public Vec3i getBlock() {
            return block;
        }

        /** Where the ray enters the block. */
        public Vec3d getPoint() {
            return point;
        }

        /** The normal of the face the ray enters through. */
        public Vec3d getNormal() {
            return normal;
        }

        /** The block type (BlockTypeIndex id). */
        public int getType() {
            return type;
        }

        public double getDistance() {
            return distance;
        }

        @Override
        public String toString() {
            return "Intersection[block=" + block + ", point=" + point + ", normal=" + normal
                    + ", type=" + type + ", distance=" + distance + "]";
        }
    }
}
