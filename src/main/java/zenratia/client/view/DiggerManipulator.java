/*
 * Marks the block the avatar is looking at and turns dig and fill input into session actions on
 * the target entity. A view change clears the valid flag and resets a timer. update then adds up
 * frame time and, once the timer passes 0.1 seconds, casts the view ray and puts a single block
 * marker on the first block hit through setHit. Presses and releases of the main and alternate
 * inputs send start and stop actions, and change forwards a rotate amount.
 */
package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.BlockIterator.Intersection;

import java.util.Iterator;
import java.util.Objects;

import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Digs
 *
 *
 */
public class DiggerManipulator implements ManipulatorType {
    static Logger log = LoggerFactory.getLogger(DiggerManipulator.class);

    private WorldMarkerState markers;
    private GameSession session;
    private AvatarState avatar;

    private EntityId target;
    private float timer = 0;
    /**
     * Delay after the last view change before picking again; with 0.016 second frames the timer
     * reaches 0.112 on the seventh frame and the pick runs.
     */
    private float timeout = 0.1f;
    private boolean valid = false;

    private Vec3d lastViewPos = new Vec3d();

    private BlockType hitType;
    private Vec3i hitLoc;

    public DiggerManipulator( WorldMarkerState markers, GameSession session, AvatarState avatar ) {
        this.markers = markers;
        this.session = session;
        this.avatar = avatar;
    }

    public void setTarget( EntityId target ) {
        this.target = target;
        // Clearing the target also removes any block marker.
        if (target == null) {
            setHit(null, null);
        }
    }

    public void update( float tpf ) {
        // Should probably change this to just a view location check
        // but that's an optimization issue
        if (!valid) {
            timer += tpf;
            if (timer > timeout) {
                validate();
            }
        }
    }

    protected void setHit( Vec3i loc, BlockType type ) {
        // The type is compared by reference; an unchanged hit leaves the marker untouched.
        if (Objects.equals(hitLoc, loc) && hitType == type)
            return;

        // The old marker is removed before the new one is added, so at most one block is marked.
        if (hitLoc != null) {
            markers.removeBlockMarker(hitLoc);
        }

        this.hitLoc = loc;
        this.hitType = type;

        if (hitLoc != null) {
            markers.addBlockMarker(hitLoc, hitType);
        }
    }

    protected void validate() {
        // Set first so that update stops calling this until the view changes again.
        valid = true;

        // Perform the ray cast into the world
        Rayd view = avatar.getViewRay();
        // Only the first intersection within a pick length of 10 is used.
        Iterator<Intersection> it = avatar.pick(view, 10);
        if (it.hasNext()) {
            BlockIterator.Intersection hit = it.next();

            if (log.isDebugEnabled())
                log.debug("hit:" + hit);

            setHit(hit.getBlock(), BlockTypeIndex.get(hit.getType()));
        } else {
            setHit(null, null);
        }
    }

    public void viewChanged( Vec3d position, Quatd facing ) {
        valid = false;
        timer = 0;
        // If it has moved more than a block then erase the hit
        // for now.
        if (lastViewPos.distanceSq(position) > 1) {
            // lastViewPos moves only on such a jump, so small moves add up: two 0.6 steps along
            // one axis give 1.2, which squared is 1.44, and that clears the hit.
            lastViewPos.set(position);
            setHit(null, null);
        }
    }

    public void activate( boolean press ) {
        if (press) {
            session.runAction(target, "startDigging");
        } else {
            session.runAction(target, "stopDigging");
        }
    }

    public void altActivate( boolean press ) {
        if (press) {
            session.runAction(target, "startFilling");
        } else {
            session.runAction(target, "stopFilling");
        }
    }

    public void change( int delta ) {
        session.runAction(target, "rotate", Integer.valueOf(delta));
    }
}
