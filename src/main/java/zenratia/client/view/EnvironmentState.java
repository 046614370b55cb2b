package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AppStateManager;
import com.jme3.app.state.BaseAppState;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.mworld.view.FogSettings;
import com.simsilica.state.BlackboardState;

import zenratia.sim.time.WorldTimeSettingsSystem;
import zenratia.world.WorldTime;

/**
 *  Lights the scene and colours the sky from the world time: a sun (directional light) that
 *  crosses the sky once a world day, an ambient light, the viewport background and the fog
 *  colour.  The local override (1 in open sunlight .. 0 fully dark, set by the avatar's
 *  surroundings) dims the lights; the current value eases toward the target.
 */
public class EnvironmentState extends BaseAppState {

    private static final ColorRGBA DAY_SKY = new ColorRGBA(0.5f, 0.7f, 1.0f, 1);
    private static final ColorRGBA NIGHT_SKY = new ColorRGBA(0.02f, 0.02f, 0.06f, 1);
    private static final float FOG_DISTANCE = 160;

    private final WorldTimeSettingsSystem timeSettings;
    /**
     * This one instance is published on the blackboard, and update changes its colour in place.
     * Replacing it would cut off everyone holding it.
     */
    private final FogSettings fogSettings = new FogSettings(FOG_DISTANCE, DAY_SKY);
    private WorldTime worldTime;
    private Node rootNode;
    private final DirectionalLight sun = new DirectionalLight();
    private final AmbientLight ambient = new AmbientLight();
    private final ColorRGBA sky = new ColorRGBA();

    private double localOverride = 1;
    private double localOverrideTarget = 1;

    public EnvironmentState( WorldTimeSettingsSystem timeSettings ) {
        this.timeSettings = timeSettings;
    }

    public void setLocalOverrideTarget( double target ) {
        this.localOverrideTarget = target;
    }

    /**
     *  Published on attach, before the world view's jobs can build any leaf with fog.
     */
    @Override
    public void stateAttached( AppStateManager stateManager ) {
        super.stateAttached(stateManager);
        // The true flag makes a missing BlackboardState fail here instead of leaving the fog
        // unpublished.
        stateManager.getState(BlackboardState.class, true).set(FogSettings.class, fogSettings);
    }

    @Override
    protected void initialize( Application app ) {
        this.rootNode = ((SimpleApplication)app).getRootNode();
        // getWorldTime() is null until WorldTimeState has run its initialize, so that state must
        // initialize before this one.
        this.worldTime = getState(WorldTimeState.class, true).getWorldTime();
        sun.setName("sun");
        ambient.setName("ambient");
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        rootNode.addLight(sun);
        rootNode.addLight(ambient);
        // Sets the light and sky colours at once rather than leaving the defaults for the first
        // frame. A zero tpf leaves the override where it is.
        update(0);
    }

    @Override
    protected void onDisable() {
        rootNode.removeLight(sun);
        rootNode.removeLight(ambient);
        // The fog colour keeps its last value while disabled; only the background goes black.
        getApplication().getViewPort().setBackgroundColor(ColorRGBA.Black);
    }

    @Override
    public void update( float tpf ) {
        // Ease toward the target, about 63% of the way each half second
        localOverride += (localOverrideTarget - localOverride) * Math.min(1, tpf * 2);

        double timeOfDay = worldTime.getTimeOfDay();
        float daylight = (float)timeSettings.getDaylight(timeOfDay);
        // A dark surroundings override dims the lights even at noon, since lit is the product of
        // both.
        float lit = daylight * (float)localOverride;

        // The sun rises in +x at 0.25, is overhead at noon and sets in -x at 0.75
        float angle = (float)((timeOfDay - 0.25) * FastMath.TWO_PI);
        // At time 0.5 the angle is pi/2, so toSun is (0, 1, 0.3) normalized, about (0, 0.96,
        // 0.29). The 0.3 z keeps the sun off the x/y plane.
        Vector3f toSun = new Vector3f(FastMath.cos(angle), FastMath.sin(angle), 0.3f).normalizeLocal();
        // A directional light's direction is the way the light travels, so the vector toward the
        // sun is negated.
        sun.setDirection(toSun.negateLocal());
        // Sun and ambient add up to at most 1, so a lit top face keeps its own colour
        sun.setColor(new ColorRGBA(1, 0.95f, 0.85f, 1).multLocal(0.55f * lit));
        // At lit 1 the sun gives 0.55 and the ambient 0.45, which adds to 1. At lit 0 the ambient
        // stays at 0.15.
        ambient.setColor(ColorRGBA.White.mult(0.15f + 0.3f * lit));

        // The sky colour moves in steps of 1/64 daylight so the fog, which the world view
        // reapplies to every leaf on change, does not change every frame.
        float step = Math.round(daylight * 64) / 64f;
        // Daylight 0.503 rounds to 32/64 = 0.5, which puts the sky halfway between night and day.
        sky.interpolateLocal(NIGHT_SKY, DAY_SKY, step);
        getApplication().getViewPort().setBackgroundColor(sky);
        fogSettings.setFogColor(sky);
    }
}
