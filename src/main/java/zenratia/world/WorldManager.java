package zenratia.world;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.mod.ModManager;
import com.simsilica.mworld.World;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import zenratia.world.es.WorldSeed;

/**
 *  An open world: its info, its generated World, its entity data (holding the world entity
 *  with Name and WorldSeed) and its mod manager.
 */
public class WorldManager {
    private final WorldInfo info;
    private final GeneratedWorld world;
    private final EntityData ed;
    private final EntityId worldEntity;
    private final ModManager modManager = new ModManager();

    /**
     * Touches no files; createWorld writes the info first, loadWorld reads it.
     */
    protected WorldManager( WorldInfo info ) {
        this.info = info;
        // The terrain depends only on the seed, so the same seed always gives the same world.
        this.world = new GeneratedWorld(new TerrainGenerator(info.getSeed()));
        // Entity data is new and in memory on every open, with only the world entity in it.
        this.ed = new DefaultEntityData();
        this.worldEntity = ed.createEntity();
        ed.setComponents(worldEntity, new Name(info.getName()), new WorldSeed(info.getSeed()));
    }

    /**
     *  Writes the world's directory and info file and opens the world.
     */
    public static WorldManager createWorld( WorldInfo info ) {
        try {
            // Written before the world is built, so a failed write opens nothing.
            info.write();
        } catch( IOException e ) {
            // Unchecked, so the factory methods declare no IOException.
            throw new UncheckedIOException("Error creating world in:" + info.getDirectory(), e);
        }
        return new WorldManager(info);
    }

    /**
     *  Opens the world whose directory is dir.
     */
    public static WorldManager loadWorld( File dir ) {
        try {
            return new WorldManager(WorldInfo.read(dir));
        } catch( IOException e ) {
            throw new UncheckedIOException("Error loading world from:" + dir, e);
        }
    }

    public WorldInfo getInfo() {
        return info;
    }

    public World getWorld() {
        return world;
    }

    public EntityData getEntityData() {
        return ed;
    }

    public EntityId getWorldEntity() {
        return worldEntity;
    }

    public ModManager getModManager() {
        return modManager;
    }

    /**
     *  Stops the world's mods and releases its entity data.
     */
    public void close() {
        // Mods stop before the entity data closes, so none still runs against closed data.
        modManager.terminate();
        ed.close();
    }

    @Override
    public String toString() {
        return "WorldManager[" + info + "]";
    }
}
