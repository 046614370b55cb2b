package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Node;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockType;

import java.util.HashMap;
import java.util.Map;

import zenratia.GameConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Outlines marked blocks in the world, such as the block a digger points at.
 *  Like the camera, the markers are placed relative to the x/z origin of the
 *  leaf cell that holds the avatar, so they stay on their blocks as the view moves.
 */
public class WorldMarkerState extends BaseAppState {
    static Logger log = LoggerFactory.getLogger(WorldMarkerState.class);

    private static final Vec3i ZERO = new Vec3i(0, 0, 0);
    /**
     * A unit box from 0 to 1 puts a marker's own origin at the block's minimum corner.
     */
    private static final Vec3i ONE = new Vec3i(1, 1, 1);

    /**
     * The root is built once. Enable and disable only attach and detach it, so markers survive a
     * disable.
     */
    private Node root = new Node("worldMarkers");
    private Map<Vec3i, AreaField> markers = new HashMap<>();
    private VersionedReference<Vec3d> posRef;
    private Vec3i origin = new Vec3i();

    public void addBlockMarker( Vec3i block, BlockType type ) {
        log.debug("addBlockMarker(" + block + ", " + type + ")");
        AreaField marker = markers.get(block);
        if( marker == null ) {
            // This needs the state initialized, since getApplication() is null before that.
            marker = new AreaField(getApplication().getAssetManager(), ZERO, ONE);
            marker.setColor(ColorRGBA.White);
            // A little larger than the block so the lines are not hidden in its faces
            marker.setLocalScale(1.02f);
            // The key is cloned because Vec3i is mutable. A caller reusing its vector would
            // otherwise move the map key.
            markers.put(block.clone(), marker);
            root.attachChild(marker);
        }
        place(block, marker);
    }

    public void removeBlockMarker( Vec3i block ) {
        AreaField marker = markers.remove(block);
        if( marker != null ) {
            marker.removeFromParent();
        }
    }

    protected void place( Vec3i block, AreaField marker ) {
        // The 1.02 scale about the corner spans 0..1.02. Moving back 0.01 gives -0.01..1.01,
        // centred on the block. y has no origin offset because the origin's y is always 0.
        marker.setLocalTranslation(block.x - origin.x - 0.01f, block.y - 0.01f, block.z - origin.z - 0.01f);
    }

    protected void updateOrigin( Vec3d pos ) {
        Vec3i newOrigin = GameConstants.LEAF_GRID.getContainingCell(pos).getWorldOrigin();
        // Only x and z matter, so moving up or down within one column of leaves does not re-place
        // the markers.
        if( newOrigin.x == origin.x && newOrigin.z == origin.z ) {
            return;
        }
        origin.set(newOrigin.x, 0, newOrigin.z);
        for( Map.Entry<Vec3i, AreaField> e : markers.entrySet() ) {
            place(e.getKey(), e.getValue());
        }
    }

    @Override
    protected void initialize( Application app ) {
        this.posRef = getState(AvatarState.class, true).createPositionReference();
        // The origin is set before any marker can be added, so the first markers are placed
        // against the avatar's leaf.
        updateOrigin(posRef.get());
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getRootNode().attachChild(root);
    }

    @Override
    public void update( float tpf ) {
        // update() reports true only when the avatar position changed since the last check.
        if( posRef.update() ) {
            updateOrigin(posRef.get());
        }
    }

    @Override
    protected void onDisable() {
        root.removeFromParent();
    }
}
