package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;

/**
 * Marks an entity as the marker object of a claim; the type name (a string id) is its shape.
 */
public class ClaimMarker implements EntityComponent {
    private EntityId claim;
    /**
     * Only the string id is stored. getTypeName needs the EntityData whose string index gave it.
     */
    private int typeNameId;

    protected ClaimMarker() {
    }

    public ClaimMarker( EntityId claim, int typeNameId ) {
        this.claim = claim;
        this.typeNameId = typeNameId;
    }

    public EntityId getClaim() {
        return claim;
    }

    public String getTypeName( EntityData ed ) {
        return ed.getStrings().getString(typeNameId);
    }

    @Override
    public String toString() {
        // This shows the raw id, since no EntityData is at hand to resolve the name.
        return "ClaimMarker[claim=" + claim + ", typeNameId=" + typeNameId + "]";
    }
}
