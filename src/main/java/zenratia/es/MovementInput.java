/*
 * An entity component holding one sample of movement input: a force vector, a facing quaternion
 * and a flags byte. There are no setters, and equals and hashCode are built from all three fields.
 */
package zenratia.es;

import java.util.Objects;

import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 * A player's movement input: forces relative to the facing (x strafe, y elevation, z forward),
 * the facing itself and button flags (bit 1: jump).
 */
public class MovementInput implements EntityComponent {
    private Vec3d forces;
    private Quatd rotation;
    private byte flags;

    /**
     * This constructor is left for serializers that build an empty instance and then fill in its
     * fields.
     */
    protected MovementInput() {
    }

    public MovementInput( Vec3d forces, Quatd rotation, byte flags ) {
        this.forces = forces;
        this.rotation = rotation;
        this.flags = flags;
    }

    public Vec3d getForces() {
        return forces;
    }

    public Quatd getRotation() {
        return rotation;
    }

    public byte getFlags() {
        return flags;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof MovementInput) ) {
            return false;
        }
        MovementInput other = (MovementInput)o;
        // Flags are compared with ==, so two inputs that differ only in one button bit are
        // unequal.
        return flags == other.flags && Objects.equals(forces, other.forces)
                && Objects.equals(rotation, other.rotation);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes flags to a Byte, and it covers the same three fields as equals, so
        // equal inputs hash alike.
        return Objects.hash(forces, rotation, flags);
    }

    @Override
    public String toString() {
        return "MovementInput[forces=" + forces + ", rotation=" + rotation + ", flags=" + flags + "]";
    }
}
