package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

/**
 *  Animates the characters in view. A plain placeholder: no component,
 *  asset or call gives it anything to animate yet, so it keeps to its app state lifecycle.
 */
public class CharacterAnimationState extends BaseAppState {

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    /**
     * Enabling and disabling change nothing on screen, so this state may be attached enabled or
     * disabled.
     */
    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
