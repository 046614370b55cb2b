package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.jme3.renderer.Camera;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.bpos.ChildPositionTransition3d;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.WatchedEntity;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.input.AbstractMovementTarget;
import com.simsilica.input.MovementState;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.Button;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.mathd.GridCell;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.trans.PositionTransition3d;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.phys.Collider;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mblock.phys.collision.ColliderFactories;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.World;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.CameraState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.client.GameSettingsState;
import zenratia.client.MainGameFunctions;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.HostedGameState;
import zenratia.client.net.TimeState;
import zenratia.es.MovementInput;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.GameSession;
import zenratia.shell.AbstractShellCommand;
import zenratia.shell.CommandShell;
import zenratia.sim.PathBuffer;
import zenratia.world.LocalEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvatarState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(AvatarState.class);

    public static final FunctionId F_SUPER_RUN = new FunctionId("Movement", "Super Run");
    public static final FunctionId F_JUMP = new FunctionId("Movement", "Jump");

    public static final double DISTANCE_EPSILON = 0.0001;
    /**
     * This is DISTANCE_EPSILON squared (0.0001² = 1e-08), for comparing against distanceSq without
     * a square root.
     */
    public static final double DISTANCE_EPSILON_SQ = 1e-08;

    private EntityData ed;
    private EntityId avatarId;

    private GameSession session;
    private SessionObserver sessionObserver = new SessionObserver();

    private EnvironmentState environment;

    private World world;
    private MBlockCollisionSystem collisionSystem;

    private VersionedHolder<Vec3d> viewPosition = new VersionedHolder<Vec3d>(new Vec3d());
    private VersionedHolder<Quatd> viewOrientation = new VersionedHolder<Quatd>(new Quatd());

    private Camera camera;
    private WalkHandler movementHandler = new WalkHandler();
    private VersionedHolder<Vec3d> eyePosition = new VersionedHolder<Vec3d>(new Vec3d());
    private VersionedHolder<Quatd> cameraOrientation = new VersionedHolder<Quatd>(new Quatd());

    private WatchedEntity self;

    private TimeState time;

    private LocalEnvironment localEnv;

    private PathBuffer pathBuffer;
    private TapeTask tape;
    private boolean playback = false;

    private boolean thirdPerson = false;

    private VersionedReference<Boolean> invertYRef;

    public AvatarState() {
    }

    public EntityId getAvatarId() {
        return avatarId;
    }

    public void toggleThirdPerson() {
        thirdPerson = !thirdPerson;
    }

    public Vec3d getPosition() {
        return viewPosition.getObject();
    }

    public Vec3d getEyePosition() {
        return eyePosition.getObject();
    }

    public Quatd getViewFacing() {
        return viewOrientation.getObject();
    }

    public Quatd getCameraFacing() {
        return cameraOrientation.getObject();
    }

    public VersionedReference<Vec3d> createPositionReference() {
        return viewPosition.createReference();
    }

    public VersionedReference<Quatd> createOrientationReference() {
        return viewOrientation.createReference();
    }

    public VersionedReference<Vec3d> createEyePositionReference() {
        return eyePosition.createReference();
    }

    public VersionedReference<Quatd> createCameraOrientationReference() {
        return cameraOrientation.createReference();
    }

    /**
     *  Returns the view ray taking into account eye position.
     *  The ray origin is at the eye and the direction is the
     *  current view facing.
     */
    public Rayd getViewRay() {

        // The view direction is the handler's rotation applied to +Z.
        Vec3d dir = movementHandler.rotation.mult(Vec3d.UNIT_Z);
        dir.normalizeLocal();
        return new Rayd(eyePosition.getObject(), dir);
    }

    public Iterator<BlockIterator.Intersection> pick(Rayd ray, int distance) {

        // With no world there is nothing to hit, so an empty iterator is returned instead of
        // asking the collision system.
        if (world == null) {
            List<BlockIterator.Intersection> empty = Collections.emptyList();
            return empty.iterator();
        }
        return collisionSystem.rayIterator(ray, distance);
    }

    public Iterator<BlockIterator.Intersection> pick(int distance) {

        // Checked before getViewRay(), so no ray is built when there is no world.
        if (world == null) {
            List<BlockIterator.Intersection> empty = Collections.emptyList();
            return empty.iterator();
        }
        return pick(getViewRay(), distance);
    }

    public LocalEnvironment getLocalEnvironment() {
        return localEnv;
    }

    public void record() {

        log.info("record()");

        // Create a new buffer
        this.pathBuffer = new PathBuffer();
        // This replaces any earlier buffer, so play() always uses the most recent recording.
        tape = new RecordTask(pathBuffer);
    }

    public void play() {

        log.info("play()");

        // With nothing recorded, play() does nothing.
        if (pathBuffer == null)
            return;

        tape = new PlayTask(pathBuffer);
    }

    public void stop() {

        log.info("stop()");

        tape = null;
        // Clears the flag PlayTask set, so control comes back even if playback is cut short.
        playback = false; // if it was
    }

    @Override
    protected void initialize(Application app) {

        this.environment = getState(EnvironmentState.class, true);

        invertYRef = getState(GameSettingsState.class, true).createInvertYRef();

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.map(F_SUPER_RUN, KeyInput.KEY_LCONTROL);
        inputMapper.map(F_SUPER_RUN, KeyInput.KEY_RCONTROL);
        inputMapper.map(F_JUMP, KeyInput.KEY_SPACE);
        inputMapper.map(F_JUMP, Button.JOYSTICK_BUTTON2);

        // The holders are published so other states can follow position and orientation changes
        // through their versions.
        getState(BlackboardState.class).set("position", viewPosition);
        getState(BlackboardState.class).set("orientation", viewOrientation);

        this.camera = getState(CameraState.class, true).getCamera();

        this.ed = getState(ConnectionState.class, true).getEntityData();
        this.time = getState(TimeState.class, true);

        GameSessionState sessionState = getState(GameSessionState.class, true);
        sessionState.addGameSessionListener(sessionObserver);
        this.session = sessionState.getGameSession();

        avatarId = session.getAvatar();

        this.world = sessionState.getWorld();

        // Colliders are built for every registered block type, and picking uses the collision
        // system over this world.
        Collider[] colliders = new ColliderFactories(true).createColliders(BlockTypeIndex.getTypes());
        this.collisionSystem = new MBlockCollisionSystem(world, colliders);

        log.info("Avatar:" + avatarId);
        SpawnPosition pos = ed.getComponent(avatarId, SpawnPosition.class);
        log.info("spawn:" + pos);

        // The spawn location is at the feet, and the view position is 0.8 above it at the body
        // center.
        viewPosition.setObject(pos.getLocation().add(0.0, 0.8, 0.0)); // avatar position is at the feet but the one we set is at the center
        viewOrientation.setObject(pos.getOrientation());

        // Set the eye position as just a bit above the view position, depending
        // on eye level
        eyePosition.setObject(viewPosition.getObject().add(calculateEyeOffset()));

        // Need local environment before we setup self
        this.localEnv = new LocalEnvironment(world);
        // The local environment must exist and be placed before the self entity is watched and
        // updated.
        localEnv.setPosition(eyePosition.getObject());

        this.self = ed.watchEntity(avatarId, BodyPosition.class);
        log.info("self:" + self);

        BodyPosition bPos = self.get(BodyPosition.class);
        log.info("self pos:" + bPos);
        if (bPos != null) {
            bPos.initialize(avatarId, 12);
        }

        // Check if we are single player mode and setup a shell if so.
        if (getState(HostedGameState.class) != null && getState(HostedGameState.class).isSinglePlayer()) {
            CommandShell clientShell = getState(ShellState.class, true).getClientShell();
            clientShell.addCommand("record", new RecordCommand());
            clientShell.addCommand("stop", new StopCommand());
            clientShell.addCommand("play", new PlayCommand());
        }
    }

    @Override
    protected void cleanup(Application app) {

        // Releases what the LocalEnvironment and the self watch hold, and the session listener is
        // removed only if its state still exists.
        localEnv.release();
        self.release();

        GameSessionState sessionState = getState(GameSessionState.class, false);
        if (sessionState != null) {
            sessionState.removeGameSessionListener(sessionObserver);
        }
    }

    @Override
    protected void onEnable() {

        getState(MovementState.class, true).setMovementTarget(movementHandler);
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.addDelegate(F_SUPER_RUN, movementHandler, "setSuperRun", true);
        inputMapper.addDelegate(F_JUMP, movementHandler, "setJump", true);
        inputMapper.addDelegate(MainGameFunctions.F_THIRD_PERSON, this, "toggleThirdPerson");
        // Applied again whenever enabled, and changes to the setting are picked up in update().
        getState(MovementState.class, true).setInvertPitch(invertYRef.get());
    }

    @Override
    protected void onDisable() {

        // Undoes everything onEnable() registered, so enabling again does not register twice.
        getState(MovementState.class, true).setMovementTarget(null);
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.removeDelegate(F_SUPER_RUN, movementHandler, "setSuperRun");
        inputMapper.removeDelegate(F_JUMP, movementHandler, "setJump");
        inputMapper.removeDelegate(MainGameFunctions.F_THIRD_PERSON, this, "toggleThirdPerson");
    }

    @Override
    public void update(float tpf) {

        if (invertYRef.update()) {
            getState(MovementState.class, true).setInvertPitch(invertYRef.get());
        }


        if (tape != null) {
            // A tape that returns false is dropped. RecordTask always returns true, so recording
            // runs until stop() is called.
            if (!tape.update(time.getTime())) {
                tape = null; // it's done
            }
        }

        // While a recording plays, PlayTask drives the camera, so no movement is sent and the
        // handler's rotation does not override the camera.
        if (!playback) {
            // Send any movement updates
            // Ask the handler to update the facing, again, based on any mouse movement.
            // This will keep the camera updated at the right facing.
            movementHandler.send();

            // Force the camera to follow the userViewFacing
            camera.setRotation(movementHandler.rotation.toQuaternion());
        }

        // On a BodyPosition change the body is re-initialized, and the position is only updated on
        // the next frame without changes.
        if (self.applyChanges()) {
            log.info("self changes");
            BodyPosition bPos = self.get(BodyPosition.class);
            log.info("self pos update:" + bPos);
            if (bPos != null) {
                bPos.initialize(avatarId, 12);
            }
        } else {
            // Just update the avatar position
            BodyPosition bPos = self.get(BodyPosition.class);
            updateAvatarPosition(bPos);
        }

        // Update the local environment if needed
        if (localEnv.update()) {
            // TODO: need to know if we want to increase or decrease

            // Check the sun level
            // For now, the rule is... if we are at any fully lit light level
            // then 100%, and if we are fully dark then 0%
            // From 0 fully dark to 3 fully light... those light levels are 100%
            // 9 is treated as fully dark
            int sun = localEnv.getSun();
            double override = 0;
            if (sun <= 3) {
                override = 1.0;
            } else if (sun < 9) {
                // Sun levels 0 to 3 give a full override of 1.0, 4 to 8 fall off linearly and 9 or
                // more stay at 0. For example, sun 6 gives 1 - 3/6 = 0.5 and sun 8 gives about
                // 0.17.
                override = 1.0 - (sun - 3) / 6.0;
            }
            environment.setLocalOverrideTarget(override);
        }
    }

    /**
     * Moves the view, eye and camera to the body's interpolated frame at the current time. Does
     * nothing if there is no body position or no frame.
     */
    protected void updateAvatarPosition( BodyPosition bPos ) {
        long t = time.getTime();

        if( bPos == null ) {
            log.warn("Body position is null");
            return;
        }

        ChildPositionTransition3d frame = bPos.getFrame(t);
        if( frame == null ) {
            // A missing frame at time 0 is expected and is not logged.
            if( t != 0 ) {
                log.warn("no transition frame for time:" + t);
            }
            return;
        }

        // Update positions if they have actually changed
        Vec3d v = frame.getPosition(t, true);

        // Compared squared against DISTANCE_EPSILON_SQ, so moves under 0.0001 units leave the
        // holders, their versions and the local environment alone.
        if( v.distanceSq(viewPosition.getObject()) > DISTANCE_EPSILON_SQ ) {
            // Store a clone because v is changed in place below when the cell origin is
            // subtracted.
            viewPosition.setObject(v.clone());
            eyePosition.setObject(v.add(calculateEyeOffset()));
            localEnv.setPosition(eyePosition.getObject());
        }

        Quatd q = frame.getRotation(t, true);
        viewOrientation.setObject(q.clone());

        // Calculate the true camera location, taking the current level into
        // account.
        GridCell cell = GameConstants.LEAF_GRID.getContainingCell(v);
        // Only x and z are made relative to the containing leaf cell's world origin, so the camera
        // stays near the local origin while y keeps its world value.
        v.x -= cell.getWorldOrigin().x;
        v.z -= cell.getWorldOrigin().z;

        // Take the eye position and add any configurable camera offsets just
        // like we do for the default local level
        v.addLocal(calculateCameraOffset());

        // Make sure the camera is the same... unless a recording drives it
        if( !playback ) {
            camera.setLocation(v.toVector3f());
        }
    }

    /**
     * The eye sits 1.5 above the body position.
     */
    protected Vec3d calculateEyeOffset() {
        return new Vec3d(0, 1.5, 0);
    }

    protected Vec3d calculateCameraOffset() {
        // The same 1.5 height as calculateEyeOffset(), before the view-mode offset is added.
        Vec3d eye = new Vec3d(0, 1.5, 0);

        /* Mostly test code for the moment but it also happens
         * to be quite useful for screenshots.  The idea could
         * be generalized to different camera offsets for different
         * kinds of selections like whether you are in biome painting
         * mode or whether you are having something equipped. */
        if (thirdPerson) {
            // Back the camera off by 3
            Vec3d back = new Vec3d(camera.getDirection().mult(-3));
            eye.addLocal(back);
        } else {
            // Move just slightly in the direction we are facing to avoid
            // any gross clipping.
            Vec3d fwd = new Vec3d(camera.getDirection().mult(0.1f));
            eye.addLocal(fwd);
        }

        return eye;
    }

    /**
     * Only logs avatar changes. avatarId is not updated here.
     */
    private class SessionObserver extends DefaultGameSessionListener {

        @Override
        public void setAvatar(EntityId avatar) {

            log.info("setAvatar(" + avatar + ")");
        }
    }

    /**
     * Collects the player's movement input and rotation, and sends a MovementInput to the session
     * when it changes.
     */
    public class WalkHandler extends AbstractMovementTarget {

        private Quatd rotation = new Quatd();
        private Vec3d forces = new Vec3d();
        private MovementInput lastSent = null;
        private boolean superRun = false;
        private boolean jump = false;
        private int flags = 0;

        public void setSuperRun(InputState state) {
            this.superRun = (state == InputState.Positive);
        }

        public void setJump(InputState state) {
            this.jump = (state == InputState.Positive);

            resetFlags();
        }

        /**
         * The flags are rebuilt from the current button states. Bit 1 means jumping.
         */
        protected void resetFlags() {

            // Reset the flags and then add any
            flags = 0;
            if (jump) {
                flags |= 1; // jumping
            }
        }

        @Override
        public void move(Quatd rotation, Vec3d movementForces, double tpf) {

            // Update the rotation for just general logical reasons
            this.rotation.set(rotation);

            if (superRun) {
                // Move at 4x normal speed
                forces.set(movementForces.mult(4));
            } else {
                forces.set(movementForces);
            }
        }

        @Override
        public void setRotation(Quatd rotation) {
            // Update the camera facing position
            this.rotation.set(rotation);
            // The holder gets the handler's own rotation instance, not a copy.
            cameraOrientation.setObject(this.rotation);
        }

        @Override
        public Quatd getRotation() {
            return rotation;
        }

        public void send() {

            // Clones are needed because move() and setRotation() change forces and rotation in
            // place, and lastSent must keep the values that were sent.
            MovementInput move = new MovementInput(forces.clone(), rotation.clone(), (byte) flags);
            // An input equal to the last one is not sent again. On the first call lastSent is
            // null, so that input is always sent.
            if (move.equals(lastSent)) {
                return;
            }

            this.lastSent = move;

            session.setMovementInput(move);
        }
    }

    private class RecordCommand extends AbstractShellCommand {

        public RecordCommand() {
            super(new String[]{"Records the movement of the player."});
        }

        @Override
        public Object execute(CommandShell shell, String args) {

            session.executeCommand("record", avatarId);
            record();

            return null;
        }
    }

    private class PlayCommand extends AbstractShellCommand {

        public PlayCommand() {
            super(new String[]{"Plays back previously recorded player movement."});
        }

        @Override
        public Object execute(CommandShell shell, String args) {

            session.executeCommand("play", avatarId);
            play();

            return null;
        }
    }

    private class StopCommand extends AbstractShellCommand {

        public StopCommand() {
            super(new String[]{"Stops and playback or recording."});
        }

        @Override
        public Object execute(CommandShell shell, String args) {

            session.executeCommand("stop", avatarId);
            stop();

            return null;
        }
    }

    /**
     * A recording or playback step run every update. It returns false once it is finished.
     */
    private interface TapeTask {

        public boolean update(long time);

        public long getDuration();
    }

    private class RecordTask implements TapeTask {

        PathBuffer buffer;

        public RecordTask(PathBuffer buffer) {
            this.buffer = buffer;
        }

        public long getDuration() {
            return buffer.getDuration();
        }

        public boolean update(long time) {

            Vec3d pos = new Vec3d(camera.getLocation());
            // The camera transform is recorded, which includes the eye and third-person offsets,
            // not the body position.
            Quatd quat = new Quatd(camera.getRotation());

            buffer.addFrame(time, pos, quat);

            return true;
        }
    }

    private class PlayTask implements TapeTask {

        PathBuffer buffer;
        private List<PositionTransition3d> frames = new ArrayList<>();
        private PositionTransition3d currentFrame;
        private Long startTime = null;
        private long currentTime;
        private int currentIndex;

        public PlayTask(PathBuffer buffer) {

            this.buffer = buffer;

            this.frames = buffer.getFrames();
            this.currentTime = 0;
            this.currentIndex = 0;
            this.currentFrame = frames.get(currentIndex);

            // Set as soon as the task is built, so update() stops sending movement even before the
            // first playback tick.
            playback = true;
        }

        public long getDuration() {
            // Stays -1 until the first update has fixed the start time.
            return startTime == null ? -1 : currentTime - startTime;
        }

        public boolean update(long time) {

            // Clearing playback here gives movement and camera control back to the player on the
            // next update.
            if (!advance(time)) {
                playback = false;
                return false;
            }

            // The camera is set straight from the recorded frame at the playback time.
            camera.setLocation(currentFrame.getPosition(currentTime, true).toVector3f());
            camera.setRotation(currentFrame.getRotation(currentTime, true).toQuaternion());

            return true;
        }

        protected boolean advance(long time) {

            // The first update only fixes the start time, and later game times are shifted by it.
            // For example, start 5000 and game time 5250 give playback time 250.
            if (startTime == null) {
                this.startTime = time;
                time = 0; // now we want zero based from now
            } else {
                // We are already set and time is game-time
                // so adjust it back to playback time
                time -= startTime;
            }

            // See if the frame still works
            if (currentFrame.containsTime(time)) {
                currentTime = time;
                return true;
            }

            // Else advance to the next frame
            for (; currentIndex < frames.size(); currentIndex++) {
                currentFrame = frames.get(currentIndex);
                if (currentFrame.containsTime(time)) {
                    currentTime = time;
                    return true;
                }
            }

            // Else nothing left to play
            return false;
        }
    }
}
