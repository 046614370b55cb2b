/*
 * Runs the main menu as a CompositeAppState that owns four child states: world list, world
 * creation, host setup and host connection. initialize() registers the menu sounds and builds a
 * title window with action buttons, plus a help panel. The buttons call methods of this class by
 * name. Single player and hosting open the world list with a callback that starts play or hosting
 * for the chosen world. Joining enables the connection state, and settings enables
 * GameSettingsState. update() returns keyboard focus to the menu once the world list it opened is
 * disabled. onEnable() attaches and positions both panels, shows a warning on the first enable
 * only, and starts the menu music and looping ambient sound if they are not already playing.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Command;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.IconComponent;
import com.simsilica.lemur.event.PopupState;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.state.CompositeAppState;

import zenratia.client.net.ConnectToHostState;
import zenratia.client.net.HostSetupState;
import zenratia.client.net.NetworkState;
import zenratia.client.sound.SoundState;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainMenuState extends CompositeAppState {

    static Logger log = LoggerFactory.getLogger(MainMenuState.class);

    /**
     * Keys registered with SoundState in initialize(), mapping each name to its audio file.
     */
    public static final String SOUND_MENU_MUSIC = "Main Menu Music";
    public static final String SOUND_MENU_AMBIENT = "Main Menu Ambient";
    public static final String SOUND_PAPER_CLICK = "Paper Click";
    public static final String SOUND_CLICK = "Short Click";

    private ConfigurationState config;

    private Container mainWindow;
    private Container help;
 
    /**
     * Set only by singlePlayer() and hostMultiplayer(), and cleared by update() once that child is
     * disabled.
     */
    private BaseAppState activeChild = null;
    /**
     * Read from ConfigurationState in initialize(). When it is null, there is no Continue button.
     */
    private GameInfo lastGame = null;

    // The warning popup is only shown the first time the menu is enabled.
    private boolean firstTime = true;
    
    public MainMenuState() {
        super();
        addChild(new WorldListState(), false);
        addChild(new CreateWorldState(), false);
        addChild(new HostSetupState(), false);
        addChild(new ConnectToHostState(), false);
    }

    /**
     *  Use by GUI elements to pop up message dialogs.
     */
    public void messagePopup( String title, String message ) {
        // Logs the popup GUI size before the option panel shows the message.
        log.info("Popup GUI size:" + getState(PopupState.class).getGuiSize());
        getState(OptionPanelState.class).show(title, message);
   
    }

    protected void singlePlayer() {
        log.info("singlePlayer()");
 
        // Start up the list...
        WorldListState state = getChild(WorldListState.class);
        // Remembered so that update() can give focus back to the menu when the list closes.
        activeChild = state; 
        // The callback runs with the world the user picks in the list titled "Single Player".
        state.selectWorld("Single Player", new Command<WorldManager>() {
            public void execute( WorldManager world ) {
                startSinglePlayer(world);
            }
        }); 
    }

    protected void joinMultiplayer() {
        log.info("joinMultiplayer()");
       
        // The connection state is enabled first, then the menu hides itself.
        getChild(ConnectToHostState.class).setEnabled(true);
        setEnabled(false);
    }
    
    protected void hostMultiplayer() {
        log.info("hostMultiplayer()");
 
        // Start up the list...
        WorldListState state = getChild(WorldListState.class);
        activeChild = state;
        state.selectWorld("Select Host World", new Command<WorldManager>() {
            public void execute( WorldManager world ) {
                setupHosting(world);
            }
        }); 
    }

    protected void startSinglePlayer( WorldManager world ) {
        log.info("startSinglePlayer(" + world + ")");

        // On a RuntimeException, the menu stays enabled, an error dialog is shown, and the world
        // is closed on a new thread rather than on the caller's thread.
        try {
            // Start session state in a single-player mode
            getState(NetworkState.class).startSinglePlayer(world, null);            
            
            // And get out of the way
            setEnabled(false);

        } catch( RuntimeException e ) {
            log.error("Error starting single player game", e);
            getState(GuiState.class).showError("Error Starting Single Player", e.getMessage());
            new Thread(()-> world.close()).start();
        }                           
    }
    
    protected void continueSinglePlayer() {
        log.info("continueSinglePlayer():" + lastGame);
        // Guards direct calls, since the Continue button is only built when lastGame was present.
        if( lastGame == null ) {
            return;
        }
        // Loads the world from the saved directory through the attached WorldListState, then
        // starts it like a freshly chosen world.
        WorldManager world = getState(WorldListState.class).loadWorld(lastGame.worldDir);
        startSinglePlayer(world);
    }
    
    protected void setupHosting( WorldManager world ) {
        log.info("setupHosting(" + world + ")");

        // Follows the same failure handling as startSinglePlayer(): show the error, stay visible
        // and close the world on its own thread.
        try {
            // Start the host setup in the chosen world
            getState(HostSetupState.class).setupHosting(world);            
            
            // And get out of the way
            setEnabled(false);

        } catch( RuntimeException e ) {
            log.error("Error initializing hosting", e);
            getState(GuiState.class).showError("Error Initializing Hosting", e.getMessage());
            new Thread(()-> world.close()).start();
        }                           
    }

    protected void settings() {
        log.info("settings()");
 
        // The settings window shows itself as a modal popup. Its back() disables it again when no
        // game session exists.
        getState(GameSettingsState.class).setEnabled(true);
    }

    protected void initialize( Application app ) {
        // The true flag makes a missing ConfigurationState an error rather than a null.
        this.config = getState(ConfigurationState.class, true);
        this.lastGame = config.getGameInfo("lastGame");
 
        SoundState sounds = getState(SoundState.class, true);
        sounds.registerSound(SOUND_MENU_MUSIC, "Music/zenratia-theme-celtic.ogg");
        sounds.registerSound(SOUND_MENU_AMBIENT, "Sounds/Ambient/Fire_Logs_Burning_in_Grate_3.ogg");
        sounds.registerSound(SOUND_PAPER_CLICK, "Sounds/Effects/paper-small.wav");
        sounds.registerSound(SOUND_CLICK, "Sounds/Effects/ShortClick.wav");
 
        ElementId windowId = new ElementId("window");
        mainWindow = new Container(windowId);
        Label title = mainWindow.addChild(new Label(""));
        title.setIcon(new IconComponent("Interface/zenratia-title-smaller.png"));
        Vector3f pref = title.getPreferredSize();
        // Freezes the title's preferred size at the value just computed from its icon.
        title.setPreferredSize( pref );

        Container menu = mainWindow.addChild(new Container());
        if( lastGame != null ) {
            // Built only when a last game existed at initialize time. The menu is not rebuilt
            // later, so the button does not appear or disappear afterwards.
            menu.addChild(new ActionButton(new CallMethodAction("Continue Last World...", this, "continueSinglePlayer")));
        }
        // Each button calls the named method on this state by reflection, so renaming
        // singlePlayer, joinMultiplayer, hostMultiplayer or settings breaks its button.
        menu.addChild(new ActionButton(new CallMethodAction(this, "singlePlayer")));
        menu.addChild(new ActionButton(new CallMethodAction(this, "joinMultiplayer")));
        menu.addChild(new ActionButton(new CallMethodAction(this, "hostMultiplayer")));
        menu.addChild(new ActionButton(new CallMethodAction(this, "settings")));
        // Calls stop() on the application. The wider insets set this button apart from the menu
        // entries above it.
        ActionButton exit = mainWindow.addChild(new ActionButton(new CallMethodAction("Exit Game", app, "stop")));
        exit.setInsets(new Insets3f(10, 10, 10, 10));
 
        ElementId helpId = new ElementId("help");
        // helpId.child gives style ids "help.window" and "help.label", so the help panel can be
        // styled separately from the main window.
        help = new Container(new BorderLayout(), helpId.child("window"));
        String helpText = "To start a new game:\n"
                        + "1) Select 'Single Player...'\n"
                        + "2) Click 'Create New World'\n"
                        + "3) Enter a name and a numeric seed.\n"
                        + "4) Optionally click 'Preview'\n"
                        + "5) Click 'Generate'\n"
                        + "6) Click 'Create Character'\n"
                        + "7) Fill in the info and click 'Create'\n"
                        + "8) Select the character and press 'Play'";
        help.addChild(new Label(helpText, helpId.child("label")));
    }
    
    protected void cleanup( Application app ) {
    
    } 
    
    @Override
    protected void onEnable() {
        Node gui = getState(GuiState.class, true).getGuiRoot();
        gui.attachChild(mainWindow);
        // Gives the menu window keyboard focus whenever the menu appears.
        GuiGlobals.getInstance().requestFocus(mainWindow);

        gui.attachChild(help);
 
        resetPosition();

        // The flag lasts only for this run, so the warning appears on the first enable and never
        // again until restart.
        if( firstTime ) {
            firstTime = false;
            // Enqueued so the popup opens on a later update, after the menu is already attached.
            getApplication().enqueue(()->{
                messagePopup("Warning: Engine Test Build", "WARNING: This is a test build and not a fully functional game.\n\n"
                                                       + "While the world data format is 99% stable, there are not yet any\n"
                                                       + "guarantees that the things you build will be compatible with the\n"
                                                       + "next version of the engine.\n\n"
                                                       + "Also, the world fractal will definitely change in a future version\n"
                                                       + "and make current terrain no longer 'fit' even if the data format\n"
                                                       + "doesn't change.\n\n"
                                                       + "Build cool things but remember that they may be locked to this "
                                                       + "engine version."); 
            });
        }      
        
        SoundState sounds = getState(SoundState.class);
        // Returning to the menu does not restart sounds that are still playing. Both start with
        // the argument 2, and the ambient sound loops.
        if( !sounds.isPlaying(SOUND_MENU_MUSIC) ) {
            sounds.playMusic(SOUND_MENU_MUSIC, 2);
        }   
        if( !sounds.isPlaying(SOUND_MENU_AMBIENT) ) {
            sounds.playAmbient(SOUND_MENU_AMBIENT, 2).setLooping(true);
        }  
    }

    public void update( float tpf ) {
        // Runs once per closed child: focus goes back to the menu, then the field is cleared.
        if( activeChild != null && !activeChild.isEnabled() ) {
            GuiGlobals.getInstance().requestFocus(mainWindow);
            // Clear it so that we don't waste time in the future testing
            // for inactive vs null.
            this.activeChild = null;
        }
    }

    @Override
    protected void onDisable() {
        mainWindow.removeFromParent();
        help.removeFromParent();
    }

    /**
     * Places the main window so its vertical middle sits at 60% of the screen height, 100 pixels
     * from the left. For a 720-high screen and a window 400 high at scale 1, y = 432 + 200 = 632,
     * and Lemur's top-left origin means the window spans 632 down to 232, with its center at 432.
     * The help panel's top-right corner sits 10 pixels in from the screen's top-right corner: on a
     * 1280x720 screen with a help panel 300 wide, that is (970, 710).
     */
    protected void resetPosition() {
        Vector2f screen = getState(GuiState.class, true).getGuiSize();
        // The window's local x scale is applied to its whole preferred size, so the scale is taken
        // to be uniform.
        Vector3f pref = mainWindow.getPreferredSize().clone().mult(mainWindow.getLocalScale().x);
        float y = screen.y * 0.6f+ pref.y * 0.5f;
        mainWindow.setLocalTranslation(100, y, 0);
 
        pref = help.getPreferredSize();
        help.setLocalTranslation(screen.x - pref.x - 10, screen.y - 10, 0);
    }
}
