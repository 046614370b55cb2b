package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Node;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Panel;

/**
 *  The 2D GUI: its root node (the application's gui node), its size, the standard scale for
 *  the screen size, centering of panels and error popups.
 */
public class GuiState extends BaseAppState {

    private Node guiRoot;
    private Camera cam;

    public Node getGuiRoot() {
        return guiRoot;
    }

    public Vector2f getGuiSize() {
        return new Vector2f(cam.getWidth(), cam.getHeight());
    }

    /**
     *  The scale that makes GUI laid out for a 480 pixel tall screen fit this one,
     *  1.5 at 720 pixels.
     */
    public float getStandardScale() {
        return cam.getHeight() / 480f;
    }

    /**
     *  Places the panel so that its scaled preferred size is centered on the screen.
     */
    public void center( Panel panel ) {
        Vector2f size = getGuiSize();
        // Scaled by the panel's own scale, so scaled panels center correctly too.
        Vector3f pref = panel.getPreferredSize().mult(panel.getLocalScale());
        // Lemur panels hang down from their top-left corner, so y is the top edge. For example, at
        // 720 tall a 200 tall panel gets y = 460 and spans 460 down to 260.
        panel.setLocalTranslation((size.x - pref.x) * 0.5f, (size.y + pref.y) * 0.5f,
                                  panel.getLocalTranslation().z);
    }

    /**
     *  Shows a popup with the message that the user closes.
     */
    public void showError( String title, String message ) {
        // getState with true fails unless an OptionPanelState is attached.
        getState(OptionPanelState.class, true).show(title, message);
    }

    @Override
    protected void initialize( Application app ) {
        // Requires the application to be a SimpleApplication.
        guiRoot = ((SimpleApplication)app).getGuiNode();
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
