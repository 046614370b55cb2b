package zenratia.client;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;

/**
 *  The game's main input functions and their default keys. The in-game ones are in the
 *  group "In Game", which GameSessionState activates while a session runs.
 */
public class MainGameFunctions {

    public static final String G_MAIN = "Main";
    /**
     * Shares the name GameSessionState uses, so activating that group enables the in-game
     * functions below.
     */
    public static final String G_IN_GAME = GameSessionState.STATE_IN_GAME;

    public static final FunctionId F_JME_STATS = new FunctionId(G_MAIN, "JME Stats");

    public static final FunctionId F_IN_GAME_MENU = new FunctionId(G_IN_GAME, "Game Menu");
    public static final FunctionId F_PLAYER_MENU = new FunctionId(G_IN_GAME, "Player Menu");
    public static final FunctionId F_INVENTORY = new FunctionId(G_IN_GAME, "Inventory");
    public static final FunctionId F_PLAYER_EQUIPMENT = new FunctionId(G_IN_GAME, "Player Equipment");
    public static final FunctionId F_IN_GAME_HELP = new FunctionId(G_IN_GAME, "Help");
    public static final FunctionId F_THIRD_PERSON = new FunctionId(G_IN_GAME, "Third Person");

    /**
     *  Maps each function to its default key and activates the always-on "Main" group.
     */
    public static void initializeDefaultMappings( InputMapper inputMapper ) {
        // In the Main group, so F5 works on every screen.
        inputMapper.map(F_JME_STATS, KeyInput.KEY_F5);
        inputMapper.map(F_IN_GAME_MENU, KeyInput.KEY_ESCAPE);
        inputMapper.map(F_PLAYER_MENU, KeyInput.KEY_TAB);
        inputMapper.map(F_INVENTORY, KeyInput.KEY_I);
        inputMapper.map(F_PLAYER_EQUIPMENT, KeyInput.KEY_E);
        inputMapper.map(F_IN_GAME_HELP, KeyInput.KEY_F1);
        inputMapper.map(F_THIRD_PERSON, KeyInput.KEY_F);
        // Only Main is activated here. Escape, Tab and the other in-game keys do nothing until a
        // session activates its group.
        inputMapper.activateGroup(G_MAIN);
    }
}
