/*
 * Wraps a GameServer in an app state so the client can host a game, exposing an "Online"/"Offline"
 * hosting status and the current connection count as versioned strings for the UI. The constructor
 * builds the server and registers a connection listener, initialize starts it, and cleanup or an
 * explicit close shuts it down and closes the world. Both strings are empty until initialize runs.
 */
package zenratia.client.net;

import com.google.common.base.Supplier;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.network.ConnectionListener;
import com.jme3.network.HostedConnection;
import com.jme3.network.Server;
import com.simsilica.es.EntityData;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.sim.GameSystemManager;

import java.io.IOException;
import java.net.InetAddress;

import zenratia.server.GameServer;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostedGameState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HostedGameState.class);

    private WorldManager worldManager;
    private GameServer gameServer;
    private int port;
    private boolean singlePlayer;
    private Supplier<String> tokenSupplier;
    private GameSystemManager systems;
    private EntityData ed;

    private VersionedHolder<String> hostingState = new VersionedHolder<>("");
    private VersionedHolder<String> connectionCount = new VersionedHolder<>("");
    /**
     * Field initializers run before the constructor body, so this observer already exists when the
     * constructor registers it with the server.
     */
    private ConnectionListener connectionListener = new ConnectionObserver();

    public HostedGameState( WorldManager worldManager, int port, String description,
                            boolean singlePlayer, Supplier<String> tokenSupplier ) {
        try {
            this.worldManager = worldManager;
            this.singlePlayer = singlePlayer;
            this.port = port;
            this.tokenSupplier = tokenSupplier;

            InetAddress address = null;

            // Register the global singlePlayer binding
            worldManager.getModManager().setGlobalBinding("singlePlayer", singlePlayer);

            // A failure here is rethrown below as an unchecked exception, so construction never
            // yields a state without a server.
            gameServer = new GameServer(worldManager, tokenSupplier, address, port, description);
            systems = gameServer.getSystems();
            ed = worldManager.getEntityData();

            // The listener is registered before the server starts in initialize, so no connection
            // goes uncounted.
            gameServer.getServer().addConnectionListener(connectionListener);
        } catch( IOException e ) {
            throw new RuntimeException("Error creating server", e);
        }
    }

    public boolean isSinglePlayer() {
        return singlePlayer;
    }

    public int getPort() {
        return port;
    }

    public WorldManager getWorldManager() {
        return worldManager;
    }

    public GameSystemManager getSystems() {
        return systems;
    }

    public GameServer getGameServer() {
        return gameServer;
    }

    public VersionedObject<String> getHostingState() {
        return hostingState;
    }

    public VersionedObject<String> getConnectionCount() {
        return connectionCount;
    }

    @SuppressWarnings("unused")
    public void startGame() {
        log.info("startGame()");
    }

    public void close() {
        close("Shutting down.");
    }

    public void close( String message ) {
        // The server reference is cleared after closing, so later calls, including cleanup after
        // an explicit close, return here and do nothing.
        if( gameServer == null ) {
            return;
        }
        gameServer.close(message);
        hostingState.setObject("Offline");
        gameServer = null;
        // Closing the server also closes the world manager, so this state owns both for shutdown.
        worldManager.close();
    }

    @Override
    protected void initialize( Application app ) {
        // getState returns the first attached instance of this class, so any second instance fails
        // here instead of starting another server.
        if( getState(HostedGameState.class) != this ) {
            throw new RuntimeException("More than one HostState is not allowed.");
        }

        gameServer.start();
        hostingState.setObject("Online");
        resetConnectionCount();
    }

    @Override
    protected void cleanup( Application app ) {
        close();
    }

    @Override
    protected void onEnable() {}

    @Override
    protected void onDisable() {}

    protected void resetConnectionCount() {
        // The count is recomputed from the server's full connection list each time rather than
        // incremented, so it always matches the server's own list.
        connectionCount.setObject(String.valueOf(gameServer.getServer().getConnections().size()));
    }

    /**
     * Both callbacks recount, so joins and leaves each refresh the displayed count.
     */
    private class ConnectionObserver implements ConnectionListener {

        @Override
        public void connectionAdded( Server server, HostedConnection conn ) {
            resetConnectionCount();
        }

        @Override
        public void connectionRemoved( Server server, HostedConnection conn ) {
            resetConnectionCount();
        }

    }
}
