package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.style.ElementId;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;

/**
 *  A prompt window with a message and an OK button that calls closePrompt().  The session's
 *  UI state machine enables it (also over the inventory, so a prompt can show there); it
 *  shows only while enabled and a prompt message is set.
 */
public class UserPromptState extends BaseAppState {

    /**
     * window and message are null until initialize runs. Every use goes through resetWindow, which
     * only runs once initialized.
     */
    private Container window;
    private Label message;
    private String prompt;

    public UserPromptState() {
        setEnabled(false);
    }

    /**
     *  Sets the message the prompt shows (null: no prompt).
     */
    public void setPrompt( String prompt ) {
        this.prompt = prompt;
        // Before initialization there is no window yet. If this state is enabled, onEnable applies
        // the stored prompt once the window exists.
        if( isInitialized() ) {
            resetWindow();
        }
    }

    protected void ok() {
        // The prompt is cleared first, so the window comes down even if closePrompt() does not
        // disable this state.
        setPrompt(null);
        getState(GameSessionState.class).closePrompt();
    }

    protected void resetWindow() {
        // BaseAppState sets the enabled flag before calling onEnable or onDisable, so this test
        // sees the new value from both.
        if( prompt != null && isEnabled() ) {
            message.setText(prompt);
            getState(GuiState.class).getGuiRoot().attachChild(window);
            getState(GuiState.class).center(window);
        } else {
            window.removeFromParent();
        }
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        message = window.addChild(new Label(""));
        // CallMethodAction finds ok() by its name, so renaming that method breaks the button.
        window.addChild(new ActionButton(new CallMethodAction("OK", this, "ok")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        resetWindow();
    }

    @Override
    protected void onDisable() {
        resetWindow();
    }
}
