package zenratia.world;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The worlds kept under a root directory (worlds/ by default), one directory each.
 */
public class WorldLibrary {
    static Logger log = LoggerFactory.getLogger(WorldLibrary.class);

    private final File root;

    public WorldLibrary() {
        this(new File("worlds"));
    }

    public WorldLibrary( File root ) {
        this.root = root;
    }

    /**
     *  Returns the worlds whose directories hold a readable info file, sorted by name.
     */
    public List<WorldInfo> getWorlds() {
        List<WorldInfo> result = new ArrayList<>();
        // Only entries holding an info file are kept; listFiles gives null when root is missing or
        // not a directory.
        File[] dirs = root.listFiles(f -> new File(f, WorldInfo.INFO_FILE).isFile());
        if( dirs != null ) {
            for( File dir : dirs ) {
                try {
                    result.add(WorldInfo.read(dir));
                } catch( IOException e ) {
                    log.warn("Skipping unreadable world:" + dir, e);
                }
            }
        }
        // Case-insensitive, so "alpha" and "Beta" sort together.
        result.sort(Comparator.comparing(WorldInfo::getName, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     *  Returns the info of a new world in a directory of the library not yet used: the name
     *  with characters other than letters, digits, space, '_' and '-' made '_', plus "-2",
     *  "-3"... if taken.  Nothing is written until WorldManager.createWorld().
     */
    public WorldInfo createWorldInfo( String name, long seed ) {
        // "My/World!" becomes the directory "My_World_"; the world keeps its name as typed.
        String base = name.trim().replaceAll("[^A-Za-z0-9 _-]", "_");
        if( base.isEmpty() ) {
            base = "world";
        }
        File dir = new File(root, base);
        // Only checks existence, so two calls before createWorld can return the same directory.
        for( int i = 2; dir.exists(); i++ ) {
            dir = new File(root, base + "-" + i);
        }
        return new WorldInfo(name, seed, dir);
    }
}
