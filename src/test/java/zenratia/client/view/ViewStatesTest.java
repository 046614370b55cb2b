package zenratia.client.view;

import static org.junit.jupiter.api.Assertions.*;

import com.jme3.bounding.BoundingBox;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityId;
import com.simsilica.bpos.LargeGridCell;
import com.simsilica.bpos.LargeObject;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.input.InputState;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.BlockIterator;

import java.util.List;

import org.junit.jupiter.api.*;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.es.*;

/**
 *  Tools, models and claims through the client's view states, joined to a server stand-in.
 *  Models run first, while the avatar has not left its first cell; then the hand, before the
 *  digger test equips the avatar for the rest.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ViewStatesTest {
    /**
     * Built once in start and shared by every test, so the state each test leaves behind carries
     * into the next.
     */
    static ViewHarness h;

    @BeforeAll
    static void start() throws Exception {
        h = new ViewHarness();
    }

    @AfterAll
    static void stop() throws Exception {
        h.close();
    }

    Vec3i groundUnderEye() {
        // The first block hit within 10 along the straight-down view ray; the assertion makes sure
        // it lies below the eye.
        BlockIterator.Intersection hit = h.collisions.rayIterator(h.state(AvatarState.class).getViewRay(), 10).next();
        assertTrue(hit.getBlock().y < h.eye.y);
        return hit.getBlock();
    }

    void press() throws Exception {
        // Uses a new handler each time; setting the primary input to Positive acts as one press of
        // the primary button.
        h.run(() -> h.state(ActivationInputState.class).new ActivationHandler().setPrimary(InputState.Positive));
    }

    Object[] lastAction() {
        // The most recent recorded action; throws if nothing has been recorded yet.
        return h.actions.get(h.actions.size() - 1);
    }

    @Test @Order(1)
    void handPressOnABlockSendsMainPressBlock() throws Exception {
        // The hand is made once the avatar is known
        h.waitFor(() -> {
            // Presses again on every poll, so the wait ends at the first press that records an
            // action.
            h.state(ActivationInputState.class).new ActivationHandler().setPrimary(InputState.Positive);
            return !h.actions.isEmpty();
        });
        Object[] action = lastAction();
        assertEquals(h.avatar, action[0]);
        assertEquals("mainPressBlock", action[1]);
        // The recorded args array holds the pressed block's position at index 1.
        assertEquals(groundUnderEye(), ((Object[])action[2])[1]);
    }

    @Test @Order(2)
    void diggerHoldingMarksTheBlockUnderTheView() throws Exception {
        EntityId tool = h.serverEd.createEntity();
        // Setting Holding on the server, with the tool's id and the string id of "Digger", is what
        // equips the avatar.
        h.serverEd.setComponent(h.avatar, new Holding(tool, h.serverEd.getStrings().getStringId("Digger", true)));
        Node markers = (Node)h.app.getRootNode().getChild("worldMarkers");
        // The marker appears only after the client has received the Holding component.
        h.waitFor(() -> markers.getQuantity() == 1);
        Vec3i block = groundUnderEye();
        // Placed like the camera: relative to the x/z origin of the view position's leaf cell
        Spatial marker = markers.getChild(0);
        // The marker sits 0.01 below the block's corner on each axis.
        assertEquals(block.toVector3f().subtract(0.01f, 0.01f, 0.01f), marker.getLocalTranslation());
        ViewHarness.TestAvatar avatar = (ViewHarness.TestAvatar)h.state(AvatarState.class);
        // Moving the view to x 40 and z -1 changes the leaf cell's origin to x 32 and z -32, so
        // the marker moves by -32 on x and +32 on z, giving block + (-32.01, -0.01, 31.99).
        h.run(() -> avatar.position.setObject(new Vec3d(40, 90, -1)));
        // Waits because the new position takes effect on a later frame.
        h.waitFor(() -> marker.getLocalTranslation().x == block.x - 32.01f);
        assertEquals(block.toVector3f().add(-32.01f, -0.01f, 31.99f), marker.getLocalTranslation());
        // Back to the origin so later tests see the first cell again.
        h.run(() -> avatar.position.setObject(new Vec3d()));

        press();
        // Only the target and the action name are compared; the arguments of startDigging are not
        // checked.
        assertArrayEquals(new Object[] {tool, "startDigging"}, new Object[] {lastAction()[0], lastAction()[1]});
        h.run(() -> h.state(ActivationInputState.class).new ActivationHandler()
                     .valueActive(ActivationInputState.F_PRIMARY_SELECTOR, 1, 0.02));
        // The selector value of 1 comes back as the single argument of rotate.
        assertArrayEquals(new Object[] {tool, "rotate", new Object[] {1}}, lastAction());

        // Choosing a type in the selection window sends it for the tool and goes back to the game
        h.run(() -> h.state(BlockTypeSelectionState.class).open());
        // A one-element array so the traversal lambda can hand the button back.
        Button[] planks = {null};
        h.run(() -> h.app.getGuiNode().depthFirstTraversal(s -> {
            if( s instanceof Button && "planks".equals(((Button)s).getText()) ) planks[0] = (Button)s;
        }));
        // The click runs on the render thread, like the rest of the GUI.
        h.run(planks[0]::click);
        // Planks is sent as type 5, the same type ShapeRegistryBuilderTest expects for the name
        // "planks".
        assertArrayEquals(new Object[] {tool, "selectType", new Object[] {5}}, lastAction());
        // This is the only trigger recorded so far in the whole run.
        assertEquals(List.of(GameSessionState.T_RETURN_TO_GAME), h.triggers);
    }

    @Test @Order(0)
    void modelInRangeGetsATaggedSpatialThatPicks() throws Exception {
        // Far from the avatar's cell column, the origin: neither its name nor its large model shows
        EntityId far = h.serverEd.createEntity();
        Vec3d away = new Vec3d(5000, 100, 5000);
        // The large-object cell that contains the far point; its x and z, with y 0, give the
        // LargeGridCell id.
        Vec3i lob = GameConstants.LARGE_OBJECT_GRID.worldToCell(away);
        h.serverEd.setComponents(far, ShapeInfo.create("stone", 1, h.serverEd), new Name("Far"),
                                 new SpawnPosition(GameConstants.PHYSICS_GRID, away, new Quatd()), new LargeObject(),
                                 new LargeGridCell(GameConstants.LARGE_OBJECT_GRID.cellToId(lob.x, 0, lob.z)));
        EntityId id = h.serverEd.createEntity();
        Vec3d loc = new Vec3d(5.5, 100, 3.5);
        h.serverEd.setComponents(id, ShapeInfo.create("stone", 1, h.serverEd),
                                 new SpawnPosition(GameConstants.PHYSICS_GRID, loc, new Quatd()));
        ModelViewState models = h.state(ModelViewState.class);
        // The model must exist and no longer be culled.
        h.waitFor(() -> models.getModel(id) != null && models.getModel(id).getLocalCullHint() == Spatial.CullHint.Inherit);
        // The "oid" user data holds the entity's raw long id, which picking uses to find the
        // entity.
        assertEquals(id.getId(), (long)models.getModel(id).getUserData("oid"));
        assertNull(h.call(() -> models.getModel(far)));
        assertNull(h.call(() -> h.app.getRootNode().getChild("name:" + far)));

        // The ray starts 5 before loc on z (at -1.5), 0.5 above it, and runs along +z. It hits at
        // z 3, 4.5 away, so a range of 10 reaches the model and the range of 4 below does not.
        PickedObject picked = h.call(() -> models.pickObject(h.avatar, loc.add(0, 0.5, -5), new Vec3d(0, 0, 1), 10));
        assertEquals(id, picked.entityId);
        assertEquals(3, picked.location.z, 1e-4);
        assertNull(h.call(() -> models.pickObject(h.avatar, loc.add(0, 0.5, -5), new Vec3d(0, 0, 1), 4)));
    }

    @Test @Order(4)
    void claimsAreOutlinedCyanWhenOwnedByTheAvatar() throws Exception {
        // The claim-post string id, created if it is not present.
        int type = h.serverEd.getStrings().getStringId("claim-post", true);
        // A claim whose area has not come yet: nothing is drawn for it, even when the avatar moves
        EntityId bare = h.serverEd.createEntity();
        h.serverEd.setComponent(bare, new SpawnPosition(GameConstants.PHYSICS_GRID, new Vec3d(20, 90, 2), new Quatd()));
        h.serverEd.setComponents(h.serverEd.createEntity(), new ClaimMarker(bare, type),
                                 new SpawnPosition(GameConstants.PHYSICS_GRID, new Vec3d(20, 90, 2), new Quatd()));
        // Claim 0 belongs to the avatar and claim 1 to an unrelated entity.
        EntityId[] owners = {h.avatar, h.serverEd.createEntity()};
        for( int i = 0; i < 2; i++ ) {
            EntityId claim = h.serverEd.createEntity();
            Vec3d loc = new Vec3d(10 * i, 90, 2);
            // Each area runs from (10i, 80, 0) to (10i+8, 90, 8), spanning 8 by 10 by 8, hence the
            // extents (4, 5, 4) checked below.
            h.serverEd.setComponents(claim, new ClaimArea(new Vec3i(10 * i, 80, 0), new Vec3i(10 * i + 8, 90, 8)),
                                     new SpawnPosition(GameConstants.PHYSICS_GRID, loc, new Quatd()),
                                     new OwnedBy(owners[i]));
            EntityId marker = h.serverEd.createEntity();
            h.serverEd.setComponents(marker, new ClaimMarker(claim, type),
                                     new SpawnPosition(GameConstants.PHYSICS_GRID, loc, new Quatd()));
        }
        Node areas = (Node)h.app.getRootNode().getChild("areaRoot");
        // Exactly two areas are drawn: the bare claim has no ClaimArea and gets no outline.
        h.waitFor(() -> areas.getQuantity() == 2);
        for( Spatial s : areas.getChildren() ) {
            // Claim 0 (the avatar's) is at x 0, claim 1 at x 10; both on their spawn's y
            Vector3f at = s.getLocalTranslation();
            assertTrue(at.x == 0 || at.x == 10, "at:" + at);
            assertEquals(90, at.y);
            Geometry geom = (Geometry)((Node)s).getChild(0);
            // The avatar's own claim is cyan and the other owner's is red.
            assertEquals(at.x == 0 ? ColorRGBA.Cyan : ColorRGBA.Red, geom.getMaterial().getParam("Color").getValue());
            // Read on the render thread, where the world bound is brought up to date.
            assertEquals(new Vector3f(4, 5, 4), h.call(() -> ((BoundingBox)geom.getWorldBound()).getExtent(null)));
        }
        ViewHarness.TestAvatar avatar = (ViewHarness.TestAvatar)h.state(AvatarState.class);
        h.run(() -> avatar.position.setObject(new Vec3d(40, 90, -1)));
        // The same move to x 40 shifts the cell origin to 32, which makes claim 0's x negative.
        h.waitFor(() -> areas.getChild(0).getLocalTranslation().x < 0);
        // Moving still draws nothing for the bare claim.
        assertEquals(2, areas.getQuantity());
        h.run(() -> avatar.position.setObject(new Vec3d()));
    }
}
