/*
 * Modal popup that lists the worlds of a WorldLibrary as buttons and hands the chosen world to a
 * one-shot callback. selectWorld() stores the callback, rebuilds the buttons and shows the window.
 * A click loads the world through loadWorld(), and startWorld() clears the callback, hides the
 * window and then runs it. createPreview() stands apart: it renders a seed's terrain heights into
 * a small colored texture.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.texture.Image;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.util.BufferUtils;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Command;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.style.ElementId;

import java.io.File;
import java.nio.ByteBuffer;

import zenratia.world.TerrainGenerator;
import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Modal window listing the worlds of the library: pick one to load it, create a new one, or
 *  cancel. The chosen or created world is handed to the callback given to selectWorld().
 */
public class WorldListState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(WorldListState.class);

    /**
     * One library serves the state's whole lifetime; each selectWorld() call lists its current
     * worlds again.
     */
    private final WorldLibrary library = new WorldLibrary();
    private Container window;
    private Label title;
    private Container worlds;
    /**
     * Set by selectWorld() and cleared by startWorld() or cancel(), so each request is answered at
     * most once.
     */
    private Command<WorldManager> callback;

    public WorldListState() {
        // Starts hidden, because onEnable() is what shows the popup; the first selectWorld() call
        // therefore opens it.
        setEnabled(false);
    }

    public WorldLibrary getWorldLibrary() {
        return library;
    }

    /**
     *  Opens the list with the given title; the world picked or created goes to callback.
     */
    public void selectWorld( String titleText, Command<WorldManager> callback ) {
        this.callback = callback;
        title.setText(titleText);
        // Old buttons are removed first so that a second call does not list the worlds twice.
        worlds.clearChildren();
        for( WorldInfo info : library.getWorlds() ) {
            Button button = worlds.addChild(new Button(info.getName() + "  (seed " + info.getSeed() + ")"));
            button.addClickCommands(source -> pick(info));
        }
        // When the list is already open, setEnabled(true) would do nothing, so the rebuilt window
        // is only centered again for its new size.
        if( isEnabled() ) {
            getState(GuiState.class).center(window);
        } else {
            setEnabled(true);
        }
    }

    public WorldManager loadWorld( File dir ) {
        return WorldManager.loadWorld(dir);
    }

    /**
     *  Runs the pending callback with the world and closes the list.
     */
    public void startWorld( WorldManager world ) {
        // The callback is taken and cleared, and the list hidden, before it runs. A callback that
        // calls selectWorld() again therefore keeps its new callback and reopens the list, instead
        // of having both undone afterwards.
        Command<WorldManager> cmd = callback;
        callback = null;
        setEnabled(false);
        if( cmd != null ) {
            cmd.execute(world);
        }
    }

    protected void pick( WorldInfo info ) {
        log.info("pick(" + info.getName() + ")");
        WorldManager world;
        // A world that fails to load shows the error and leaves the list open with its callback
        // intact, so the user can pick again.
        try {
            world = loadWorld(info.getDirectory());
        } catch( RuntimeException e ) {
            log.error("Error loading world:" + info.getDirectory(), e);
            getState(GuiState.class).showError("Error Loading World", e.getMessage());
            return;
        }
        startWorld(world);
    }

    protected void createNewWorld() {
        getState(CreateWorldState.class).setEnabled(true);
    }

    protected void cancel() {
        // Drops the callback without calling it, so the requester gets no world at all.
        callback = null;
        setEnabled(false);
    }

    /**
     *  A size x size map of the terrain that seed generates over extent world units centered
     *  on 0,0: water blue below sea level, ground shaded by height.
     */
    public static QuadBackgroundComponent createPreview( long seed, int size, int extent ) {
        TerrainGenerator gen = new TerrainGenerator(seed);
        // Four bytes per pixel: red, green, blue and alpha.
        ByteBuffer data = BufferUtils.createByteBuffer(size * size * 4);
        // Each pixel covers step world units; with size 64 and extent 2048, step is 32.
        double step = (double)extent / size;
        ColorRGBA c = new ColorRGBA();
        for( int j = 0; j < size; j++ ) {
            // Image rows run bottom up; north (-z) is at the top
            int z = (int)Math.floor((size * 0.5 - j - 0.5) * step);
            for( int i = 0; i < size; i++ ) {
                // Samples pixel centers: with size 64 and step 32, column 0 gives x = floor(-31.5
                // * 32) = -1008 and column 63 gives 1008, while rows map to z the same way with
                // the sign reversed.
                int x = (int)Math.floor((i - size * 0.5 + 0.5) * step);
                // h is the height above sea level, negative under water.
                int h = gen.getHeight(x, z) - TerrainGenerator.SEA_LEVEL;
                if( h < 0 ) {
                    // Water darkens with depth down to 64 units: h = -32 gives d = 0.5 and the
                    // color 0.1, 0.2, 0.55.
                    float d = Math.min(1, -h / 64f);
                    c.set(0.1f, 0.3f - 0.2f * d, 0.7f - 0.3f * d, 1);
                } else {
                    // Land brightens toward 128 units above sea level: h = 64 gives t = 0.5 and
                    // the color 0.55, 0.7, 0.5.
                    float t = Math.min(1, h / 128f);
                    c.set(0.3f + 0.5f * t, 0.55f + 0.3f * t, 0.2f + 0.6f * t, 1);
                }
                // The brightest channel, 0.85 * 255, truncates to 216 and is kept as the unsigned
                // bits of the byte; alpha is always fully opaque.
                data.put((byte)(c.r * 255)).put((byte)(c.g * 255)).put((byte)(c.b * 255)).put((byte)255);
            }
        }
        // Flip sets the limit to the bytes written and rewinds to 0, so the Image reads the pixels
        // from the start.
        data.flip();
        Image image = new Image(Image.Format.RGBA8, size, size, data, ColorSpace.sRGB);
        return new QuadBackgroundComponent(new Texture2D(image));
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        title = window.addChild(new Label("Worlds", new ElementId("window.title")));
        worlds = window.addChild(new Container());
        Container buttons = window.addChild(new Container());
        buttons.addChild(new ActionButton(new CallMethodAction("Create New World", this, "createNewWorld")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        getState(GuiState.class).center(window);
        // The popup is modal and dims the rest of the screen with 75% opaque black.
        GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.75f));
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }
}
