/*
 * Runs a GameServer and a ConnectionState over loopback for each test, on a freshly created
 * temporary world with seed 1234. The tests check the lobby flow: login, character creation,
 * entering the world, and movement input reaching the avatar's body. start gives every test its
 * own world, server and connection, and stop closes them client first. Queries go through the
 * client's EntityData, so they see what the server has published.
 */
package zenratia.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.bpos.ChildPositionTransition3d;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import zenratia.client.net.ConnectionState;
import zenratia.es.MovementInput;
import zenratia.net.AccountSession;
import zenratia.net.client.GameSessionClientService;
import zenratia.world.TerrainGenerator;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

/**
 * The server stand-in and the client connection over loopback, as the lobby uses them.
 */
public class GameServerTest {

    private WorldManager world;
    private GameServer server;
    private ConnectionState conn;
    private AccountSession account;

    @BeforeEach
    public void start() throws IOException {
        WorldLibrary library = new WorldLibrary(Files.createTempDirectory("worlds").toFile());
        world = WorldManager.createWorld(library.createWorldInfo("test", 1234));
        int port = freePort();
        server = new GameServer(world, null, null, port, "test");
        server.start();
        conn = new ConnectionState("localhost", port);
        // Shared by the tests and by enter; it depends on the connection made just above.
        account = conn.getService(AccountSession.class);
    }

    @AfterEach
    public void stop() {
        conn.close();
        server.close("done");
        world.close();
    }

    private static int freePort() throws IOException {
        // Port 0 asks the system for a free port, and the socket closes on return so the server
        // can bind it.
        try( ServerSocket s = new ServerSocket(0) ) {
            return s.getLocalPort();
        }
    }

    /**
     * Login, character creation and entering the world, in that order; returns the character's id.
     */
    private EntityId enter( String name ) {
        account.login("tester");
        EntityId character = account.createCharacter(name);
        account.enterWorld(character);
        return character;
    }

    @Test
    public void createdCharacterIsFoundByTheLobbyQuery() {
        // login returns the player's entity id.
        EntityId player = account.login("tester");
        EntityId character = account.createCharacter("Hero");
        EntityData ed = conn.getEntityData();
        // The player entity carries the login name as its Name.
        assertEquals(player, ed.findEntity(Filters.fieldEquals(Name.class, "name", "tester"), Name.class));
        // A character is found by a CreatedBy component pointing at the player.
        Set<EntityId> found = ed.findEntities(Filters.fieldEquals(CreatedBy.class, "creatorId", player),
                                              CreatedBy.class, Name.class);
        assertEquals(Set.of(character), found);
        assertEquals("Hero", ed.getComponent(character, Name.class).getName());
    }

    @Test
    public void enterWorldSpawnsTheAvatarOnTheTerrain() {
        EntityId avatar = enter("Walker");
        SpawnPosition pos = conn.getEntityData().getComponent(avatar, SpawnPosition.class);
        assertNotNull(pos);
        // The spawn height is the terrain height at column (0, 0), or sea level where that is
        // higher; the same seed, 1234, makes this generator match the world's.
        int ground = Math.max(new TerrainGenerator(1234).getHeight(0, 0), TerrainGenerator.SEA_LEVEL);
        assertEquals(ground, pos.getLocation().y, 1e-9);
        // The client's session service knows the entered avatar as well.
        assertEquals(avatar, conn.getService(GameSessionClientService.class).getAvatar());
    }

    @Test
    public void movementInputMovesTheBody() throws Exception {
        EntityId avatar = enter("Runner");
        Vec3d spawn = conn.getEntityData().getComponent(avatar, SpawnPosition.class).getLocation();
        GameSessionClientService session = conn.getService(GameSessionClientService.class);
        // Forward input along +z with no rotation, held for 700 ms, then zero input to stop.
        session.setMovementInput(new MovementInput(new Vec3d(0, 0, 1), new Quatd(), (byte)0));
        Thread.sleep(700);
        session.setMovementInput(new MovementInput(new Vec3d(), new Quatd(), (byte)0));
        BodyPosition body = new BodyPosition();
        body.initialize(avatar, 12);
        // Server time as the client sees it, so the frame lookup falls within the frames received.
        long now = conn.getRemoteTimeSource().getTime();
        ChildPositionTransition3d frame = body.getFrame(now);
        assertNotNull(frame);
        Vec3d pos = frame.getPosition(now, true);
        // The body must have moved more than 1 along z, while x stays unchanged because the input
        // had no x part.
        assertTrue(pos.z - spawn.z > 1, "moved forward: " + pos);
        assertEquals(spawn.x, pos.x, 1e-6);
    }

    @Test
    public void connectToAClosedPortFails() throws IOException {
        // Nothing listens on a port that was just freed, so the connection attempt throws
        // IOException.
        int port = freePort();
        assertThrows(IOException.class, () -> new ConnectionState("localhost", port));
    }
}
