/*
 * Starts a headless LemurTestApp with the menu's app states and drives its GUI from the test
 * thread by enqueuing tasks on the app thread. buttons() collects every Button under the GUI node,
 * and click() finds one by text and clicks it there. One test checks the menu with and without a
 * stored last game, then opens and closes settings. Another enters a seed too big for a long and
 * checks the create form stays open. A third renders previews for seeds 42, 42 and 43 and compares
 * their pixels.
 */
package zenratia.client;

import static org.junit.jupiter.api.Assertions.*;

import com.jme3.app.SimpleApplication;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.TextField;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import zenratia.client.sound.SoundState;

/**
 *  The main menu and its settings window in a headless app set up like Main, and the
 *  world preview of WorldListState.
 */
class MainMenuTest {

    /**
     * JUnit gives each test its own temporary directory, so the config file and the stored last
     * game never carry over between tests.
     */
    @TempDir Path dir;
    private SimpleApplication app;
    private final GameSettingsState settings = new GameSettingsState();

    /**
     * Scene work has to happen on the app thread: enqueue runs the task there, and get waits up to
     * 60 seconds before failing with a TimeoutException.
     */
    private <T> T run( Callable<T> task ) throws Exception {
        return app.enqueue(task).get(60, TimeUnit.SECONDS);
    }

    private void start( boolean lastGame ) throws Exception {
        ConfigurationState config = new ConfigurationState(dir.resolve("config.properties").toFile());
        if( lastGame ) {
            // The menu is expected to show "Continue Last World..." exactly when this entry is
            // stored.
            config.setGameInfo("lastGame", new GameInfo(new File(dir.toFile(), "world")));
        }
        SoundState sounds = new SoundState();
        app = new LemurTestApp(config, new GuiState(), new PostProcessingState(),
                               new OptionPanelState(), new MainMenuState(), settings, sounds);
        AppSettings as = new AppSettings(true);
        // No audio renderer is requested; LemurTestApp installs NullAudioRenderer instead.
        as.setAudioRenderer(null);
        app.setSettings(as);
        // start returns at once and the app runs on its own thread, hence the polling below.
        app.start(JmeContext.Type.Headless);
        // Set as the last state starts initializing: a task enqueued now runs on a later frame
        for( int i = 0; !sounds.isInitialized(); i++ ) {
            // Polling every 10 ms for up to 3000 rounds gives the app about 30 seconds to start.
            assertTrue(i < 3000, "app did not start");
            Thread.sleep(10);
        }
    }

    @AfterEach
    void stop() {
        if( app != null ) {
            // Stopping with true waits for the app thread to end, so one test's app does not
            // overlap the next.
            app.stop(true);
        }
    }

    private List<Button> buttons() throws Exception {
        return run(() -> {
            List<Button> list = new ArrayList<>();
            app.getGuiNode().depthFirstTraversal(s -> { if( s instanceof Button ) list.add((Button)s); });
            return list;
        });
    }

    private List<String> texts() throws Exception {
        // The order follows the depth-first traversal of the GUI node.
        return buttons().stream().map(Button::getText).toList();
    }

    private void click( String text ) throws Exception {
        // orElseThrow fails the test when no button shows the text; the click itself runs back on
        // the app thread.
        Button b = buttons().stream().filter(x -> text.equals(x.getText())).findFirst().orElseThrow();
        run(() -> { b.click(); return true; }); // a null result reads as a timeout
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void menuComesUpAndSettingsOpenAndClose( boolean lastGame ) throws Exception {
        start(lastGame);
        List<String> menu = texts();
        assertTrue(menu.containsAll(List.of("Single Player", "Join Multiplayer", "Host Multiplayer",
                                            "Settings", "Exit Game")), menu.toString());
        assertEquals(lastGame, menu.contains("Continue Last World..."));

        // onEnable enqueues the popup during the click task: it runs before the next task
        click("Settings");
        List<String> shown = texts();
        assertTrue(settings.isEnabled());
        assertTrue(shown.containsAll(List.of("Controls", "Sound", "Rendering", "Debug", "Back")), shown.toString());

        click("Back");
        assertFalse(settings.isEnabled());
        // texts() is called again each time, so each check sees the GUI as it is after the click.
        assertFalse(texts().contains("Rendering"));
        assertTrue(texts().contains("Settings"));
    }

    @Test
    void seedTooLongForALongIsRejected() throws Exception {
        start(false);
        click("Single Player");
        click("Create New World");
        run(() -> {
            List<TextField> fields = new ArrayList<>();
            app.getGuiNode().depthFirstTraversal(s -> { if( s instanceof TextField ) fields.add((TextField)s); });
            fields.get(0).setText("Big");
            // Twenty nines is past Long.MAX_VALUE, which has 19 digits, so this seed cannot parse
            // as a long.
            fields.get(1).setText("99999999999999999999");
            return true;
        });
        click("Preview");
        click("Generate");
        // The form is still enabled and still shows Generate, so no world was started for the bad
        // seed.
        assertTrue(app.getStateManager().getState(CreateWorldState.class).isEnabled());
        assertTrue(texts().contains("Generate"));
    }

    @Test
    void previewIsDeterministicPerSeed() throws Exception {
        start(false); // the preview's background needs Lemur initialized
        List<ByteBuffer> images = run(() -> {
            List<ByteBuffer> list = new ArrayList<>();
            for( long seed : new long[] { 42, 42, 43 } ) {
                list.add(WorldListState.createPreview(seed, 64, 4096).getTexture().getImage().getData(0));
            }
            return list;
        });
        // At 64 by 64 pixels and 4 bytes each, the image data is 16384 bytes.
        assertEquals(64 * 64 * 4, images.get(0).remaining());
        // ByteBuffer.equals compares the remaining bytes, so seed 42 must give identical pixels
        // twice and seed 43 must differ.
        assertEquals(images.get(0), images.get(1));
        assertNotEquals(images.get(0), images.get(2));
    }
}
