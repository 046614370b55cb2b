/*
 * Starts the game client. main() sets up logging, reads the saved "Zenratia" display settings over
 * 1280x720 defaults, then fixes the title, joystick use and splash image, drops the audio renderer
 * when DisableAudio is set, and starts the application. The constructor attaches the whole set of
 * app states up front. The engine's startup then calls initialize(), which substitutes a
 * NullAudioRenderer if audio is missing, and simpleInitApp(), which removes default key mappings,
 * writes system info, initializes Lemur, input functions and the "paper" style tweaks for the
 * debug HUD. TestJoystickEventListener only logs joystick input.
 */
package zenratia.client;

import com.jme3.app.BasicProfilerState;
import com.jme3.app.DebugKeysAppState;
import com.jme3.app.SimpleApplication;
import com.jme3.app.StatsAppState;
import com.jme3.app.state.ScreenshotAppState;
import com.jme3.input.RawInputListener;
import com.jme3.input.event.JoyAxisEvent;
import com.jme3.input.event.JoyButtonEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;
import com.jme3.math.ColorRGBA;
import com.jme3.system.AppSettings;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.style.Attributes;
import com.simsilica.lemur.style.BaseStyles;
import com.simsilica.lemur.style.Styles;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.DebugHudState;
import com.simsilica.state.MemoryDebugState;
import com.simsilica.state.MessageState;
import com.simsilica.thread.JobState;
import com.simsilica.util.LogAdapter;

import java.io.File;

import zenratia.SystemInfo;
import zenratia.client.net.NetworkState;
import zenratia.client.sound.NullAudioRenderer;
import zenratia.client.sound.SoundState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Main entry point for Zenratia.
 */
public class Main extends SimpleApplication {

    static Logger log = LoggerFactory.getLogger(Main.class);

    public static void main( String... args ) throws Exception {


        // Set up logging stuff
        LogAdapter.initialize();

        // Read before start so the DisableAudio startup setting can shape the AppSettings.
        ZenratiaConfig config = ZenratiaConfig.getInstance();

        Main main = new Main();    
        // The defaults of 1280x720 with vsync apply only where the saved "Zenratia" settings hold
        // no value. load() overwrites them with stored values.
        AppSettings settings = new AppSettings(true);
        settings.setWidth(1280);
        settings.setHeight(720);
        settings.setVSync(true);           
        settings.setGammaCorrection(false);
        // load() overwrites the defaults above with any values stored under this key, so those
        // defaults matter only on a first run.
        settings.load("Zenratia");

        // Set after load(), so a stored title can never replace it.
        settings.setTitle("Zenratia");

        // Enable joysticks
        settings.setUseJoysticks(true);

        // Override the splash screen
        settings.setSettingsDialogImage("/Interface/zenratia-test-title.png");

        // Check to see if we want to disable audio.
        Boolean disableAudio = config.getStartupSetting("DisableAudio", Boolean.FALSE);
        if( disableAudio ) {
            // With no audio renderer named, the engine creates none and leaves audioRenderer null,
            // which initialize() later fills with a NullAudioRenderer.
            settings.setAudioRenderer(null);
        }
        log.info("audio renderer:" + settings.getAudioRenderer());      

        main.setSettings(settings);
        // From here the engine drives the lifecycle, calling initialize() and then
        // simpleInitApp().
        main.start();
    }

    public Main() {
        // GameSettingsState disables itself in its constructor, so the main menu is the visible
        // entry screen. The three JobState pools run 4, 4 and 2 minimum-priority threads.
        // ScreenshotAppState starts numbering at the current time in milliseconds, so shots from
        // separate runs get distinct indexes.
        super(// Generally useful debug state
              new StatsAppState(), new DebugKeysAppState(),
              new BasicProfilerState(false),
              // Misc app initialization
              new ConfigurationState(),
              new GuiState(), new PerspectiveGuiState(), new PostProcessingState(), 
              new OptionPanelState(), new DebugHudState(), new MemoryDebugState(),
              new CommandConsoleState(),
              new MessageState(),
              new NetworkState(),

              // Game play initialization
              new MainMenuState(),
              new GameSettingsState(),
              new SoundState(),

              // Thread engine for "long" tasks
              new JobState("regularWorkers", 4, Thread.MIN_PRIORITY),
              new JobState("priorityWorkers", 4, Thread.MIN_PRIORITY),
              new JobState("backgroundWorkers", 2, Thread.MIN_PRIORITY),
              new ProgressState(),
              new com.simsilica.mworld.view.ProgressState(),

              // Screenshot capturing
              new ScreenshotAppState("", System.currentTimeMillis()) 
              );
    }

    @Override
    public void initialize() {
        // super.initialize() also calls simpleInitApp(). The null renderer is swapped in
        // afterwards but before the first update, which is where attached states such as
        // SoundState get initialized.
        super.initialize();

        if (audioRenderer == null) {
            initNullAudio();
        } 
    }

    protected void initNullAudio() {
        log.info("Need to initialize a null audio renderer...");
        audioRenderer = new NullAudioRenderer();
    }

    public void simpleInitApp() {
        // Removes the default Escape-to-quit binding, leaving the menu's Exit Game button as the
        // way out.
        if( inputManager.hasMapping("SIMPLEAPP_Exit") ) {
            inputManager.deleteMapping("SIMPLEAPP_Exit");
        }

        // Debug
        SystemInfo.initialize(getContext()).write(new File("system-info.txt")); 

        // Keeps the game updating while the window is unfocused.
        setPauseOnLostFocus(false);
        
        // fps display off by default 
        setDisplayFps(false); 
 
        // stats display off by default
        setDisplayStatView(false);

        // Remove the default stats toggle mapping.
        if( stateManager.getState(StatsAppState.class) != null ) {
            // This default stats-toggle mapping exists only alongside a StatsAppState. Stats
            // toggling is instead routed through the Lemur function F_JME_STATS below.
            inputManager.deleteMapping("SIMPLEAPP_HideStats");
        }

        // Initialize lemur
        GuiGlobals.initialize(this);
        
        GuiGlobals globals = GuiGlobals.getInstance();
        MainGameFunctions.initializeDefaultMappings(globals.getInputMapper());

        // Set up JME stats toggling
        globals.getInputMapper().addDelegate(MainGameFunctions.F_JME_STATS, 
                                             stateManager.getState(StatsAppState.class), "toggleStats");

        // Load the 'zenratia-ui.groovy' styles
        BaseStyles.loadStyleResources("/Interface/zenratia-ui.groovy");
        // Elements created without an explicit style use "paper", and the selector edits below
        // change that same style.
        globals.getStyles().setDefaultStyle("paper");

        // No background for the debug HUD container.
        Styles styles = globals.getStyles();
        Attributes attrs = styles.getSelector(DebugHudState.CONTAINER_ID, "paper");
        // A null background leaves the debug HUD container transparent.
        attrs.set("background", null);

        attrs = styles.getSelector(DebugHudState.NAME_ID, "paper");

        // We'll make the same settings for name and value
        
        attrs.set("color", ColorRGBA.White);
        // Names and values share white 12-point text on half-transparent black with zero insets.
        // Only the names are right-aligned.
        attrs.set("fontSize", 12);
        attrs.set("background", new QuadBackgroundComponent(new ColorRGBA(0,0,0,0.5f)));
        attrs.set("textHAlignment", HAlignment.Right);
        attrs.set("insets", new Insets3f(0, 0, 0, 0));

        attrs = styles.getSelector(DebugHudState.VALUE_ID, "paper");
        attrs.set("color", ColorRGBA.White);
        attrs.set("fontSize", 12);
        attrs.set("background", new QuadBackgroundComponent(new ColorRGBA(0,0,0,0.5f)));
        attrs.set("insets", new Insets3f(0, 0, 0, 0));
    } 

    /**
     * Logs joystick axis and button events and ignores all other input. It logs nothing unless it
     * is added to the InputManager as a raw input listener.
     */
    public class TestJoystickEventListener implements RawInputListener {

        @Override
        public void beginInput() {
        }

        @Override
        public void endInput() {
        }    

        @Override
        public void onJoyAxisEvent(JoyAxisEvent evt) {
            // Axis events arrive continuously while a stick moves, so this can produce a lot of
            // log output.
            log.info("onJoyAxisEvent(" + evt + ")");
        }    

        @Override
        public void onJoyButtonEvent(JoyButtonEvent evt) {
            log.info("onJoyButtonEvent(button:" + evt.getButton() 
                                 + ", buttonIndex:" + evt.getButtonIndex()
                                 + ", joyIndex:" + evt.getJoyIndex()
                                 + ", isPressed:" + evt.isPressed() 
                                 + ")");
        }
        
        @Override
        public void onKeyEvent(KeyInputEvent evt) {
        }

        @Override
        public void onMouseButtonEvent(MouseButtonEvent evt) {
        }

        @Override
        public void onMouseMotionEvent(MouseMotionEvent evt) {
        }

        @Override
        public void onTouchEvent(TouchEvent evt) {
        } 
    }
}
