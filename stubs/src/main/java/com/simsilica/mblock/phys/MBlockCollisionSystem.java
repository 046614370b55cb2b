// Stand-in for the mblock library's MBlockCollisionSystem: ray queries against the solid blocks
// of a World.
package com.simsilica.mblock.phys;

import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.BlockIterator.Intersection;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.World;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 *  Finds the solid blocks (those whose type has a collider) that a ray crosses.
 */
public class MBlockCollisionSystem {
    private final World world;
    private final Collider[] colliders;

    public MBlockCollisionSystem( World world, Collider[] colliders ) {
        this.world = world;
        this.colliders = colliders;
    }

    /**
     *  Returns the solid blocks the ray crosses within maxDistance, nearest first.  A leaf the
     *  world has no data for counts as empty.
     */
    public Iterator<Intersection> rayIterator( Rayd ray, int maxDistance ) {
        BlockIterator cells = new BlockIterator(ray, maxDistance);
        return new Iterator<Intersection>() {
            private Intersection next;
            private LeafId leafId;
            private LeafData leaf;
            private final Vec3i origin = new Vec3i();

            @Override
            public boolean hasNext() {
                while( next == null && cells.hasNext() ) {
                    Intersection cell = cells.next();
                    int type = typeAt(cell.getBlock());
                    if( type < colliders.length && colliders[type] != null ) {
                        next = new Intersection(cell.getBlock(), cell.getPoint(), cell.getNormal(),
                                                type, cell.getDistance());
                    }
                }
                return next != null;
            }

            @Override
            public Intersection next() {
                if( !hasNext() ) {
                    throw new NoSuchElementException();
                }
                Intersection result = next;
                next = null;
                return result;
            }

            private int typeAt( Vec3i block ) {
                LeafId id = LeafId.fromWorld(block.x, block.y, block.z);
                if( !id.equals(leafId) ) {
                    leafId = id;
                    leaf = world.getLeaf(id);
                    id.getWorld(origin);
                }
                if( leaf == null ) {
                    return 0;
                }
                return MaskUtils.getType(leaf.getRawCells().getCell(block.x - origin.x,
                                                                     block.y - origin.y,
                                                                     block.z - origin.z));
            }
        };
    }
}
