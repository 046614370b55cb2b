package zenratia.world.es;

import com.simsilica.es.EntityComponent;

/**
 *  The seed a world's terrain is generated from, on the world entity.
 */
public class WorldSeed implements EntityComponent {
    private long seed;

    /**
     * No-argument constructor for the serializer; the seed is 0 until it fills it in.
     */
    protected WorldSeed() {
        // For the serializer
    }

    public WorldSeed( long seed ) {
        this.seed = seed;
    }

    public long getSeed() {
        return seed;
    }

    @Override
    public String toString() {
        return "WorldSeed[" + seed + "]";
    }
}
