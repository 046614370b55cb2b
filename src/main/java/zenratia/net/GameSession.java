package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityId;

import zenratia.es.MovementInput;

/**
 * A player's session in the game world: the avatar, its movement and the actions it takes.
 * The server implements the remote calls; listeners are kept where they are added.
 */
public interface GameSession {

    /**
     * Asks the target object to perform the named action with the given arguments.
     */
    @Asynchronous
    public void runAction( EntityId target, String action, Object... args );

    /**
     * Asynchronous calls return at once, and the caller gets no result back from the server.
     */
    @Asynchronous
    public void executeCommand( String command, Object... args );

    @Asynchronous
    public void setMovementInput( MovementInput input );

    /**
     * Not asynchronous: the caller waits for the server's answer.
     */
    public EntityId getAvatar();

    public void addGameSessionListener( GameSessionListener l );

    public void removeGameSessionListener( GameSessionListener l );
}
