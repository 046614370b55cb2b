package zenratia.world;

/**
 *  The terrain of a world: a deterministic fractal height field (octaves of value noise)
 *  made from the world's seed.  Columns hold stone, then dirt, then grass on top (sand at and
 *  below the shore); water fills the columns below SEA_LEVEL.  Around the origin, where
 *  players start, the ground is lifted (fading out over SPAWN_RADIUS) so that the origin
 *  stands above the sea.  The world's leaves and the world preview both come from getHeight().
 */
public class TerrainGenerator {
    public static final int SEA_LEVEL = 48;
    /** No ground reaches this height. */
    public static final int MAX_HEIGHT = 128;

    /** Block type ids, as in blocktypes.txt. */
    public static final int STONE = 1;
    public static final int DIRT = 2;
    public static final int GRASS = 3;
    public static final int SAND = 4;

    private static final int LARGEST_WAVE = 2048;
    private static final int SMALLEST_WAVE = 8;
    private static final double SPAWN_RADIUS = 1024;

    private final long seed;
    private final double lift;

    public TerrainGenerator( long seed ) {
        this.seed = seed;
        // Full lift applies at the origin, so its height becomes at least SEA_LEVEL + 6: an
        // unlifted 40 gives a lift of 14 and a height of 54.
        this.lift = Math.max(0, SEA_LEVEL + 6 - fractal(0, 0));
    }

    /**
     *  Returns the ground height of the column x, z: the cells 0..height-1 are ground and the
     *  ground's top face is at y = height (1..MAX_HEIGHT-1).
     */
    public int getHeight( int x, int z ) {
        double height = fractal(x, z);
        // Squared distance as a fraction of SPAWN_RADIUS squared, in doubles so x * x cannot
        // overflow an int. At x = 512, z = 0, r2 = 0.25 and the lift is scaled by 0.5625.
        double r2 = ((double)x * x + (double)z * z) / (SPAWN_RADIUS * SPAWN_RADIUS);
        if( r2 < 1 ) {
            // (1 - r2)^2 reaches 0 at the radius with zero slope, so the lift leaves no step
            // there.
            height += lift * (1 - r2) * (1 - r2);
        }
        // Clamped to 1..MAX_HEIGHT-1, so every column has ground and stays under MAX_HEIGHT.
        return Math.max(1, Math.min(MAX_HEIGHT - 1, (int)Math.floor(height)));
    }

    /**
     *  The unlifted height: octaves of noise stretched so that hills and seas both show.
     */
    private double fractal( int x, int z ) {
        double sum = 0;
        double total = 0;
        double amp = 1;
        int octave = 0;
        // Waves 2048, 1024 ... 8: nine octaves, each with its own lattice through the octave
        // index.
        for( int wave = LARGEST_WAVE; wave >= SMALLEST_WAVE; wave /= 2, octave++ ) {
            sum += amp * noise(octave, (double)x / wave, (double)z / wave);
            total += amp;
            amp *= 0.65;
        }
        // sum / total lies in 0..1 and becomes -1..1, so heights span about -48..152 around 52
        // before clamping.
        return SEA_LEVEL + 4 + (sum / total * 2 - 1) * 100;
    }

    /**
     *  Returns the block type at height y of a column whose ground height is height (0 = air).
     */
    public int getType( int y, int height ) {
        if( y >= height ) {
            return 0;
        }
        // Shore columns (top at SEA_LEVEL + 1 or below) get sand where others get grass and dirt.
        boolean shore = height <= SEA_LEVEL + 1;
        if( y == height - 1 ) {
            return shore ? SAND : GRASS;
        }
        // With the top cell this makes four cells of grass and dirt, or of sand, over stone.
        if( y >= height - 4 ) {
            return shore ? SAND : DIRT;
        }
        return STONE;
    }

    /**
     *  True when the cell at height y of a column of the given ground height is water.
     */
    public boolean isWater( int y, int height ) {
        // Only air cells below SEA_LEVEL: a column of height 40 has water at y 40..47.
        return y >= height && y < SEA_LEVEL;
    }

    /**
     *  Smoothly interpolated lattice noise, 0..1.
     */
    private double noise( int octave, double x, double z ) {
        // Floor, not a cast, so negative coordinates take the lattice point below.
        long ix = (long)Math.floor(x);
        long iz = (long)Math.floor(z);
        double fx = smooth(x - ix);
        double fz = smooth(z - iz);
        double a = lerp(fx, lattice(octave, ix, iz), lattice(octave, ix + 1, iz));
        double b = lerp(fx, lattice(octave, ix, iz + 1), lattice(octave, ix + 1, iz + 1));
        return lerp(fz, a, b);
    }

    private static double smooth( double t ) {
        // Smoothstep: slope 0 at t = 0 and t = 1, so cells meet without creases.
        return t * t * (3 - 2 * t);
    }

    private static double lerp( double t, double a, double b ) {
        return a + (b - a) * t;
    }

    /**
     *  A 0..1 value hashed from the seed, the octave and the lattice point.
     */
    private double lattice( int octave, long x, long z ) {
        // Long multiplication wraps on overflow; the steps below spread every input bit over the
        // whole value.
        long h = seed * 0x9E3779B97F4A7C15L + octave * 0xC2B2AE3D27D4EB4FL
                 + x * 0x165667B19E3779F9L + z * 0x27D4EB2F165667C5L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        // The top 53 bits times 2^-53 give a value in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }
}
