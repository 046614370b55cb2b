package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Node;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.WatchedEntity;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mphys.DynArray;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.es.ClaimArea;
import zenratia.es.ClaimMarker;
import zenratia.es.OwnedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Tracks and displays the claim info boxes for all
 *  visible claims...  which may be a long list.
 *
 *
 */
public class ClaimViewState extends BaseAppState {
    static Logger log = LoggerFactory.getLogger(ClaimViewState.class);

    private ModelViewState models;
    private EntityData ed;
    private VersionedReference<Vec3d> posRef;
    private Grid grid = GameConstants.PHYSICS_GRID;
    private Node root;


    /**
     * Cell the view is centered on; initialize forces the first updateViewPosition, so this
     * starting value is replaced before any box is placed.
     */
    private Vec3i centerCell = new Vec3i(0, -10000, 0);
    /**
     * World-space origin of centerCell; each AreaView translation is its base position minus this.
     */
    private Vec3i centerWorld;

    private MarkerContainer markers;

    /**
     * Keyed by claim entity id so that markers of the same claim share one view; areaList holds
     * the same views for the per-frame walk.
     */
    private Map<EntityId, AreaView> areas = new HashMap<>();
    private DynArray<AreaView> areaList = new DynArray<>(AreaView.class);

    private Vec3i markerCenter = new Vec3i();
    /**
     * Cells on each side of markerCenter that the marker filter covers; 2 gives a 5 by 5 block.
     */
    private int markerGridRadius = 2;
    /**
     * Filters from the last resetModelFilter, indexed [x][z] from the lowest cell of the block.
     */
    private ComponentFilter[][] gridFilters;

    /**
     * onEnable attaches the area root and starts the marker container, and onDisable undoes both.
     */
    public ClaimViewState() {
    }

    protected Node getRoot() {
        return ((SimpleApplication)getApplication()).getRootNode();
    }

    @Override
    protected void initialize( Application app ) {
        // BaseAppState runs initialize before onEnable, so the container and its filter exist
        // before markers.start(); passing true to getState makes a missing ModelViewState throw
        // instead of returning null.
        this.ed = getState(GameSessionState.class).getEntityData();
        this.root = new Node("areaRoot");
        this.models = getState(ModelViewState.class, true);
        this.markers = new MarkerContainer(ed);

        // markerCenter still starts at cell 0,0 here; the forced updateViewPosition below replaces
        // this filter if the avatar is in another column.
        resetModelFilter();

        this.posRef = getState(AvatarState.class).createPositionReference();
        // Forced so that centerWorld is set even if the avatar's cell equals the starting
        // centerCell.
        updateViewPosition(posRef.get(), true);
    }

    @Override
    protected void cleanup( Application app ) {}

    protected void onEnable() {
        getRoot().attachChild(root);
        markers.start();
    }

    @Override
    public void update( float tpf ) {
        // update() on the reference is true only when the avatar position changed since the last
        // check.
        if (posRef.update()) {
            updateViewPosition(posRef.get(), false);
        }
        // Marker changes are applied first, so views acquired or released by added or removed
        // markers are already in or out of areaList when it is walked below.
        markers.update();
        for (AreaView av : areaList.getArray()) {
            av.update();
        }
    }

    protected void onDisable() {
        root.removeFromParent();
        markers.stop();
    }

    protected void updateViewPosition( Vec3d center, boolean forceUpdate ) {

        Vec3i newCenter = grid.worldToCell(center);
        // Moving within a cell changes nothing; only entering another cell, or a forced call,
        // recomputes centerWorld and moves the views.
        if (!forceUpdate && newCenter.equals(centerCell))
            return;
        centerCell.set(newCenter);
        centerWorld = grid.cellToWorld(centerCell);
        log.info("centerWorld:" + centerWorld);

        // OK, then here is where we update the relative coordinates
        // for all of the active models
        resetRelativeCoordinates();

        // The entity filter only needs to be re-evaluated when the
        // center cell changes in X or Z.
        if (markerCenter.x != centerCell.x || markerCenter.z != centerCell.z) {
            // Y stays at 0 because the filter only uses cells at y 0.
            markerCenter.x = centerCell.x;
            markerCenter.z = centerCell.z;

            resetModelFilter();
        }
    }

    protected void resetRelativeCoordinates() {
        for (AreaView av : areaList.getArray()) {
            av.updateRelativePosition();
        }
    }

    /**
     * Builds one binId equality filter per cell of the block at cell y 0 and ORs them into the
     * container filter; for markerCenter x 3, z -1 and radius 2 the block covers x 1 to 5 and z -3
     * to 1, which is 25 filters.
     */
    protected void resetModelFilter() {

        // Set up the new gridFilters
        int size = markerGridRadius * 2 + 1;
        gridFilters = new ComponentFilter[size][size];
        ComponentFilter[] filters = new ComponentFilter[size * size];

        // This marker center is in cell coordinates
        int xOffset = markerCenter.x - markerGridRadius;
        int zOffset = markerCenter.z - markerGridRadius;
        int index = 0;
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                long id = grid.cellToId(xOffset + x, 0, zOffset + z);
                ComponentFilter filter = Filters.fieldEquals(SpawnPosition.class, "binId", id);
                gridFilters[x][z] = filter;
                filters[index++] = filter;
            }
        }

        markers.setFilter(Filters.or(SpawnPosition.class, filters));
    }

    /**
     * Creates the view on first use and registers it in both the map and the list; every call, new
     * view or not, adds one use that a matching releaseAreaView must undo.
     */
    protected AreaView acquireAreaView(EntityId id) {
        AreaView result = areas.get(id);
        if (result == null) {
            result = new AreaView(id);
            areas.put(id, result);
            areaList.add(result);
        }
        result.acquire();
        return result;
    }

    /**
     * Unknown ids are ignored. At zero uses, AreaView.release drops the view from areas and
     * releases its watch, and this method then takes it out of areaList so update stops visiting
     * it.
     */
    protected void releaseAreaView(EntityId id) {
        AreaView result = areas.get(id);
        if (result != null) {
            result.release();
            // Only drop the view once nothing uses it anymore
            if (result.useCount <= 0) {
                areaList.remove(result);
            }
        }
    }

    /**
     * Watches a claim entity's position, area and owner and keeps one AreaField under root in step
     * with them.
     */
    private class AreaView {
        private EntityId entityId;
        private WatchedEntity entity;

        private SpawnPosition pos;
        private ColorRGBA color;
        private ClaimArea area;
        private Vec3i basePos;
        private int yBase;

        private int useCount;
        private AreaField areaGeom;
        /**
         * Starts true so the first update builds geometry.
         */
        private boolean invalid = true;

        public AreaView( EntityId entityId ) {
            this.entityId = entityId;
            this.entity = ed.watchEntity(entityId, SpawnPosition.class, ClaimArea.class, OwnedBy.class);

            log.info("Created AreaView(" + entityId + "):" + entity);

            updateFields();
        }

        /**
         * applyChanges is true when watched components changed; a field refresh may set invalid,
         * and the rebuild then happens in the same call.
         */
        public void update() {

            if (entity.applyChanges()) {
                log.info("Area changed:" + entity);
                updateFields();
            }
            if (invalid) {
                updateGeometry();
            }
        }

        protected void updateFields() {
            SpawnPosition newPos = entity.get(SpawnPosition.class);
            // Only the floored Y of the spawn position counts, so a move within the same whole
            // unit leaves geometry alone.
            int y = (int)Math.floor(newPos.getLocation().y);
            if (y != yBase) {
                invalid = true;
            }
            this.pos = newPos;
            this.yBase = y;
            ClaimArea newArea = entity.get(ClaimArea.class);
            // Objects.equals also covers a null area on either side.
            if (!Objects.equals(newArea, area)) {
                this.area = newArea;
                invalid = true;
            }

            // Red by default, cyan when the owner is the local avatar; the color goes straight
            // onto existing geometry because it needs no rebuild.
            color = ColorRGBA.Red;
            OwnedBy owned = entity.get(OwnedBy.class);
            if (owned != null && Objects.equals(owned.getOwner(), getState(AvatarState.class).getAvatarId())) {
                color = ColorRGBA.Cyan;
            }
            if (areaGeom != null) {
                areaGeom.setColor(color);
            }
        }

        /**
         * The box is built from 0,0,0 to max minus min and moved by basePos; for min 10,5,20 and
         * max 14,8,26 the field spans 0,0,0 to 4,3,6 and basePos becomes 10,yBase,20.
         */
        protected void updateGeometry() {
            if (area == null) {
                log.warn("area is null for:" + entityId);
                return;
            }
            this.basePos = area.getMin().clone();
            Vec3i min = new Vec3i();
            
            // Make it relative
            Vec3i max = area.getMax().subtract(basePos);
        
            // Set after the subtraction above, so the box height still comes from the claim's own
            // min and max Y, while placement uses the spawn position's Y.
            this.basePos.y = yBase;

            // The first build creates and attaches the field; later builds reshape it in place.
            if (areaGeom == null) {
                areaGeom = new AreaField(getApplication().getAssetManager(), min, max);
                areaGeom.setColor(color);
                root.attachChild(areaGeom);
            } else {
                areaGeom.setArea(min, max);
            }
        
            log.info("Updated geomtry for:" + entityId + " to:" + basePos + " -> + " + max);
            
            updateRelativePosition();        
            // Cleared only after a build; a null area returns early with invalid still set, so the
            // build is tried again on every update.
            invalid = false;
        }

        protected void acquire() {
            this.useCount++;
        }

        /**
         * When the count reaches zero the view is removed from the map, its entity watch released
         * and its geometry detached; removal from areaList is left to releaseAreaView.
         */
        protected void release() {
            this.useCount--;
            if (useCount <= 0) {
                log.info("Releasing AreaView(" + entityId + ")");
                areas.remove(this.entityId);
                entity.release();
                
                if (areaGeom == null) {
                    log.warn("Removing area view that never had geometry:" + entityId);
                } else {
                    this.areaGeom.removeFromParent();
                }
            }
        }
        
        /**
         * A view that was never built has nothing to place yet; updateGeometry places it once
         * built.
         */
        public void updateRelativePosition() {
            if (areaGeom == null) {
                return;
            }
            // For example, basePos 10,4,20 with centerWorld 0,0,16 puts the field at 10,4,4 under
            // root.
            Vec3i loc = basePos.clone();
            loc.subtractLocal(centerWorld);
            areaGeom.setLocalTranslation(loc.toVector3f());
        }
    }

    private class Marker {
        private Entity entity;
        private Model model;
        private ClaimMarker claimMarker;
        private AreaView area;

        /**
         * The marker acquires the view of the claim named by its ClaimMarker, so a claim's box
         * stays shown while any of its markers is in range.
         */
        public Marker( Entity e ) {
            this.entity = e;

            this.model = models.getStandIn(e.getId(), true);
            this.claimMarker = e.get(ClaimMarker.class);
            this.area = acquireAreaView(claimMarker.getClaim());
            model.setShape(ShapeInfo.create(claimMarker.getTypeName(ed), 0.25, ed));
        }

        public void update() {
            SpawnPosition pos = entity.get(SpawnPosition.class);
            model.setPosition(pos);
        }

        public void release() {
            releaseAreaView(claimMarker.getClaim());
            models.releaseStandIn(entity.getId());
        }
    }

    private class MarkerContainer extends EntityContainer<Marker> {

        /**
         * Only entities with both a ClaimMarker and a SpawnPosition are tracked; resetModelFilter
         * narrows them further by bin.
         */
        public MarkerContainer( EntityData ed ) {
            super(ed, ClaimMarker.class, SpawnPosition.class);
        }

        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }

        @Override
        public Marker[] getArray() {
            return super.getArray();
        }

        @Override
        protected Marker addObject( Entity e ) {
            log.info("add marker for:" + e.getId() + "  e:" + e);
            Marker object = new Marker(e);
            updateObject(object, e);
            return object;
        }

        @Override
        protected void updateObject( Marker object, Entity e ) {
            log.info("updateMarker(" + e.getId() + ") pos:" + e.get(SpawnPosition.class));
            object.update();
        }

        @Override
        protected void removeObject( Marker object, Entity e ) {
            log.info("remove marker for:" + e.getId());
            object.release();
        }
    }
}
