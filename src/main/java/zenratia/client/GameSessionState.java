/*
 * Runs the client's top-level state for a connected game session. The constructor supplies the
 * movement, camera and blackboard states. initialize then does several jobs: it builds a
 * client-side game-system manager, adds the view, UI and terrain child states, loads block
 * materials and the carve filter, and builds the geometry factories and the shape registry. It
 * ends by building the UI state machine. onEnable starts that machine and binds input functions to
 * the public UI methods, which fire transitions. The machine's enter and exit handlers switch the
 * child states on and off, so only one screen's inputs are live at a time. exit tears all of this
 * down in a fixed order.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.material.Material;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityData;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.fsm.StateMachine;
import com.simsilica.input.MovementState;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.mblock.config.MaterialRegistry;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mworld.World;
import com.simsilica.mworld.view.FarTerrainState;
import com.simsilica.mworld.view.PointCloudState;
import com.simsilica.mworld.view.TerrainState;
import com.simsilica.mworld.view.TreeState;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.CameraState;
import com.simsilica.state.CompositeAppState;
import com.simsilica.state.GameSystemsState;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import zenratia.client.net.ConnectionState;
import zenratia.client.net.HostedGameState;
import zenratia.client.net.NetworkState;
import zenratia.client.net.TimeState;
import zenratia.client.sound.SoundState;
import zenratia.client.ui.ContainerViewState;
import zenratia.client.ui.FlyOverState;
import zenratia.client.ui.HelpMenuState;
import zenratia.client.ui.InGameMenuState;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.ui.UserPromptState;
import zenratia.client.view.ActivationInputState;
import zenratia.client.view.AvatarState;
import zenratia.client.view.BlockTypeSelectionState;
import zenratia.client.view.CharacterAnimationState;
import zenratia.client.view.ClaimViewState;
import zenratia.client.view.EnvironmentState;
import zenratia.client.view.HudStatsState;
import zenratia.client.view.ModelViewState;
import zenratia.client.view.PhysicsDebugState;
import zenratia.client.view.ShellState;
import zenratia.client.view.SoundViewState;
import zenratia.client.view.TerrainMaterials;
import zenratia.client.view.WorldMarkerState;
import zenratia.client.view.WorldTimeState;
import zenratia.client.view.WorldViewState;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;
import zenratia.net.client.GameSessionClientService;
import zenratia.shape.ShapeRegistryBuilder;
import zenratia.sim.time.WorldTimeSettingsSystem;
import zenratia.world.WorldTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  An AppState that manages an active connection to a
 *  game session.  This is the 'top level' state for when
 *  the client is connected in some way.
 */
public class GameSessionState extends CompositeAppState {

    /**
     * Records lifecycle steps and UI calls at info level.
     */
    static Logger log = LoggerFactory.getLogger(GameSessionState.class);
    
    /**
     * Taken from the ConnectionState in initialize and null before that, so the listener methods
     * and the shape registry may only be used once initialize has run.
     */
    private GameSessionClientService session;
    /**
     * Fixed at construction; nothing in this class changes it.
     */
    private boolean singlePlayer;
    /**
     * Compiled block materials keyed by material name, loaded from /materials.mset in initialize;
     * both geometry factories share this one map.
     */
    private Map<String,Material> materials; 
    /**
     * Built over the same material map as modelGeomFactory and differs from it only in the boolean
     * passed to its constructor (false here, true there).
     */
    private GeometryFactory geomFactory;
    private GeometryFactory modelGeomFactory;
    /**
     * Material names whose geometry is left out of carving. It is filled in initialize, so until
     * then carveIncludes accepts every geometry.
     */
    private Set<String> uncarvable = new HashSet<>();
    /**
     * Returns false only when the geometry's material name is in uncarvable. For example, material
     * "glass" gives false and "stone" gives true. A material with a null name gives true, because
     * HashSet.contains(null) is false unless null was added.
     */
    private Predicate<Geometry> carveIncludes = new Predicate<Geometry>()
        {
            @Override
            public boolean test( Geometry geom ) {
                if( uncarvable.contains(geom.getMaterial().getName()) )
                    return false;
                return true;    
            }
        };
       
    // A single, local ShapeFactoryRegistry for the client.
    private ShapeFactoryRegistry<MBlockShape> shapeFactory;
    
    // UI state machine
    private StateMachine<String,String> uiFsm;

    // Client-side world time settings.
    private WorldTimeSettingsSystem timeSettings; 
    
    /**
     * Transition ids fired through trigger(). Several of them close their screen when fired again,
     * as set up in configureUiStateMachine.
     */
    public static final String T_EXIT = "exit";
    public static final String T_RETURN_TO_GAME = "returnToGame";
    public static final String T_OPEN_GAME_MENU = "openGameMenu";
    public static final String T_OPEN_PLAYER_BOOK = "openPlayerBook";    
    public static final String T_CLOSE_PLAYER_BOOK = "closePlayerBook";    
    public static final String T_OPEN_CONTAINER_VIEW = "openContainerView"; 
    public static final String T_OPEN_SETTINGS_MENU = "openSettingsMenu";
    public static final String T_SELECT_TYPE = "selectType";
    public static final String T_OPEN_HELP = "openHelp";
    public static final String T_OPEN_PROMPT = "openPrompt";
    public static final String T_CLOSE_PROMPT = "closePrompt";
    public static final String T_OPEN_MISC_POPUP = "openMiscPopup";
    public static final String T_CLOSE_MISC_POPUP = "closeMiscPopup";
    
    /**
     * UI state ids. STATE_IN_GAME also doubles as the input-mapper group name activated in
     * onEnable.
     */
    public static final String STATE_IN_GAME = "In Game";
    public static final String STATE_GAME_MENU = "Game Menu";
    public static final String STATE_PLAYER_BOOK = "Player Book";
    public static final String STATE_CONTAINER_VIEW = "Container View";
    public static final String STATE_SETTINGS = "Settings";
    public static final String STATE_SELECT_TYPE = "Select Type";
    public static final String STATE_HELP = "Help";
    public static final String STATE_PROMPT = "Prompt";
    public static final String STATE_BOOK_PROMPT = "Book Prompt";
    public static final String STATE_MISC_POPUP = "Misc. Popup";
    
    /**
     * Spatial shown by the misc popup state; this class detaches it when a newer popup replaces it
     * or when that state exits.
     */
    private Spatial miscPopup;

    /**
     * The three states passed to super exist from construction, so initialize and the
     * state-machine handlers can look them up with getState.
     */
    public GameSessionState( boolean singlePlayer ) {
        super(new MovementState(),
              new CameraState(),
              new BlackboardState());               
        this.singlePlayer = singlePlayer;
    }
    
    public boolean isSinglePlayer() {
        return singlePlayer;
    }
    
    public GameSession getGameSession() {
        return session;
    }
    
    public GeometryFactory getGeometryFactory() {
        return geomFactory;
    }
 
    public GeometryFactory getModelGeometryFactory() {
        return modelGeomFactory;
    }

    public Predicate<Geometry> getCarveIncludes() {
        return carveIncludes;
    }
 
    public ShapeFactoryRegistry<MBlockShape> getShapeFactory() {
        return shapeFactory;
    }
    
    public Map<String, Material> getBlockMaterials() {
        return materials;
    }
 
    /**
     * Looks up the ConnectionState on every call instead of caching the World.
     */
    public World getWorld() {
        return getState(ConnectionState.class, true).getService(World.class);
    }
 
    public EntityData getEntityData() {
        return getState(ConnectionState.class, true).getEntityData();
    }
    
    /**
     * Remote time from the connection, which is separate from the TimeState source the system
     * manager is built on in initialize.
     */
    public TimeSource getTimeSource() {
        return getState(ConnectionState.class, true).getRemoteTimeSource();
    }
    
    public WorldTimeSettingsSystem getTimeSettings() {
        return timeSettings;
    }
    
    /**
     * Delegates to the session service, so it needs initialize to have set session.
     */
    public void addGameSessionListener( GameSessionListener l ) {
        session.addGameSessionListener(l);
    }
     
    public void removeGameSessionListener( GameSessionListener l ) {
        session.removeGameSessionListener(l);
    }
    
    /**
     * The steps run in order. Sounds are stopped and the UI machine gets its exit termination
     * while this state is still enabled, so the current screen's exit handler hides it. Disabling
     * self then removes the input delegates so no key can reach the terminated machine. Only then
     * is the network state told to exit and this state detached.
     */
    public void exit() {
        log.info("exit()");
 
        getState(SoundState.class).stopAll(5);
 
        uiFsm.trigger(T_EXIT);
 
        log.info("disabling self");
        setEnabled(false);
 
        log.info("Triggering network state EXIT");
        getState(NetworkState.class).trigger("exit");
 
        log.info("detaching self");
        getApplication().getStateManager().detach(this);
    }
        
    /**
     * Order matters here: session must be fetched before the shape registry uses it. Materials
     * must be loaded before the geometry factories are built from them. Children must be added
     * before getChild configures them. The state machine is built last, so it exists before
     * onEnable starts it.
     */
    @Override
    protected void initialize( Application app ) {
        log.info("initialize()");
        
        // A very basic GameSystemManager for the client
        ClientGameSystemManager systems = new ClientGameSystemManager(getState(TimeState.class, true).getTimeSource());
        // Runs the client systems registered below; EntityData and World come from the connection,
        // and WorldTime and its settings are local.
        addChild(new GameSystemsState(systems, false));
        systems.register(EntityData.class, getEntityData());
        systems.register(World.class, getWorld());
        
        // Initialize the world time system client side as 
        // well
        WorldTime worldTime = new WorldTime();
        systems.register(WorldTime.class, worldTime);
        
        timeSettings = new WorldTimeSettingsSystem();
        systems.register(WorldTimeSettingsSystem.class, timeSettings);
        
        // Publishes the World on the blackboard so other states can read it.
        getState(BlackboardState.class).set(World.class, getWorld());
        
        addChild(new WorldTimeState());
        addChild(new AvatarState());
        addChild(new ActivationInputState());
        addChild(new WorldViewState());
        addChild(new EnvironmentState(timeSettings));
        addChild(new ModelViewState());
        addChild(new SoundViewState());
        
        addChild(new ClaimViewState(), true);
        
        addChild(new WorldMarkerState());     
        addChild(new CharacterAnimationState());
 
        addChild(new TerrainState());
        addChild(new FarTerrainState());
        addChild(new TreeState());
        addChild(new PointCloudState(true).workerPoolId("backgroundWorkers"), true);
 
        addChild(new HudStatsState(), true);
 
        addChild(new InGameMenuState(), true);
 
        addChild(new PlayerMenuState(), true);
 
        addChild(new BlockTypeSelectionState(), true);
        addChild(new ShellState());    
        addChild(new HelpMenuState(), true);
            
        addChild(new FlyOverState(), true);    
        
        addChild(new ContainerViewState(), true);
 
        addChild(new UserPromptState(), true);

        addChild(new ClientModManagerState());

        // The far plane of 8000 sits well beyond the 3072 clip distance set for trees and the
        // point cloud below.
        getState(CameraState.class).setFieldOfView(60);
        getState(CameraState.class).setNear(0.1f);
        getState(CameraState.class).setFar(8000);
        
        // Run speed is set to twice walk speed.
        getState(MovementState.class).setWalkSpeed(1);
        getState(MovementState.class).setRunSpeed(2);
 
        // Each terrain-type child gets its own material factory, built from the application's
        // assets.
        getChild(TerrainState.class).setMaterialFactory(TerrainMaterials.terrainMaterial(app));        
        getChild(FarTerrainState.class).setMaterialFactory(TerrainMaterials.farTerrainMaterial(app));
        getChild(TreeState.class).setMaterialFactory(TerrainMaterials.treeBillboardMaterial(app));
        getChild(PointCloudState.class).setMaterialFactory(TerrainMaterials.pointCloudMaterial(app));
        getChild(TreeState.class).setClipDistance(3072);
        getChild(PointCloudState.class).setClipDistance(3072);
        
        // Fetched after the children are added but before shapeFactory, which takes the session as
        // input.
        session = getState(ConnectionState.class, true).getService(GameSessionClientService.class);
 
        // Physics debugging is only available when the game is hosted locally.
        HostedGameState host = getState(HostedGameState.class);
        // HostedGameState exists only when the game is hosted locally; otherwise no physics debug
        // child is added.
        if( host != null ) {
            addChild(new PhysicsDebugState(host), true);
        }

        // The stream is closed by try-with-resources. Any failure, including the missing-resource
        // exception thrown inside, is wrapped again. A missing file therefore surfaces as "Error
        // loading /materials.mset" caused by "Resource /materials.mset not found".
        try( InputStream in = getClass().getResourceAsStream("/materials.mset") ) {
            if( in == null )  {
                throw new RuntimeException("Resource /materials.mset not found");
            }
            materials = MaterialRegistry.loadCompiledMaterials(app.getAssetManager(), in);
            // Every loaded material whose name starts with "light-" is marked uncarvable, for
            // example "light-red".
            for( String s : materials.keySet() ) {
                // Light materials are excluded from carving
                if( s.startsWith("light-") ) {
                    uncarvable.add(s);
                }
            }
            // Also other sorts of materials
            uncarvable.add("leaves");
            // These fixed names are added whether or not the loaded set contains them.
            uncarvable.add("leaves2");
            uncarvable.add("hay-framed");
            uncarvable.add("hay");
            uncarvable.add("pine-branch");
            uncarvable.add("glass");
        } catch( Exception e ) {
            throw new RuntimeException("Error loading /materials.mset", e);
        }
        
        // Both factories reference the materials map just loaded, so they cannot be built before
        // the try block succeeds.
        geomFactory = new GeometryFactory(false, materials);
        modelGeomFactory = new GeometryFactory(true, materials);
        
        // We'll make a local ShapeFactoryRegistry for now.      
        EntityData ed = getState(ConnectionState.class, true).getEntityData();
        // Uses the same EntityData the systems were registered with, plus the session fetched
        // above.
        shapeFactory = ShapeRegistryBuilder.clientRegistry(ed, session);               
        
        // Sets uiFsm, which onEnable needs before it can call start().
        configureUiStateMachine();
    }
    
    @Override
    protected void cleanup( Application app ) {
        // Only logs; the fields set in initialize are left as they are.
        log.info("cleanup()");
    }
    
    
    @Override
    protected void onEnable() {
        log.info("onEnable()");
        // Starting the machine enters STATE_IN_GAME, whose enter handler enables movement and
        // activation input.
        super.onEnable();
        
        // The GameSessionState starts in the 'in-game'
        // part of the FSM.
        uiFsm.start();
        log.info("uiFsm.isRunning():" + uiFsm.isRunning());
        log.info("uiFsm.currentState:" + uiFsm.getCurrentState());
        
        // Set up the game input functions
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.activateGroup(STATE_IN_GAME);
 
        // The InputMapper invokes the named method on this object by reflection. Renaming
        // openGameMenu or any of these targets would silently unbind the key rather than fail at
        // compile time.
        inputMapper.addDelegate(MainGameFunctions.F_IN_GAME_MENU, this, "openGameMenu");
        inputMapper.addDelegate(MainGameFunctions.F_PLAYER_MENU, this, "openPlayerMenu");
        inputMapper.addDelegate(MainGameFunctions.F_INVENTORY, this, "openInventory");
        // The equipment function opens block type selection.
        inputMapper.addDelegate(MainGameFunctions.F_PLAYER_EQUIPMENT, this, "selectBlockType");
        inputMapper.addDelegate(MainGameFunctions.F_IN_GAME_HELP, this, "openHelp");
    }
    
    @Override
    protected void onDisable() {
        log.info("onDisable()");
        // Mirrors onEnable. Each removeDelegate must name the same function, object and method as
        // its addDelegate, or the binding stays live. The UI machine is not stopped here.
        super.onDisable();
        
        // Close down the game input functions
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.deactivateGroup(STATE_IN_GAME);
 
        inputMapper.removeDelegate(MainGameFunctions.F_IN_GAME_MENU, this, "openGameMenu");
        inputMapper.removeDelegate(MainGameFunctions.F_PLAYER_MENU, this, "openPlayerMenu");
        inputMapper.removeDelegate(MainGameFunctions.F_INVENTORY, this, "openInventory");
        inputMapper.removeDelegate(MainGameFunctions.F_PLAYER_EQUIPMENT, this, "selectBlockType");
        inputMapper.removeDelegate(MainGameFunctions.F_IN_GAME_HELP, this, "openHelp");
    }
    
    /**
     * Fires a transition on the UI machine. A state without its own transition for the id falls
     * back to the default transition set in configureUiStateMachine.
     */
    public void trigger( String transition ) {
        uiFsm.trigger(transition);
    }
    
    public void openGameMenu() {
        trigger(T_OPEN_GAME_MENU);
    }
 
    /**
     * Logs identity and enabled flag so stray calls on a disabled or stale instance show up.
     */
    public void openPlayerMenu() {
        log.info("openPlayerMenu() this:" + this + "   isEnabled():" + isEnabled());
        trigger(T_OPEN_PLAYER_BOOK);
    }
    
    public void closePlayerMenu() {
        log.info("closePlayerMenu() this:" + this + "   isEnabled():" + isEnabled());
        trigger(T_CLOSE_PLAYER_BOOK);      
   }
 
    public void openInventory() {
        trigger(T_OPEN_CONTAINER_VIEW);
    }
    
    public void openPrompt() {
        trigger(T_OPEN_PROMPT);
    }
    
    public void closePrompt() {
        // Only closes from the plain prompt state or the book prompt. In any other state this does
        // nothing, so it cannot pull the player out of an unrelated screen.
        String current = uiFsm.getCurrentState().getId();
        // From STATE_PROMPT this returns to STATE_IN_GAME; from STATE_BOOK_PROMPT it returns to
        // STATE_PLAYER_BOOK.
        if( STATE_PROMPT.equals(current) || STATE_BOOK_PROMPT.equals(current) ) {
            trigger(T_CLOSE_PROMPT);
        }
    }
 
    public void selectBlockType() {
        trigger(T_SELECT_TYPE);
    }
    
    public void openHelp() {
        trigger(T_OPEN_HELP);
    }
    
    public void openMiscPopup( Spatial popup ) {
        // The previous popup is detached here, so at most one misc popup is attached by this
        // class.
        if( miscPopup != null ) {
            miscPopup.removeFromParent();
        }
        miscPopup = popup;
        // The new popup is stored before the transition fires.
        trigger(T_OPEN_MISC_POPUP);
    }
    
    public void closeMiscPopup() {
        trigger(T_CLOSE_MISC_POPUP);
    }
    
    /**
     * Default transitions reach their target from any state that has no transition of its own for
     * the id, and T_EXIT ends the machine from any state. The per-state transitions below make
     * most open triggers into toggles. For example, from In Game, T_OPEN_GAME_MENU goes to Game
     * Menu, and firing it again goes back to In Game.
     */
    protected void configureUiStateMachine() {
        // Create the state machine that controls what is
        // visible on the screen right now.
        log.info("configureUiStateMachine()");
        uiFsm = new StateMachine<>();
 
        StateMachine<String,String> fsm = uiFsm;
 
        fsm.addDefaultTermination(T_EXIT);
        fsm.addDefaultTransition(T_RETURN_TO_GAME, STATE_IN_GAME);
        fsm.addDefaultTransition(T_OPEN_GAME_MENU, STATE_GAME_MENU);
        fsm.addDefaultTransition(T_OPEN_PLAYER_BOOK, STATE_PLAYER_BOOK);
        fsm.addDefaultTransition(T_OPEN_CONTAINER_VIEW, STATE_CONTAINER_VIEW);
        fsm.addDefaultTransition(T_OPEN_SETTINGS_MENU, STATE_SETTINGS);
        fsm.addDefaultTransition(T_SELECT_TYPE, STATE_SELECT_TYPE);
        fsm.addDefaultTransition(T_OPEN_HELP, STATE_HELP);
        fsm.addDefaultTransition(T_OPEN_PROMPT, STATE_PROMPT);
        fsm.addDefaultTransition(T_OPEN_MISC_POPUP, STATE_MISC_POPUP);
 
        // Starting point is the game in-world
        fsm.setStart(STATE_IN_GAME);
 
        fsm.getState(STATE_GAME_MENU)
                .addTransition(T_OPEN_GAME_MENU, STATE_IN_GAME);
 
        // From the player book, T_OPEN_PROMPT goes to Book Prompt instead of the default Prompt,
        // so closing the prompt returns to the book. T_OPEN_PLAYER_BOOK and T_CLOSE_PLAYER_BOOK
        // both lead back to In Game.
        fsm.getState(STATE_PLAYER_BOOK)
                .addTransition(T_OPEN_PLAYER_BOOK, STATE_IN_GAME)
                .addTransition(T_OPEN_PROMPT, STATE_BOOK_PROMPT)
                .addTransition(T_CLOSE_PLAYER_BOOK, STATE_IN_GAME);
 
        fsm.getState(STATE_CONTAINER_VIEW)
                .addTransition(T_OPEN_CONTAINER_VIEW, STATE_IN_GAME);
 
        // A further open-prompt keeps the book prompt rather than taking the default move to the
        // plain prompt.
        fsm.getState(STATE_BOOK_PROMPT)
                .addTransition(T_OPEN_PROMPT, STATE_BOOK_PROMPT)
                .addTransition(T_CLOSE_PROMPT, STATE_PLAYER_BOOK);
 
        // The settings screen closes on the game-menu toggle and goes straight to In Game, not
        // back to the game menu.
        fsm.getState(STATE_SETTINGS)
                .addTransition(T_OPEN_GAME_MENU, STATE_IN_GAME);
 
        fsm.getState(STATE_SELECT_TYPE)
                .addTransition(T_SELECT_TYPE, STATE_IN_GAME);
 
        fsm.getState(STATE_HELP)
                .addTransition(T_OPEN_HELP, STATE_IN_GAME);
 
        // The plain prompt has no toggle; only T_CLOSE_PROMPT, or another default transition,
        // leaves it.
        fsm.getState(STATE_PROMPT)
                .addTransition(T_CLOSE_PROMPT, STATE_IN_GAME);
 
        fsm.getState(STATE_MISC_POPUP)
                .addTransition(T_CLOSE_MISC_POPUP, STATE_IN_GAME);
 
 
        // Movement and activation input are live only in this state, so entering any other screen
        // stops player movement and interaction.
        fsm.getState(STATE_IN_GAME)
                .onEnter(()->{
                    getState(MovementState.class).setEnabled(true);
                    getState(ActivationInputState.class).setEnabled(true);
                })
                .onExit(()->{
                    getState(MovementState.class).setEnabled(false);
                    getState(ActivationInputState.class).setEnabled(false);
                });
 
        fsm.getState(STATE_GAME_MENU)
                .onEnter(()->getState(InGameMenuState.class).setEnabled(true))
                .onExit(()->getState(InGameMenuState.class).setEnabled(false));
 
        fsm.getState(STATE_PLAYER_BOOK)
                .onEnter(()->getState(PlayerMenuState.class).setEnabled(true))
                .onExit(()->getState(PlayerMenuState.class).setEnabled(false));
 
        // The container view also enables the user prompt, so prompts can appear over it.
        fsm.getState(STATE_CONTAINER_VIEW)
                .onEnter(()->{
                    getState(ContainerViewState.class).setEnabled(true);
                    getState(UserPromptState.class).setEnabled(true);
                })
                .onExit(()->{
                    getState(ContainerViewState.class).setEnabled(false);
                    getState(UserPromptState.class).setEnabled(false);
                });
 
        fsm.getState(STATE_BOOK_PROMPT)
                .onEnter(()->{
                    // Show the prompt on top of the player menu
                    getState(PlayerMenuState.class).setEnabled(true);
                    getState(UserPromptState.class).setEnabled(true);
                })
                .onExit(()->{
                    // On return to the player book, that state's own enter handler enables the
                    // player menu again.
                    getState(PlayerMenuState.class).setEnabled(false);
                    getState(UserPromptState.class).setEnabled(false);
                });
 
        fsm.getState(STATE_SETTINGS)
                .onEnter(()->{
                    // Settings are shown uncentered while open, and centering is restored on exit.
                    getState(GameSettingsState.class).setCentered(false);
                    getState(GameSettingsState.class).setEnabled(true);
                })
                .onExit(()->{
                    getState(GameSettingsState.class).setEnabled(false);
                    getState(GameSettingsState.class).setCentered(true);
                });
 
        // Opened through open() rather than setEnabled(true), but closed by disabling.
        fsm.getState(STATE_SELECT_TYPE)
                .onEnter(()->getState(BlockTypeSelectionState.class).open())
                .onExit(()->getState(BlockTypeSelectionState.class).setEnabled(false));
 
        fsm.getState(STATE_HELP)
                .onEnter(()->getState(HelpMenuState.class).setEnabled(true))
                .onExit(()->getState(HelpMenuState.class).setEnabled(false));
 
        fsm.getState(STATE_PROMPT)
                .onEnter(()->getState(UserPromptState.class).setEnabled(true))
                .onExit(()->getState(UserPromptState.class).setEnabled(false));
 
        // This state has no enter handler. Its exit handler detaches the stored popup and clears
        // the field, so a later openMiscPopup has nothing left to remove.
        fsm.getState(STATE_MISC_POPUP)
                .onExit(()->{
                    if( miscPopup != null ) {
                        miscPopup.removeFromParent();
                        miscPopup = null;
                    }
                });
    }
        
}
