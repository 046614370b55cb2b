/*
 * Builds block, fluid and light data on demand for 32-cell cube leaves. Block types come from the
 * TerrainGenerator unless setBlock has stored an edited type array for that leaf, and each built
 * result goes into one of three least-recently-used caches. setBlock updates the types, drops the
 * cached data of each affected leaf and then notifies listeners outside the lock. A built array
 * that exactly matches an all-zero array or the full-sun array is replaced by the shared static
 * one.
 */
package zenratia.world;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafChangeEvent;
import com.simsilica.mworld.LeafChangeListener;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.World;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *  The local World of a WorldManager: leaves generated from the TerrainGenerator, plus any
 *  blocks set since.  Block cells carry the sides that face a non-solid cell.  Light is sun
 *  from above: direct sun (15) down every open column, spreading one level weaker per cell
 *  into covered cells of the same leaf.  Recent leaves are cached.
 */
public class GeneratedWorld implements World {
    private static final int SIZE = 32;
    /**
     * Each cache evicts its least recently used leaf once it holds more than 1024.
     */
    private static final int CACHE_SIZE = 1024;
    /**
     * EMPTY and FULL_SUN are handed out by shared() to every matching leaf, so writing into one
     * would change all of those leaves.
     */
    private static final CellArray EMPTY = new CellArray(SIZE, SIZE, SIZE);
    private static final CellArray FULL_SUN = new CellArray(SIZE, SIZE, SIZE);
    static {
        java.util.Arrays.fill(FULL_SUN.getArray(), LightUtils.DIRECT_SUN);
    }

    private final TerrainGenerator generator;
    /** Block types (no side bits) of the leaves that have had blocks set. */
    private final Map<LeafId, CellArray> edited = new HashMap<>();
    /**
     * setBlock removes entries from these caches to force a rebuild on the next get.
     */
    private final Map<LeafId, LeafData> leaves = new Cache<>();
    private final Map<LeafId, FluidData> fluids = new Cache<>();
    private final Map<LeafId, LightData> lights = new Cache<>();
    private final List<LeafChangeListener> listeners = new CopyOnWriteArrayList<>();
    /** No solid block is at or above this height. */
    private int top = TerrainGenerator.MAX_HEIGHT;

    public GeneratedWorld( TerrainGenerator generator ) {
        this.generator = generator;
    }

    @Override
    public synchronized LeafData getLeaf( LeafId id ) {
        LeafData result = leaves.get(id);
        if( result == null ) {
            // A leaf with no blocks is stored as the shared EMPTY array.
            result = new LeafData(id, shared(buildCells(id), EMPTY));
            leaves.put(id, result);
        }
        return result;
    }

    @Override
    public synchronized FluidData getFluid( LeafId id ) {
        FluidData result = fluids.get(id);
        if( result == null ) {
            Vec3i o = id.getWorld(null);
            CellArray types = types(id);
            CellArray cells = new CellArray(SIZE, SIZE, SIZE);
            // The o.y test skips the whole leaf when its bottom is at or above sea level, which
            // leaves it empty.
            for( int x = 0; x < SIZE && o.y < TerrainGenerator.SEA_LEVEL; x++ ) {
                for( int z = 0; z < SIZE; z++ ) {
                    int height = generator.getHeight(o.x + x, o.z + z);
                    for( int y = 0; y < SIZE; y++ ) {
                        // Water fills only cells whose current type, edited if an edit exists, is
                        // air, so placed blocks displace it.
                        if( generator.isWater(o.y + y, height) && types.getCell(x, y, z) == 0 ) {
                            cells.setCell(x, y, z, FluidData.WATER);
                        }
                    }
                }
            }
            result = new FluidData(id, shared(cells, EMPTY));
            fluids.put(id, result);
        }
        return result;
    }

    @Override
    public synchronized LightData getLight( LeafId id ) {
        LightData result = lights.get(id);
        if( result == null ) {
            result = new LightData(id, shared(buildLight(id), FULL_SUN));
            lights.put(id, result);
        }
        return result;
    }

    @Override
    public void addLeafChangeListener( LeafChangeListener l ) {
        listeners.add(l);
    }

    @Override
    public void removeLeafChangeListener( LeafChangeListener l ) {
        listeners.remove(l);
    }

    /**
     *  Sets the block type (0 = air) at a world cell and tells the listeners about every leaf
     *  whose data changes: the block's leaf, the neighbors that touch the block and the leaves
     *  below it (their light).
     */
    public void setBlock( int x, int y, int z, int type ) {
        // The LinkedHashSet reports each leaf once; listeners are called after the monitor is
        // released, so other threads are not blocked while they run.
        Set<LeafId> changed = new LinkedHashSet<>();
        synchronized( this ) {
            LeafId id = LeafId.fromWorld(x, y, z);
            CellArray types = edited.get(id);
            if( types == null ) {
                // The first edit copies the leaf's generated terrain into edited, so the change
                // outlives cache eviction.
                types = generateTypes(id);
                edited.put(id, types);
            }
            Vec3i o = id.getWorld(null);
            // The local cell is the world cell minus the leaf origin; for example, x 70 in a leaf
            // whose origin x is 64 is local 6.
            types.setCell(x - o.x, y - o.y, z - o.z, type);
            if( type != 0 ) {
                // top only grows here; clearing a block leaves it unchanged.
                top = Math.max(top, y + 1);
            }
            // An offset that crosses a leaf face adds that neighbor leaf, and an inner offset
            // re-adds this leaf; a 32-cell leaf always has an inner offset, so its own leaf is
            // always included.
            for( int[] d : MaskUtils.DIRS ) {
                changed.add(LeafId.fromWorld(x + d[0], y + d[1], z + d[2]));
            }
            // Leaves below take their light from the column above, so every one of them down to
            // world y 0 is dropped as well.
            for( int below = o.y - SIZE; below >= 0; below -= SIZE ) {
                changed.add(LeafId.fromWorld(x, below, z));
            }
            for( LeafId c : changed ) {
                leaves.remove(c);
                fluids.remove(c);
                lights.remove(c);
            }
        }
        for( LeafId c : changed ) {
            LeafChangeEvent event = new LeafChangeEvent(c);
            for( LeafChangeListener l : listeners ) {
                l.leafChanged(event);
            }
        }
    }

    /**
     * Returns the shared array only when the contents match exactly.
     */
    private static CellArray shared( CellArray cells, CellArray same ) {
        return java.util.Arrays.equals(cells.getArray(), same.getArray()) ? same : cells;
    }

    private CellArray types( LeafId id ) {
        CellArray result = edited.get(id);
        // An unedited leaf gets a freshly generated array on each call, and that array is not
        // stored.
        return result != null ? result : generateTypes(id);
    }

    private CellArray generateTypes( LeafId id ) {
        Vec3i o = id.getWorld(null);
        CellArray result = new CellArray(SIZE, SIZE, SIZE);
        if( o.y >= TerrainGenerator.MAX_HEIGHT ) {
            return result;
        }
        for( int x = 0; x < SIZE; x++ ) {
            for( int z = 0; z < SIZE; z++ ) {
                int height = generator.getHeight(o.x + x, o.z + z);
                // Fills cells up to, but not including, the column height; for example, height 40
                // in a leaf at y 32 fills local y 0 to 7.
                for( int y = 0; y < SIZE && o.y + y < height; y++ ) {
                    result.setCell(x, y, z, generator.getType(o.y + y, height));
                }
            }
        }
        return result;
    }

    /**
     *  The type at a world cell outside the leaf being built.
     */
    private int typeAt( int x, int y, int z ) {
        CellArray types = edited.get(LeafId.fromWorld(x, y, z));
        if( types != null ) {
            // floorMod maps a world cell to local coordinates, including negative ones: -1 becomes
            // 31.
            return types.getCell(Math.floorMod(x, SIZE), Math.floorMod(y, SIZE), Math.floorMod(z, SIZE));
        }
        return generator.getType(y, generator.getHeight(x, z));
    }

    /**
     *  The leaf's block cells with the side bits of the sides facing air.
     */
    private CellArray buildCells( LeafId id ) {
        Vec3i o = id.getWorld(null);
        CellArray types = types(id);
        CellArray cells = new CellArray(SIZE, SIZE, SIZE);
        for( int y = 0; y < SIZE; y++ ) {
            for( int z = 0; z < SIZE; z++ ) {
                for( int x = 0; x < SIZE; x++ ) {
                    int type = types.getCell(x, y, z);
                    if( type == 0 ) {
                        continue;
                    }
                    int sides = 0;
                    // Bit s of the side mask is set when the neighbor at DIRS[s] is air, so a
                    // fully buried block gets mask 0.
                    for( int s = 0; s < 6; s++ ) {
                        int[] d = MaskUtils.DIRS[s];
                        int nx = x + d[0], ny = y + d[1], nz = z + d[2];
                        boolean inside = nx >= 0 && ny >= 0 && nz >= 0 && nx < SIZE && ny < SIZE && nz < SIZE;
                        // Neighbors across a leaf face are read through typeAt, so faces between
                        // leaves are culled too.
                        int neighbor = inside ? types.getCell(nx, ny, nz) : typeAt(o.x + nx, o.y + ny, o.z + nz);
                        if( neighbor == 0 ) {
                            sides |= 1 << s;
                        }
                    }
                    cells.setCell(x, y, z, MaskUtils.setSideMask(type, sides));
                }
            }
        }
        return cells;
    }

    /**
     *  Sun levels: direct sun down the columns open to the sky above the leaf, then each
     *  non-solid cell gets at least one less than its brightest neighbor in the leaf.
     */
    private CellArray buildLight( LeafId id ) {
        Vec3i o = id.getWorld(null);
        // At or above top, the light is FULL_SUN without reading the leaf above; this check is
        // what ends the upward recursion below.
        if( o.y >= top ) {
            return FULL_SUN;
        }
        CellArray types = types(id);
        // This call recurses upward until it reaches top, and the results are cached, so other
        // leaves in the column reuse them.
        LightData above = getLight(LeafId.fromWorld(o.x, o.y + SIZE, o.z));
        int n = SIZE * SIZE * SIZE;
        int[] level = new int[n];
        // A ring of the cells whose light still has to spread, each in it at most once
        int[] queue = new int[n];
        boolean[] queued = new boolean[n];
        int head = 0, count = 0;
        for( int x = 0; x < SIZE; x++ ) {
            for( int z = 0; z < SIZE; z++ ) {
                int sun = LightUtils.sun(above.getCell(x, 0, z));
                // Full sun passes down undimmed; weaker light loses one level, so 9 above gives 8,
                // and 1 or 0 gives 0.
                int l = sun == 15 ? 15 : Math.max(0, sun - 1);
                // Walks down through air from the top layer; level 15 fills the whole open run,
                // while a weaker level seeds only the top cell.
                for( int y = SIZE - 1; y >= 0 && l > 0 && types.getCell(x, y, z) == 0; y-- ) {
                    int i = (y * SIZE + z) * SIZE + x;
                    level[i] = l;
                    queue[count++] = i;
                    queued[i] = true;
                    if( l < 15 ) {
                        break;
                    }
                }
            }
        }
        while( count > 0 ) {
            int i = queue[head];
            // The ring wraps at n; count stays at or below n because the queued flags keep each
            // cell in it at most once at a time.
            head = (head + 1) % n;
            count--;
            queued[i] = false;
            int x = i % SIZE, z = (i / SIZE) % SIZE, y = i / (SIZE * SIZE);
            int l = level[i] - 1;
            for( int[] d : MaskUtils.DIRS ) {
                int nx = x + d[0], ny = y + d[1], nz = z + d[2];
                if( nx < 0 || ny < 0 || nz < 0 || nx >= SIZE || ny >= SIZE || nz >= SIZE ) {
                    continue;
                }
                int j = (ny * SIZE + nz) * SIZE + nx;
                // Levels only rise, and only in air cells, so each cell ends at its brightest path
                // and the loop stops; for example, 15 gives its neighbors 14, and theirs get 13.
                if( level[j] < l && types.getCell(nx, ny, nz) == 0 ) {
                    level[j] = l;
                    if( !queued[j] ) {
                        queued[j] = true;
                        queue[(head + count) % n] = j;
                        count++;
                    }
                }
            }
        }
        CellArray result = new CellArray(SIZE, SIZE, SIZE);
        for( int i = 0; i < level.length; i++ ) {
            // The same level is packed into all four values of LightUtils.pack.
            result.getArray()[i] = LightUtils.pack(level[i], level[i], level[i], level[i]);
        }
        return result;
    }

    /**
     *  Keeps the most recently used entries.
     */
    private static class Cache<K, V> extends LinkedHashMap<K, V> {
        Cache() {
            // With accessOrder set to true, get moves an entry to the end, so removeEldestEntry
            // drops the least recently used entry; 64 is only the initial capacity.
            super(64, 0.75f, true);
        }

        @Override
        protected boolean removeEldestEntry( Map.Entry<K, V> eldest ) {
            return size() > CACHE_SIZE;
        }
    }
}
