package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.sim.GameSystemManager;
import com.simsilica.state.GameSystemsState;

import zenratia.client.GameSessionState;
import zenratia.sim.time.WorldTimeSettingsSystem;
import zenratia.world.WorldTime;

/**
 *  Keeps the session's WorldTime current each frame from the session's time source and
 *  the time settings.  Both are only registered with the client's systems manager, so
 *  nothing else steps them.
 */
public class WorldTimeState extends BaseAppState {

    private WorldTime worldTime;
    private WorldTimeSettingsSystem settings;
    private TimeSource timeSource;

    public WorldTime getWorldTime() {
        return worldTime;
    }

    @Override
    protected void initialize( Application app ) {
        GameSystemManager systems = getState(GameSystemsState.class, true).getGameSystemManager();
        // The true flag makes a missing system fail here, not later in update.
        this.worldTime = systems.get(WorldTime.class, true);
        this.settings = systems.get(WorldTimeSettingsSystem.class, true);
        this.timeSource = getState(GameSessionState.class, true).getTimeSource();
        // Stepping once here makes the world time current for states that read it in their own
        // initialize.
        update(0);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    /**
     * Disabling only stops update, so the world time holds its last value until enabled again.
     */
    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public void update( float tpf ) {
        // The world time follows the session's time source, not the frame's tpf.
        settings.updateWorldTime(worldTime, timeSource.getTime());
    }
}
