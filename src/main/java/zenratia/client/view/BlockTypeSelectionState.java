package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A window listing the block types to choose from for the held tool (the
 *  digger).  A choice is sent to the session as a "selectType" action on the
 *  tool with the type's id, and the window closes back to the game.  Also keeps
 *  the rotation that the selector wheel sets for the tool's block type.
 */
public class BlockTypeSelectionState extends BaseAppState {
    static Logger log = LoggerFactory.getLogger(BlockTypeSelectionState.class);

    private static final int COLUMNS = 4;

    private EntityId tool;
    private int rotation;
    private Container window;
    private Label rotationLabel;

    public BlockTypeSelectionState() {
        // Shown only while the UI state machine is in its block type state
        setEnabled(false);
    }

    public void open() {
        setEnabled(true);
    }

    /**
     *  Sets the tool that a chosen type applies to, null for none.
     */
    public void setTool( EntityId tool ) {
        this.tool = tool;
    }

    /**
     *  Turns the tool's block rotation by delta quarter turns.
     */
    public void adjustRotation( int delta ) {
        // floorMod keeps the rotation in 0..3 for negative steps too. Rotation 0 with delta -1
        // gives 3, shown as 270.
        rotation = Math.floorMod(rotation + delta, 4);
        // The label exists only while the window is open. The rotation is still kept while closed
        // and shows on the next open.
        if( rotationLabel != null ) {
            rotationLabel.setText("Rotation: " + (rotation * 90));
        }
    }

    protected void select( int typeId ) {
        log.info("select type:" + typeId + " for:" + tool);
        // The id sent is the type's index in BlockTypeIndex.getTypes(), not its place in the grid.
        getState(GameSessionState.class).getGameSession().runAction(tool, "selectType", typeId);
        close();
    }

    protected void close() {
        getState(GameSessionState.class).trigger(GameSessionState.T_RETURN_TO_GAME);
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // The window is rebuilt on each enable, so it shows the current tool and the types known
        // at that moment. onDisable drops it.
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Block Types", new ElementId("window.title")));
        rotationLabel = window.addChild(new Label("Rotation: " + (rotation * 90)));
        Container types = window.addChild(new Container());
        if( tool == null ) {
            types.addChild(new Label("Nothing held takes a block type."));
        } else {
            BlockType[] all = BlockTypeIndex.getTypes();
            int index = 0;
            for( int id = 0; id < all.length; id++ ) {
                // Null entries are gaps in the index. They get no button and take no grid place.
                if( all[id] == null ) {
                    continue;
                }
                // id changes each pass, so the click command captures this final copy.
                final int typeId = id;
                // index counts only the buttons shown, so the grid has no holes. With 4 columns,
                // the sixth button goes to row 1, column 1.
                Button b = types.addChild(new Button(String.valueOf(all[id].getName())), index / COLUMNS, index % COLUMNS);
                b.addClickCommands(source -> select(typeId));
                index++;
            }
        }
        window.addChild(new Button("Close")).addClickCommands(source -> close());

        GuiState gui = getState(GuiState.class);
        window.setLocalScale(gui.getStandardScale());
        gui.center(window);
        gui.getGuiRoot().attachChild(window);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
        // With the label null, adjustRotation still turns the rotation but skips the label while
        // closed.
        window = null;
        rotationLabel = null;
    }
}
