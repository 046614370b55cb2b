package zenratia.shape;

import com.simsilica.crig.RigShape;
import com.simsilica.es.EntityData;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.phys.MBlockShape;

import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Builds the shape registries.  A shape name is either a rigged model with an
 *  asset "name.j3o" on the class path, or a block: "block:typeId" or the name of
 *  a block type.  Any other name is shown as a unit block of the first block type.
 */
public class ShapeRegistryBuilder {
    static Logger log = LoggerFactory.getLogger(ShapeRegistryBuilder.class);

    /**
     *  The client's registry: the shapes are made locally from their names in ed's
     *  strings.  The session is not needed for any shape the client knows today.
     */
    public static ShapeFactoryRegistry<MBlockShape> clientRegistry( EntityData ed, GameSession session ) {
        // Mass is unused. The name is looked up in ed's strings each time a shape is made.
        return (shapeInfo, mass) -> createShape(shapeInfo.getShapeName(ed), shapeInfo.getScale());
    }

    protected static MBlockShape createShape( String name, double scale ) {
        // A null name skips the model check. A name "tree" looks for "/tree.j3o" at the class path
        // root.
        if( name != null && ShapeRegistryBuilder.class.getResource("/" + name + ".j3o") != null ) {
            return new RigShape();
        }
        BlockType type = findType(name);
        CellArray cells = new CellArray(1, 1, 1);
        // A lone block shows all of its sides
        cells.setCell(0, 0, 0, MaskUtils.setSideMask(type.getId(), MaskUtils.ALL_SIDES));
        return new MBlockShape(cells, scale);
    }

    protected static BlockType findType( String name ) {
        BlockType first = null;
        // Null slots in the index are skipped, and the first non-null type is the fallback. That
        // fallback is null when the index has no types.
        for( BlockType type : BlockTypeIndex.getTypes() ) {
            if( type == null ) {
                continue;
            }
            if( first == null ) {
                first = type;
            }
            // "block:3" matches the type with id 3, and a null name matches nothing.
            if( type.getName().equals(name) || ("block:" + type.getId()).equals(name) ) {
                return type;
            }
        }
        log.debug("No block shape named:" + name + ", using:" + first);
        return first;
    }
}
