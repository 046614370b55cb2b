package zenratia.net;

import com.simsilica.es.EntityId;

/**
 * A connection's account: the player's login, characters and entering the world.
 */
public interface AccountSession {

    /**
     * Logs in as the named player, making the player entity (with that Name) if there is none.
     */
    public EntityId login( String userName );

    /**
     * The world's entity, with Name and WorldSeed.
     */
    public EntityId getWorldEntity();

    /**
     * Makes a character (Name, CreatedBy = the logged in player).
     */
    public EntityId createCharacter( String name );

    /**
     * Makes the character this connection's avatar; returns once it has its SpawnPosition.
     */
    public void enterWorld( EntityId character );
}
