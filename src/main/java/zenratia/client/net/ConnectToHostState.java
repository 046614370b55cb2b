/*
 * Screen for entering a host and port and connecting to a server through NetworkState. It starts
 * disabled; enabling it attaches the window to the GUI root, centers it and focuses the host
 * field. Connect disables the screen only after NetworkState.connect() returns without throwing,
 * and Cancel hands control back to MainMenuState.
 */
package zenratia.client.net;

import java.io.IOException;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.style.ElementId;

import zenratia.GameConstants;
import zenratia.client.GuiState;
import zenratia.client.MainMenuState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Join Multiplayer screen: host and port, Connect and Cancel. A failed connection shows the
 * error and stays here; Cancel goes back to the main menu.
 */
public class ConnectToHostState extends BaseAppState {
    static Logger log = LoggerFactory.getLogger(ConnectToHostState.class);

    private Container window;
    private TextField host;
    private TextField port;

    public ConnectToHostState() {
        // Starts hidden, because onEnable() is the only place the window is attached.
        setEnabled(false);
    }

    protected void connect() {
        log.info("connect(" + host.getText() + ", " + port.getText() + ")");
        try {
            // A port that is not a number throws NumberFormatException, a RuntimeException. It
            // lands in the same error popup as a failed connection, and the screen stays open for
            // another try.
            getState(NetworkState.class, true).connect(host.getText().trim(), Integer.parseInt(port.getText().trim()));
            setEnabled(false);
        } catch( IOException | RuntimeException e ) {
            log.error("Error connecting", e);
            // String.valueOf turns a missing exception message into the text null, so a null is
            // never passed to the popup.
            getState(GuiState.class, true).showError("Error Connecting", String.valueOf(e.getMessage()));
        }
    }

    protected void cancel() {
        // Hides this screen before enabling the main menu, so the two windows are not attached
        // together.
        setEnabled(false);
        getState(MainMenuState.class, true).setEnabled(true);
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Join Multiplayer", new ElementId("window.title")));
        Container fields = window.addChild(new Container());
        fields.addChild(new Label("Host:"));
        host = fields.addChild(new TextField("localhost"), 1);
        fields.addChild(new Label("Port:"));
        // The field is pre-filled with the shared default port, so a server on that port needs no
        // typing.
        port = fields.addChild(new TextField(String.valueOf(GameConstants.DEFAULT_PORT)), 1);
        Container buttons = window.addChild(new Container());
        buttons.addChild(new Button("Connect")).addClickCommands(source -> connect());
        buttons.addChild(new Button("Cancel"), 1).addClickCommands(source -> cancel());
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Centered only after attaching, using the window's preferred size and the current screen
        // size.
        getState(GuiState.class, true).getGuiRoot().attachChild(window);
        getState(GuiState.class, true).center(window);
        // Keyboard focus goes to the host field, so typing starts there.
        GuiGlobals.getInstance().requestFocus(host);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }
}
