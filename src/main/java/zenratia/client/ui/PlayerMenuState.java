/*
 * Shows the player book while enabled: each onEnable reads the avatar's Name component into a
 * label, then attaches and centers the window. Unlike the other menus, Close calls the session's
 * closePlayerMenu rather than firing a trigger itself.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.style.ElementId;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;

/**
 *  The player book: the avatar character's name and a close button.  Shown while enabled;
 *  the session's UI state machine enables it.
 */
public class PlayerMenuState extends BaseAppState {

    private Container window;
    /**
     * Kept as a field so each enable can rewrite its text.
     */
    private Label name;

    public PlayerMenuState() {
        // Starting disabled keeps the book hidden until the state machine enables it.
        setEnabled(false);
    }

    protected void close() {
        getState(GameSessionState.class).closePlayerMenu();
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Player Book", new ElementId("window.title")));
        name = window.addChild(new Label(""));
        window.addChild(new ActionButton(new CallMethodAction("Close", this, "close")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        GameSessionState session = getState(GameSessionState.class);
        EntityId avatar = session.getGameSession().getAvatar();
        // With no avatar or no Name component, the label reads "Name: " with nothing after it.
        Name n = avatar == null ? null : session.getEntityData().getComponent(avatar, Name.class);
        name.setText("Name: " + (n == null ? "" : n.getName()));
        getState(GuiState.class).getGuiRoot().attachChild(window);
        getState(GuiState.class).center(window);
    }

    @Override
    protected void onDisable() {
        // Disabling only detaches the window; the next enable refreshes the name.
        window.removeFromParent();
    }
}
