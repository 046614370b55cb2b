/*
 * Client-side GameSession that forwards each call to the server's GameSession remote object, found
 * through RmiClientService. start shares an inner relay, so the server can push avatar changes
 * back; that share has to be in place before the server calls setAvatar. The relay caches the
 * avatar and passes it to every listener added here. getAvatar reads that cache and asks the
 * server only when nothing has arrived yet.
 */
package zenratia.net.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.EntityId;

import zenratia.es.MovementInput;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client side of the game session: calls go to the server's session over RMI, and the
 * server's session events reach the listeners added here.
 */
public class GameSessionClientService extends AbstractClientService implements GameSession {
    static Logger log = LoggerFactory.getLogger(GameSessionClientService.class);

    /**
     * Copy-on-write, so listeners can be added or removed while the relay is iterating over them.
     */
    private final List<GameSessionListener> listeners = new CopyOnWriteArrayList<>();
    private final GameSessionListener relay = new Relay();
    /**
     * Volatile because the relay writes it on the thread that delivers server calls, while
     * getAvatar reads it on the caller's thread.
     */
    private volatile EntityId avatar;

    @Override
    protected void onInitialize( ClientServiceManager s ) {
    }

    @Override
    public void start() {
        // Let the server call back with the session's events
        getService(RmiClientService.class).share(relay, GameSessionListener.class);
    }

    protected GameSession getDelegate() {
        // The lookup runs on every call, so a call made before the server has shared its session
        // fails with IllegalStateException instead of returning null.
        GameSession delegate = getService(RmiClientService.class).getRemoteObject(GameSession.class);
        if( delegate == null ) {
            throw new IllegalStateException("No game session from the server");
        }
        return delegate;
    }

    @Override
    public void runAction( EntityId target, String action, Object... args ) {
        getDelegate().runAction(target, action, args);
    }

    @Override
    public void executeCommand( String command, Object... args ) {
        getDelegate().executeCommand(command, args);
    }

    @Override
    public void setMovementInput( MovementInput input ) {
        getDelegate().setMovementInput(input);
    }

    /**
     * The avatar last set by the server; asks the server when none has arrived yet.
     */
    @Override
    public EntityId getAvatar() {
        if( avatar == null ) {
            // The server's answer is stored, so later calls skip the round trip until the relay
            // replaces the value.
            avatar = getDelegate().getAvatar();
        }
        return avatar;
    }

    @Override
    public void addGameSessionListener( GameSessionListener l ) {
        listeners.add(l);
    }

    @Override
    public void removeGameSessionListener( GameSessionListener l ) {
        listeners.remove(l);
    }

    private class Relay implements GameSessionListener {
        @Override
        public void setAvatar( EntityId avatar ) {
            log.info("setAvatar(" + avatar + ")");
            // The cache is updated before the listeners run, so a listener that calls getAvatar
            // from its callback sees the new avatar.
            GameSessionClientService.this.avatar = avatar;
            for( GameSessionListener l : listeners ) {
                l.setAvatar(avatar);
            }
        }
    }
}
