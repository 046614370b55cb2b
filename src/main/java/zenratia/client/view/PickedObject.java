package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;

/**
 *  An object model hit by a pick: the entity, the world point and surface
 *  normal of the hit and its distance from the ray's origin.
 */
public class PickedObject {
    /**
     * The fields are final, but the vectors are held as given. Changing them changes this pick.
     */
    public final EntityId entityId;
    public final Vec3d location;
    public final Vec3d normal;
    /**
     * Distance is measured from the ray's origin, so picks can be ordered nearest first.
     */
    public final double distance;

    public PickedObject( EntityId entityId, Vec3d location, Vec3d normal, double distance ) {
        this.entityId = entityId;
        this.location = location;
        this.normal = normal;
        this.distance = distance;
    }

    @Override
    public String toString() {
        return "PickedObject[" + entityId + ", location=" + location + ", normal=" + normal
                + ", distance=" + distance + "]";
    }
}
