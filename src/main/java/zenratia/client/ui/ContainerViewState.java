/*
 * Shows an inventory window whose list follows entity changes while it is visible. onEnable opens
 * an entity set of every entity with both OwnedBy and ObjectName, update applies changes and
 * rebuilds the list when anything changed, and onDisable releases the set. refresh keeps only the
 * entities whose owner is the current avatar. Close asks the session to return to the game.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.style.ElementId;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.es.ObjectName;
import zenratia.es.OwnedBy;

/**
 *  The avatar's inventory: the names of the entities owned by the avatar, kept current
 *  while shown, and a close button.  The session's UI state machine enables it.
 */
public class ContainerViewState extends BaseAppState {

    private Container window;
    private Container items;
    private EntityData ed;
    /**
     * Exists only while enabled; update relies on this, since a BaseAppState is updated only while
     * enabled.
     */
    private EntitySet owned;

    public ContainerViewState() {
        setEnabled(false);
    }

    protected void close() {
        getState(GameSessionState.class).trigger(GameSessionState.T_RETURN_TO_GAME);
    }

    @Override
    protected void initialize( Application app ) {
        // Read once, so GameSessionState must already be attached when this state initializes.
        ed = getState(GameSessionState.class).getEntityData();
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Inventory", new ElementId("window.title")));
        items = window.addChild(new Container());
        window.addChild(new ActionButton(new CallMethodAction("Close", this, "close")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // The set covers every owned and named entity, not only the avatar's; refresh does the
        // filtering.
        owned = ed.getEntities(OwnedBy.class, ObjectName.class);
        refresh();
        getState(GuiState.class).getGuiRoot().attachChild(window);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
        owned.release();
        owned = null;
    }

    @Override
    public void update( float tpf ) {
        if( owned.applyChanges() ) {
            refresh();
        }
    }

    protected void refresh() {
        EntityId avatar = getState(GameSessionState.class).getGameSession().getAvatar();
        items.clearChildren();
        for( Entity e : owned ) {
            // With no avatar, the owner never equals null, so nothing is listed and the
            // placeholder shows.
            if( e.get(OwnedBy.class).getOwner().equals(avatar) ) {
                items.addChild(new Label(e.get(ObjectName.class).getName(ed)));
            }
        }
        // Shows a placeholder label so an empty inventory still shows a row.
        if( items.getChildren().isEmpty() ) {
            items.addChild(new Label("(empty)"));
        }
        // Re-centered because the window's size changes with the number of items.
        getState(GuiState.class).center(window);
    }
}
