/*
 * Drives the player's in-world actions and the on-screen indicator of what the held object is
 * focused on. Initialization resolves the entity data, the avatar and the camera references,
 * builds the centre cursor and the focus preview, and registers the input mappings. Enabling
 * watches the avatar's Holding component, builds a manipulator for whatever is held, and routes
 * mouse buttons and the wheel to it. Each frame, changes to the holding or to the held item's
 * ObjectFocus rebuild the manipulator or the preview, and camera movement is forwarded to the
 * manipulator. The FocusView node keeps a small 3D copy of the focused entity or block type near
 * the bottom of the view, with its name in a label underneath.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingSphere;
import com.jme3.bounding.BoundingVolume;
import com.jme3.input.KeyInput;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.WatchedEntity;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.AnalogFunctionListener;
import com.simsilica.lemur.input.Axis;
import com.simsilica.lemur.input.Button;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.geom.GeometryFactory;

import java.util.Objects;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.TimeState;
import zenratia.es.Holding;
import zenratia.es.ObjectFocus;
import zenratia.es.ObjectName;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages the input state for doing most current in-world actions through
 *  activations of an equipped object or the main "hand".
 *
 */
public class ActivationInputState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ActivationInputState.class);

    public static final String GROUP_ACTIVATION = "Activation";

    public static final FunctionId F_PRIMARY = new FunctionId(GROUP_ACTIVATION, "Primary");
    public static final FunctionId F_PRIMARY_ALT = new FunctionId(GROUP_ACTIVATION, "Primary Alt");
    public static final FunctionId F_SECONDARY = new FunctionId(GROUP_ACTIVATION, "Secondary");
    public static final FunctionId F_SECONDARY_ALT = new FunctionId(GROUP_ACTIVATION, "Secondary Alt");

    public static final FunctionId F_PRIMARY_SELECTOR = new FunctionId(GROUP_ACTIVATION, "Primary Sel.");
    public static final FunctionId F_SECONDARY_SELECTOR = new FunctionId(GROUP_ACTIVATION, "Secondary Sel.");


    private EntityData ed;
    private EntityId avatarId;

    private GameSession session;
    private ActivationHandler activationHandler = new ActivationHandler();
    private SessionObserver sessionObserver = new SessionObserver();

    private TimeState time;

    private Node cursor;
    private Geometry cursorGeom;
    /**
     * Base cursor size in pixels. The quad is drawn at 4/3 of this, so 24 gives a 32 unit quad
     * before window scaling.
     */
    private int size = 24;
    private ColorRGBA cursorColor = new ColorRGBA(1, 1, 1, 1);


    /**
     * Eye position and camera orientation from AvatarState, polled in update() so the manipulator
     * hears about view changes.
     */
    private VersionedReference<Vec3d> cameraPosRef;
    private VersionedReference<Quatd> cameraFacingRef;

    /**
     * Watch on the avatar's Holding component. mainHolding is the last value that was acted on,
     * and mainManipulator was built from it.
     */
    private WatchedEntity mainHand;
    private Holding mainHolding;
    private ManipulatorType mainManipulator;

    /**
     * Watch on the ObjectFocus of the manipulator's current target. It is replaced each time the
     * manipulator is rebuilt.
     */
    private WatchedEntity mainItem;
    private ObjectFocus mainFocus;
    private FocusView focusView;

    private Label focusLabel;
    private float labelScale = 1.5f;

    /**
     * Translucent black box spanning 0..1 on each axis, placed around a focused block type so it
     * reads as a cell outline.
     */
    private Geometry unitCube;

    // For rendering the item focus in the effective highlight position
    private CellArray focusCells = new CellArray(1,1,1);
    private CellArray focusLights = new CellArray(1,1,1);




    protected Node getGuiNode() {
        return ((SimpleApplication) getApplication()).getGuiNode();
    }

    @Override
    protected void initialize( Application app ) {
        // The `true` flag makes these lookups fail if the state is missing, so this state depends
        // on the connection, time, avatar and session states being attached first.
        this.ed = getState(ConnectionState.class, true).getEntityData();
        this.time = getState(TimeState.class, true);
        cameraPosRef = getState(AvatarState.class, true).createEyePositionReference();
        cameraFacingRef = getState(AvatarState.class, true).createCameraOrientationReference();
        this.focusView = new FocusView(app.getCamera());
        focusView.setLocalScale(0.018f);

        this.focusLabel = new Label("(0) Unknown", new ElementId("focus.label"));
        focusLabel.setColor(ColorRGBA.White);
        focusLabel.setShadowColor(ColorRGBA.Black);
        focusLabel.setLocalScale(labelScale);

        GameSessionState sessionState = getState(GameSessionState.class, true);
        sessionState.addGameSessionListener(sessionObserver);

        this.session = sessionState.getGameSession();
        this.avatarId = session.getAvatar();

        GuiGlobals globals = GuiGlobals.getInstance();
        InputMapper inputMapper = globals.getInputMapper();

        // Primary and alternate actions use the left and right mouse buttons. Holding either Ctrl
        // key turns the same buttons, and the wheel, into the secondary functions.
        inputMapper.map(F_PRIMARY, Button.MOUSE_BUTTON1);
        inputMapper.map(F_PRIMARY_ALT, Button.MOUSE_BUTTON2);
        inputMapper.map(F_SECONDARY, Button.MOUSE_BUTTON1, KeyInput.KEY_LCONTROL);
        inputMapper.map(F_SECONDARY, Button.MOUSE_BUTTON1, KeyInput.KEY_RCONTROL);
        inputMapper.map(F_SECONDARY_ALT, Button.MOUSE_BUTTON2, KeyInput.KEY_LCONTROL);
        inputMapper.map(F_SECONDARY_ALT, Button.MOUSE_BUTTON2, KeyInput.KEY_RCONTROL);

        inputMapper.map(F_PRIMARY_SELECTOR, Axis.MOUSE_WHEEL);
        inputMapper.map(F_SECONDARY_SELECTOR, Axis.MOUSE_WHEEL, KeyInput.KEY_LCONTROL);
        inputMapper.map(F_SECONDARY_SELECTOR, Axis.MOUSE_WHEEL, KeyInput.KEY_RCONTROL);

        float quadSize = size * 4f/3f;
        Quad quad = new Quad(quadSize, quadSize);

        Texture texture = globals.loadTexture("Interface/glass-orb-dark-48.png", false, false);
        this.cursorGeom = new Geometry("cursor", quad);

        Material mat = globals.createMaterial(texture, false).getMaterial();
        mat.setColor("Color", cursorColor);
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        cursorGeom.setMaterial(mat);

        cursor = new Node("cursor");
        // Centring the geometry makes the node's translation the cursor's midpoint, which
        // resetCursorPosition relies on.
        cursorGeom.center();
        cursor.attachChild(cursorGeom);

        // Scale the cursor relative to a 900 pixel high window to keep
        // it consistent across window sizes.
        float scale = app.getCamera().getHeight()/900f;
        // For example, a 1080 pixel high window gives a scale of 1.2, so the 32 unit quad appears
        // about 38 pixels wide.
        cursor.setLocalScale(scale);

        // And for the the focus box outline, etc., we need a unit cube
        unitCube = new Geometry("unitCube", new Box(0.5f, 0.5f, 0.5f));
        mat = globals.createMaterial(new ColorRGBA(0, 0, 0, 0.5f), false).getMaterial();
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        // Culling front faces draws only the inside walls, so the box shows as a dark shell behind
        // the block without covering it.
        mat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Front);
        unitCube.setMaterial(mat);
        unitCube.setQueueBucket(RenderQueue.Bucket.Transparent);
        // The Box is centred on the origin, and this shift lines it up with the cell at 0,0,0 that
        // generateBlocks renders.
        unitCube.move(0.5f, 0.5f, 0.5f);
    }

    @Override
    protected void cleanup( Application app ) {
        // Null until the first manipulator has been built.
        if( mainItem != null ) {
            mainItem.release();
        }
    }

    @Override
    protected void onEnable() {
        resetCursorPosition();
        getGuiNode().attachChild(cursor);

        // Recomputes the preview's scale and offset from the camera's current fov and height
        // before it is attached.
        focusView.updateCamera();
        ((SimpleApplication) getApplication()).getRootNode().attachChild(focusView);
        getState(GuiState.class).getGuiRoot().attachChild(focusLabel);

        log.info("cursor size:" + cursor.getWorldBound() + "  cursor scale:" + cursor.getWorldScale());

        this.mainHand = ed.watchEntity(avatarId, Holding.class);
        // With a null holding this builds the HandManipulator for the avatar itself.
        setMainManipulator(mainHand.get(Holding.class));

        updateFocusLabel();

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();

        inputMapper.activateGroup(GROUP_ACTIVATION);

        // The `true` argument has Lemur pass the InputState to the named method, which is why each
        // handler takes an InputState.
        inputMapper.addDelegate(F_PRIMARY, activationHandler, "setPrimary", true);
        inputMapper.addDelegate(F_PRIMARY_ALT, activationHandler, "setPrimaryAlt", true);
        inputMapper.addDelegate(F_SECONDARY, activationHandler, "setSecondary", true);
        inputMapper.addDelegate(F_SECONDARY_ALT, activationHandler, "setSecondaryAlt", true);
        inputMapper.addAnalogListener(activationHandler, F_PRIMARY_SELECTOR, F_SECONDARY_SELECTOR);
    }

    @Override
    public void update( float tpf ) {
        // applyChanges returns true only when the watched components changed since the last call.
        if (mainHand.applyChanges()) {
            // Update the side effects of a holding change as needed
            setMainManipulator(mainHand.get(Holding.class));
        }
        // Picks up focus changes on the held item, such as the manipulator pointing at a different
        // block or entity.
        if (mainItem != null && mainItem.applyChanges()) {
            setMainFocus(mainItem.get(ObjectFocus.class));
        }

        // Get the latest camera data
        boolean viewChanged = false;
        if (cameraFacingRef.update()) {
            viewChanged = true;
        }
        if (cameraPosRef.update()) {
            viewChanged = true;
        }
        // Frames where the camera moved call viewChanged before update; update runs every frame.
        if (viewChanged) {
            if (mainManipulator != null)
                mainManipulator.viewChanged(cameraPosRef.get(), cameraFacingRef.get());
        }
        if (mainManipulator != null) {
            mainManipulator.update(tpf);
        }
    }

    @Override
    protected void onDisable() {
        cursor.removeFromParent();
        focusView.removeFromParent();
        focusLabel.removeFromParent();
        // onEnable watches the hand again
        mainHand.release();

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.deactivateGroup(GROUP_ACTIVATION);
        inputMapper.removeDelegate(F_PRIMARY, activationHandler, "setPrimary");
        inputMapper.removeDelegate(F_PRIMARY_ALT, activationHandler, "setPrimaryAlt");
        inputMapper.removeDelegate(F_SECONDARY, activationHandler, "setSecondary");
        inputMapper.removeDelegate(F_SECONDARY_ALT, activationHandler, "setSecondaryAlt");
        inputMapper.removeAnalogListener(activationHandler, F_PRIMARY_SELECTOR, F_SECONDARY_SELECTOR);
    }

    /**
     * Rebuilds the manipulator and the focus watch when the holding changes or none is built yet.
     * A null holding means the avatar's own "Hand" is the target.
     */
    protected void setMainManipulator( Holding holding ) {
        // Objects.equals treats two nulls as equal. While no manipulator exists yet, the build
        // still goes ahead.
        if( mainManipulator != null && Objects.equals(mainHolding, holding) )
            return;

        if( holding != null )
            log.info("setMainManipulator(" + holding.toString(ed) + ")" );

        // clear the old
        if( mainManipulator != null ) {
            // The old manipulator is detached and its item watch released before mainItem is
            // overwritten below, so no stale watch is left running.
            mainManipulator.setTarget(null);
            mainItem.release();
        }
        this.mainHolding = holding;

        // Initialize the new
        EntityId target;
        String type;
        EntityId blockTool = null;
        if( mainHolding == null ) {
            // The "hand"
            target = avatarId;
            type = "Hand";
        } else {
            target = holding.getTarget();
            type = holding.getManipulatorTypeName(ed);
        }

        // Any type name other than Digger, Creator or Hand falls through to a HandManipulator
        // after logging an error.
        if( "Digger".equals(type) ) {
            this.mainManipulator = new DiggerManipulator(getState(WorldMarkerState.class),
                                                         session, getState(AvatarState.class)) {
                                                             @Override
                                                             public void change( int delta ) {
                                                                 // Wheel changes on the digger also rotate the
                                                                 // selected block type before the digger's own
                                                                 // handling runs.
                                                                 ActivationInputState.this.getState(BlockTypeSelectionState.class).adjustRotation(delta);
                                                                 super.change(delta);
                                                             }
                                                         };
            // The digger is the tool used for block type rotation
            blockTool = target;
        } else if( "Creator".equals(type) ) {
            this.mainManipulator = new CreatorManipulator(session, getState(AvatarState.class),
                                                          getState(ModelViewState.class));
        } else if( "Hand".equals(type) ) {
            this.mainManipulator = new HandManipulator(session, getState(AvatarState.class),
                                                       getState(ModelViewState.class));
        } else {
            log.error("Current equipped object has no manipulator type:" + target);
            this.mainManipulator = new HandManipulator(session, getState(AvatarState.class),
                                                       getState(ModelViewState.class));
        }

        // Pass the data into the block selection state so that it can
        // do block type rotation
        getState(BlockTypeSelectionState.class).setTool(blockTool);

        mainManipulator.setTarget(target);

        // Make sure we are watching the latest holding entity data
        this.mainItem = ed.watchEntity(target, ObjectFocus.class);
        // Builds the preview for the new target right away instead of waiting for the next
        // applyChanges.
        setMainFocus(mainItem.get(ObjectFocus.class));
    }

    public void setMainFocus( ObjectFocus focus ) {
        // This skips rebuilding the preview spatial and label when update() delivers an equal
        // focus.
        if( Objects.equals(mainFocus, focus) )
            return;

        log.info("Main focus:" + focus);

        this.mainFocus = focus;
        if( mainFocus == null ) {
            focusView.setFocus(null);
            focusLabel.setText("");
            return;
        }

        if( focus.isEntity() ) {
            EntityId id = focus.getEntityId();
            // The model spatial comes from ModelViewState, and FocusView rescales and recentres
            // it.
            Spatial spatial = getState(ModelViewState.class).createSpatial(id);
            focusView.setFocus(spatial);

            ObjectName name = ed.getComponent(id, ObjectName.class);
            if( name != null )
                focusLabel.setText(name.getName(ed));
            else
                focusLabel.setText("Unknown");
        } else if( focus.isBlockType() ) {
            // Make a little block renderer node
            int val = Math.max(0, (int)focus.getId());
            val = MaskUtils.setSideMask(val, MaskUtils.ALL_SIDES);
        
            focusCells.setCell(0, 0, 0, val);
            // The lone cell gets direct sunlight so the preview block is lit regardless of the
            // world's lighting.
            focusLights.setCell(0, 0, 0, LightUtils.DIRECT_SUN);
            GeometryFactory geomFactory = getState(GameSessionState.class, true).getGeometryFactory();
            Node indicator = new Node("indicator");
            Node blocks = geomFactory.generateBlocks(indicator, focusCells, focusLights, false);
            // Attaching moves the shared unitCube off the previous preview's node, so only the
            // newest block shows it.
            blocks.attachChild(unitCube);
            focusView.setFocus(blocks);

            BlockType bt = BlockTypeIndex.get((int)focus.getId());
            if( bt != null )
                focusLabel.setText(String.valueOf(bt.getName()));
            else
                focusLabel.setText("Unknown");
        } else {
            // The view and label are cleared before throwing, so an unrecognised focus kind leaves
            // nothing stale on screen.
            focusView.setFocus(null);
            focusLabel.setText("");
            throw new UnsupportedOperationException("Uknonwn focus type:" + focus);
        }
        updateFocusLabel();
    }

    protected void updateFocusLabel() {
        // Preferred size is unscaled, so it is multiplied by labelScale to get the on-screen size.
        Vector3f pref = focusLabel.getPreferredSize().mult(labelScale);
        Vector2f size = getState(PerspectiveGuiState.class).getGuiSize();
        // Centres the label horizontally. Lemur labels extend downward from their origin, so y = 5
        // + height leaves a 5 pixel gap above the bottom edge. For example, a 100x20 label at
        // scale 1.5 on a 1600 wide GUI sits at x=725, y=35.
        focusLabel.setLocalTranslation(size.x * 0.5f - pref.x * 0.5f,
                                       5 + pref.y,
                                       0);
    }

    protected void resetCursorPosition() {
        // Put the cursor in the middle
        int width = getApplication().getCamera().getWidth();
        int height = getApplication().getCamera().getHeight();
        cursor.setLocalTranslation(width * 0.5f, height * 0.5f, 0);
    }

    /**
     * A 3D node that sits a fixed distance in front of the camera and shows one focus spatial,
     * normalised to unit-cube size.
     */
    private class FocusView extends Node {
        private Camera cam;
        private Vector3f offset = new Vector3f();
        /**
         * Distance in front of the camera, in world units, at which the preview is placed.
         */
        private float project = 0.25f;
        private float yOffset = 0f;
        /**
         * Target on-screen size of the preview in pixels, measured on a 900 pixel high window.
         */
        private float effectiveHeight = 60f;
        private Spatial focus;

        // Bounding radius of a unit cube, used as the reference size
        private double baseRadius = Math.sqrt(0.75);

        private Geometry test;

        public FocusView( Camera cam ) {
            super("focus");
            this.cam = cam;
            updateCamera();
        }

        /**
         * Returns a half-diagonal used to normalise sizes. For a box this is the length of the
         * extent vector: extents of 0.5 give sqrt(0.75), the same as baseRadius. Other volume
         * kinds fall back to baseRadius, which means a scale of 1.
         */
        protected double getRadius( BoundingVolume bounds ) {
            if( bounds instanceof BoundingSphere ) {
                float radius = ((BoundingSphere)bounds).getRadius();
                return Math.sqrt(radius * radius + radius * radius + radius * radius);
            }
            if( bounds instanceof BoundingBox ) {
                Vector3f extent = ((BoundingBox)bounds).getExtent(null);
                return Math.sqrt(extent.x * extent.x + extent.y * extent.y + extent.z * extent.z);
            }
            return baseRadius;
        }

        public void setFocus( Spatial focus ) {
            // Compares references, so passing the same spatial again does nothing.
            if( this.focus == focus )
                return;
            if( this.focus != null ) {
                this.focus.removeFromParent();
            }
            this.focus = focus;
            if( this.focus != null ) {
                // Detached before measuring so it can be attached here after rescaling.
                focus.removeFromParent();
                BoundingVolume bounds = focus.getWorldBound();
                double radius = getRadius(bounds);
                // For example, a box with extents of 1 has radius sqrt(3) ≈ 1.73, so the scale is
                // 0.866/1.73 = 0.5.
                float scale = (float)(baseRadius/radius);
                focus.setLocalScale(scale);
                focus.center();
                this.attachChild(focus);
            }
        }

        public void updateCamera() {
            // Find the size of a half height screen of depth project
            double fov = Math.toRadians(cam.getFov());
            double cos = Math.cos(fov * 0.5);
            // y is the half height of the visible view at distance `project`, which equals
            // tan(fov/2)·project. With a 45° fov that is 0.4142·0.25 ≈ 0.104.
            double h = project/cos;
            double y = Math.sin(fov * 0.5) * h;

            // Scale so that the view covers effectiveHeight pixels of the half screen
            double halfScreen = cam.getHeight() * 0.5;
            double ratio = effectiveHeight / halfScreen;
            // Below 900 pixels, the damping cancels the halfScreen division and ratio stays at
            // 60/450. The preview then covers a fixed fraction of the screen instead of a fixed
            // pixel count.
            if( halfScreen < 450 )
                ratio *= halfScreen/450.0; // damp the movement a little bit as the height shrinks below 900

            // At 900 pixels with a 45° fov: ratio 0.133, height ≈ 0.0138.
            double height = y * ratio;

            // Moves the centre down to `height` above the bottom edge of the view. With the
            // numbers above that is ≈ -0.090 along the camera's up vector.
            yOffset = (float)(-y + height);

            float scale = (float)height;
            setLocalScale(scale);
        }

        @Override
        public void updateLogicalState( float tpf ) {
            super.updateLogicalState(tpf);
            // Recomputed every frame so the preview follows the camera. Only the position is set
            // here.
            offset.set(cam.getLocation());
            offset.addLocal(cam.getDirection().mult(project));
            offset.addLocal(cam.getUp().mult(yOffset));
            setLocalTranslation(offset);
        }
    }

    private class SessionObserver extends DefaultGameSessionListener {

        public void setAvatar( EntityId avatar ) {
            log.info("setAvatar(" + avatar + ")");
        }
    }

    public class ActivationHandler implements AnalogFunctionListener {

        /**
         * Any state other than Positive counts as a release. Presses are ignored until a
         * manipulator exists.
         */
        public void setPrimary( InputState value ) {
            if( mainManipulator == null )
                return;

            boolean pressed = value == InputState.Positive;
            mainManipulator.activate( pressed );
        }

        public void setPrimaryAlt( InputState value ) {
            if( mainManipulator == null )
                return;

            boolean pressed = value == InputState.Positive;
            mainManipulator.altActivate( pressed );
        }

        public void setSecondary( InputState value ) {
            if( mainManipulator == null )
                return;

            boolean pressed = value == InputState.Positive;

            // Passed on as a session command
            session.executeCommand("activateSecondary", avatarId, pressed);
        }

        public void setSecondaryAlt( InputState value ) {
            if( mainManipulator == null )
                return;

            boolean pressed = value == InputState.Positive;
            session.executeCommand("activateSecondaryAlt", avatarId, pressed);
        }

        @Override
        public void valueActive( FunctionId func, double value, double tpf ) {
            if( mainManipulator == null )
                return;
            if( func == F_PRIMARY_SELECTOR ) {
                mainManipulator.change((int)value);
            }
        }
    }
}
