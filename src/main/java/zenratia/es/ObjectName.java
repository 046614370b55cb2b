package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;

/**
 * The display name of an object, kept as a string id in the entity data's string index.
 */
public class ObjectName implements EntityComponent {
    /**
     * An id in ed's string index. getName must be given the EntityData whose strings made it.
     */
    private int nameId;

    protected ObjectName() {
    }

    public ObjectName( int nameId ) {
        this.nameId = nameId;
    }

    public String getName( EntityData ed ) {
        return ed.getStrings().getString(nameId);
    }

    @Override
    public String toString() {
        return "ObjectName[nameId=" + nameId + "]";
    }
}
