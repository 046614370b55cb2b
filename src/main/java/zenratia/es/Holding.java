/*
 * An entity component that pairs a target entity with a manipulator type stored as an int id in
 * the EntityData string index. The name is looked up only when an EntityData is passed in, so
 * equals and hashCode compare the raw id.
 */
package zenratia.es;

import java.util.Objects;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;

/**
 * The object an entity holds (its target) and the manipulator type used with it, kept as a
 * string id in the entity data's string index.
 */
public class Holding implements EntityComponent {
    private EntityId target;
    private int manipulatorTypeNameId;

    /**
     * This constructor is left for serializers that build an empty instance and then fill in its
     * fields.
     */
    protected Holding() {
    }

    public Holding( EntityId target, int manipulatorTypeNameId ) {
        this.target = target;
        this.manipulatorTypeNameId = manipulatorTypeNameId;
    }

    public EntityId getTarget() {
        return target;
    }

    /**
     * Each call looks the id up in ed's strings, so ed must be the EntityData whose index issued
     * the id.
     */
    public String getManipulatorTypeName( EntityData ed ) {
        return ed.getStrings().getString(manipulatorTypeNameId);
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof Holding) ) {
            return false;
        }
        Holding other = (Holding)o;
        return Objects.equals(target, other.target) && manipulatorTypeNameId == other.manipulatorTypeNameId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(target, manipulatorTypeNameId);
    }

    public String toString( EntityData ed ) {
        return "Holding[target=" + target + ", manipulatorType=" + getManipulatorTypeName(ed) + "]";
    }

    @Override
    public String toString() {
        return "Holding[target=" + target + ", manipulatorTypeNameId=" + manipulatorTypeNameId + "]";
    }
}
