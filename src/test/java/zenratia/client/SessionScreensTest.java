package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.LegacyApplication;
import com.jme3.app.state.AppState;
import com.jme3.app.state.AppStateManager;
import com.simsilica.fsm.StateMachine;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.client.ui.*;
import zenratia.client.view.ActivationInputState;

/**
 *  The game menu, inventory and help keys (the session methods they call) open their
 *  screen and a second press closes it, through the session's UI state machine; so does
 *  the game menu key for the settings window.  The
 *  player book and prompt are covered by GameSessionStateTest.
 */
public class SessionScreensTest {

    @Test
    public void keysOpenAndCloseScreens() throws Exception {
        // A session whose initialize only builds the UI machine; the screens stay
        // uninitialized, so enabling them only sets their flag.
        GameSessionState session = new GameSessionState(true) {
            @Override
            protected void initialize( Application app ) {
                configureUiStateMachine();
            }
        };
        // Disabled, so initialize below runs only the overridden initialize and not the session's
        // enable step.
        session.setEnabled(false);
        Application app = new LegacyApplication();
        AppStateManager states = app.getStateManager();
        states.attach(session);
        AppState menu = new InGameMenuState(), inventory = new ContainerViewState(),
                 help = new HelpMenuState(), prompt = new UserPromptState();
        GameSettingsState settings = new GameSettingsState();
        // The screens are attached but never initialized; ActivationInputState is attached
        // alongside them.
        for( AppState s : new AppState[] {new ActivationInputState(), menu, inventory, help, prompt, settings} ) {
            states.attach(s);
        }
        session.initialize(states, app);
        // uiFsm is private; reflection reaches it to start it by hand.
        Field fsm = GameSessionState.class.getDeclaredField("uiFsm");
        fsm.setAccessible(true);
        ((StateMachine<?, ?>)fsm.get(session)).start();

        session.openGameMenu();
        assertTrue(menu.isEnabled());
        session.openGameMenu();
        assertFalse(menu.isEnabled());

        session.openInventory();
        // The inventory opens together with the prompt, and a second press closes both.
        assertTrue(inventory.isEnabled() && prompt.isEnabled());
        session.openInventory();
        assertFalse(inventory.isEnabled() || prompt.isEnabled());

        session.openHelp();
        assertTrue(help.isEnabled());
        session.openHelp();
        assertFalse(help.isEnabled());

        // The game menu's Settings pins the window off center, here before it was ever shown
        session.trigger(GameSessionState.T_OPEN_SETTINGS_MENU);
        assertTrue(settings.isEnabled() && !settings.isCentered());
        session.openGameMenu();
        // Closed by the game menu key, and the window is centered again.
        assertFalse(settings.isEnabled() || !settings.isCentered());
    }
}
