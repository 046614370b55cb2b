package zenratia.client.net;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;

import com.google.common.base.Supplier;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.fsm.StateMachine;

import zenratia.client.ConfigurationState;
import zenratia.client.GameInfo;
import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.MainMenuState;
import zenratia.net.AccountSession;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns connecting, hosting and the network state machine that the lobby triggers: "play" (with
 * the character id) enters the game, "failure" (with the exception) shows it and goes back to the
 * lobby, "exit" closes the connection, the lobby, the session and any hosting and brings the main
 * menu back.
 */
public class NetworkState extends BaseAppState {
    static Logger log = LoggerFactory.getLogger(NetworkState.class);

    public static final String STATE_LOBBY = "Lobby";
    public static final String STATE_GAME = "Game";
    public static final String STATE_CLOSED = "Closed";

    /**
     * Every connection logs in with the operating system's user name.
     */
    private final String userName = System.getProperty("user.name");
    private StateMachine<String, String> fsm;
    private LobbyState lobby;
    private HostedGameState pendingHost;

    public NetworkState() {
    }

    /**
     * Hosts the world on this machine (single player, on a free port), then connects to it, logs
     * in and shows the lobby. The world is remembered as "lastGame".
     */
    public void startSinglePlayer( WorldManager world, Supplier<String> tokenSupplier ) {
        log.info("startSinglePlayer(" + world + ")");
        // A port from findFreePort rather than the default port, so single player does not need
        // the usual port to be free.
        HostedGameState host = new HostedGameState(world, findFreePort(), "Single player", true, tokenSupplier);
        getState(ConfigurationState.class, true).setGameInfo("lastGame", new GameInfo(world.getInfo().getDirectory()));
        startHosting(host);
    }

    /**
     * Attaches the hosting and, once it has started, joins it as the local player.
     */
    public void startHosting( HostedGameState host ) {
        getStateManager().attach(host);
        // The join waits for update(): the host is initialized on a later frame, and connect runs
        // only after that.
        this.pendingHost = host;
    }

    /**
     * Connects to a server, logs in as the local user and shows the lobby. A refused connection
     * throws and changes nothing.
     */
    public void connect( String host, int port ) throws IOException {
        connect(host, port, false);
    }

    /**
     * Login happens before anything is attached. On a failed login the connection is closed and
     * the exception rethrown, leaving no state behind.
     */
    protected void connect( String host, int port, boolean singlePlayer ) throws IOException {
        ConnectionState conn = new ConnectionState(host, port);
        try {
            conn.getService(AccountSession.class).login(userName);
        } catch( RuntimeException e ) {
            conn.close();
            throw e;
        }
        getStateManager().attach(conn);
        this.fsm = createStateMachine();
        this.lobby = new LobbyState(singlePlayer, fsm);
        getStateManager().attach(lobby);
    }

    public void trigger( String trigger ) {
        // With no running state machine, only "exit" does anything, closing whatever is attached;
        // other triggers are dropped.
        if( fsm != null && fsm.isRunning() ) {
            fsm.trigger(trigger);
        } else if( "exit".equals(trigger) ) {
            closeAll(true);
        }
    }

    protected StateMachine<String, String> createStateMachine() {
        // Overridden so that every trigger is logged and a failure is reported after the move back
        // to the lobby.
        StateMachine<String, String> result = new StateMachine<String, String>() {
            @Override
            public void trigger( String trigger, Object... args ) {
                log.info("trigger(" + trigger + ")");
                super.trigger(trigger, args);
                if( "failure".equals(trigger) ) {
                    // The message is the exception's own message if it has one, else the argument
                    // as text ("null" when none was given).
                    Object error = args.length > 0 ? args[0] : null;
                    String message = String.valueOf(error);
                    if( error instanceof Throwable && ((Throwable)error).getMessage() != null ) {
                        message = ((Throwable)error).getMessage();
                    }
                    NetworkState.this.getState(GuiState.class, true).showError("Error", message);
                }
            }
        };
        // Default transitions apply from every state.
        result.addDefaultTransition("play", STATE_GAME);
        result.addDefaultTransition("failure", STATE_LOBBY);
        result.addDefaultTransition("exit", STATE_CLOSED);
        result.setStart(STATE_LOBBY);
        // The lobby is shown only while the machine is in the lobby state.
        result.getState(STATE_LOBBY)
                .onEnter(() -> lobby.setEnabled(true))
                .onExit(() -> lobby.setEnabled(false));
        result.getState(STATE_CLOSED).onEnter(() -> closeAll(true));
        return result;
    }

    /**
     * Closes the lobby, any session state, the connection and any hosting (in that order) and
     * re-enables the main menu if asked.
     */
    protected void closeAll( boolean showMenu ) {
        log.info("closeAll(" + showMenu + ")");
        // Cleared first so that update() neither joins a pending host nor restarts the machine
        // during or after teardown.
        pendingHost = null;
        fsm = null;
        if( lobby != null ) {
            getStateManager().detach(lobby);
            lobby = null;
        }
        GameSessionState session = getState(GameSessionState.class);
        if( session != null ) {
            getStateManager().detach(session);
        }
        ConnectionState conn = getState(ConnectionState.class);
        if( conn != null ) {
            // Closed before it is detached.
            conn.close();
            getStateManager().detach(conn);
        }
        HostedGameState host = getState(HostedGameState.class);
        if( host != null ) {
            getStateManager().detach(host);
        }
        if( showMenu ) {
            getState(MainMenuState.class, true).setEnabled(true);
        }
    }

    /**
     * True if both the TCP and the UDP port are free on this machine.
     */
    public static boolean isPortFree( int port ) {
        // Both sockets must bind on the same number. Try-with-resources releases them before the
        // result is returned.
        try( ServerSocket tcp = new ServerSocket(port); DatagramSocket udp = new DatagramSocket(port) ) {
            return true;
        } catch( IOException e ) {
            return false;
        }
    }

    protected static int findFreePort() {
        for( int i = 0; i < 20; i++ ) {
            // Port 0 lets the system pick a free TCP port. It is closed before isPortFree, which
            // would fail while this socket still held it, and UDP is checked too. Gives up after
            // 20 tries.
            try( ServerSocket s = new ServerSocket(0) ) {
                int port = s.getLocalPort();
                s.close();
                if( isPortFree(port) ) {
                    return port;
                }
            } catch( IOException e ) {
                log.warn("Error finding a port", e);
            }
        }
        throw new RuntimeException("No free port found");
    }

    @Override
    public void update( float tpf ) {
        try {
            if( pendingHost != null && pendingHost.isInitialized() ) {
                HostedGameState host = pendingHost;
                // Cleared before connect, so that a failing connect is not retried every frame.
                pendingHost = null;
                connect("localhost", host.getPort(), host.isSinglePlayer());
            }
            // Starts the machine once, after the lobby is initialized. The player is set before
            // start runs the lobby's onEnter.
            if( lobby != null && lobby.isInitialized() && fsm != null && !fsm.isRunning() ) {
                lobby.setPlayer(userName);
                fsm.start();
            }
        } catch( IOException | RuntimeException e ) {
            log.error("Error joining the game", e);
            getState(GuiState.class, true).showError("Error Joining Game", String.valueOf(e.getMessage()));
            closeAll(true);
        }
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
        // On shutdown everything is closed without showing the menu.
        closeAll(false);
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
