package zenratia.client;

import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AppState;
import com.jme3.input.InputManager;
import com.jme3.input.dummy.DummyKeyInput;
import com.jme3.input.dummy.DummyMouseInput;
import com.jme3.system.JmeContext;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.style.BaseStyles;
import java.lang.reflect.Proxy;
import zenratia.client.sound.NullAudioRenderer;

/**
 *  A headless app with Lemur and the game's "paper" style, for tests of the game's screens.
 *  Lemur sets up input and focus only for a display context, so the app gets dummy input
 *  devices and shows Lemur a display context.
 */
public class LemurTestApp extends SimpleApplication {

    public LemurTestApp( AppState... states ) {
        super(states);
    }

    @Override
    public void simpleInitApp() {
        // The headless context has no audio renderer; states that use sound get this one.
        audioRenderer = new NullAudioRenderer();
        DummyMouseInput mouse = new DummyMouseInput();
        DummyKeyInput keys = new DummyKeyInput();
        // Initialized before the InputManager takes them; joystick and touch input are left null.
        mouse.initialize();
        keys.initialize();
        inputManager = new InputManager(mouse, keys, null, null);
        GuiGlobals.initialize(this);
        BaseStyles.loadStyleResources("/Interface/zenratia-ui.groovy");
        GuiGlobals.getInstance().getStyles().setDefaultStyle("paper");
    }

    @Override
    public JmeContext getContext() {
        JmeContext real = super.getContext();
        // Only getType is answered as Display; every other call goes to the real context.
        return (JmeContext)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {JmeContext.class},
            (p, m, args) -> m.getName().equals("getType") ? JmeContext.Type.Display : m.invoke(real, args));
    }
}
