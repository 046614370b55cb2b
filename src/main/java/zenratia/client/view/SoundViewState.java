package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

/**
 *  Plays the sounds of things in view. A plain placeholder: no component,
 *  asset or call gives it anything to play yet, so it keeps to its app state lifecycle.
 */
public class SoundViewState extends BaseAppState {

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    /**
     * Enabling and disabling change nothing here, so this state may be attached enabled or
     * disabled.
     */
    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
