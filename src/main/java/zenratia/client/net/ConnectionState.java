package zenratia.client.net;

import java.io.IOException;

import com.jme3.app.Application;
import com.jme3.network.Client;
import com.jme3.network.ClientStateListener;
import com.jme3.network.Message;
import com.jme3.network.MessageConnection;
import com.jme3.network.MessageListener;
import com.jme3.network.Network;
import com.jme3.network.service.rmi.RmiClientService;
import com.jme3.network.service.rpc.RpcClientService;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.bpos.ChildPositionTransition3d;
import com.simsilica.es.EntityData;
import com.simsilica.es.client.EntityDataClientService;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.mworld.World;
import com.simsilica.mworld.net.WorldClientService;
import com.simsilica.state.CompositeAppState;

import zenratia.GameConstants;
import zenratia.client.GuiState;
import zenratia.net.AccountSession;
import zenratia.net.BodyFrameMessage;
import zenratia.net.NetClasses;
import zenratia.net.client.GameSessionClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One connection to a game server, made in the constructor. Gives the server's entity data, world,
 * account and game session, fills the body position buffers from the server's frames, and keeps
 * the server's clock as seen here (its TimeState child runs a little behind it).
 */
public class ConnectionState extends CompositeAppState {
    static Logger log = LoggerFactory.getLogger(ConnectionState.class);

    private static final long CONNECT_TIMEOUT_MS = 10000;

    private final Client client;
    private final EntityDataClientService entityService;
    private final WorldClientService worldService = new WorldClientService();
    private final GameSessionClientService sessionService = new GameSessionClientService();
    private final RmiClientService rmi = new RmiClientService();

    /**
     * Written on the network thread and read on the render thread through remoteTime.
     */
    private volatile long timeOffset;
    private volatile boolean synced;
    private volatile boolean closing;
    /**
     * Starts below any real time so the first frame always passes.
     */
    private long lastFrameTime = Long.MIN_VALUE;
    /** How far behind the server's clock the view runs, in nanoseconds. */
    public static final long DELAY = 100_000_000L;

    /**
     * Local time mapped to server time, minus DELAY. For example, an offset of 2,000,000,000 turns
     * local 3,000,000,000 into server 5,000,000,000, viewed as 4,900,000,000.
     */
    private final TimeSource remoteTime = () -> System.nanoTime() + timeOffset - DELAY;

    /**
     * Connects and waits for the server to share the account session; a refused or unanswered
     * connection throws IOException.
     */
    public ConnectionState( String host, int port ) throws IOException {
        // Registered before connecting so message serialization matches the server's.
        NetClasses.register();
        // The TimeState child runs on the delayed remote clock.
        addChild(new TimeState(remoteTime));
        log.info("Connecting to " + host + ":" + port);
        this.client = Network.connectToServer(GameConstants.GAME_NAME, GameConstants.PROTOCOL_VERSION, host, port);
        this.entityService = new EntityDataClientService(MessageConnection.CHANNEL_DEFAULT_RELIABLE);
        // Services and listeners are added before start() so none of the first traffic is missed.
        client.getServices().addServices(new RpcClientService(), rmi, entityService, sessionService, worldService);
        client.addMessageListener(new FrameListener(), BodyFrameMessage.class);
        client.addClientStateListener(new ConnectionObserver());
        client.start();

        // Waits up to 10 seconds for the whole handshake.
        long end = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
        // Being connected is not enough; the server must also have shared its AccountSession.
        while( !client.isConnected() || rmi.getRemoteObject(AccountSession.class) == null ) {
            if( System.currentTimeMillis() > end ) {
                // Closed before throwing so the half-open client does not stay running.
                close();
                throw new IOException("No answer from " + host + ":" + port);
            }
            try {
                Thread.sleep(10);
            } catch( InterruptedException e ) {
                close();
                throw new IOException("Interrupted while connecting", e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getService( Class<T> type ) {
        if( type == AccountSession.class ) {
            // Null until the server shares it.
            return (T)rmi.getRemoteObject(AccountSession.class);
        } else if( type == World.class || type == WorldClientService.class ) {
            return (T)worldService;
        } else if( type == GameSessionClientService.class ) {
            return (T)sessionService;
        }
        throw new IllegalArgumentException("No service:" + type);
    }

    public EntityData getEntityData() {
        return entityService.getEntityData();
    }

    /**
     * The server's clock (nanoseconds) as seen here, a little in the past, so that body frames on
     * both sides of it have arrived and can be interpolated.
     */
    public TimeSource getRemoteTimeSource() {
        return remoteTime;
    }

    public Client getClient() {
        return client;
    }

    public void close() {
        // Set first so the disconnect this causes is not shown as an error.
        closing = true;
        // A client that never started is not closed.
        if( client.isStarted() ) {
            client.close();
        }
    }

    @Override
    protected void initialize( Application app ) {
        super.initialize(app);
    }

    @Override
    protected void cleanup( Application app ) {
        close();
        super.cleanup(app);
    }

    /**
     * Takes the server time from each frame: the largest (server - local) seen is the one with the
     * least delay. Frames older than the last one (unreliable transport) are dropped.
     */
    private class FrameListener implements MessageListener<Client> {
        @Override
        public void messageReceived( Client source, Message m ) {
            BodyFrameMessage msg = (BodyFrameMessage)m;
            // Transit delay only lowers this value, so the largest offset seen is closest to the
            // true clock difference.
            long offset = msg.getTime() - System.nanoTime();
            // The first frame always sets the clock; later frames only raise it.
            if( !synced || offset > timeOffset ) {
                timeOffset = offset;
                synced = true;
            }
            // The clock is updated before this check, so stale frames still refine it.
            if( msg.getTime() <= lastFrameTime ) {
                return;
            }
            lastFrameTime = msg.getTime();
            for( int i = 0; i < msg.size(); i++ ) {
                // Each body gets a frame stamped with the server time it was sent at.
                BodyPosition.addFrame(msg.getId(i), new ChildPositionTransition3d(msg.getTime(), null,
                                      msg.getPosition(i), msg.getRotation(i), true));
            }
        }
    }

    /**
     * A connection the server ends goes back to the main menu with the reason.
     */
    private class ConnectionObserver implements ClientStateListener {
        @Override
        public void clientConnected( Client c ) {
            log.info("clientConnected(" + c + ")");
        }

        @Override
        public void clientDisconnected( Client c, DisconnectInfo info ) {
            log.info("clientDisconnected(" + c + ", " + info + ")");
            // Ignores disconnects from its own close() and from a state not yet attached.
            if( closing || !isInitialized() ) {
                return;
            }
            // The GUI is only changed on the render thread.
            getApplication().enqueue(() -> {
                // The state may have been cleaned up before the queued task runs.
                if( !isInitialized() ) {
                    return;
                }
                // A null info gives a generic reason.
                String reason = info == null ? "The connection was lost." : info.reason;
                getState(GuiState.class, true).showError("Disconnected", reason);
                getState(NetworkState.class, true).trigger("exit");
            });
        }
    }
}
