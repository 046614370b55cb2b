/*
 * Shows the avatar's position and the world time as two values at the top of the debug HUD while
 * enabled. Both sources are looked up once in initialize; onEnable creates the HUD values, update
 * refreshes them each frame, and onDisable removes them by the same names.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.mathd.Vec3d;
import com.simsilica.state.DebugHudState;

import zenratia.world.WorldTime;

/**
 *  Shows the avatar position and the world time on the debug HUD while enabled.
 */
public class HudStatsState extends BaseAppState {

    private static final String POSITION = "Position";
    private static final String TIME = "Time";

    private AvatarState avatar;
    private WorldTime worldTime;
    private VersionedHolder<String> position;
    private VersionedHolder<String> time;

    @Override
    protected void initialize( Application app ) {
        this.avatar = getState(AvatarState.class, true);
        this.worldTime = getState(WorldTimeState.class, true).getWorldTime();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        DebugHudState hud = getState(DebugHudState.class, true);
        position = hud.createDebugValue(POSITION, DebugHudState.Location.Top);
        time = hud.createDebugValue(TIME, DebugHudState.Location.Top);
    }

    @Override
    protected void onDisable() {
        DebugHudState hud = getState(DebugHudState.class, true);
        hud.removeDebugValue(POSITION);
        hud.removeDebugValue(TIME);
    }

    @Override
    public void update( float tpf ) {
        // Each coordinate prints to one decimal, so 12.345 shows as 12.3.
        Vec3d pos = avatar.getPosition();
        set(position, String.format("%.1f, %.1f, %.1f", pos.x, pos.y, pos.z));
        set(time, worldTime.toString());
    }

    /**
     * Sets the holder only when the text differs, so an unchanged value keeps the holder's version
     * and anything watching it sees no change.
     */
    private static void set( VersionedHolder<String> holder, String value ) {
        if( !value.equals(holder.getObject()) ) {
            holder.setObject(value);
        }
    }
}
