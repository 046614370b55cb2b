package zenratia.client.view;

import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.CellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.phys.MBlockShape;

import java.util.Arrays;
import java.util.function.Predicate;

/**
 *  Builds the spatial of an object model from its block shape.  The blocks are
 *  scaled by the shape's scale and placed with their bottom at the model's
 *  origin, centered in x and z.  Geometry that carveIncludes accepts is solid
 *  and casts shadows; the rest (glass, leaves, light blocks) only receives them.
 *  The spatial carries the entity's id as user data "oid" for picking.
 */
public class SpatialFactory {

    private final GeometryFactory geomFactory;
    private final Predicate<Geometry> carveIncludes;

    public SpatialFactory( GeometryFactory geomFactory, Predicate<Geometry> carveIncludes ) {
        this.geomFactory = geomFactory;
        this.carveIncludes = carveIncludes;
    }

    public Spatial createModel( EntityId id, String shapeName, ShapeInfo shapeInfo, MBlockShape shape, Mass mass ) {
        Node result = new Node("model:" + shapeName + ":" + id);
        // The raw id value is stored rather than the EntityId, since scene user data takes plain
        // values.
        result.setUserData("oid", id.getId());

        CellData cells = shape.getCells();
        // A shape without cells still gives a named node carrying the id, just with nothing in it.
        if( cells == null ) {
            return result;
        }
        // Full light here; ModelViewState relights the model for where it stands
        int[] light = new int[cells.getSizeX() * cells.getSizeY() * cells.getSizeZ()];
        // There is one light value per cell, so 2x3x4 cells need 24 entries.
        Arrays.fill(light, LightUtils.DIRECT_SUN);
        CellArray lights = new CellArray(cells.getSizeX(), cells.getSizeY(), cells.getSizeZ(), light);

        Node blocks = geomFactory.generateBlocks(new Node("blocks"), cells, lights, false);
        float scale = (float)shape.getScale();
        blocks.setLocalScale(scale);
        // The block node's own scale does not apply to its translation, so the shift is scaled
        // here. With 4 cells at scale 0.25, x moves by -0.5 and spans -0.5..0.5. y is not shifted,
        // so the bottom sits at the origin.
        blocks.setLocalTranslation(-cells.getSizeX() * 0.5f * scale, 0, -cells.getSizeZ() * 0.5f * scale);
        blocks.depthFirstTraversal(new SceneGraphVisitorAdapter() {
                @Override
                public void visit( Geometry geom ) {
                    // Every geometry the factory produced gets a shadow mode, decided per geometry
                    // by carveIncludes.
                    geom.setShadowMode(carveIncludes.test(geom) ? RenderQueue.ShadowMode.CastAndReceive
                                                                : RenderQueue.ShadowMode.Receive);
                }
            });
        result.attachChild(blocks);
        return result;
    }
}
