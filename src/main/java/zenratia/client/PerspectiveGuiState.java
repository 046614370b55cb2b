package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.renderer.Camera;

/**
 *  The size of the GUI that labels over the 3D view are placed in: the main camera's
 *  screen size.
 */
public class PerspectiveGuiState extends BaseAppState {

    private Camera cam;

    public Vector2f getGuiSize() {
        // Read from the camera on each call, so the size follows a resized window.
        return new Vector2f(cam.getWidth(), cam.getHeight());
    }

    @Override
    protected void initialize( Application app ) {
        cam = app.getCamera();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
