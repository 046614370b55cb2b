/*
 * An entity component naming the owning entity by id; the constructor stores the owner as given,
 * without checks.
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 * The entity that owns this one.
 */
public class OwnedBy implements EntityComponent {
    private EntityId owner;

    protected OwnedBy() {
    }

    public OwnedBy( EntityId owner ) {
        this.owner = owner;
    }

    public EntityId getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return "OwnedBy[" + owner + "]";
    }
}
