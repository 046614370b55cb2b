/*
 * Keeps a scene-graph model for each nearby entity in step with the entity data and the player's
 * position. Four entity containers feed one shared, reference-counted index of ModelImpl objects:
 * moving bodies driven by transition buffers, static spawned models and their name labels filtered
 * to a 3x3 block of physics-grid cells around the player, and large objects filtered on their own
 * coarser grid. All spatials hang under one object root whose coordinates are relative to the
 * world origin of the player's current cell, so each change of cell re-offsets static models and
 * rebuilds the cell filters. Each frame refreshes the containers, moves bodies, then reveals newly
 * added static models after a fixed delay.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingSphere;
import com.jme3.bounding.BoundingVolume;
import com.jme3.collision.Collidable;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Ray;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.control.BillboardControl;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.bpos.ChildPositionTransition3d;
import com.simsilica.bpos.LargeGridCell;
import com.simsilica.bpos.LargeObject;
import com.simsilica.crig.RigShape;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mathd.trans.TransitionBuffer;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.geom.ColliderlessMesh;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.DynArray;
import com.simsilica.state.DebugHudState;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelViewState extends BaseAppState {
    static Logger log = LoggerFactory.getLogger(ModelViewState.class);
    // How long ents appear between "not there" to blip
    // in... shall we call this... the transporter grid? :P
    private static final long VIS_DELAY = 100000000;
    private static final ColorRGBA NAME_LABEL_COLOR = ColorRGBA.Cyan;
    private static final ColorRGBA NAME_SHADOW_COLOR = new ColorRGBA(0,0,0,0.5f);
    private WorldViewState worldState;
    private EntityData ed;
    private VersionedReference<Vec3d> posRef;
    /**
     * Physics grid used to map the player position to a cell and each filter cell to the binId
     * matched in SpawnPosition.
     */
    private Grid grid = GameConstants.PHYSICS_GRID;
    private ShapeFactoryRegistry<MBlockShape> shapeFactory;
    private SpatialFactory modelFactory;
    private GeometryFactory geomFactory;
    private ObjectRootNode objectRoot;
    /**
     * Placeholder; the forced updateViewPosition() in initialize() overwrites it before any use.
     */
    private Vec3i centerCell = new Vec3i(0, -10000, 0);
    /**
     * Integer world position of centerCell; every spatial directly under objectRoot is placed
     * relative to it, so world position equals local position plus centerWorld.
     */
    private Vec3i centerWorld;
    private TimeSource timeSource;
    private MobContainer mobs;
    private ModelContainer models;
    private LargeModelContainer largeModels;
    private NameContainer names;
    /**
     * Models handed out by getStandIn(); kept here so they are re-offset along with the statics
     * when the center cell changes.
     */
    private DynArray<ModelImpl> standIns = new DynArray<ModelImpl>(ModelImpl.class);
    /**
     * MarkVisible entries in the order they were queued; update() pops them from the head once
     * their visibleTime has passed.
     */
    private LinkedList<MarkVisible> markerQueue = new LinkedList<>();
    /**
     * Only x and z are used: the cell column that the model and name filters are currently built
     * around.
     */
    private Vec3i modelCenter = new Vec3i();
    /**
     * Same idea for large objects, but in LARGE_OBJECT_GRID cells.
     */
    private Vec3i largeModelCenter = new Vec3i();
    private int modelGridRadius = 1; // Give us a 3x3 grid around our player...
    /**
     * Radius r yields a (2r+1) by (2r+1) block of cells in each filter, so a radius of 1 means
     * nine cells.
     */
    private int nameGridRadius = 1;
    private int lobGridRadius = 1; // what would be right?
    private ComponentFilter[][] gridFilters;
    private ComponentFilter[][] largeGridFilters;
    private Map<EntityId, ModelImpl> modelIndex = new HashMap<>();
    /**
     * Debug HUD values; all four stay null when no DebugHudState is attached, and update() checks
     * only mobCount before writing them.
     */
    private VersionedHolder<String> mobCount;
    private VersionedHolder<String> modelCount;
    private VersionedHolder<String> largeModelCount;
    private VersionedHolder<String> spatialCount;

    /**
     *  Returns a model that is regulated by this state for the
     *  given entity even if that entity does not have the necessary
     *  components to yet create a model for it.  In that case, the
     *  model is just a place holder.  The given model will continue to
     *  be updated by the ModelViewState even after a call to
     *  releaseStandIn().  If the caller needs more control, then it should
     *  use the getModel() and createModel() methods.
     */
    public Model getStandIn( EntityId entityId, boolean create ) {
        // An existing model is returned without acquiring it or adding it to standIns; only a
        // newly created one takes a use and a visibility count here.
        ModelImpl model = modelIndex.get(entityId);
        if( model == null && create ) {
            model = getModel(entityId, create);
            model.markVisible();
            standIns.add(model);
        }
        return model;
    }

    public Model releaseStandIn( EntityId entityId ) {

        // Drops one use; the model leaves standIns only when no other holder is left, otherwise it
        // keeps receiving relative-position updates.
        ModelImpl model = releaseModel(entityId);
        if( model != null && model.useCount <= 0 ) {
            standIns.remove(model);
        }
        return model;
    }

    public Spatial getModel( EntityId entityId ) {
        // Returns the shared spatial itself, which may be null while no shape has been applied.
        ModelImpl model = modelIndex.get(entityId);
        return model == null ? null : model.spatial;
    }

    /**
     *  Creates a Spatial the represents the model for an entity--but unlike the other
     *  model methods, the Spatial is not parented for this method.  Uses implementation
     *  details of the existing Model classes, but allows explicit specification of
     *  model elements so we can just use a Spatial.
     */
    public Spatial createSpatial( EntityId entityId ) {
        // An existing model yields a clone, so the caller never detaches or moves the live
        // spatial.
        Spatial model = getModel(entityId);
        if( model != null )
            return model.clone();

        ShapeInfo shape = ed.getComponent(entityId, ShapeInfo.class);
        if( shape == null ) {
            log.warn("Entity has no shape:" + entityId);
            return null;
        }
        // A missing Mass is treated as zero mass rather than skipping the shape.
        Mass mass = ed.getComponent(entityId, Mass.class);
        if( mass == null ) {
            mass = new Mass(0);
        }
        // The result comes straight from createModel() and is neither attached to objectRoot nor
        // registered in modelIndex.
        return createModel(entityId, shape, shapeFactory.createShape(shape, mass), mass);
    }


    /**
     *  Returns the model position for the given entity, or null if there
     *  isn't a model currently.
     */
    public Vec3d getModelPosition( EntityId entityId ) {
        ModelImpl model = modelIndex.get(entityId);
        // worldPos is set only by setWorldPosition(), so this can be null for a model that exists
        // but has never been positioned.
        return model == null ? null : model.worldPos;
    }

    /**
     *  Returns the model rotation for the given entity, or null if there
     *  isn't a model currently.
     */
    public Quatd getModelRotation( EntityId entityId ) {
        ModelImpl model = modelIndex.get(entityId);
        return model == null ? null : model.worldRot;
    }

    /**
     * Walks up from a hit geometry through its parents to the nearest spatial tagged with an oid
     * user value, or returns null when the root is passed without one.
     */
    protected Spatial findPickedSpatial( Spatial spatial ) {
        // See if it's just tagged with oid
        Long oid = spatial.getUserData("oid");
        if( oid != null )
            return spatial;
        if( spatial.getParent() != null )
            return findPickedSpatial(spatial.getParent());
        return null;
    }

    /**
     *  Returns the world position and entity ID, or null
     *  if nothing was hit.
     */
    public PickedObject pickObject( EntityId skip, Vec3d dir, double limit ) {
        // Starts the ray at the world origin of the current center cell.
        return pickObject(skip, centerWorld.toVec3d(), dir, limit);
    }

    /**
     *  Returns the world position and entity ID, or null
     *  if nothing was hit.
     */
    public PickedObject pickObject( EntityId skip, Vec3d world, Vec3d dir, double limit ) {
        log.info("pickObject(" + skip + ", " + world + ", " + dir + ", " + limit + ")");
        log.info("centerCell:" + centerCell + "  centerWorld:" + centerWorld + "  modelCenter:" + modelCenter);

        // Pick has to start at a location relative to the centerWorld
        Vec3d start = world.subtract(centerWorld.toVec3d());

        // Example: world (100, 5, 70) with centerWorld (96, 0, 64) gives a ray start of (4, 5, 6)
        // in objectRoot space.
        log.info("start:" + start);
        Ray ray = new Ray(start.toVector3f(), dir.toVector3f());
        ray.setLimit((float)limit);
        CollisionResults collisions = new CollisionResults();
        // Goes through ObjectRootNode.pick(), since its ordinary collideWith() reports nothing.
        objectRoot.pick(ray, collisions);

        // CollisionResults iterates in ascending distance, so the first tagged hit not belonging
        // to skip is the closest one.
        for( CollisionResult cr : collisions ) {
            log.info("pickObject() cr:" + cr);
            // See if it's just tagged with oid
            Spatial picked = findPickedSpatial(cr.getGeometry());
            log.info("pickObject()  picked:" + picked);
            if( picked != null ) {
                Long oid = picked.getUserData("oid");
                // The oid value holds the raw entity id, as stored by createModel() for rig
                // models.
                EntityId entityId = new EntityId(oid);
                if( Objects.equals(skip, entityId) )
                    continue;
                Vector3f cp = cr.getContactPoint();
                log.info("pickObject() cp:" + cp + "  id:" + entityId);
                // The contact point is in centerWorld-relative space; adding centerWorld converts
                // it back to world coordinates.
                Vec3d pos = new Vec3d(cp).add(centerWorld);
                Vec3d normal = new Vec3d(cr.getContactNormal());
                double dist = cr.getDistance();
                return new PickedObject(entityId, pos, normal, dist);
            }
        }
        // Reached when there are no hits, no hit has an oid tag on itself or an ancestor, or every
        // tagged hit belongs to skip.
        return null;
    }

    // Model positions will be relative to the center of their center grid
    // cell.
    protected Node getRoot() {
        // Assumes the application is a SimpleApplication; objectRoot is attached directly under
        // its root node.
        return ((SimpleApplication)getApplication()).getRootNode();
    }

    protected Node getObjectRoot() {
        return objectRoot;
    }

    @Override
    protected void initialize(Application app) {

        // GameSessionState must already be attached; the true flag makes this lookup fail instead
        // of returning null.
        this.geomFactory = getState(GameSessionState.class, true).getModelGeometryFactory();
        this.modelFactory = new SpatialFactory(geomFactory, getState(GameSessionState.class).getCarveIncludes());
        this.ed = getState(GameSessionState.class).getEntityData();
        this.timeSource = getState(GameSessionState.class).getTimeSource();

        // Nothing in this class moves objectRoot, so local positions under it are scene positions.
        this.objectRoot = new ObjectRootNode("objectRoot");

        // Required for the per-cell light values read in ModelImpl.checkLighting().
        this.worldState = getState(WorldViewState.class, true);

        DebugHudState debug = getState(DebugHudState.class);
        if( debug != null ) {
            this.mobCount = debug.createDebugValue("Mobs", DebugHudState.Location.Right);
            this.modelCount = debug.createDebugValue("Statics", DebugHudState.Location.Right);
            this.largeModelCount = debug.createDebugValue("Lobs", DebugHudState.Location.Right);
            this.spatialCount = debug.createDebugValue("Spatials", DebugHudState.Location.Right);
        }

        this.shapeFactory = getState(GameSessionState.class).getShapeFactory();
        // The containers must exist before resetModelFilter() and updateViewPosition() hand them
        // filters; they are started only later, in onEnable().
        this.mobs = new MobContainer(ed);
        this.models = new ModelContainer(ed);
        this.names = new NameContainer(ed);
        this.largeModels = new LargeModelContainer(ed);

        resetModelFilter();

        // Avatar position reference whose version changes drive updateViewPosition() from
        // update().
        this.posRef = getState(AvatarState.class).createPositionReference();

        // Set the center cell and info, but force an update of all dependent
        // information.
        updateViewPosition(posRef.get(), true);
    }

    @Override
    protected void cleanup(Application app) {
        // Removes by the same labels that initialize() created.
        DebugHudState debug = getState(DebugHudState.class);
        if( debug != null ) {
            debug.removeDebugValue("Mobs");
            debug.removeDebugValue("Statics");
            debug.removeDebugValue("Lobs");
            debug.removeDebugValue("Spatials");
        }
    }

    @Override
    protected void onEnable() {
        // onDisable() undoes these steps: detaches objectRoot and stops the same four containers.
        getRoot().attachChild(objectRoot);
        mobs.start();
        models.start();
        names.start();
        largeModels.start();
    }

    @Override
    public void update( float tpf ) {

        // Check to see if our location has changed.
        if( posRef.update() )
            updateViewPosition(posRef.get(), false);

        // Containers apply entity adds, changes and removals before mobs are stepped, so a newly
        // added mob already has its buffer when update(time) runs.
        mobs.update();
        models.update();
        names.update();
        largeModels.update();

        // Update positions of mobs
        long time = timeSource.getTime();
        // Every mob samples its transition buffer at the same time value, so all moving bodies
        // stay in step within a frame.
        for( Mob mob : mobs.getArray() ) {
            mob.update(time);
        }

        // Process any markers we have
        while( !markerQueue.isEmpty() ) {
            // Grab the top by should time...
            MarkVisible marker = markerQueue.peek();
            // Stopping at the first marker that is not yet due relies on markers being queued in
            // visibleTime order, which holds as long as timeSource does not go backwards.
            if( marker.visibleTime > time )
                break;
            // Else get and update it
            marker = markerQueue.poll();
            marker.update();
        }

        // All four holders are set together in initialize(), so a non-null mobCount means the
        // others exist too.
        if( mobCount != null ) {
            mobCount.setObject( String.valueOf(mobs.size()) );
            modelCount.setObject( String.valueOf(models.size()));
            largeModelCount.setObject( String.valueOf(largeModels.size()));
            spatialCount.setObject( String.valueOf(modelIndex.size()));
        }
    }

    @Override
    protected void onDisable() {
        log.info("shutting down");
        // Detaching objectRoot takes every model and label out of the scene in one step before the
        // containers stop.
        objectRoot.removeFromParent();
        mobs.stop();
        models.stop();
        names.stop();
        largeModels.stop();
    }

    protected void updateViewPosition( Vec3d center, boolean forceUpdate ) {
        // Lame for now... but we could smarten it up later
        Vec3i newCenter = grid.worldToCell(center);

        // A non-forced call returns early while the player stays in the same physics cell, so
        // nothing below runs every frame.
        if( !forceUpdate && newCenter.equals(centerCell) )
            return;

        centerCell.set(newCenter); // Probably some unnecessary fiddling
        // centerWorld is derived from the cell, not the player position, so local coordinates
        // shift only in whole-cell steps.
        centerWorld = grid.cellToWorld(centerCell);

        log.info("centerWorld:" + centerWorld);

        // Everything relies on this... so do it first since it's cheap
        resetRelativeCoordinates();

        // The y of the cell is ignored, so only a forced update or moving to a new x/z column
        // changes what is loaded.
        if( forceUpdate || modelCenter.x != centerCell.x || modelCenter.z != centerCell.z ) {
            // Example: moving from cell (4, 0, 7) to (4, 3, 7) changes only y and skips this
            // block; moving to (5, 0, 7) rebuilds both filters around x=5.
            modelCenter.x = centerCell.x;
            modelCenter.z = centerCell.z;
            resetModelFilter();
            resetNameFilter();
        }
        // Large objects are banded on their own coarser grid, so their filter changes only when
        // forced or when that cell changes.
        Vec3i largeCenter = GameConstants.LARGE_OBJECT_GRID.worldToCell(centerWorld.toVec3d());
        // largeCenter comes from centerWorld, so a new physics cell may still fall in the same
        // large cell and leave the large filter untouched.
        if( forceUpdate || largeModelCenter.x != largeCenter.x || largeModelCenter.z != largeCenter.z ) {
            largeModelCenter.x = largeCenter.x;
            largeModelCenter.z = largeCenter.z;
            resetLargeModelFilter();
        }
    }

    protected void resetRelativeCoordinates() {
        // Only static models move here; updateRelativePosition() ignores dynamic ones, which
        // Mob.update() repositions from their transitions.
        for( ModelImpl m : models.getArray() ) {
            m.updateRelativePosition();
        }

        for( ModelImpl m : largeModels.getArray() ) {
            m.updateRelativePosition();
        }

        // And for not-so-correct reasons :P
        for( ModelImpl m : standIns.getArray() ) {
            m.updateRelativePosition();
        }
    }

    protected void resetModelFilter() {
        // Example: radius 1 gives size 3; with modelCenter x=5, z=-2 the filter covers x 4..6 and
        // z -3..-1, nine binIds in all.
        int size = modelGridRadius * 2 + 1;
        gridFilters = new ComponentFilter[size][size];
        ComponentFilter[] filters = new ComponentFilter[size * size];
        int xOffset = modelCenter.x - modelGridRadius;
        int zOffset = modelCenter.z - modelGridRadius;
        for( int index = 0, x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                // Each id is built with y 0, so the player's height never changes which binIds are
                // requested.
                long id = grid.cellToId(xOffset + x, 0, zOffset + z);
                ComponentFilter filter = Filters.fieldEquals(SpawnPosition.class, "binId", id);
                gridFilters[x][z] = filter;
                filters[index++] = filter;
            }
        }
        // An entity matches when its SpawnPosition binId equals any of the ids; entities leaving
        // the block are removed by the container, which releases their model.
        ComponentFilter query = Filters.or(SpawnPosition.class, filters);
        models.setFilter(query);

        // Clean up no longer visible... this will actually take care of itself
        // as the models are removed from the containers.
    }

    protected void resetNameFilter() {
        // Builds the same cell block as resetModelFilter() but sized by nameGridRadius, and feeds
        // it to the name container.
        int size = nameGridRadius * 2 + 1;
        gridFilters = new ComponentFilter[size][size];
        ComponentFilter[] filters = new ComponentFilter[size * size];
        int xOffset = modelCenter.x - nameGridRadius;
        int zOffset = modelCenter.z - nameGridRadius;
        for( int index = 0, x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                long id = grid.cellToId(xOffset + x, 0, zOffset + z);
                ComponentFilter filter = Filters.fieldEquals(SpawnPosition.class, "binId", id);
                gridFilters[x][z] = filter;
                filters[index++] = filter;
            }
        }
        ComponentFilter query = Filters.or(SpawnPosition.class, filters);
        names.setFilter(query);

        // Clean up no longer visible... this will actually take care of itself
        // as the models are removed from the containers.
    }

    protected void resetLargeModelFilter() {
        // Same scheme on LARGE_OBJECT_GRID, matching LargeGridCell.cellId instead of the
        // SpawnPosition binId.
        int size = lobGridRadius * 2 + 1;
        largeGridFilters = new ComponentFilter[size][size];
        ComponentFilter[] filters = new ComponentFilter[size * size];
        int xOffset = largeModelCenter.x - lobGridRadius;
        int zOffset = largeModelCenter.z - lobGridRadius;
        for( int index = 0, x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                long id = GameConstants.LARGE_OBJECT_GRID.cellToId(xOffset + x, 0, zOffset + z);
                ComponentFilter filter = Filters.fieldEquals(LargeGridCell.class, "cellId", id);
                largeGridFilters[x][z] = filter;
                filters[index++] = filter;
            }
        }
        ComponentFilter query = Filters.or(LargeGridCell.class, filters);
        largeModels.setFilter(query);
    }

    protected Spatial createModel( EntityId id, ShapeInfo shapeInfo, MBlockShape shape, Mass mass ) {
        // Rig shapes load a scene asset named after the shape; every other shape is built by
        // SpatialFactory from the block shape and mass.
        if( shape instanceof RigShape ) {
            // This is a little bit hard-codey but... eh, for now it's fine.
            String name = shapeInfo.getShapeName(ed);
            // Example: a shape named N loads the asset "N.j3o" through the application's asset
            // manager.
            name = name + ".j3o";
            Spatial result = getApplication().getAssetManager().loadModel(name);
            result.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);

            // Tag the loaded model with an OID so we can lookup the
            // entities later
            result.setUserData("oid", id.getId());

            return result;
        }

        return modelFactory.createModel(id, shapeInfo.getShapeName(ed), shapeInfo, shape, mass);
    }

    /**
     * Every call that returns a model adds one use, so each call must be matched by a
     * releaseModel() before the entry can leave modelIndex.
     */
    protected ModelImpl getModel( EntityId entityId, boolean create ) {

        log.info("getModel(" + entityId + ")");

        // See if we have it, if not and create return a new one
        ModelImpl result = modelIndex.get(entityId);
        if( result == null && create ) {
            // Create new one
            result = new ModelImpl(entityId);
            modelIndex.put(entityId, result);
        }
        result.acquire();
        return result;
    }

    /**
     * Returns the model even when this release removed it from the index; returns null only for an
     * entity with no entry.
     */
    protected ModelImpl releaseModel( EntityId entityId ) {

        log.info("releaseModel(" + entityId + ")");

        // Get the model, decrement use count, and delete
        // if necessary.
        ModelImpl result = modelIndex.get(entityId);
        if( result == null ) {
            log.warn("Releasing model that has not been acquired:" + entityId);
        } else if( result.release() ) {
            modelIndex.remove(entityId);
        }
        return result;
    }


    /**
     * Returns the half-height of a box or the radius of a sphere, and 0 for any other volume or
     * null; example: a box with y extent 0.75 gives 0.75.
     */
    public static float getOffset( BoundingVolume bounds ) {
        if( bounds instanceof BoundingBox ) {
            return ((BoundingBox)bounds).getYExtent();
        } else if( bounds instanceof BoundingSphere ) {
            return ((BoundingSphere)bounds).getRadius();
        }
        return 0;
    }

    /**
     * One moving body: it holds a shared ModelImpl through getModel(), marked dynamic so relative
     * re-offsetting skips it, and places it each frame from the body's transition buffer.
     */
    private class Mob {
        private Entity entity;
        private ModelImpl model;
        private BodyPosition pos;
        private TransitionBuffer<? extends ChildPositionTransition3d> buffer;
        /**
         * Parent id from the last applied transition; reparenting happens only when the new id
         * differs.
         */
        private EntityId lastParent;
        /**
         * Visibility last pushed into the model's visibleCount, so each change adds or removes
         * exactly one count.
         */
        boolean visible;
        boolean forceInvisible;

        public Mob( Entity entity ) {
            this.entity = entity;            
            this.model = getModel(entity.getId(), true);
            // Dynamic models are skipped by updateRelativePosition(); Mob.update() places them
            // instead.
            model.setDynamic(true);
        }

        public void setShape( ShapeInfo shapeInfo ) {
            model.setShape(shapeInfo);
        }

        public void setPosition( BodyPosition pos ) {
            if( this.pos == pos )
                return;
            // Sets the body up for this entity before its transition buffer is taken.
            pos.initialize(entity.getId(), 12);
            this.buffer = pos.getBuffer();
        }

        public void update( long time ) {
            // A null transition leaves the model where it was for this frame.
            ChildPositionTransition3d trans = buffer.getTransition(time);
            if( trans != null ) {
                Vec3d pos = trans.getPosition(time, true);
                EntityId parentId = trans.getParentId(time, true);
                if( !Objects.equals(parentId, lastParent) ) {
                    if( parentId == null ) {
                        // NOTE: we have to treat the reparent and relocal differently
                        // because... even though these calls seem to trigger light updates
                        // for the models... the lightning still relies on the camera
                        // position which isn't possibly updated at this point.  So we
                        // have to delay the relocal until the end when we know the camera
                        // position is valid.
                        getObjectRoot().attachChild(model.spatial);
                        model.setParent(null);
                        lastParent = parentId;
                    } else {
                        // If the parent entity has no model yet, lastParent is still updated
                        // below, so the attach is not retried until the parent id changes again.
                        ModelImpl parent = modelIndex.get(parentId);
                        if( parent != null ) {
                            ((Node)parent.spatial).attachChild(model.spatial);
                            model.setParent(parent);
                        }
                        lastParent = parentId;
                    }
                }

                Quatd rot = trans.getRotation(time, true);

                // Update the world position and lighting
                model.setWorldPosition(pos, rot);

                // Under a parent model the transition position is used as-is as the local
                // translation; only spatials directly under objectRoot are shifted by centerWorld.
                if( model.spatial.getParent() == getObjectRoot() ) {
                    // The objectRoot is located relative to the camera cell...
                    // so we need to adjust our position down to account for that.
                    pos = pos.subtract(centerWorld.toVec3d());
                }
                 
                // Set our local position...
                model.spatial.setLocalTranslation(pos.toVector3f());
                model.spatial.setLocalRotation(rot.toQuaternion());

                // Keeps an attached name label over the spatial after the move.
                model.updateLabelLocation();

                // Visibility comes from the transition at this time, so a body is shown or hidden
                // as its buffer says rather than after VIS_DELAY.
                setVisible(trans.getVisibility(time));
            }
        }

        protected void setVisible( boolean visibleNow ) {
            if( visible == visibleNow )
                return;
            log.info("setVisible(" + entity.getId() + ", " + visibleNow + ")");
            visible = visibleNow;
            if( visible ) {
                model.markVisible();
            } else {
                model.markInvisible();
            }
        }

        /**
         * Clearing dynamic afterward means a model still held by a static container is re-offset
         * from its SpawnPosition again.
         */
        public void release() {
            releaseModel(entity.getId());
            model.setDynamic(false);
        }
    }

    /**
     * Tracks every entity with both BodyPosition and ShapeInfo; no filter is set here, so mobs are
     * not limited to the cell block.
     */
    private class MobContainer extends EntityContainer<Mob> {
        public MobContainer( EntityData ed ) {
            super(ed, BodyPosition.class, ShapeInfo.class);
        }

        @Override
        public Mob[] getArray() {
            return super.getArray();
        }

        @Override
        protected Mob addObject( Entity e ) {
            log.info("add mob for:" + e.getId());
            Mob object = new Mob(e);
            // Shape first creates the spatial; position then sets the transition buffer that
            // update(time) reads.
            updateObject(object, e);
            return object;
        }

        @Override
        protected void updateObject( Mob object, Entity e ) {
            object.setShape(e.get(ShapeInfo.class));
            object.setPosition(e.get(BodyPosition.class));
        }

        @Override
        protected void removeObject( Mob object, Entity e ) {
            log.info("remove mob for:" + e.getId());
            object.release();
        }
    }

    /**
     * Deferred reveal of a static or large model, run by update() once visibleTime has been
     * reached.
     */
    private class MarkVisible {
        ModelImpl model;
        long visibleTime;

        public MarkVisible( ModelImpl model, long visibleTime ) {
            this.model = model;
            this.visibleTime = visibleTime;
        }

        public void update() {
            log.info("MarkVisible.update() useCount:" + model.useCount + "  dynamic:" + model.dynamic);
            // If we're only used as dyamic... then we're already visible
            if( model.useCount == 1 && model.dynamic ) {
                log.info("only dynamic... should already be visible.");
                return;
            }
            // If we're not used anymore then ignore this
            if( model.useCount == 0 ) {
                log.info("not used anymore");
                return;
            }
            log.info("Marking static object visible:" + model.entityId);
            // Adds one visibility count, which together with any mob count decides the cull hint
            // in resetVisibility().
            model.markVisible();
        }
    }

    /**
     * Static models in the filtered cell block; a model added here starts culled, unless another
     * holder already marked it visible, and is revealed by a queued MarkVisible after VIS_DELAY.
     */
    private class ModelContainer extends EntityContainer<ModelImpl> {
        public ModelContainer( EntityData ed ) {
            super(ed, SpawnPosition.class, ShapeInfo.class);
        }

        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }

        @Override
        public ModelImpl[] getArray() {
            return super.getArray();
        }

        @Override
        protected ModelImpl addObject( Entity e ) {
            log.info("add model for:" + e.getId() + "   at time:" + timeSource.getTime());
            ModelImpl object = getModel(e.getId(), true);
            updateObject(object, e);
            // The marker is appended at the tail with the latest due time so far, keeping the
            // queue in visibleTime order.
            markerQueue.add(new MarkVisible(object, timeSource.getTime() + VIS_DELAY));
            return object;
        }

        @Override
        protected void updateObject( ModelImpl object, Entity e ) {
            object.setShape(e.get(ShapeInfo.class));
            object.setPosition(e.get(SpawnPosition.class));
        }

        @Override
        protected void removeObject( ModelImpl object, Entity e ) {
            log.info("remove model for:" + e.getId());
            releaseModel(e.getId());
        }
    }

    /**
     * Name labels for named static entities in the name cell block; they share the ModelImpl with
     * the model container, and only setName() is applied here, not shape or position.
     */
    private class NameContainer extends EntityContainer<ModelImpl> {
        public NameContainer( EntityData ed ) {
            super(ed, Name.class, SpawnPosition.class, ShapeInfo.class);
        }

        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }

        @Override
        protected ModelImpl addObject( Entity e ) {
            log.info("add name indicator for:" + e);
            ModelImpl object = getModel(e.getId(), true);
            updateObject(object, e);
            return object;
        }

        @Override
        protected void updateObject( ModelImpl object, Entity e ) {
            Name name = e.get(Name.class);
            if( name == null )
                object.setName(null);
            else
                object.setName(name.getName());
        }

        @Override
        protected void removeObject( ModelImpl object, Entity e ) {
            log.info("remove name indicator for:" + e.getId());
            // The label is removed before releasing, since ModelImpl.release() detaches only the
            // main spatial.
            object.setName(null);
            releaseModel(e.getId());
        }
    }

    /**
     * Requires LargeObject and LargeGridCell on top of spawn and shape, and is filtered by large
     * cells; otherwise it behaves like ModelContainer, including the delayed reveal.
     */
    private class LargeModelContainer extends EntityContainer<ModelImpl> {
        public LargeModelContainer( EntityData ed ) {
            super(ed, SpawnPosition.class, ShapeInfo.class, LargeObject.class, LargeGridCell.class);
        }

        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }

        @Override
        public ModelImpl[] getArray() {
            return super.getArray();
        }

        @Override
        protected ModelImpl addObject( Entity e ) {
            log.info("LargeObject add model for:" + e.getId() + "   at time:" + timeSource.getTime());
            ModelImpl object = getModel(e.getId(), true);
            updateObject(object, e);
            markerQueue.add(new MarkVisible(object, timeSource.getTime() + VIS_DELAY));
            return object;
        }

        @Override
        protected void updateObject( ModelImpl object, Entity e ) {
            object.setShape(e.get(ShapeInfo.class));
            object.setPosition(e.get(SpawnPosition.class));
        }

        @Override
        protected void removeObject( ModelImpl object, Entity e ) {
            log.info("LargeObject remove model for:" + e.getId());
            releaseModel(e.getId());
        }
    }

    /**
     * Shared, reference-counted view of one entity: its spatial, optional name label, static spawn
     * position or dynamic world pose, a visibility count and the per-cell light applied to its
     * meshes.
     */
    private class ModelImpl implements Model {
        private EntityId entityId;
        private Spatial spatial;
        private ShapeInfo shapeInfo;
        private int useCount;
        /**
         * True while a Mob drives the pose; static re-offsetting is then skipped.
         */
        private boolean dynamic;
        private SpawnPosition pos;
        /**
         * Net count of markVisible() minus markInvisible() calls; the spatial renders only while
         * this is positive.
         */
        private int visibleCount;
        private Vec3d worldPos;
        private Quatd worldRot;
        /**
         * Last world cell sampled for light; it starts null, so the first positioned update
         * without a parent always samples.
         */
        private Vec3i worldCell;
        /**
         * Packed light value last applied; -1 marks it unset, so the first real value is always
         * applied.
         */
        private int lighting = -1;
        private Node nameNode;
        private String name;
        private Label nameLabel;
        private ModelImpl parentModel;
        /**
         * One color object handed to every material with a LocalLighting parameter and rewritten
         * in place by setLighting().
         */
        private ColorRGBA localLighting = new ColorRGBA();

        public ModelImpl( EntityId entityId ) {
            this.entityId = entityId;
        }

        /**
         * A parented model copies the parent's light; an unparented one samples light at its own
         * worldCell.
         */
        protected void setParent( ModelImpl parent ) {
            log.info("setParent(" + parent + ")");
            this.parentModel = parent;
            if( parentModel != null ) {
                setLighting(parentModel.lighting);
            } else {
                checkLighting();
            }
        }

        @Override
        public EntityId getEntityId() {
            return entityId;
        }

        public void setName( String name ) {
            if( Objects.equals(this.name, name) )
                return;
            this.name = name;

            // Else, lets...
            if( nameNode == null && name == null )
                return;

            if( name == null ) {
                // Remove it
                nameNode.removeFromParent();
                nameNode = null;
                nameLabel = null;
                return;
            }

            // Scale 0.01 turns the label's preferred size into scene units; example: a 200 by 30
            // preferred size places the label at x -1.0 and y 0.3, centered left to right and
            // lifted by its own height.
            float nameScale = 0.01f;
            if( nameNode == null ) {
                // Create it.
                nameLabel = new Label(name, new ElementId("object.label"));
                nameLabel.setLocalScale(nameScale);
                nameLabel.setColor(NAME_LABEL_COLOR);
                nameLabel.setShadowColor(NAME_SHADOW_COLOR);
                nameNode = new Node("name:" + entityId);
                nameNode.attachChild(nameLabel);
                // BillboardControl keeps the label facing the camera.
                nameNode.addControl(new BillboardControl());

                // The label hangs on objectRoot, not on the spatial, so updateLabelLocation() has
                // to place it separately.
                getObjectRoot().attachChild(nameNode);
            } else {
                // just set the name
                nameLabel.setText(name);
            }

            // Center it over the model
            Vector3f pref = nameLabel.getPreferredSize();
            nameLabel.setLocalTranslation(-pref.x * 0.5f * nameScale, pref.y * nameScale , 0);

            // And update its location
            updateLabelLocation();
        }

        public void acquire() {
            useCount++;
        }

        /**
         * Returns true once no holder remains; the caller then removes the index entry.
         */
        public boolean release() {
            useCount--;
            if( useCount <= 0 ) {
                if( spatial != null )
                    spatial.removeFromParent();
                return true;
            }
            return false;
        }

        @Override
        public void setShape( ShapeInfo shapeInfo ) {
            // Unchanged shape info keeps the current spatial; any change rebuilds it from scratch.
            if( Objects.equals(this.shapeInfo, shapeInfo) )
                return;
            this.shapeInfo = shapeInfo;
            if( spatial != null ) {
                spatial.removeFromParent();
            }
            Mass mass = ed.getComponent(entityId, Mass.class);
            // createModel() may return null, in which case the model has no spatial until the next
            // shape change.
            spatial = createModel(entityId, shapeInfo, shapeFactory.createShape(shapeInfo, mass), mass);
            if( spatial != null ) {
                getObjectRoot().attachChild(spatial);
                // The fresh spatial must pick up the existing visibility count and be wired to
                // localLighting, or it would not reflect either.
                resetVisibility();
                rewireLocalLighting();
            }
        }

        @Override
        public void setPosition( SpawnPosition pos ) {
            // Re-offsets the spatial from the spawn location first, then records the world pose
            // and refreshes the light.
            this.pos = pos;
            updateRelativePosition();
            setWorldPosition(pos.getLocation(), pos.getOrientation());
        }

        public void setWorldPosition( Vec3d worldPos, Quatd worldRot ) {
            this.worldPos = worldPos;
            this.worldRot = worldRot;

            // If we have a parent then just set our lighting correction
            // to match it.
            if( parentModel != null ) {
                setLighting(parentModel.lighting);
            } else {
                if( spatial != null ) {
                    // Update the lighting in case we've moved
                    // Adding 1 to height for label... yuck, but
                    // better than 1/2 height which looked worse
                    // for really big models.
                    Vec3i loc;
                    if( nameNode != null ) {
                        loc = worldPos.floor().add(0, 1, 0);
                    } else {
                        // World bounds are in objectRoot space, so adding centerWorld after
                        // flooring gives a world cell; example: center (3.7, -0.2, 10.0) with
                        // centerWorld (32, 0, 64) gives (35, -1, 74).
                        BoundingVolume bounds = spatial.getWorldBound();
                        Vector3f center = bounds.getCenter();
                        loc = new Vec3i(centerWorld.x + (int)Math.floor(center.x),
                                        centerWorld.y + (int)Math.floor(center.y),
                                        centerWorld.z + (int)Math.floor(center.z));
                    }
                    // Light is sampled again only when the cell changes, so small moves inside one
                    // cell cost nothing.
                    if( !Objects.equals(loc, worldCell) ) {
                        worldCell = loc;
                        checkLighting();
                    }
                }
            }
        }

        // Called when worldPosition is constant but position of center
        // has changed (moved a cell for example)
        public void updateRelativePosition() {
            if( !dynamic ) {
                // The camera moved, make sure any static versions get
                // moved correctly relative to the camera.
                if( pos == null ) {
                    log.info("dynamic=false, pos=null, useCount=" + useCount);
                } else {
                    // Example: a spawn at (100.5, 20, 70) with centerWorld (96, 0, 64) is placed
                    // at local (4.5, 20, 6).
                    Vec3d loc = pos.getLocation();
                    loc = loc.subtract(centerWorld.toVec3d());
                    spatial.setLocalTranslation(loc.toVector3f());
                    spatial.setLocalRotation(pos.getOrientation().toQuaternion());
                }
                updateLabelLocation();
            }
        }

        protected void updateLabelLocation() {
            // Nothing to place without a label, or before any world position has been set.
            if( nameLabel == null || worldPos == null )
                return;

            // Without a spatial the label sits at the raw world position made relative to the
            // center cell.
            if( spatial == null ) {
                Vector3f pos = worldPos.subtract(centerWorld).toVector3f();
                nameNode.setLocalTranslation(pos);
            } else if( nameNode != null ) {
                // This is how far above the bounds center to place the name
                float yOffset = 1.5f;
                 
                // Place it at the center of the bounding volume
                nameNode.setLocalTranslation( spatial.getWorldBound().getCenter() );
                nameNode.move(0, yOffset, 0);
            }
        }

        public void setDynamic( boolean dynamic ) {
            if( this.dynamic == dynamic )
                return;
            this.dynamic = dynamic;

            // Becoming static needs an immediate re-offset from SpawnPosition, because the last
            // pose came from the mob's transition.
            if( !dynamic )
                updateRelativePosition();
        }

        protected void markVisible() {
            visibleCount++;
            resetVisibility();
        }

        protected void markInvisible() {
            visibleCount--;
            resetVisibility();
        }

        /**
         * CullHint.Always hides the spatial and its children; Inherit lets the parent decide.
         */
        protected void resetVisibility() {
            log.info("resetVisibility():" + visibleCount);
            if( spatial == null ) {
                log.info("spatial is null");
                return;
            }                
            if( visibleCount > 0 ) {
                log.info("visible:" + entityId);
                spatial.setCullHint(Spatial.CullHint.Inherit);
            } else {
                log.info("invisible:" + entityId);
                spatial.setCullHint(Spatial.CullHint.Always);
            }
        }

        /**
         * Looks up the packed light at worldCell from the world view and applies it as the
         * per-vertex correction.
         */
        protected void checkLighting() {
            // Get the world light
            int light = worldState.getWorldLight(worldCell.x, worldCell.y, worldCell.z);

            // And update our per-vertex light correction
            setLighting(light);
        }

        protected void setLighting( int lighting ) {

            // Repeated values return early, which avoids rewriting every vertex buffer on each
            // move.
            if( this.lighting == lighting )
                return;
            log.info("Reset lighting to:" + Integer.toHexString(lighting) + "  hasParent:" + (parentModel != null));
            this.lighting = lighting;    
            final int red = LightUtils.red(lighting);
            final int green = LightUtils.green(lighting);
            final int blue = LightUtils.blue(lighting);
            final int sun = LightUtils.sun(lighting);

            // Each channel is divided by 15; example: red 15 becomes 1.0 and red 3 becomes 0.2,
            // with sun in the alpha slot.
            localLighting.set(red/15f, green/15f, blue/15f, sun/15f);

            spatial.depthFirstTraversal(new SceneGraphVisitorAdapter() {
                    @Override
                    public void visit( Geometry geom ) {
                        Mesh mesh = geom.getMesh();
                        // Only ColliderlessMesh geometries get their vertex colors rewritten by
                        // relight().
                        if( mesh instanceof ColliderlessMesh ) { // sigh, this was a bad idea from the start :)
                            relight(mesh, red, green, blue, sun);
                        }
                    }
                } );
        }

        /**
         * Hands the shared localLighting color to each material whose definition declares a
         * LocalLighting parameter; other materials are left alone.
         */
        protected void rewireLocalLighting() {
            spatial.depthFirstTraversal(new SceneGraphVisitorAdapter() {
                    @Override
                    public void visit( Geometry geom ) {
                        Material mat = geom.getMaterial();
                        if( mat.getMaterialDef().getMaterialParam("LocalLighting") != null ) {
                            mat.setColor("LocalLighting", localLighting);
                        }
                    }
                } );
        }

        /**
         * Overwrites the color buffer with one RGBA value, sun as alpha, writing four floats per
         * vertex from the start of the buffer, then flags it for upload with updateData().
         */
        protected void relight( Mesh mesh, int red, int green, int blue, int sun ) {
            VertexBuffer buff = mesh.getBuffer(VertexBuffer.Type.Color);
            FloatBuffer cb = (FloatBuffer)buff.getData();
            // Rewinding makes the writes start at the first vertex whatever the buffer position
            // was before.
            cb.rewind();
            int size = mesh.getVertexCount();
            for( int i = 0; i < size; i++ ) {
                cb.put(red/15f);
                cb.put(green/15f);
                cb.put(blue/15f);
                cb.put(sun/15f);
            }
            buff.updateData(cb);
        }
    }

    /**
     * Hides its subtree from any collision query that reaches it through an ancestor, while
     * pickObject() can still test it through pick().
     */
    private class ObjectRootNode extends Node {
        public ObjectRootNode( String name ) {
            super(name);
        }

        // Regular collision queries ignore the objects under this node
        @Override
        public int collideWith( Collidable other, CollisionResults results ) {
            return 0;
        }

        // ...picking goes through here instead
        public int pick( Collidable other, CollisionResults results ) {
            return super.collideWith(other, results);
        }
    }
}
