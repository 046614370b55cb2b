package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.BlockIterator.Intersection;

import java.util.Iterator;

import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manipulates game objects.  Not much intelligence
 *  localled.  Just enabled World and Object hit detection
 *  and sends normalized actions for various mouse and key
 *  inputs.
 *
 *
 */
public class HandManipulator implements ManipulatorType {
    static Logger log = LoggerFactory.getLogger(HandManipulator.class);

    private GameSession session;
    private EntityId target;
    private AvatarState avatar;
    private ModelViewState models;

    private PickedObject selected;
    private boolean dragging;

    private Intersection lastHit;
    private WorldHit lastMainHit;

    private Vec3d clickPos = new Vec3d();
    private Vec3d objectPos = new Vec3d();
    private Quatd objectFacing = new Quatd();

    public HandManipulator( GameSession session, AvatarState avatar, ModelViewState models ) {
        this.session = session;
        this.avatar = avatar;
        this.models = models;
    }

    public void setTarget( EntityId target ) {
        this.target = target;
    }

    public EntityId getTarget() {
        return target;
    }

    protected GameSession getSession() {
        return session;
    }

    public void update( float tpf ) {
    }

    protected void captureClick() {

        // To allow smooth dragging we need to track the relative
        // positions objects and click points... and do it in
        // the camera coordinate system.
        Vec3d pos = models.getModelPosition(selected.entityId);
        log.info("Clicked model position:" + pos);
        // Without a model position nothing is selected, so viewChanged starts no drag.
        if (pos == null) {
            log.warn("Unabled to determine position of clicked model:" + selected);
            selected = null;
            return;
        }
        Quatd orient = models.getModelRotation(selected.entityId);

        Vec3d avatarPos = avatar.getEyePosition();
        clickPos.set(selected.location).subtractLocal(avatarPos);
        objectPos.set(pos).subtractLocal(avatarPos);

        log.info("Raw relative click pos:" + clickPos + "  objectPos:" + objectPos);

        Quatd facing = avatar.getCameraFacing();
        log.info("dir:" + facing.mult(new Vec3d(0, 0, 1)));

        // Now we can transform those coordinates into our
        // camera coordinate system  and track them as relative
        // to the camera
        Quatd inverse = facing.inverse();
        inverse.mult(clickPos, clickPos);
        inverse.mult(objectPos, objectPos);
        // getDragArgs applies the current facing to turn this back into world orientation.
        objectFacing = inverse.mult(orient);

        log.info("Click pos:" + clickPos + "  objectPos:" + objectPos);
    }

    /**
     * Turns the camera-space offsets back into world space from the given eye position and facing.
     */
    protected Object[] getDragArgs( Vec3d pos, Quatd facing ) {

        // Convert the effective object and click positions back
        // to world coordinates.
        Vec3d objectWorld = facing.mult(objectPos).addLocal(pos);
        Vec3d clickWorld = facing.mult(clickPos).addLocal(pos);

        Quatd q = facing.mult(objectFacing);

        return new Object[] {selected.entityId, objectWorld, q, clickWorld};
    }

    protected void startDragging( Vec3d pos, Quatd facing ) {
        dragging = true;

        session.runAction(target, "dragStart", getDragArgs(pos, facing));
    }

    protected void drag( Vec3d pos, Quatd facing ) {
        session.runAction(target, "drag", getDragArgs(pos, facing));
    }

    protected void stopDragging() {
        session.runAction(target, "dragEnd", selected.entityId);
        dragging = false;
        selected = null;
    }

    protected void altPressObject( PickedObject object ) {
        selected = object;
        captureClick();
    }

    protected void altClickObject( PickedObject object ) {
        session.runAction(target, "contextAction", object.entityId, object.location);
    }

    protected void altPressBlock( Intersection hit ) {
        session.runAction(target, "altPressBlock", hit.getPoint(), hit.getBlock());
    }

    protected void altClickBlock( Intersection hit ) {
        session.runAction(target, "altClickBlock", hit.getPoint(), hit.getBlock());
    }

    protected void mainPressObject( PickedObject object ) {
        session.runAction(target, "mainPressObject", object.entityId, object.location);
    }

    protected void mainClickObject( PickedObject object ) {
        session.runAction(target, "mainClickObject", object.entityId, object.location);
    }

    protected void mainPressBlock( Intersection hit ) {
        session.runAction(target, "mainPressBlock", hit.getPoint(), hit.getBlock());
    }

    protected void mainClickBlock( Intersection hit ) {
        session.runAction(target, "mainClickBlock", hit.getPoint(), hit.getBlock());
    }

    public void viewChanged( Vec3d pos, Quatd facing ) {

        // Just in case they got into an alt click
        if (selected != null) {
            if (dragging) {
                drag(pos, facing);
            } else {
                startDragging(pos, facing);
            }
        }
    }

    public void activate( boolean press ) {
        if (press) {

            // Left-click
            // Assumed is that there is no object drag happening so we
            // don't need to do anything where we'd have to do a 
            // switch between right click and left click
            lastMainHit = pickWorld(10);
            if (lastMainHit.object != null) {
                log.info("object hit:" + lastMainHit.object);
                mainPressObject(lastMainHit.object);
            } else if (lastMainHit.blockHit != null) {
                log.info("block hit:" + lastMainHit.blockHit);
                mainPressBlock(lastMainHit.blockHit);
            } else {
                // Clear out the last one because who knows, maybe 
                // in the space between here and their release
                // they'll do something with an object
                lastMainHit = null;
            }
        } else {

            // We might treat a release as a click
            if (lastMainHit != null) {
                if (lastMainHit.object != null) {
                    mainClickObject(lastMainHit.object);
                } else if (lastMainHit.blockHit != null) {
                    mainClickBlock(lastMainHit.blockHit);
                }
            }
            lastMainHit = null;
        }
    }

    public void altActivate( boolean press ) {
        if (press) {

            WorldHit hit = pickWorld(10);
            lastHit = hit.blockHit;
            if (hit.object != null) {
                altPressObject(hit.object);
            } else if (lastHit != null) {
                altPressBlock(lastHit);
            }

        } else {
            if (selected != null) {
                if (dragging) {
                    log.info("Stop dragging");
                    stopDragging();
                } else {
                    altClickObject(selected);
                }
            } else if (lastHit != null && !dragging) {
                altClickBlock(lastHit);
            }
            selected = null;
            lastHit = null;
        }
    }

    public void change( int delta ) {

        // We only fire off rotation when NOT dragging
        if (dragging && selected != null) {
            Vec3d avatarPos = avatar.getEyePosition();
            Quatd facing = avatar.getCameraFacing();

            objectFacing = objectFacing.mult(new Quatd().fromAngles(0, (delta * (Math.PI / 180)), 0));

            session.runAction(target, "drag", getDragArgs(avatarPos, facing));

        } else {
            // Just send the raw rotate event
            session.runAction(target, "rotate", delta);
        }
    }

    protected WorldHit pickWorld( int distance ) {
        // Perform the ray cast into the world
        Rayd view = avatar.getViewRay();

        WorldHit result = new WorldHit();

        Vec3d place = null;
        Iterator<Intersection> it = avatar.pick(view, distance);
        if (it.hasNext()) {
            BlockIterator.Intersection hit = it.next();
            result.blockHit = hit;

            log.info("hit:" + hit);

            place = hit.getPoint();

            log.info("origin:" + view.getOrigin());
            log.info("hit:" + place);
            log.info("distance:" + view.getOrigin().distance(place));

            // Object picking is limited to the distance of the block hit, rounded up and at least
            // 1, so objects behind the block are not picked. A hit 3.2 units away gives a limit of
            // 4.
            distance = (int)Math.max(1, Math.ceil(view.getOrigin().distance(place)));
        }

        // Look for objects..
        log.info("Need to check for object hits from:" + view + "  limit:" + distance);
        PickedObject picked = models.pickObject(avatar.getAvatarId(), view.getOrigin(), view.getDirection(), distance);
        log.info("Found:" + picked);
        result.object = picked;

        return result;
    }

    /**
     * Either field may be null; object hits take priority over block hits in callers.
     */
    private class WorldHit {
        Intersection blockHit;
        PickedObject object;
    }
}
