/*
 * Checks, in a headless jME app, that SoundState's music and ambient volumes follow
 * GameSettingsState's volume sliders and its mute checkbox. The test starts the app with the
 * post-processing, settings and sound states attached and waits for SoundState to initialize. It
 * then starts one music sound and one ambient sound on the render thread. Each settings change
 * goes through change(), which applies the change and then calls SoundState.update, so the
 * assertions read the volumes a following frame would see. The slider and the checkbox are private
 * fields of the settings state, so they are reached by reflection.
 */
package zenratia.client;

import static org.junit.jupiter.api.Assertions.*;

import com.jme3.app.SimpleApplication;
import com.jme3.audio.AudioNode;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.Slider;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import zenratia.client.sound.SoundState;

/**
 *  SoundState's volumes follow GameSettingsState's sliders and mute, in a headless app.
 */
class SoundStateTest {

    private SimpleApplication app;

    private <T> T run( Callable<T> task ) throws Exception {
        // Blocks for up to 60 seconds on the render thread's result; a stuck task fails with a
        // TimeoutException instead of hanging the test.
        return app.enqueue(task).get(60, TimeUnit.SECONDS);
    }

    /** Runs the change on the render thread, then SoundState's update as the next frame would. */
    private void change( Callable<?> task, SoundState sounds ) throws Exception {
        // Calling update in the same task as the change keeps the assertions independent of frame
        // timing.
        run(() -> { task.call(); sounds.update(0.1f); return true; });
    }

    private Object field( Object o, String name ) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        // Required because GameSettingsState keeps its slider and checkbox in private fields.
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void volumeFollowsSlidersAndMute() throws Exception {
        SoundState sounds = new SoundState();
        GameSettingsState settings = new GameSettingsState();
        app = new LemurTestApp(new PostProcessingState(), settings, sounds);
        AppSettings as = new AppSettings(true);
        // With no audio renderer the headless app starts without an audio device.
        as.setAudioRenderer(null);
        app.setSettings(as);
        app.start(JmeContext.Type.Headless);
        try {
            // Polls because start returns before the app thread has run the state's initialize.
            while( !sounds.isInitialized() ) {
                Thread.sleep(10);
            }
            AudioNode music = run(() -> {
                sounds.registerSound("m", "Music/zenratia-theme-celtic.ogg");
                return sounds.playMusic("m", 0);
            });
            AudioNode ambient = run(() -> {
                sounds.registerSound("a", "Sounds/Ambient/Fire_Logs_Burning_in_Grate_3.ogg");
                return sounds.playAmbient("a", 0);
            });
            assertTrue(sounds.isPlaying("m"));
            assertEquals(0.5f, music.getVolume(), 1e-4);   // music slider starts at 50
            assertEquals(0.75f, ambient.getVolume(), 1e-4); // ambient slider starts at 75

            // The slider value maps to volume divided by 100: 50 gives 0.5, 75 gives 0.75, and 20
            // gives 0.2, while the ambient slider is left alone.
            change(() -> { ((Slider)field(settings, "music")).getModel().setValue(20); return null; }, sounds);
            assertEquals(0.2f, music.getVolume(), 1e-4);
            assertEquals(0.75f, ambient.getVolume(), 1e-4);

            // Muting overrides both sliders and sets both volumes to exactly zero.
            change(() -> { ((Checkbox)field(settings, "mute")).setChecked(true); return null; }, sounds);
            assertEquals(0f, music.getVolume());
            assertEquals(0f, ambient.getVolume());
        } finally {
            // stop(true) waits for the app thread to end.
            app.stop(true);
        }
    }
}
