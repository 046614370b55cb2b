/*
 * Checks that the client shape registry turns a shape name into a one-cell block shape. "block:N"
 * picks type N, a block type's name picks that type, and any other name falls back to type 1. Each
 * resulting cell shows all its sides and keeps the scale from ShapeInfo. The registry is built
 * with null as its second argument.
 */
package zenratia.shape;

import static org.junit.jupiter.api.Assertions.*;

import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.phys.MBlockShape;

import org.junit.jupiter.api.Test;

class ShapeRegistryBuilderTest {

    @Test
    void shapeNamesPickTheirBlockType() {
        DefaultEntityData ed = new DefaultEntityData();
        ShapeFactoryRegistry<MBlockShape> shapes = ShapeRegistryBuilder.clientRegistry(ed, null);
        // By type id, by type name, and anything else as the first type; all sides shown
        String[] names = {"block:4", "planks", "no-such-shape"};
        // The expected types, in the same order as the names.
        int[] types = {4, 5, 1};
        for( int i = 0; i < names.length; i++ ) {
            MBlockShape shape = shapes.createShape(ShapeInfo.create(names[i], 0.25, ed), new Mass(1));
            // The single cell at the origin of the shape's cell array.
            int cell = shape.getCells().getCell(0, 0, 0);
            assertEquals(types[i], MaskUtils.getType(cell), names[i]);
            assertEquals(MaskUtils.ALL_SIDES, MaskUtils.getSideMask(cell));
            assertEquals(0.25, shape.getScale());
        }
    }
}
