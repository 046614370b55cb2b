package zenratia.net;

import com.simsilica.es.EntityId;

/**
 * A GameSessionListener that does nothing, for subclasses to override what they need.
 */
public class DefaultGameSessionListener implements GameSessionListener {

    /**
     * Ignores the new avatar; subclasses override this to react to it.
     */
    @Override
    public void setAvatar( EntityId avatar ) {
    }
}
