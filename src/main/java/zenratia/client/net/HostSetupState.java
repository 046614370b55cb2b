/*
 * Shows a window for hosting the chosen world over the network, then swaps it for a small status
 * panel once hosting is under way. setupHosting stores the world and enables the state, which
 * attaches and centers the window. Start checks the port text, builds a HostedGameState and hands
 * it to NetworkState.startHosting, then watches the host's versioned values each frame to refresh
 * two labels. The state turns itself off once the host is no longer attached, and Cancel closes
 * the world on a separate thread and returns to the main menu.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

import zenratia.GameConstants;
import zenratia.client.GuiState;
import zenratia.client.MainMenuState;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Host Multiplayer screen: port and description for the picked world, Start and Cancel.
 * Start hosts the world (HostedGameState, not single player) and joins it as the local player;
 * while it runs, the hosting state and connection count are shown in a corner.
 */
public class HostSetupState extends BaseAppState {
    static Logger log = LoggerFactory.getLogger(HostSetupState.class);

    /**
     * Set by setupHosting and needed by both start and cancel, so setupHosting must run before the
     * window's buttons can be used.
     */
    private WorldManager world;
    private Container window;
    private TextField port;
    private TextField description;
    private Container status;
    private Label hostingLabel;
    private Label countLabel;
    /**
     * Non-null only from a successful start until update sees the host detached; both references
     * are created right after it, so update can read them whenever host is set.
     */
    private HostedGameState host;
    private VersionedReference<String> hostingRef;
    private VersionedReference<String> countRef;

    public HostSetupState() {
        // Starting disabled keeps the window hidden until setupHosting enables the state.
        setEnabled(false);
    }

    public void setupHosting( WorldManager world ) {
        this.world = world;
        setEnabled(true);
    }

    protected void start() {
        int portNumber;
        try {
            // Trimming lets " 8080 " parse; empty or non-numeric text shows an error and leaves
            // the window open for another try.
            portNumber = Integer.parseInt(port.getText().trim());
        } catch( NumberFormatException e ) {
            getState(GuiState.class, true).showError("Error Hosting", "Not a port number: " + port.getText());
            return;
        }
        // Checking first gives a plain message for a taken port instead of a failure inside the
        // host's construction.
        if( !NetworkState.isPortFree(portNumber) ) {
            getState(GuiState.class, true).showError("Error Hosting", "Port " + portNumber + " is in use.");
            return;
        }
        try {
            host = new HostedGameState(world, portNumber, description.getText(), false, null);
        } catch( RuntimeException e ) {
            log.error("Error hosting", e);
            // String.valueOf turns a null exception message into the text "null" rather than
            // failing.
            getState(GuiState.class, true).showError("Error Hosting", String.valueOf(e.getMessage()));
            return;
        }
        getState(NetworkState.class, true).startHosting(host);
        // The references are taken after startHosting, so they follow the values of the host that
        // NetworkState now owns.
        hostingRef = host.getHostingState().createReference();
        countRef = host.getConnectionCount().createReference();
        window.removeFromParent();
        Vector2f size = getState(GuiState.class, true).getGuiSize();
        // Places the panel 10 pixels in from the top-left corner, since a Lemur panel hangs down
        // from its translation; on a 720-pixel-high screen that is y = 710.
        status.setLocalTranslation(10, size.y - 10, 0);
        getState(GuiState.class, true).getGuiRoot().attachChild(status);
    }

    protected void cancel() {
        // Disabling first removes the window, and the world is copied to a local so that the
        // thread closes this world even if setupHosting later replaces the field; the menu returns
        // without waiting for the close to finish.
        setEnabled(false);
        WorldManager closing = world;
        new Thread(() -> closing.close()).start();
        getState(MainMenuState.class, true).setEnabled(true);
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Host Multiplayer", new ElementId("window.title")));
        Container fields = window.addChild(new Container());
        fields.addChild(new Label("Port:"));
        // The column index 1 puts each field beside its label in the same row.
        port = fields.addChild(new TextField(String.valueOf(GameConstants.DEFAULT_PORT)), 1);
        fields.addChild(new Label("Description:"));
        description = fields.addChild(new TextField("A Zenratia world"), 1);
        Container buttons = window.addChild(new Container());
        buttons.addChild(new Button("Start")).addClickCommands(source -> start());
        buttons.addChild(new Button("Cancel"), 1).addClickCommands(source -> cancel());

        // Built here but attached only by start, after the setup window is removed.
        status = new Container(new ElementId("window"));
        hostingLabel = status.addChild(new Label(""));
        // One row: the lobby covers all but a thin margin of the screen
        countLabel = status.addChild(new Label(""), 1);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    public void update( float tpf ) {
        if( host == null ) {
            return;
        }
        // The hosting has ended (exit from the lobby or game): this screen is done
        if( !getStateManager().hasState(host) ) {
            host = null;
            setEnabled(false);
            return;
        }
        // update() is true only when the value changed since the last check, so labels are
        // rewritten only on a change.
        if( hostingRef.update() ) {
            hostingLabel.setText("Hosting: " + hostingRef.get());
        }
        if( countRef.update() ) {
            countLabel.setText(" Connections: " + countRef.get());
        }
    }

    @Override
    protected void onEnable() {
        getState(GuiState.class, true).getGuiRoot().attachChild(window);
        getState(GuiState.class, true).center(window);
        // Focus goes to the port field so typing starts there.
        GuiGlobals.getInstance().requestFocus(port);
    }

    @Override
    protected void onDisable() {
        // Removing both panels covers either phase; a panel with no parent is left as it is.
        window.removeFromParent();
        status.removeFromParent();
    }
}
