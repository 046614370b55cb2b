/*
 * Shows a help window that lists a fixed set of in-game functions beside the keys currently mapped
 * to them. initialize builds an empty two-column grid once, and each onEnable refills it from the
 * global InputMapper, so the list reflects any remapping since it was last opened. keyNames turns
 * each mapping's modifiers and main key into text, and the close button asks the session to return
 * to the game.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyNames;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.state.CommandConsoleState;

import java.util.ArrayList;
import java.util.List;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.MainGameFunctions;

/**
 *  In-game help: the in-game functions with the keys currently mapped to them, and a close
 *  button.  The session's UI state machine enables it.
 */
public class HelpMenuState extends BaseAppState {

    /**
     * The array order is the row order in the window; each function becomes one row.
     */
    private static final FunctionId[] FUNCTIONS = {
        MainGameFunctions.F_IN_GAME_MENU, MainGameFunctions.F_PLAYER_MENU,
        MainGameFunctions.F_INVENTORY, MainGameFunctions.F_PLAYER_EQUIPMENT,
        MainGameFunctions.F_IN_GAME_HELP, MainGameFunctions.F_THIRD_PERSON,
        MainGameFunctions.F_JME_STATS, CommandConsoleState.F_OPEN_CONSOLE
    };

    private Container window;
    private Container keys;

    public HelpMenuState() {
        setEnabled(false);
    }

    protected void close() {
        getState(GameSessionState.class).trigger(GameSessionState.T_RETURN_TO_GAME);
    }

    /**
     *  The keys mapped to a function, like "Ctrl+F1, F2".
     */
    protected static String keyNames( InputMapper mapper, FunctionId function ) {
        List<String> names = new ArrayList<>();
        // One entry per mapping; a function with no mappings gives an empty string.
        for( InputMapper.Mapping m : mapper.getMappings(function) ) {
            StringBuilder sb = new StringBuilder();
            for( Object mod : m.getModifiers() ) {
                sb.append(keyName(mod)).append('+');
            }
            // A mapping with no modifiers gives just the key's name, without a "+".
            names.add(sb.append(keyName(m.getPrimaryActivator())).toString());
        }
        return String.join(", ", names);
    }

    private static String keyName( Object activator ) {
        // Integer activators are key codes and get the key's name; any other activator is shown as
        // its string form.
        return activator instanceof Integer ? KeyNames.getName((Integer)activator) : String.valueOf(activator);
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("help.window"));
        window.addChild(new Label("Help", new ElementId("window.title")));
        // Children fill rows top to bottom and columns left to right, with extra space going to
        // the last row and column.
        keys = window.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Last)));
        window.addChild(new ActionButton(new CallMethodAction("Close", this, "close")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        InputMapper mapper = GuiGlobals.getInstance().getInputMapper();
        // Cleared first so reopening does not append a second copy of every row.
        keys.clearChildren();
        for( FunctionId f : FUNCTIONS ) {
            keys.addChild(new Label(f.getId() + ":", new ElementId("help.label")));
            // Column index 1 puts the key list beside its function id in the same row.
            keys.addChild(new Label(keyNames(mapper, f), new ElementId("help.label")), 1);
        }
        getState(GuiState.class).getGuiRoot().attachChild(window);
        getState(GuiState.class).center(window);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }
}
