/*
 * Shows one centered popup message per tracker id until that id is closed. Both public methods
 * only enqueue their work on the application thread. As a result the trackers map is read and
 * changed on that thread alone, and changes take effect in the order they were enqueued.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.style.ElementId;

import java.util.HashMap;
import java.util.Map;

/**
 *  Shows a centered message for each open tracker until it is closed. Trackers may be
 *  opened and closed from any thread: the change is handed to the render thread.
 */
public class ProgressState extends BaseAppState {

    /**
     * Maps each tracker id to its open popup; an entry exists exactly while its window is shown.
     */
    private final Map<String, Container> trackers = new HashMap<>();

    public void createTracker( String id, String message ) {
        getApplication().enqueue(() -> {
            Container window = new Container(new ElementId("window"));
            window.addChild(new Label(message, new ElementId("window.title")));
            // Closing any earlier window under the same id first means a reused id replaces its
            // message, rather than leaving the old popup open with no entry left to close it.
            closeNow(id);
            trackers.put(id, window);
            getState(GuiState.class, true).center(window);
            GuiGlobals.getInstance().getPopupState().showPopup(window);
        });
    }

    public void closeTracker( String id ) {
        getApplication().enqueue(() -> closeNow(id));
    }

    private void closeNow( String id ) {
        Container window = trackers.remove(id);
        if( window != null ) {
            GuiGlobals.getInstance().getPopupState().closePopup(window);
        }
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
