package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

/**
 *  Fly-over view of the session.  A plain placeholder: it is added enabled and nothing
 *  gives it anything more to do, so it keeps to its app state lifecycle.
 */
public class FlyOverState extends BaseAppState {

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    /**
     * Enabling and disabling show and hide nothing; this state has no visuals of its own.
     */
    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
