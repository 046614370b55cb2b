package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AppState;
import com.jme3.app.state.AppStateManager;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.config.MaterialRegistry;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mblock.phys.collision.ColliderFactories;
import com.simsilica.mworld.BlockIterator;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.LemurTestApp;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.net.ConnectionState;
import zenratia.es.MovementInput;
import zenratia.net.AccountSession;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;
import zenratia.net.client.GameSessionClientService;
import zenratia.server.GameServer;
import zenratia.shape.ShapeRegistryBuilder;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

/**
 *  A headless client joined to a real server stand-in on loopback, with the view states of
 *  tools, models and claims attached.  Around them: a session that records the actions sent,
 *  an avatar whose view looks straight down from its eye, and a world view that reports
 *  full light.  Entities are made with the server's EntityData.
 */
class ViewHarness {
    final SimpleApplication app = new LemurTestApp();
    /**
     * Each entry is {target, action, args}; entries are added on the render thread and read from
     * the test thread.
     */
    final List<Object[]> actions = Collections.synchronizedList(new ArrayList<>());
    /**
     * Transition names the view states asked the session for, in the order they were asked.
     */
    final List<String> triggers = new ArrayList<>();
    WorldManager world;
    GameServer server;
    ConnectionState conn;
    EntityData serverEd;
    EntityId avatar;
    Vec3d eye;
    MBlockCollisionSystem collisions;

    ViewHarness() throws Exception {
        AppSettings settings = new AppSettings(true);
        settings.setFrameRate(60);
        settings.setAudioRenderer(null);
        app.setSettings(settings);
        app.setShowSettings(false);
        // The second argument makes start wait until the app is running.
        app.start(JmeContext.Type.Headless, true);

        // A fresh world with seed 1 in a new temporary directory.
        world = WorldManager.createWorld(new WorldLibrary(Files.createTempDirectory("worlds").toFile()).createWorldInfo("view", 1));
        serverEd = world.getEntityData();
        int port;
        // Port 0 lets the system pick a free port, and the socket is closed again so the server
        // can bind it.
        try( ServerSocket s = new ServerSocket(0) ) {
            port = s.getLocalPort();
        }
        server = new GameServer(world, null, null, port, "test");
        server.start();
        conn = new ConnectionState("localhost", port);
        AccountSession account = conn.getService(AccountSession.class);
        // Login, character creation and entering the world go in this order; entering gives the
        // avatar the SpawnPosition read on the next line.
        account.login("tester");
        avatar = account.createCharacter("Tester");
        account.enterWorld(avatar);
        eye = conn.getEntityData().getComponent(avatar, SpawnPosition.class).getLocation().add(0, 1.5, 0);
        collisions = new MBlockCollisionSystem(world.getWorld(), new ColliderFactories(true).createColliders(BlockTypeIndex.getTypes()));

        run(() -> app.getStateManager().attachAll(conn, new TestSession(), new TestAvatar(), new TestWorldView(),
                new GuiState(), new PerspectiveGuiState(), new ModelViewState(), new WorldMarkerState(),
                new ClaimViewState(), new BlockTypeSelectionState(), new ActivationInputState()));
        // ActivationInputState is attached last, so once it is initialized the others have been
        // initialized too.
        waitFor(() -> state(ActivationInputState.class).isInitialized());
    }

    <T> T call( Callable<T> c ) throws Exception {
        // jME's timed get() takes a null result for a timeout, hence the Optional
        return app.enqueue(() -> Optional.ofNullable(c.call())).get(20, TimeUnit.SECONDS).orElse(null);
    }

    void run( Runnable r ) throws Exception {
        // The Runnable yields null, which call's Optional turns into an empty result rather than a
        // timeout.
        call(() -> {
            r.run();
            return null;
        });
    }

    <T extends AppState> T state( Class<T> type ) {
        // jME returns the first attached state that is an instance of the given type, so
        // subclasses such as TestAvatar are found by their base class.
        return app.getStateManager().getState(type);
    }

    /**
     * Evaluates the test on the render thread every 50 ms until it holds, and fails after 20
     * seconds; each single check may itself wait up to 20 seconds inside call.
     */
    void waitFor( BooleanSupplier test ) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while( !call(test::getAsBoolean) ) {
            if( System.currentTimeMillis() > end ) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    void close() throws Exception {
        // Bounded: a view state that threw has ended the app's thread, and it never reports a stop
        CompletableFuture.runAsync(() -> app.stop(true)).get(20, TimeUnit.SECONDS);
        // The connection closes before the server it talks to, and the world closes last because
        // the server was built on it.
        conn.close();
        server.close("done");
        world.close();
    }

    /** The session's state with only what these view states use of it. */
    class TestSession extends GameSessionState implements GameSession {
        /**
         * The real client service, used only for the avatar id and for listener registration.
         */
        final GameSession real = conn.getService(GameSessionClientService.class);
        GeometryFactory models;
        ShapeFactoryRegistry<MBlockShape> shapes;

        TestSession() {
            super(false);
        }

        @Override
        protected void initialize( Application app ) {
            try {
                // Materials come from a compiled set on the classpath. Any failure is rethrown
                // unchecked because initialize cannot throw checked exceptions.
                models = new GeometryFactory(true, MaterialRegistry.loadCompiledMaterials(app.getAssetManager(),
                                             getClass().getResourceAsStream("/materials.mset")));
            } catch( Exception e ) {
                throw new RuntimeException(e);
            }
            // Uses this session as the registry's second argument, as the client does.
            shapes = ShapeRegistryBuilder.clientRegistry(getEntityData(), this);
        }

        /**
         * Left empty so none of GameSessionState's own attach or enable steps run.
         */
        public void stateAttached( AppStateManager sm ) {}
        protected void onEnable() {}
        protected void onDisable() {}
        public GameSession getGameSession() { return this; }
        public void trigger( String transition ) { triggers.add(transition); }
        public GeometryFactory getModelGeometryFactory() { return models; }
        public GeometryFactory getGeometryFactory() { return models; }
        public ShapeFactoryRegistry<MBlockShape> getShapeFactory() { return shapes; }
        /**
         * Records the call instead of sending it to the server.
         */
        public void runAction( EntityId target, String action, Object... args ) {
            actions.add(new Object[] {target, action, args});
        }
        /**
         * Commands and movement input are ignored; no test here checks them.
         */
        public void executeCommand( String command, Object... args ) {}
        public void setMovementInput( MovementInput input ) {}
        public EntityId getAvatar() { return real.getAvatar(); }
        public void addGameSessionListener( GameSessionListener l ) { real.addGameSessionListener(l); }
        public void removeGameSessionListener( GameSessionListener l ) { real.removeGameSessionListener(l); }
    }

    /** The avatar looking straight down from its spawn; its view position is set by the tests. */
    class TestAvatar extends AvatarState {
        /**
         * Tests put a new Vec3d here to move the viewer, and each reference made by
         * createPositionReference sees the version change.
         */
        final VersionedHolder<Vec3d> position = new VersionedHolder<>(new Vec3d());
        protected void initialize( Application app ) {}
        protected void cleanup( Application app ) {}
        protected void onEnable() {}
        protected void onDisable() {}
        public void update( float tpf ) {}
        public EntityId getAvatarId() { return avatar; }
        public VersionedReference<Vec3d> createPositionReference() { return position.createReference(); }
        public Vec3d getEyePosition() { return eye; }
        /**
         * A fixed ray pointing straight down (-y) from the eye.
         */
        public Rayd getViewRay() { return new Rayd(eye, new Vec3d(0, -1, 0)); }
        public Iterator<BlockIterator.Intersection> pick( Rayd ray, int distance ) {
            return collisions.rayIterator(ray, distance);
        }
    }

    /**
     * A world view that builds no geometry; every block reports direct sunlight, so lighting never
     * varies in these tests.
     */
    class TestWorldView extends WorldViewState {
        protected void initialize( Application app ) {}
        protected void cleanup( Application app ) {}
        protected void onEnable() {}
        protected void onDisable() {}
        public void update( float tpf ) {}
        public int getWorldLight( int x, int y, int z ) { return LightUtils.DIRECT_SUN; }
    }
}
