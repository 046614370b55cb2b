/*
 * An entity component that stores a focus as a bare long plus a flag saying whether that long is
 * an entity id or a block type id. Both must match for equality, so entity 5 and block type 5 are
 * different foci.
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 * What a held object is focused on: either an entity or a block type.
 */
public class ObjectFocus implements EntityComponent {
    private long id;
    private boolean blockType;

    protected ObjectFocus() {
    }

    /**
     * The constructor dereferences entity to take its raw id, so a null entity throws
     * NullPointerException.
     */
    public ObjectFocus( EntityId entity ) {
        this(entity.getId(), false);
    }

    public ObjectFocus( long id, boolean blockType ) {
        this.id = id;
        this.blockType = blockType;
    }

    public boolean isEntity() {
        return !blockType;
    }

    public EntityId getEntityId() {
        // Returns null for a block-type focus, so check isEntity first.
        return blockType ? null : new EntityId(id);
    }

    public boolean isBlockType() {
        return blockType;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof ObjectFocus) ) {
            return false;
        }
        ObjectFocus other = (ObjectFocus)o;
        return id == other.id && blockType == other.blockType;
    }

    @Override
    public int hashCode() {
        // The flag is added after multiplying by 31, so a block type hashes exactly one more than
        // the entity with the same id.
        return Long.hashCode(id) * 31 + (blockType ? 1 : 0);
    }

    @Override
    public String toString() {
        return "ObjectFocus[" + (blockType ? "blockType=" : "entity=") + id + "]";
    }
}
