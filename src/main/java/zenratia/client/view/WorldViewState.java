/*
 * Keeps a box of rendered world leaves centered on the avatar's position and rebuilds it as the
 * avatar moves between leaf cells. A sorted array of slots, ordered by squared distance from the
 * center, maps each offset to a LeafView held in a cache keyed by LeafId. Views missing from the
 * cache are created and queued as jobs: the worker-thread half builds block and fluid geometry,
 * and the update-thread half swaps it into the scene. Leaf change events arrive on a concurrent
 * queue that update() drains, re-queuing the affected view on the priority worker pool. A ViewMask
 * shared through the blackboard records which slots have rendered, and fog settings from the
 * blackboard are pushed into every generated material.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.MatParamOverride;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.debug.WireBox;
import com.jme3.scene.shape.Quad;
import com.jme3.shader.VarType;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.props.PropertyPanel;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellData;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafChangeEvent;
import com.simsilica.mworld.LeafChangeListener;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.World;
import com.simsilica.mworld.WorldGrids;
import com.simsilica.mworld.base.LightNeighborhood;
import com.simsilica.mworld.view.FogSettings;
import com.simsilica.mworld.view.ViewMask;
import com.simsilica.sim.Blackboard;
import com.simsilica.state.BlackboardState;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import zenratia.client.GameSessionState;
import zenratia.client.GameSettingsState;
import zenratia.client.net.ConnectionState;
import zenratia.net.AccountSession;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * initialize() must run before onEnable(), setViewRadius() or update(), since they read the posRef
 * and slots array it sets up; the debug panel binds to the getter/setter pairs below by property
 * name.
 */
public class WorldViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(WorldViewState.class);

    private Node viewRoot;

    private JobState workers;
    private JobState hiWorkers;
    private World world;
    private long worldSeed;
    private VersionedReference<Vec3d> posRef;

    private Grid leafGrid = WorldGrids.LEAF_GRID;

    // This is a cell radius for views
    private Vec3i viewRadius = new Vec3i(3,4,3);
    /**
     * Starts at a y no clamped position can map to, so the first computed center always differs;
     * onEnable forces an update anyway.
     */
    private Vec3i centerCell = new Vec3i(0,-1000,0);
    private Vec3i centerWorld = new Vec3i();

    // The absolute max radius for the data structures
    private Vec3i maxViewRadius = new Vec3i(7,9,7);

    /**
     * Sized by the maximum radius rather than the current one, so changing the view radius only
     * clears it and never rebuilds it; slot cellOffsets index into it relative to the center.
     */
    private ViewMask viewMask = new ViewMask(leafGrid, maxViewRadius);

    private int maxBuildHeight = 672;
    /**
     * With the default y radius of 4 this gives yMin = 128 and yMax = 672 - 128 - 32 = 512;
     * updateViewPosition clamps the center height into this band so the slot box stays near the
     * world's vertical range.
     */
    private float yMin = viewRadius.y * 32;
    private float yMax = maxBuildHeight - viewRadius.y * 32 - 32;

    /**
     * Every offset within viewRadius, sorted nearest first; rebuilt whenever the radius changes,
     * and each slot remembers the LeafView last placed in it.
     */
    private Slot[] slots;

    private Geometry debugCellTemplate;
    private ColorRGBA loadingColor = new ColorRGBA(0.5f, 0.5f, 0.5f, 0.5f);
    private ColorRGBA emptyColor = new ColorRGBA(0.2f, 0.4f, 0.6f, 0.1f);
    private ColorRGBA filledColor = new ColorRGBA(1.0f, 1.0f, 0.0f, 0.5f);
 
    /**
     * One LeafView per LeafId currently in the slot box; updateViewPosition keeps its size equal
     * to slots.length and releases entries that fall out.
     */
    private Map<LeafId,LeafView> viewCache = new HashMap<>();
    private LeafObserver leafObserver = new LeafObserver();

    private GeometryFactory geomFactory;
    private FogSettings fogSettings;
    private VersionedReference<FogSettings> fogSettingsRef;
    
    /**
     * Filled by LeafObserver on whatever thread the world fires events from and drained on the
     * update thread, so scene changes happen only in update().
     */
    private ConcurrentLinkedQueue<LeafId> updatedLeafIds = new ConcurrentLinkedQueue<>();

    private boolean wireframe = false;
    private boolean smoothLighting = true;
    private boolean wireDebug = false;

    private boolean maskDebugEnabled = false;
    private Spatial maskDebug;

    private boolean debugTest = false;
    private PropertyPanel debugProps;

    public long getWorldSeed() {
        return worldSeed;
    }

    public void setShowGrid( boolean showGrid ) {
        this.wireDebug = showGrid;
        resetWireDebug();
    }

    public boolean getShowGrid() {
        return wireDebug;
    }

    public void setDebugTestEnabled( boolean debugTest ) {
        if( this.debugTest == debugTest )
            return;
        this.debugTest = debugTest;
 
        // So we need to go conquer all of the block materials...
        for( Material m : getState(GameSessionState.class).getBlockMaterials().values() ) {
            // Only materials whose definition declares TestMode are touched, since setting an
            // undeclared parameter on a jME material fails.
            if( m.getMaterialDef().getMaterialParam("TestMode") != null ) {
                m.setBoolean("TestMode", debugTest);
            }
        }
    }

    public boolean getDebugTestEnabled() {
        return debugTest;
    }

    /**
     * Clamps to 0..maxViewRadius.x, so a request of 20 becomes 7, then rebuilds everything; reads
     * posRef, so initialize() must have run.
     */
    public void setViewRadius( int radius ) {
        // Cap at the max possible view radius
        radius = Math.min(radius, maxViewRadius.x);

        // Sanity check
        radius = Math.max(0, radius);
        if( viewRadius.x == radius )
            return;
        // The y radius is one larger than x and z: radius 5 gives (5,6,5), 11 * 13 * 11 = 1573
        // slots, yMin 192 and yMax 448. Radius 7 gives a y of 8, inside maxViewRadius.y of 9.
        viewRadius.set(radius, radius+1, radius);
        log.info( "new viewRadius:" + viewRadius );

        // Adjust ymin/ymax
        yMin = viewRadius.y * 32;
        yMax = maxBuildHeight - viewRadius.y * 32 - 32;

        // Wipe the mask and reset the slots array
        clearViewMask();
        // The mask is cleared with the old slots before they are replaced, so offsets covered only
        // by the old radius are reset too.
        resetSlotArray();
        // Forced, because the center cell is unchanged but the slot set is new and every slot
        // needs a view assigned.
        updateViewPosition( posRef.get(), true );
    }

    public int getViewRadius() {
        return viewRadius.x;
    }

    public void setSmoothLighting( boolean b ) {
        if( smoothLighting == b )
            return;
        smoothLighting = b;
        // Before initialize() there is no position yet; the flag is picked up by the first forced
        // update, where each view compares it with its own flag and re-queues if different.
        if( posRef != null ) {
            updateViewPosition( posRef.get(), true );
        }
    }

    public boolean getSmoothLighting() {
        return smoothLighting;
    }

    /**
     * Returns the light value of one world cell, or -1 if the world has no light data for its
     * leaf; coordinates are made relative to the leaf origin before the lookup.
     */
    public int getWorldLight( int x, int y, int z ) {
        LeafId id = LeafId.fromWorld(x, y, z);
        LightData light = world.getLight(id);
        if( light == null )
            return -1;
        Vec3i leafOrigin = id.getWorld(null); 
        x -= leafOrigin.x;
        y -= leafOrigin.y;
        z -= leafOrigin.z;
        return light.getCell(x, y, z);
    }

    /**
     * Reads the seed from the WorldSeed component of the world entity named by the account
     * session, through the connection's entity data.
     */
    protected long lookupWorldSeed() {
        AccountSession account = getState(ConnectionState.class, true).getService(AccountSession.class);
        EntityId worldEntity = account.getWorldEntity();
        EntityData ed = getState(ConnectionState.class).getEntityData();
        WorldSeed seed = ed.getComponent(worldEntity, WorldSeed.class);
        return seed.getSeed();
    }

    @Override
    protected void initialize( Application app ) {
        this.viewRoot = new Node("WorldViewRoot");

        Blackboard blackboard = getState(BlackboardState.class).getBlackboard();
        // Published so other states can read which slots have rendered geometry.
        blackboard.set(ViewMask.class, viewMask);

        // Pick up the fog settings once they are available
        blackboard.onInitialize(FogSettings.class, fogSettings -> {
            // Fog stays unset until the blackboard supplies FogSettings; update() skips fog
            // refreshes while fogSettingsRef is null.
            this.fogSettings = fogSettings;
            this.fogSettingsRef = fogSettings.createReference();
        });
         
        workers = getState(JobState.class);
        // The named priority pool is required (the true flag) and is used only for rebuilding
        // views after leaf change events.
        hiWorkers = getState("priorityWorkers", JobState.class, true);

        this.world = getState(GameSessionState.class, true).getWorld();
        this.geomFactory = getState(GameSessionState.class, true).getGeometryFactory();
        this.worldSeed = lookupWorldSeed();

        // Create the debug box template that each leaf view clones
        WireBox box = new WireBox( 15.9f, 15.9f, 15.9f );
        Geometry geom = new Geometry( "debugBox", box );
        geom.setMaterial(GuiGlobals.getInstance().createMaterial(loadingColor, false)
                                .getMaterial());
        // Semi-transparent and in the transparent bucket, so boxes behind each other remain
        // visible.
        geom.getMaterial().getAdditionalRenderState().setBlendMode( RenderState.BlendMode.Alpha );
        geom.setQueueBucket( RenderQueue.Bucket.Transparent );
        debugCellTemplate = geom;
    
        // Watch the world for relevant state changes
        world.addLeafChangeListener(leafObserver);

        // Build initial slots array, degrees of radius.
        resetSlotArray();

        // Needed by onEnable(), which BaseAppState calls after initialize().
        posRef = getState(AvatarState.class).createPositionReference();

        // The settings window's Debug tab shows these properties while the session runs
        debugProps = getState(GameSettingsState.class).getDebugPanel().addChild(new PropertyPanel(null));
        // Each property name resolves to the matching get/set pair on this class, e.g. "showGrid"
        // to getShowGrid/setShowGrid, so renaming those methods breaks the panel.
        debugProps.addBooleanProperty("Show Grid", this, "showGrid");
        // The slider range 0..maxViewRadius.x matches the clamp in setViewRadius.
        debugProps.addIntProperty("View Radius", this, "viewRadius", 0, maxViewRadius.x, 1);
        debugProps.addBooleanProperty("Smooth Lighting", this, "smoothLighting");
        debugProps.addBooleanProperty("Mask Debug", this, "maskDebug");
        debugProps.addBooleanProperty("Debug Test", this, "debugTestEnabled");
    }

    public void setMaskDebug( boolean maskDebugEnabled ) {
        if( this.maskDebugEnabled == maskDebugEnabled )
            return;
        this.maskDebugEnabled = maskDebugEnabled;
        resetMaskDebug();
    }

    public boolean getMaskDebug() {
        return maskDebugEnabled;
    }

    protected void resetMaskDebug() {

        // The overlay shows only while both the flag and this state are enabled; it is built once,
        // on first need, and afterwards only reattached or detached.
        boolean visible = maskDebugEnabled && isEnabled();
        if( visible ) {
            if( maskDebug == null ) {
                createViewMaskDebugView();
            }
            ((SimpleApplication)getApplication()).getGuiNode().attachChild(maskDebug);
            maskDebug.setLocalTranslation(0, 0, 0);
        } else {
            if( maskDebug != null ) {
                maskDebug.removeFromParent();
            }
        } 
    }

    protected void createViewMaskDebugView() {
        Vec3i maskSize = viewMask.getSize();
        Material mat = new Material(getApplication().getAssetManager(), "MatDefs/UnshadedArray.j3md");
        mat.setTexture("ColorMap", viewMask.getMaskTextures());

        Node debug = new Node("maskDebug");
        // One quad per y layer of the mask, each mapped to texture array layer i by the third
        // texture coordinate.
        for( int i = 0; i < maskSize.y; i++ ) {
            Quad quad = new Quad(maskSize.x, maskSize.z);
            quad.clearBuffer(VertexBuffer.Type.TexCoord);
            quad.setBuffer(VertexBuffer.Type.TexCoord, 3, new float[] {
                0,0, i, 1,0, i, 1,1, i, 0,1, i 
            });
    
            Geometry geom = new Geometry("maskTest", quad);
            geom.setMaterial(mat);
            // Quads sit side by side along x with a two-unit gap: if the mask were 15 wide, layer
            // 3 would start at x = 51.
            geom.setLocalTranslation( (maskSize.x + 2) * i, 5, 0 );
            debug.attachChild(geom);
        }

        // Scale doesn't seem to work on the root node... even thought the GUI
        // node supposedly has an automatic full-screen ortho projection.
        debug.setLocalScale(1f);
        debug.move(1, 1, 0);

        this.maskDebug = debug;
    }

    @Override
    protected void cleanup( Application app ) {
        // Removes what initialize() registered outside this state: the world listener and the
        // debug property panel.
        world.removeLeafChangeListener(leafObserver); 
        getState(GameSettingsState.class).getDebugPanel().removeChild(debugProps);
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getRootNode().attachChild(viewRoot);

        // Update the slots to use the current player position
        updateViewPosition( posRef.get(), true );
 
        resetMaskDebug();
    }

    @Override
    protected void onDisable() {
        viewRoot.removeFromParent();
        // Slots are marked unrendered while hidden; onEnable's forced update restores each mask
        // bit from its view's rendered flag.
        clearViewMask();

        if( maskDebug != null ) {
            maskDebug.removeFromParent();
        }
    }

    @Override
    public void update( float tpf ) {
        // Rebuilds only when the avatar moves into another leaf cell; smaller moves return early
        // inside updateViewPosition.
        if( posRef.update() ) {
            // Update the slots to use the current player position
            updateViewPosition( posRef.get(), false );
        }
        if( fogSettingsRef != null && fogSettingsRef.update() ) {
            resetFog(); 
        }

        LeafId leafId = null; 
        // Changes are handled after any move, so a view that just left the box is no longer in
        // viewCache and its event is ignored.
        while( (leafId = updatedLeafIds.poll()) != null ) {
            leafChanged(leafId);
        }
    }

    protected void resetSlotArray() {

        // Radius (3,4,3) gives 7 * 9 * 7 = 441 slots.
        int xSize = viewRadius.x * 2 + 1;
        int ySize = viewRadius.y * 2 + 1;
        int zSize = viewRadius.z * 2 + 1;

        slots = new Slot[xSize * ySize * zSize];
        int index = 0;
        for( int x = -viewRadius.x; x <= viewRadius.x; x++ ) {
            for( int y = -viewRadius.y; y <= viewRadius.y; y++ ) {
                for( int z = -viewRadius.z; z <= viewRadius.z; z++ ) {
                    slots[index] = new Slot(x, y, z);
                    index++;
                }       
            }       
        }
        // Sorting by basePriority puts the (0,0,0) slot first, the only one with priority 0, and
        // nearer slots before farther ones; ties keep their loop order, since object sorting is
        // stable.
        Arrays.sort(slots);
    }

    /**
     * LeafIds with a job queued or running: added when a view is queued, removed when its update
     * half runs or its job is cancelled; consulted only to log double queuing.
     */
    private Set<LeafId> working = new HashSet<>();

    public void updateViewPosition( Vec3d pos, boolean forceUpdate ) {

        // Create a version where we have adjusted the y
        // only for figuring out the view cell
        Vec3d adjusted = pos.clone();
        // Only the choice of center uses the clamped height; e.g. a position at y = 50 is treated
        // as y = 128 with the default radius.
        if( adjusted.y < yMin ) {
            adjusted.y = yMin;
        } else if( adjusted.y > yMax ) {
            adjusted.y = yMax;
        }
        Vec3i newCenter = leafGrid.worldToCell(adjusted);
        // Unforced calls stop here while the avatar stays in the same leaf cell.
        if( !forceUpdate && newCenter.equals(centerCell) )
            return;

        log.info("updateViewPosition(" + pos + ") newCenter:" + newCenter);
        centerCell.set(newCenter);
        this.centerWorld = leafGrid.cellToWorld(centerCell);
        // The mask is re-centered before slots are marked, so setRendered offsets refer to the new
        // center.
        viewMask.setCenterWorld(centerWorld);

        log.info("Refreshing local view, centerWorld:" + centerWorld + 
                 "   pos:" + pos );

        // Look for any old views that we should clean up, using the viewCache right now
        Set<LeafId> toRemove = new HashSet<>(viewCache.keySet()); 
                 
        // Every cached id starts as a removal candidate and is struck off when a slot still maps
        // to it; whatever remains afterwards lies outside the box.
        Vec3d world = new Vec3d();
        for( Slot e : slots ) {
       
            // Still hacky for the bottom part
            // Maybe the answer is to push this code out further and
            // deeper.  Moving the centerCell  (probably good for
            // long term swimming) would be good for the actual commit
            // and the beginning of the process...  but then the future/pre-cache
            // effort would need to jump by an extra y or two... but that could
            // work just fine actually.
            //
            // For now I'm sticking with the last, super hacky, test. ;)
            world.set(centerWorld).addLocal(e.worldOffset);
            // Slots below world height zero get no view, and their leaf is not struck from the
            // removal candidates.
            if( world.y < 0 ) {
                log.warn( "Skipping entry below the world:" + world );
                continue;
            }

            LeafId leafId = LeafId.fromWorld(world);

            toRemove.remove(leafId); 
                   
            LeafView view = viewCache.get(leafId);
            if( view == null ) {
                // Need to create a new one, and maybe queue it.
                // But first we make sure the view mask is cleared
                viewMask.setRendered(e.cellOffset, false);

                // A fresh view has no geometry, so its mask bit stays false until its job's update
                // half calls updateViewMask.
                view = new LeafView(leafId);
                view.setSmoothLighting(smoothLighting);
                viewCache.put(leafId, view);
                if( working.add(leafId) == false ) {
                    // Sanity check... can't remember if we actually do this
                    // so we don't queue twice or not.
                    log.warn("queuing but already working:" + leafId);
                }
                view.queued = true;
                // Queued with the slot's squared distance as priority, e.g. offset (1,-2,0) queues
                // at 5.
                workers.execute(view, e.basePriority);
            } else {
                // Set the currently known view mask value
                viewMask.setRendered(e.cellOffset, view.rendered);
                // setSmoothLighting returns true only when the flag changed, which also clears the
                // view's rendered flag so the model is rebuilt with the new lighting.
                if( view.setSmoothLighting(smoothLighting) ) {
                    // Then we need to regenerate the model
                    if( working.add(leafId) == false ) {
                        // Sanity check... can't remember if we actually do this
                        // so we don't queue twice or not.
                        log.warn("re-queuing but already working:" + leafId);
                    }
                    view.queued = true;
                    workers.execute(view, e.basePriority);
                }
            }
            // Views are reused as the center moves, so each is repositioned for the slot it now
            // occupies.
            view.updateOffset(e.worldOffset);
            // Only the (0,0,0) slot has priority 0, so a single view is tinted as the center.
            view.setCenter(e.basePriority == 0);
            e.leafView = view;
        }

        if( slots[0].leafView != null ) {
            slots[0].leafView.setCenter(true);
        }

        // Free up the no longer used views
        for( LeafId remove : toRemove ) {
            LeafView view = viewCache.remove(remove);
            if( view != null ) {
                // A waiting job is cancelled and struck from working; if cancel fails the job has
                // started, and its update half clears working and returns early because of the
                // released flag set below.
                if( view.queued ) { 
                    if( workers.cancel(view) ) {
                        working.remove(view.leafId);
                        view.queued = false;
                    }
                }
                view.release();
            }
        }

        // Some error checking
        if( viewCache.size() != slots.length ) {
            // Holds when each slot found or created a distinct view and every other cached view
            // was removed.
            log.error( "*** Major data integrity error in view cache, cache size:" + viewCache.size()
                        + "  should be:" + slots.length );
        }
    }

    protected void updateViewMask( LeafId leafId ) {
        for( Slot e : slots ) {
            if( e.leafView == null ) {
                continue;
            }   
            // Marks the mask bit of each slot currently showing this leaf; called from a view's
            // update half once its new geometry is in place.
            if( !Objects.equals(e.leafView.leafId, leafId) ) {
                continue;
            }
            viewMask.setRendered(e.cellOffset, true);
        }
    }

    protected void clearViewMask() {
        for( Slot e : slots ) {
            // Walks the current slots array, so a caller that replaces the array must clear first.
            viewMask.setRendered(e.cellOffset, false);
        }
    }

    protected void resetFog() {
        fixFog(viewRoot);
    }

    protected void resetWireDebug() {
        // Easiest thing here is to go through each slot
        // and fix it.
        for( Slot e : slots ) {
            if( e.leafView != null ) {
                e.leafView.resetWireDebug();
            }
        }
    }

    protected void leafChanged( LeafId leafId ) {
        log.info("leafChanged(" + leafId + ")");
        LeafView view = viewCache.get(leafId);
        log.info("view:" + view);
        if( view != null ) {
            view.queued = true;
            // Priority -1 is below every slot's basePriority, which is at least 0; the view keeps
            // its old geometry until runOnUpdate swaps in the rebuilt parts.
            hiWorkers.execute(view, -1);
        }
    }

    protected void fixFog( Spatial s ) {
        // Applies current fog to every geometry under s; the clip distance of -1 leaves
        // ClipDistance untouched. fogSettings must already be set by the blackboard callback.
        updateFogDistance(s, fogSettings.getFogDistance(), -1, fogSettings.getFogColor());
    }

    protected void updateFogDistance( Spatial s, float distance, float clipDistance, ColorRGBA fogColor ) {
        s.depthFirstTraversal(new SceneGraphVisitorAdapter() {
                public void visit( Geometry geom ) {
                    Material mat = geom.getMaterial();
                    // Materials without a UseFog parameter are skipped, since setting undeclared
                    // parameters on a jME material fails.
                    if( mat.getParam("UseFog") == null ) {
                        // Probably doesn't support fog
                        return;
                    }
                    if( distance > 0 ) {
                        mat.setBoolean("UseFog", true);
                        // Exponential fog density is the reciprocal of the distance: a fog
                        // distance of 200 gives ExpFog 0.005; zero or less turns fog off instead
                        // of dividing by it.
                        mat.setFloat("ExpFog", 1 / distance);
                        mat.setColor("FogColor", fogColor);
                    } else {   
                        mat.setBoolean("UseFog", false);
                    }
                    if( clipDistance > 0 && mat.getParam("ClipDistance") != null ) {
                        mat.setFloat("ClipDistance", clipDistance);
                    } 
                }
            });
    }

    private class Slot implements Comparable<Slot> {

        Vec3i cellOffset;
        int basePriority;
        Vec3d worldOffset;

        LeafView leafView;
 
        public Slot( int x, int y, int z ) {
            this.cellOffset = new Vec3i(x, y, z);
            // Squared distance from the center in leaf cells, used both as sort key and job
            // priority: (1,-2,0) gives 1 + 4 + 0 = 5, with world offset (32,-64,0).
            this.basePriority = x*x + y*y + z*z;
            this.worldOffset = new Vec3d(x * 32, y * 32, z * 32);
        }

        @Override
        public int compareTo( Slot other ) {
            if( basePriority < other.basePriority )
                return -1;
            if( basePriority > other.basePriority )
                return 1;
            return 0;
        }
    } 

    /**
     * The worker half reads world data and builds a scene node off the update thread; the update
     * half, run afterwards by the job pool, installs that node. The two halves share only
     * generatedParts, guarded by the view's monitor.
     */
    private class LeafView implements Job {

        private LeafId leafId;
        private Node leafNode;
        private Geometry debugGeom;
        private LeafData leafData;
        private FluidData fluidData;
        private Node parts;
        private Node generatedParts;
        /**
         * True once an update half has run since the last lighting change; copied into the mask
         * when the view is reused in a new slot.
         */
        private boolean rendered = false;
        private boolean smoothLighting = false;
        private boolean released = false;
        private boolean center = false;
        /**
         * Last requested color before the center tint, so setCenter and resetWireDebug can reapply
         * it.
         */
        private ColorRGBA boxColor = loadingColor;

        /**
         * Volatile because the worker clears it while the update thread sets and reads it.
         */
        private volatile boolean queued;

        public LeafView( LeafId leafId ) {
            this.leafId = leafId;
            this.leafNode = new Node("leafNode:" + leafId);
            viewRoot.attachChild(leafNode);
            Vec3i world = leafId.getWorld(null);
            // Leaves at or above the build height are refused with an exception.
            if( world.y >= maxBuildHeight ) {
                throw new IllegalArgumentException( "LeafID exceeds world height:"
                                                    + maxBuildHeight + "  y:" + world.y );
            }

            resetWireDebug();
        }

        public void resetWireDebug() {
            if( wireDebug ) {
                // clone(false) shares the template's material, so each box is colored by a
                // MatParamOverride on its own geometry rather than by editing the shared material.
                this.debugGeom = debugCellTemplate.clone(false);
                // WireBox is centered on its origin, so it is moved half a leaf to sit inside the
                // 32-unit cell; extents of 15.9 leave a small gap between neighbors.
                debugGeom.move(16, 16, 16);
                leafNode.attachChild(debugGeom);
                setBoxColor(boxColor);
            } else {
                if( debugGeom != null ) {
                    debugGeom.removeFromParent();
                }
            }
        }

        public void setCenter( boolean center ) {
            this.center = center;
            setBoxColor(boxColor);
        }

        public boolean setSmoothLighting( boolean b ) {
            // Returns whether a rebuild is needed; an unchanged flag leaves rendered as it is.
            if( smoothLighting == b )
                return false;
            this.smoothLighting = b;
            this.rendered = false;
            return true;
        }

        /**
         * x and z are placed relative to the view center, while y is absolute world height:
         * centerWorld.y plus the slot offset.
         */
        public void updateOffset( Vec3d worldOffset ) {
            // Special case the y to make the view more friendly.
            leafNode.setLocalTranslation((float)worldOffset.x, (float)(centerWorld.y + worldOffset.y), (float)worldOffset.z);
        }

        @Override
        public void runOnWorker() {
            // Cleared first: once the job has started, updateViewPosition no longer tries to
            // cancel it, and a later change can queue it again.
            queued = false;

            this.leafData = world.getLeaf(leafId);
            this.fluidData = world.getFluid(leafId);
            if( log.isTraceEnabled() ) {
                log.trace("loaded(" + leafId + "):" + leafData);
            }
            if( leafData == null ) {
                log.error("null leaf data for:" + leafId + " loc:" + leafId.getWorld(null));
            } 
            if( fluidData == null ) {
                log.error("null fluid data for:" + leafId + " loc:" + leafId.getWorld(null));
            } 

            // Missing, or empty block and fluid data means no geometry. runOnUpdate() will see null
            // parts and show the empty color.
            if( leafData == null || fluidData == null || (leafData.isEmpty() && fluidData.isEmpty()) ) {
                // We are done already.
                generatedParts = null;
                return;
            }

            // Wraps this leaf's light data together with the world; this is the lighting input for
            // both block and fluid generation.
            CellData lightData = new LightNeighborhood(world, world.getLight(leafId));
            log.trace("loaded light data");

            Node temp = new Node("Parts:" + leafId);

            if( !leafData.isEmpty() ) {
                geomFactory.generateBlocks( temp, leafData.getRawCells(), lightData, smoothLighting );          
            }

            if( !fluidData.isEmpty() ) {
                Node fluid = new Node("Fluid:" + leafId);
                temp.attachChild(fluid);
                // Fluid gets its own child node and is built with the block cells as well, so both
                // kinds of geometry end up under temp.
                geomFactory.generateFluid( fluid, fluidData.getRawCells(), leafData.getRawCells(), lightData, smoothLighting );          
            } 

            // Fog is set on the new materials before they are ever rendered.
            fixFog(temp);

            if( wireframe ) {
                temp.depthFirstTraversal(new SceneGraphVisitorAdapter() {
                        public void visit( Geometry geom ) {
                            geom.getMaterial().getAdditionalRenderState().setWireframe(true);
                        }
                    });
            }

            synchronized( this ) {
                // Can't add it to the scene graph off thread
                // and I'd like to set the material settings
                // too.
                generatedParts = temp;
            }
        }

        /**
         *  Returns an estimate of how much total time it
         *  is likely to take to do the render operations often
         *  used to dynamically throttle.
         */
        @Override
        public double runOnUpdate() { 

            // working is cleared even for released views, so a later view for the same leaf is not
            // reported as double queued.
            working.remove(leafId);

            // A view dropped by updateViewPosition after its job started does nothing more; 0
            // reports no render cost.
            if( released ) {
                return 0;
            }

            // The previous geometry is removed before the new parts replace it, so a rebuild never
            // shows both.
            if( parts != null )
                parts.removeFromParent();
            synchronized( this ) {
                parts = generatedParts;
            }
            // Set even when no geometry was produced: an empty leaf counts as rendered for the
            // mask.
            rendered = true;

            updateViewMask(leafId);

            // Empty leaves, or a leaf node no longer in the scene, get the empty color and a small
            // cost of 0.1.
            if( parts == null || leafNode.getParent() == null ) {
                // Otherwise, don't bother.  Most likely Just
                // some other async op canceled us before we got
                // to start.
                setBoxColor(emptyColor);
                return 0.1;
            }

            setBoxColor(filledColor);

            // A parts node with no children is kept but not attached.
            if( !parts.getChildren().isEmpty() ) {
                leafNode.attachChild(parts);

                return 1.0;
            }
            return 0.1;
        }

        protected void setBoxColor( ColorRGBA color ) {
            this.boxColor = color;
            // The center view is drawn red, but the requested color is still stored so it comes
            // back when the view stops being the center.
            if( center )
                color = ColorRGBA.Red;
            if( wireDebug ) {
                MatParamOverride override = new MatParamOverride(VarType.Vector4, "Color", color);
                debugGeom.addMatParamOverride(override);
            }
        }

        public void release() {
            this.released = true;
            // The leaf node is detached at once; the released flag stops a pending update half
            // from installing parts afterwards.
            this.leafNode.removeFromParent();
        }
    }

    private class LeafObserver implements LeafChangeListener {

        @Override
        public void leafChanged(LeafChangeEvent event) {
           log.info("leafChanged(" + event + ")");
           // Only the id is queued; the update thread looks it up in viewCache, so events for
           // leaves outside the view are dropped there.
           updatedLeafIds.add(event.getLeafId());
        }
    }
}
