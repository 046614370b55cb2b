package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityId;

/**
 * Told about changes to a player's game session. The server calls it over the connection.
 */
public interface GameSessionListener {

    /**
     * The entity this session now controls.
     */
    @Asynchronous
    public void setAvatar( EntityId avatar );
}
