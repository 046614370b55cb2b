package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.jme3.math.ColorRGBA;
import com.simsilica.input.MovementFunctions;
import com.simsilica.input.MovementState;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.CommandEntry;
import com.simsilica.state.MessageState;

import zenratia.client.MainGameFunctions;
import zenratia.shell.CommandShell;

/**
 *  The client shell: while enabled, lines typed in the console (CommandConsoleState) run
 *  in it, and its output shows as console messages (MessageState).
 */
public class ShellState extends BaseAppState {

    /**
     * Shell output goes through message(), which needs MessageState attached. Without it, output
     * fails there.
     */
    private CommandShell clientShell = new CommandShell(this::message);
    private CommandEntry previousEntry;
    private boolean typing;

    public CommandShell getClientShell() {
        return clientShell;
    }

    protected void message( String text ) {
        getState(MessageState.class, true).addMessage(text, ColorRGBA.White);
    }

    /**
     *  Echoes the line and runs it.  Returns false, which closes the console like sio2's
     *  default entry does.
     */
    protected boolean runCommand( String line ) {
        message("> " + line);
        clientShell.execute(line);
        return false;
    }

    @Override
    protected void initialize( Application app ) {
        // sio2 maps no key to the console: Enter opens it unless a key is mapped already
        InputMapper mapper = GuiGlobals.getInstance().getInputMapper();
        if( !mapper.hasMappings(CommandConsoleState.F_OPEN_CONSOLE) ) {
            mapper.map(CommandConsoleState.F_OPEN_CONSOLE, KeyInput.KEY_RETURN);
        }
    }

    @Override
    protected void cleanup( Application app ) {
    }

    /**
     *  Keys typed into the console are not game input: while a text field has the focus, the
     *  game's key groups are off; then each comes back if its state is on.
     */
    @Override
    public void update( float tpf ) {
        // update runs only while enabled, so focus is watched only while the shell is on.
        boolean focused = GuiGlobals.getInstance().getCurrentFocus() instanceof TextField;
        // The state acts only when the focus changes. Between changes, groups switched elsewhere
        // are left alone.
        if( focused == typing ) {
            return;
        }
        typing = focused;
        // The in-game group comes back whenever typing ends. Movement and activation come back
        // only if their states are enabled.
        setGroup(MainGameFunctions.G_IN_GAME, true);
        setGroup(MovementFunctions.GROUP_MOVEMENT, getState(MovementState.class).isEnabled());
        // MovementState and ActivationInputState must both be attached whenever the focus changes.
        setGroup(ActivationInputState.GROUP_ACTIVATION, getState(ActivationInputState.class).isEnabled());
    }

    protected void setGroup( String group, boolean on ) {
        InputMapper mapper = GuiGlobals.getInstance().getInputMapper();
        // Typing overrides on, so all three groups go off while a text field has the focus.
        if( typing || !on ) {
            mapper.deactivateGroup(group);
        } else {
            mapper.activateGroup(group);
        }
    }

    @Override
    protected void onEnable() {
        CommandConsoleState console = getState(CommandConsoleState.class, true);
        // The console's previous entry is kept so onDisable puts it back, rather than leaving
        // lines running in this shell.
        previousEntry = console.getCommandEntry();
        console.setCommandEntry(this::runCommand);
    }

    @Override
    protected void onDisable() {
        getState(CommandConsoleState.class, true).setCommandEntry(previousEntry);
    }
}
