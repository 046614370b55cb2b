/*
 * Builds the game's settings window as a modal, tabbed popup with Controls, Sound, Rendering and
 * Debug tabs, and the state starts disabled. initialize() creates every widget once and seeds the
 * sound and post-processing values from ZenratiaConfig startup settings. onEnable() positions the
 * window and shows it, onDisable() detaches it, and update() repositions it whenever the selected
 * tab changes. Other states follow the settings by polling the versioned references this class
 * hands out. The sound references only work after initialize(), because the checkbox and sliders
 * are created there.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultRangedValueModel;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Slider;
import com.simsilica.lemur.TabbedPanel;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.props.PropertyPanel;
import com.simsilica.lemur.style.ElementId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameSettingsState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(GameSettingsState.class);

    private Container window;
    private TabbedPanel tabs;
    private PropertyPanel rendering;
    private Container debugPanel;
    /**
     * Picks the placement rule in resetPosition(): true centers the window through GuiState, false
     * pins it near the top-left corner.
     */
    private boolean centered = true;

    /**
     * Tracks the tab selection model, so update() can tell when the user switches tabs.
     */
    private VersionedReference<TabbedPanel.Tab> currentTabRef;

    // Controls
    private VersionedHolder<Boolean> invertY = new VersionedHolder<>(Boolean.FALSE);

    // Sound
    private Checkbox mute;
    /**
     * The three volume sliders share a 0 to 100 range, set in initialize().
     */
    private Slider music;
    private Slider effects;
    private Slider ambient;
    
    public GameSettingsState() {
        // Disabled at construction so the window stays hidden until something enables it, such as
        // MainMenuState.settings().
        setEnabled(false);
    }

    /**
     *  Set this to true to force the settings to be
     *  aligned from the center of the screen.
     */
    public void setCentered( boolean centered ) {
        // Skip the reposition when nothing changed. resetPosition() also touches the window, which
        // only exists after initialize(); before that, onEnable() places it.
        if( this.centered == centered ) {
            return;
        }
        this.centered = centered;
        if( isInitialized() ) {
            resetPosition();
        }
    }

    public boolean isCentered() {
        return centered;
    }

    public Container getDebugPanel() {
        return debugPanel;
    }

    public void setInvertY( boolean inverted ) {
        invertY.setObject(inverted);
    }

    public boolean getInvertY() {
        return invertY.getObject();
    }

    /**
     * Each call returns a new reference. A caller must poll its update() to see changes made
     * either by setInvertY() or by the Controls checkbox.
     */
    public VersionedReference<Boolean> createInvertYRef() {
        return invertY.createReference();
    }

    /**
     * The mute checkbox and the sliders are null until initialize() runs, so calling this or the
     * volume getters earlier throws a NullPointerException.
     */
    public VersionedReference<Boolean> createMuteReference() {
        return mute.getModel().createReference();
    }

    public VersionedReference<Double> createMusicVolumeReference() {
        return music.getModel().createReference();
    }

    public VersionedReference<Double> createEffectsVolumeReference() {
        return effects.getModel().createReference();
    }

    public VersionedReference<Double> createAmbientVolumeReference() {
        return ambient.getModel().createReference();
    }

    /**
     * Invoked by the window's action button through CallMethodAction, so the method must keep the
     * name "back". When a GameSessionState is attached, it only sends that state the return
     * trigger and does not disable this state itself.
     */
    protected void back() {
    
        if( getState(GameSessionState.class) != null ) {
            getState(GameSessionState.class).trigger(GameSessionState.T_RETURN_TO_GAME);
        } else {
            setEnabled(false);
        }
    }
        
    protected void initialize(Application app) {
        ZenratiaConfig config = ZenratiaConfig.getInstance();
        window = new Container(new ElementId("window"));
 
        tabs = window.addChild(new TabbedPanel());
        // Created right after the panel so that tab switches made from now on bump the reference's
        // version.
        currentTabRef = tabs.getSelectionModel().createReference();

        window.addChild(new ActionButton(new CallMethodAction(this, "back")));
                
        PropertyPanel props = tabs.addTab("Controls", new PropertyPanel(null));
        // The property is bound to this object by the name "invertY", through the
        // getInvertY/setInvertY pair, so those accessors must keep their names and types.
        props.addBooleanProperty("Invert Y", this, "invertY");

        Container sound = tabs.addTab("Sound", new Container());
        mute = sound.addChild(new Checkbox("Mute"));
        // With no stored setting, the game starts unmuted. The music slider defaults to 50 and the
        // effects and ambient sliders to 75.
        Boolean allMuted = config.getStartupSetting("SoundState.muted", Boolean.FALSE);
        mute.setChecked(allMuted);
        sound.addChild(new Label("Volume:"));

        // With rows along Y and columns along X, each addChild(slider, 1) places the slider in
        // column 1 beside the label just added. FillMode.Last lets that slider column take the
        // extra width.
        Container volumes = sound.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, 
                                                                              FillMode.Last, FillMode.Last)));
        volumes.addChild(new Label("Music:"));
        double musicVolume = config.getStartupSetting("SoundState.musicVolume", 50d);
        music = volumes.addChild(new Slider(new DefaultRangedValueModel(0, 100, musicVolume)), 1);
 
        volumes.addChild(new Label("Effects:"));
        double effectsVolume = config.getStartupSetting("SoundState.effectsVolume", 75d);
        effects = volumes.addChild(new Slider(new DefaultRangedValueModel(0, 100, effectsVolume)), 1);
 
        volumes.addChild(new Label("Ambient:"));
        double ambientVolume = config.getStartupSetting("SoundState.ambientVolume", 75d);
        ambient = volumes.addChild(new Slider(new DefaultRangedValueModel(0, 100, ambientVolume)), 1);
        
        rendering = tabs.addTab("Rendering", new PropertyPanel(null));
                
        // The true flag makes this fail if no PostProcessingState is attached. Its enabled flag is
        // restored from the startup setting, which defaults to true.
        PostProcessingState post = getState(PostProcessingState.class, true);
        post.setEnabled(config.getStartupSetting("PostProcessingState.enabled", true));
         
        rendering.getContainer().addChild(new Label("Post Processing:"));

        rendering.addBooleanProperty("Enabled", post, "enabled");
        // These rows edit the bloom filter's fields directly with the given minimum, maximum and
        // step, so moving a slider changes the live effect.
        rendering.addFloatProperty("Bloom Intensity", post.getBloomFilter(), "bloomIntensity", 0, 5f, 0.1f);
        rendering.addFloatProperty("Blur Scale", post.getBloomFilter(), "blurScale", 0, 5f, 0.1f);        
        rendering.addFloatProperty("Down Sampling", post.getBloomFilter(), "downSamplingFactor", 0.1f, 20f, 0.1f);
        rendering.addFloatProperty("Exposure Cut-off", post.getBloomFilter(), "exposureCutOff", 0, 1f, 0.1f);
        rendering.addFloatProperty("Exposure Power", post.getBloomFilter(), "exposurePower", 0, 10f, 0.1f);

        // Left empty here; it is exposed through getDebugPanel() for other code to fill.
        debugPanel = tabs.addTab("Debug", new Container());
    }
    
    protected void cleanup(Application app) {
    }

    protected void onEnable() {
        // Deferred with enqueue, so the repositioning and the popup run on a later application
        // update rather than inside this enable step.
        getApplication().enqueue(()->{        
            resetPosition();
            // A black blocker at 0.01 alpha keeps the scene behind it visible while the modal
            // popup holds input.
            GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0,0,0,0.01f));
        });
    }

    public void update( float tpf ) {
        // Returns true only when the selection has changed since the last check. A new tab can
        // resize the window, so it is placed again.
        if( currentTabRef.update() ) {
            resetPosition();
        }
    }

    protected void onDisable() {
        window.removeFromParent();
    }

    protected void resetPosition() {
        log.info("resetPosition() centered:" + centered);
        // In the non-centered case, a GUI 720 high puts the window's top-left corner at (20, 700),
        // keeping its current z.
        if( centered ) {
            getState(GuiState.class).center(window);
        } else {
            float height = getState(GuiState.class).getGuiSize().y;
            window.setLocalTranslation(20, height - 20, window.getLocalTranslation().z);
        }
    }
}
