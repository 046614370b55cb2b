package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

import zenratia.client.net.HostedGameState;

/**
 *  Physics debugging for a game hosted in this process.  A plain placeholder: the hosted
 *  game gives it nothing to show yet, so it keeps the host and its app state lifecycle.
 */
public class PhysicsDebugState extends BaseAppState {

    private final HostedGameState host;

    /**
     * The host is only held by this state. It is given at construction and never created or
     * released here.
     */
    public PhysicsDebugState( HostedGameState host ) {
        this.host = host;
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
