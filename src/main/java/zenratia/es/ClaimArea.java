/*
 * Entity component holding a claim's block box as min and max corners, with value equality on
 * both, so two components covering the same box compare equal.
 */
package zenratia.es;

import java.util.Objects;

import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Vec3i;

/**
 * The block box (min to max, world cells) that a claim covers.
 */
public class ClaimArea implements EntityComponent {
    private Vec3i min;
    private Vec3i max;

    /**
     * The no-argument constructor leaves both corners null; equals and hashCode handle that
     * through Objects.
     */
    protected ClaimArea() {
    }

    public ClaimArea( Vec3i min, Vec3i max ) {
        this.min = min;
        this.max = max;
    }

    public Vec3i getMin() {
        return min;
    }

    public Vec3i getMax() {
        return max;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof ClaimArea) ) {
            return false;
        }
        ClaimArea other = (ClaimArea)o;
        return Objects.equals(min, other.min) && Objects.equals(max, other.max);
    }

    @Override
    public int hashCode() {
        return Objects.hash(min, max);
    }

    @Override
    public String toString() {
        return "ClaimArea[min=" + min + ", max=" + max + "]";
    }
}
