package zenratia;

import com.simsilica.mathd.Grid;
import com.simsilica.mworld.WorldGrids;

/**
 *  Constants that the client, the server and the world agree on.
 */
public class GameConstants {
    /**
     * Sent with PROTOCOL_VERSION when connecting, so the client and server must agree on both.
     */
    public static final String GAME_NAME = "Zenratia";
    public static final int PROTOCOL_VERSION = 1;
    /**
     * Shown as the default port on the Join Multiplayer screen.
     */
    public static final int DEFAULT_PORT = 4271;

    /** The 32x32x32 leaves of the block world. */
    public static final Grid LEAF_GRID = WorldGrids.LEAF_GRID;

    /**
     *  Spawn bins: the leaves' 32x32 columns, y flattened (every cell id has y = 0). The model
     *  and claim views place objects relative to a bin's corner, as the camera is placed relative
     *  to its leaf's corner, so the two must match.
     */
    public static final Grid PHYSICS_GRID = new Grid(32, 0, 32);

    /** Coarser bins for large objects: 256x256 columns, y flattened. */
    public static final Grid LARGE_OBJECT_GRID = new Grid(256, 0, 256);
}
