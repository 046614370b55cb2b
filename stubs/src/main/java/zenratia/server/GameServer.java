// Stand-in for the game's server, a plain stand-in: hosts one world over jME networking with the
// entity data, leaves, login, characters, entering the world and simple walking bodies.
package zenratia.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.base.Supplier;
import com.jme3.network.HostedConnection;
import com.jme3.network.MessageConnection;
import com.jme3.network.Network;
import com.jme3.network.Server;
import com.jme3.network.service.AbstractHostedService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rmi.RmiRegistry;
import com.jme3.network.service.rpc.RpcHostedService;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.es.ObservableEntityData;
import com.simsilica.es.server.EntityDataHostedService;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mod.ModManager;
import com.simsilica.mworld.net.WorldHostedService;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.GameLoop;
import com.simsilica.sim.GameSystemManager;
import com.simsilica.sim.SimTime;

import zenratia.GameConstants;
import zenratia.es.MovementInput;
import zenratia.net.AccountSession;
import zenratia.net.BodyFrameMessage;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;
import zenratia.net.NetClasses;
import zenratia.world.TerrainGenerator;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server of one world. Bodies walk on the generated terrain surface (no collision with
 * changed blocks), jump and fall; their frames go to every client 30 times a second with the
 * server time. Actions and commands are logged and otherwise ignored.
 */
public class GameServer {
    static Logger log = LoggerFactory.getLogger(GameServer.class);

    public static final String AVATAR_SHAPE = "avatar";
    private static final double WALK_SPEED = 4;
    private static final double JUMP_SPEED = 7;
    private static final double GRAVITY = 20;

    private final WorldManager worldManager;
    private final EntityData ed;
    private final TerrainGenerator terrain;
    private final Server server;
    private final GameSystemManager systems = new GameSystemManager();
    private final GameLoop loop;
    private final EntityDataHostedService entityHost;
    private final RmiHostedService rmiHost = new RmiHostedService();
    private final Map<EntityId, Body> bodies = new ConcurrentHashMap<>();

    /**
     * The token supplier and address are taken as the game passes them; this stand-in checks no
     * tokens and listens on all addresses.
     */
    public GameServer( WorldManager worldManager, Supplier<String> tokenSupplier, InetAddress address,
                       int port, String description ) throws IOException {
        NetClasses.register();
        this.worldManager = worldManager;
        this.ed = worldManager.getEntityData();
        this.terrain = new TerrainGenerator(worldManager.getInfo().getSeed());
        this.server = Network.createServer(GameConstants.GAME_NAME, GameConstants.PROTOCOL_VERSION, port, port);
        this.entityHost = new EntityDataHostedService(MessageConnection.CHANNEL_DEFAULT_RELIABLE, (ObservableEntityData)ed);
        server.getServices().addServices(new RpcHostedService(), rmiHost, entityHost,
                                         new WorldHostedService(worldManager.getWorld()), new AccountService());
        systems.register(EntityData.class, ed);
        systems.addSystem(new BodySystem());
        this.loop = new GameLoop(systems);
        log.info("Created server on port " + port + ": " + description);
    }

    public GameSystemManager getSystems() {
        return systems;
    }

    public Server getServer() {
        return server;
    }

    /**
     * Binds the world's mods ("entityData", "world"), loads the world folder's mods/*.mod.json,
     * initializes them, then starts serving.
     */
    public void start() {
        ModManager mods = worldManager.getModManager();
        mods.setGlobalBinding("entityData", ed);
        mods.setGlobalBinding("world", worldManager.getWorld());
        File[] files = new File(worldManager.getInfo().getDirectory(), "mods").listFiles((d, n) -> n.endsWith(".mod.json"));
        if( files != null ) {
            Arrays.sort(files);
            for( File f : files ) {
                log.info("Loading world mod:" + f);
                mods.loadModPack(f);
            }
        }
        mods.initialize();
        NetClasses.dropDuplicates();
        server.start();
        loop.start();
    }

    public void close( String message ) {
        log.info("close(" + message + ")");
        loop.stop();
        for( HostedConnection conn : server.getConnections() ) {
            conn.close(message);
        }
        if( server.isRunning() ) {
            server.close();
        }
        worldManager.getModManager().terminate();
    }

    /**
     * The feet height for a column: the terrain surface, at least the sea surface.
     */
    protected double groundHeight( double x, double z ) {
        int h = terrain.getHeight((int)Math.floor(x), (int)Math.floor(z));
        return Math.max(h, TerrainGenerator.SEA_LEVEL);
    }

    private static class Body {
        final EntityId id;
        final Vec3d pos;
        Quatd rot = new Quatd();
        volatile MovementInput input;
        double vy;
        boolean grounded = true;

        Body( EntityId id, Vec3d pos ) {
            this.id = id;
            this.pos = pos;
        }
    }

    /**
     * Moves the bodies each step and sends their frames every other step; also sends the entity
     * data changes.
     */
    private class BodySystem extends AbstractGameSystem {
        @Override
        protected void initialize() {
        }

        @Override
        protected void terminate() {
        }

        @Override
        public void update( SimTime time ) {
            double tpf = time.getTpf();
            Body[] array = bodies.values().toArray(new Body[0]);
            for( Body b : array ) {
                move(b, tpf);
            }
            if( time.getFrame() % 2 == 0 ) {
                BodyFrameMessage msg = new BodyFrameMessage(System.nanoTime(), array.length);
                for( int i = 0; i < array.length; i++ ) {
                    msg.set(i, array[i].id, array[i].pos, array[i].rot);
                }
                // Only to logged in connections: a newer one may not have the server's class
                // ids yet, and a frame read with its own ids ends its connection
                server.broadcast(c -> c.getAttribute("session") != null
                                      && ((Session)c.getAttribute("session")).player != null, msg);
            }
            entityHost.sendUpdates();
        }

        protected void move( Body b, double tpf ) {
            MovementInput in = b.input;
            if( in != null ) {
                // Walk in the facing's yaw; the forces are relative to it (z forward, x strafe)
                Vec3d dir = in.getRotation().mult(Vec3d.UNIT_Z);
                b.rot = new Quatd().fromAngles(0, Math.atan2(dir.x, dir.z), 0);
                Vec3d f = in.getForces();
                b.pos.addLocal(b.rot.mult(new Vec3d(f.x, 0, f.z)).multLocal(WALK_SPEED * tpf));
                if( b.grounded && (in.getFlags() & 1) != 0 ) {
                    b.vy = JUMP_SPEED;
                }
            }
            b.vy -= GRAVITY * tpf;
            b.pos.y += b.vy * tpf;
            double ground = groundHeight(b.pos.x, b.pos.z);
            b.grounded = b.pos.y <= ground;
            if( b.grounded ) {
                b.pos.y = ground;
                b.vy = 0;
            }
        }
    }

    /**
     * Gives each connection its session, shared over RMI as AccountSession and GameSession.
     */
    private class AccountService extends AbstractHostedService {
        @Override
        protected void onInitialize( HostedServiceManager s ) {
        }

        @Override
        public void connectionAdded( Server server, HostedConnection conn ) {
            Session session = new Session(conn);
            conn.setAttribute("session", session);
            RmiRegistry rmi = rmiHost.getRmiRegistry(conn);
            rmi.share(session, AccountSession.class);
            rmi.share(session, GameSession.class);
        }

        @Override
        public void connectionRemoved( Server server, HostedConnection conn ) {
            Session session = conn.getAttribute("session");
            if( session != null ) {
                session.leaveWorld();
            }
        }
    }

    private class Session implements AccountSession, GameSession {
        private final HostedConnection conn;
        private volatile EntityId player;
        private EntityId avatar;

        Session( HostedConnection conn ) {
            this.conn = conn;
        }

        @Override
        public EntityId login( String userName ) {
            log.info("login(" + userName + ")");
            for( EntityId id : ed.findEntities(Filters.fieldEquals(Name.class, "name", userName), Name.class) ) {
                if( ed.getComponent(id, CreatedBy.class) == null && !id.equals(worldManager.getWorldEntity()) ) {
                    return player = id;
                }
            }
            player = ed.createEntity();
            ed.setComponent(player, new Name(userName));
            return player;
        }

        @Override
        public EntityId getWorldEntity() {
            return worldManager.getWorldEntity();
        }

        @Override
        public EntityId createCharacter( String name ) {
            if( player == null ) {
                throw new IllegalStateException("Not logged in");
            }
            EntityId character = ed.createEntity();
            ed.setComponents(character, new Name(name), new CreatedBy(player));
            log.info("createCharacter(" + name + "):" + character);
            return character;
        }

        @Override
        public void enterWorld( EntityId character ) {
            CreatedBy creator = ed.getComponent(character, CreatedBy.class);
            if( player == null || creator == null || !player.equals(creator.getCreatorId()) ) {
                throw new IllegalArgumentException("Not a character of this player:" + character);
            }
            leaveWorld();
            Vec3d loc = new Vec3d(0.5, groundHeight(0.5, 0.5), 0.5);
            ed.setComponents(character, new SpawnPosition(GameConstants.PHYSICS_GRID, loc, new Quatd()),
                             ShapeInfo.create(AVATAR_SHAPE, 1, ed), new BodyPosition());
            this.avatar = character;
            bodies.put(character, new Body(character, loc.clone()));
            log.info("enterWorld(" + character + ") at:" + loc);
            GameSessionListener listener = rmiHost.getRmiRegistry(conn).getRemoteObject(GameSessionListener.class);
            if( listener != null ) {
                listener.setAvatar(character);
            }
        }

        protected void leaveWorld() {
            if( avatar != null ) {
                bodies.remove(avatar);
                ed.removeComponent(avatar, BodyPosition.class);
                ed.removeComponent(avatar, SpawnPosition.class);
                avatar = null;
            }
        }

        @Override
        public void runAction( EntityId target, String action, Object... args ) {
            log.info("runAction(" + target + ", " + action + ", " + Arrays.deepToString(args) + ")");
        }

        @Override
        public void executeCommand( String command, Object... args ) {
            log.info("executeCommand(" + command + ", " + Arrays.deepToString(args) + ")");
        }

        @Override
        public void setMovementInput( MovementInput input ) {
            Body body = avatar == null ? null : bodies.get(avatar);
            if( body != null ) {
                body.input = input;
            }
        }

        @Override
        public EntityId getAvatar() {
            return avatar;
        }

        @Override
        public void addGameSessionListener( GameSessionListener l ) {
            throw new UnsupportedOperationException("Listeners are kept on the client");
        }

        @Override
        public void removeGameSessionListener( GameSessionListener l ) {
            throw new UnsupportedOperationException("Listeners are kept on the client");
        }
    }
}
