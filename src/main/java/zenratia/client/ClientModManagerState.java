/*
 * Loads a fixed set of bundled mod definitions, plus every ".mod.json" file in a client-mods
 * folder, into one ModManager. It then binds game session, world, entity data, time settings, game
 * systems, environment and world-time objects as globals, and initializes the manager. Those
 * states must already be attached, since each is fetched with the required flag set. Each frame,
 * update adds up elapsed time, and once it passes the interval checkMods reloads any file-based
 * pack that reports a change. Only packs loaded from the folder are polled; resource-loaded ones
 * are not. Cleanup terminates the manager.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.util.SafeArrayList;
import com.simsilica.mod.FileModPack;
import com.simsilica.mod.ModManager;
import com.simsilica.state.GameSystemsState;

import java.io.File;

import zenratia.client.view.EnvironmentState;
import zenratia.client.view.WorldTimeState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientModManagerState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ClientModManagerState.class);

    /**
     * Relative path, so it resolves against the process working directory.
     */
    private File modRoot = new File("client-mods");
 
    private ModManager modManager;
    /**
     * Only the folder-loaded packs are kept here, because they are the only ones polled for
     * changes; getArray gives checkMods a plain array to loop over.
     */
    private SafeArrayList<FileModPack> fileMods = new SafeArrayList<FileModPack>(FileModPack.class);
    private float refreshInterval = 1; // once per second we check files
    private float nextUpdate;

    public ClientModManagerState() {
        this.modManager = new ModManager();
    }

    public ModManager getModManager() {
        return modManager;
    }
    
    /**
     * Called only after modRoot is known to exist. The suffix test ignores case, so
     * "Trees.MOD.JSON" is loaded while "trees.json" is skipped.
     */
    protected void loadModFiles() {
        for( File f : modRoot.listFiles() ) {
            if( !f.getName().toLowerCase().endsWith(".mod.json") ) {
                continue;
            }
            this.fileMods.add(modManager.loadModPack(f));
        }
    }

    @Override
    protected void initialize( Application app ) {
        // Typical includes and APIs
        modManager.loadFromResource("/zenratia/base-includes.json");
        modManager.loadFromResource("/zenratia/base-apis.json");
        modManager.loadFromResource("/zenratia/base-time-api.json");
        
        // But we also use a special standard one that has just our client-defaulty stuff        
        modManager.loadFromResource("/client-mods/standard-environment.json");

        // We might not have a mods directory, in which case it doesn't mean we can't do anything
        if( modRoot.exists() ) {
            loadModFiles();
        } 
        
        // Setup our global bindings for the mods.
        GameSessionState gss = getState(GameSessionState.class, true);
        // All bindings are set before modManager.initialize so mods can read them while they start
        // up.
        modManager.setGlobalBinding("gameSession", gss.getGameSession());
        modManager.setGlobalBinding("world", gss.getWorld());
        modManager.setGlobalBinding("entityData", gss.getEntityData());
        modManager.setGlobalBinding("timeSettings", gss.getTimeSettings());
        modManager.setGlobalBinding("gameSystems", getState(GameSystemsState.class, true).getGameSystemManager());
        modManager.setGlobalBinding("env", getState(EnvironmentState.class, true));
        modManager.setGlobalBinding("worldTime", getState(WorldTimeState.class, true));
        
        modManager.initialize();               
    }
    
    @Override
    protected void cleanup( Application app ) {
        modManager.terminate();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public void update( float tpf ) {
        // The timer resets to zero rather than subtracting the interval, so leftover time is
        // dropped. At a tpf of 0.016 the check runs about every 63 frames, once the sum exceeds 1.
        nextUpdate += tpf;
        if( nextUpdate > refreshInterval ) {
            nextUpdate = 0;
            checkMods();
        }
    }

    protected void checkMods() {
        for( FileModPack mod : fileMods.getArray() ) {
            if( mod.hasChanged() ) {
                log.info("Reloading:" + mod);
                mod.reload();
            }
        }
    }
}
