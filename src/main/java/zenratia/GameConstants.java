package zenratia;

import com.simsilica.mathd.Grid;
import com.simsilica.mworld.WorldGrids;

/**
 *  Constants that the client, the server and the world agree on.
 */
public class GameConstants {
    public static final String GAME_NAME = "Zenratia";
    public static final int PROTOCOL_VERSION = 1;
    public static final int DEFAULT_PORT = 4271;

    /** The 32x32x32 leaves of the block world. */
    public static final Grid LEAF_GRID = WorldGrids.LEAF_GRID;

    /** Spawn bins: 64x64 columns, y flattened (every cell id has y = 0). */
    public static final Grid PHYSICS_GRID = new Grid(64, 0, 64);

    /** Coarser bins for large objects: 256x256 columns, y flattened. */
    public static final Grid LARGE_OBJECT_GRID = new Grid(256, 0, 256);
}
