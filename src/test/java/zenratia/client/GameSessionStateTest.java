/*
 * Takes the session's private UI state machine by reflection and drives it with session calls and
 * triggers. After each call it checks the current state id and whether the player book and prompt
 * screens are enabled. Repeated openPlayerMenu() toggles between In Game and Player Book.
 * openPrompt() and closePrompt() move between Player Book and Book Prompt, and T_EXIT stops the
 * machine.
 */
package zenratia.client;

import static org.junit.jupiter.api.Assertions.*;
import static zenratia.client.GameSessionState.*;

import com.jme3.app.Application;
import com.jme3.app.LegacyApplication;
import com.jme3.app.state.AppStateManager;
import com.simsilica.fsm.StateMachine;
import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.ui.UserPromptState;
import zenratia.client.view.ActivationInputState;

/**
 *  Drives GameSessionState's own UI state machine through its triggers. The session and the
 *  screens are attached to a state manager but never initialized, so enabling is just a flag.
 */
class GameSessionStateTest {

    @Test
    @SuppressWarnings("unchecked")
    void uiStateMachineFollowsTriggers() throws Exception {
        LegacyApplication app = new LegacyApplication();
        AppStateManager sm = app.getStateManager();
        // Only configureUiStateMachine() runs on initialize, so no scene or input setup is needed
        // from the bare LegacyApplication.
        GameSessionState session = new GameSessionState(true) {
            @Override
            protected void initialize( Application a ) {
                configureUiStateMachine();
            }
        };
        session.setEnabled(false);
        PlayerMenuState book = new PlayerMenuState();
        UserPromptState prompt = new UserPromptState();
        // Everything is attached before session.initialize() builds the machine, so the states it
        // drives are already in the manager.
        sm.attach(session);
        sm.attach(new ActivationInputState());
        sm.attach(book);
        sm.attach(prompt);
        // initialize is called directly instead of through a frame update, so the machine exists
        // without running the app.
        session.initialize(sm, app);
        Field f = GameSessionState.class.getDeclaredField("uiFsm");
        f.setAccessible(true);
        StateMachine<String, String> fsm = (StateMachine<String, String>)f.get(session);
        // Nothing here starts the machine, so it is started by hand and must begin in In Game.
        fsm.start();
        assertEquals(STATE_IN_GAME, fsm.getCurrentState().getId());

        session.closePlayerMenu();  // no transition from "In Game": nothing happens
        assertEquals(STATE_IN_GAME, fsm.getCurrentState().getId());

        session.openPlayerMenu();
        assertEquals(STATE_PLAYER_BOOK, fsm.getCurrentState().getId());
        assertTrue(book.isEnabled());
        session.openPlayerMenu();
        // A second openPlayerMenu() in Player Book goes back to In Game and disables the book.
        assertEquals(STATE_IN_GAME, fsm.getCurrentState().getId());
        assertFalse(book.isEnabled());

        session.openPlayerMenu();
        session.openPrompt();
        assertEquals(STATE_BOOK_PROMPT, fsm.getCurrentState().getId());
        assertTrue(book.isEnabled() && prompt.isEnabled());
        // Leaving the prompt keeps the book open and disables only the prompt.
        session.closePrompt();  // the prompt's OK button
        assertEquals(STATE_PLAYER_BOOK, fsm.getCurrentState().getId());
        assertTrue(book.isEnabled());
        assertFalse(prompt.isEnabled());

        // Exiting stops the machine, and the book that was open is disabled on the way out.
        session.trigger(T_EXIT);
        assertFalse(fsm.isRunning());
        assertFalse(book.isEnabled());
    }
}
