/*
 * Checks world creation and reload through WorldLibrary. It also checks that TerrainGenerator
 * heights depend only on the seed, and that a generated leaf has air at the surface height with
 * solid ground below. Worlds are made in a JUnit temporary directory and closed before the test
 * ends.
 */
package zenratia.world;

import static org.junit.jupiter.api.Assertions.*;

import com.simsilica.es.Name;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.World;
import java.io.File;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zenratia.world.es.WorldSeed;

class WorldManagerTest {

    @TempDir
    File root;

    @Test
    void createdWorldIsListedAndLoadsBack() {
        WorldLibrary library = new WorldLibrary(root);
        WorldManager created = WorldManager.createWorld(library.createWorldInfo("My World", 42));
        // Closed before loading, so the load below opens the world on its own.
        created.close();

        List<WorldInfo> worlds = library.getWorlds();
        assertEquals(1, worlds.size());
        WorldManager loaded = WorldManager.loadWorld(worlds.get(0).getDirectory());
        try {
            assertEquals("My World", loaded.getInfo().getName());
            assertEquals(42, loaded.getInfo().getSeed());
            // The name and the seed are also stored as components on the world entity.
            assertEquals("My World", loaded.getEntityData().getComponent(loaded.getWorldEntity(), Name.class).getName());
            assertEquals(42, loaded.getEntityData().getComponent(loaded.getWorldEntity(), WorldSeed.class).getSeed());
        } finally {
            loaded.close();
        }
        // A second world of the same name gets its own directory
        assertNotEquals(worlds.get(0).getDirectory(), library.createWorldInfo("My World", 1).getDirectory());
    }

    @Test
    void terrainIsDeterministicPerSeed() {
        TerrainGenerator a = new TerrainGenerator(7);
        TerrainGenerator b = new TerrainGenerator(7);
        TerrainGenerator c = new TerrainGenerator(8);
        int differ = 0;
        for( int i = 0; i < 100; i++ ) {
            // The sample columns range over negative and positive x and z.
            int x = i * 331 - 16000, z = i * 127 - 6000;
            assertEquals(a.getHeight(x, z), b.getHeight(x, z));
            if( a.getHeight(x, z) != c.getHeight(x, z) ) {
                differ++;
            }
        }
        // More than half of the 100 columns must differ between seeds 7 and 8.
        assertTrue(differ > 50, "differing columns:" + differ);
    }

    @Test
    void leafHoldsGroundBelowSurfaceAndAirAbove() {
        WorldManager manager = WorldManager.createWorld(new WorldLibrary(root).createWorldInfo("w", 3));
        World world = manager.getWorld();
        TerrainGenerator gen = new TerrainGenerator(3);
        // Check a column at each of several places, whatever leaf its surface falls in
        for( int x = 5; x < 5000; x += 997 ) {
            int h = gen.getHeight(x, 9);
            // The leaf that holds the surface block; o is that leaf's world origin.
            LeafId id = LeafId.fromWorld(x, h, 9);
            LeafData leaf = world.getLeaf(id);
            Vec3i o = id.getWorld(null);
            // The surface height as an index within the leaf, used for the cell lookups below.
            int surface = h - o.y;
            assertEquals(0, leaf.getRawCells().getCell(x - o.x, surface, 9 - o.z), "air at " + x + "," + h);
            // At index 0 the block below would lie in the leaf beneath, so it is only checked when
            // surface is above 0.
            if( surface > 0 ) {
                int top = leaf.getRawCells().getCell(x - o.x, surface - 1, 9 - o.z);
                assertNotEquals(0, MaskUtils.getType(top));
                // The top block shows its top side
                assertTrue((MaskUtils.getSideMask(top) & 4) != 0);
            }
            // When the surface is more than 4 up in the leaf, the leaf's bottom cell must be
            // stone.
            if( surface > 4 ) {
                assertEquals(TerrainGenerator.STONE, MaskUtils.getType(leaf.getRawCells().getCell(x - o.x, 0, 9 - o.z)));
            }
        }
        manager.close();
    }
}
