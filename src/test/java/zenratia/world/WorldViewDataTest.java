/*
 * Checks that the generated world feeds the client views correctly: leaf meshes from block cells,
 * ray hits against the terrain collision system, and the sun value of a LocalEnvironment. Every
 * test reads one shared GeneratedWorld built from TerrainGenerator seed 11. JUnit 5 makes a new
 * test instance for each test method, so blocks set by one test do not reach the others.
 */
package zenratia.world;

import static org.junit.jupiter.api.Assertions.*;

import com.jme3.asset.DesktopAssetManager;
import com.jme3.material.Material;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.config.MaterialRegistry;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mblock.phys.collision.ColliderFactories;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.base.LightNeighborhood;
import java.util.Iterator;
import java.util.Map;
import org.junit.jupiter.api.Test;

class WorldViewDataTest {

    private final GeneratedWorld world = new GeneratedWorld(new TerrainGenerator(11));

    /** Builds a leaf the way WorldViewState does; returns its vertex count. */
    private int buildLeaf( World world, LeafId id ) throws Exception {
        // The materials come from /materials.mset on the test classpath and are loaded again on
        // every call.
        Map<String, Material> materials = MaterialRegistry.loadCompiledMaterials(new DesktopAssetManager(true),
                                                                                 getClass().getResourceAsStream("/materials.mset"));
        Node parent = new Node("leaf");
        // Smooth lighting is on (the last argument), and the LightNeighborhood gives the light of
        // the leaf and the cells around it.
        new GeometryFactory(false, materials).generateBlocks(parent, world.getLeaf(id).getRawCells(),
                                                             new LightNeighborhood(world, world.getLight(id)), true);
        int vertices = 0;
        for( Spatial s : parent.getChildren() ) {
            // Each visible block face is one quad with four vertices, so the total is four times
            // the number of drawn faces.
            vertices += ((Geometry)s).getMesh().getVertexCount();
        }
        return vertices;
    }

    @Test
    void loneBlockShowsSixFacesAndBuriedBlockNone() throws Exception {
        world.setBlock(10, 300, 10, TerrainGenerator.STONE);
        // A stone block alone in the air at height 300 shows all six sides, so 6 faces × 4
        // vertices = 24.
        assertEquals(6 * 4, buildLeaf(world, LeafId.fromWorld(10, 300, 10)));
        // Deep underground every block is surrounded by others
        assertEquals(0, buildLeaf(world, LeafId.fromWorld(10, -100, 10)));
    }

    @Test
    void rayFromAboveHitsSurfaceWithUpwardNormal() {
        // The generator uses the same seed as the world, so h is the first level above the surface
        // at x 3, z 4, and the top block is at h − 1.
        int h = new TerrainGenerator(11).getHeight(3, 4);
        MBlockCollisionSystem collisions = new MBlockCollisionSystem(world,
                new ColliderFactories(true).createColliders(BlockTypeIndex.getTypes()));
        Iterator<BlockIterator.Intersection> it = collisions.rayIterator(
                new Rayd(new Vec3d(3.5, h + 5.5, 4.5), new Vec3d(0, -1, 0)), 10);
        assertTrue(it.hasNext());
        BlockIterator.Intersection hit = it.next();
        assertEquals(new Vec3i(3, h - 1, 4), hit.getBlock());
        assertEquals(new Vec3d(0, 1, 0), hit.getNormal());
        // The top face of block h − 1 lies at y = h.
        assertEquals(h, hit.getPoint().y, 1e-9);
        assertNotNull(BlockTypeIndex.get(hit.getType()));
    }

    @Test
    void coveringAPositionDarkensItsEnvironment() {
        LocalEnvironment env = new LocalEnvironment(world);
        // This point is the centre of block 50, 250, 50.
        env.setPosition(new Vec3d(50.5, 250.5, 50.5));
        assertTrue(env.update());
        assertEquals(0, env.getSun());
        // The stone goes two blocks straight above the position, and the next update must report a
        // change and a sun value of 1.
        world.setBlock(50, 252, 50, TerrainGenerator.STONE);
        assertTrue(env.update());
        assertEquals(1, env.getSun());
        // The environment is released so that it stops tracking the world.
        env.release();
    }
}
