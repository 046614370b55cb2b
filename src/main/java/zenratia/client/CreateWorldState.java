/*
 * Shows a modal window where the player names a new world and enters a numeric seed, with a
 * preview area and three buttons. The state starts disabled; enabling centers the window and shows
 * it as a modal popup over a dimmed screen, and disabling removes it. Both preview and generate
 * read the fields, return silently on unusable input, and run their heavy work as Jobs on
 * JobState. runOnWorker does the building, and runOnUpdate then applies the result on the update
 * thread. generate builds a WorldInfo from WorldListState's library, creates the world while
 * ProgressState shows a tracker, passes it to WorldListState.startWorld, and closes the window.
 */
package zenratia.client;

import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.texture.Texture;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.text.DocumentModel;
import com.simsilica.lemur.text.DocumentModelFilter;
import com.simsilica.lemur.text.TextFilters;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateWorldState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CreateWorldState.class);

    private Container window;
    private TextField nameField;
    private TextField seedField;
    private Label preview;

    public CreateWorldState() {
        // Start off
        setEnabled(false);
    }

    protected void generate() {
        String name = getName();
        // An empty name, or a seed that is empty or too long for a long, makes the button do
        // nothing, with no message shown.
        if( name == null ) {
            return;
        }
        // The seed is parsed only after the name has passed.
        Long seed = getSeed();
        if( seed == null ) {
            return;
        }

        WorldLibrary library = getState(WorldListState.class, true).getWorldLibrary();
        // The WorldInfo is created on the calling thread before the job starts; only the world
        // building itself runs on the worker.
        final WorldInfo info = library.createWorldInfo(name, seed);

        // Looked up once so that both job phases use the same progress state.
        final ProgressState progress = getState(ProgressState.class);
        Job generate = new Job() {

            // Carries the created world from the worker phase to the update phase.
            private WorldManager world;

            public void runOnWorker() {
                progress.createTracker("world", "Creating world...");

                world = WorldManager.createWorld(info);
            }

            public double runOnUpdate() {
                progress.closeTracker("world");

                getState(WorldListState.class).startWorld(world);
                // Disabling removes the popup window through onDisable.
                setEnabled(false);
                return 1.0;
            }

        };
        getState(JobState.class).execute(generate);
    }

    public void cancel() {
        setEnabled(false);
    }

    protected void preview() {
        Long seed = getSeed();
        if( seed == null ) {
            return;
        }

        // This sizes the map to match the on-screen window. With a standard scale of 1.5 and a
        // window x scale of 1, the map is built at (int)(256 * 1.5) = 384 pixels.
        final float scale = getState(GuiState.class).getStandardScale() * window.getLocalScale().x;

        // This placeholder stays visible until the worker finishes and runOnUpdate replaces it.
        preview.setText("Generating " + seed + "...");

        // Build the preview map on a worker thread
        Job generate = new Job() {

            private QuadBackgroundComponent map;

            public void runOnWorker() {
                map = WorldListState.createPreview(seed, (int)(256 * scale), 65536);
            }

            public double runOnUpdate() {
                // The map is set on the update thread, and the placeholder text is cleared so that
                // only the map shows.
                preview.setIcon(map);
                preview.setText(null);
                return 1.0;
            }

        };
        getState(JobState.class).execute(generate);

    }

    /**
     * Returns null only for an empty field. The input filter allows spaces, so a name made only of
     * spaces still passes.
     */
    protected String getName() {
        String s = nameField.getText();
        if( Strings.isNullOrEmpty(s) ) {
            return null;
        }
        return s;
    }

    /**
     * Even with the numeric filter, a digit string too long for a long fails to parse. For
     * example, "99999999999999999999" gives null here.
     */
    protected Long getSeed() {
        String s = seedField.getText();
        if( Strings.isNullOrEmpty(s) ) {
            return null;
        }
        try {
            return Long.parseLong(s);
        } catch( NumberFormatException e ) {
            return null;
        }
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Create New World", new ElementId("window.title")));

        // Two-column grid with rows on Y: labels go in column 0, and addChild with 1 places the
        // field in column 1 of the same row. FillMode.Last lets that second column take the extra
        // width.
        Container properties = window.addChild(new Container(new SpringGridLayout(Axis.Y,
                Axis.X, FillMode.Even, FillMode.Last)));

        // A name filter that only allows clean names
        DocumentModel nameModel = new DocumentModelFilter(TextFilters.charFilter(
                Predicates.or(TextFilters.isLetterOrDigit(),
                        TextFilters.isInChars(new char[]{'_', '-', '.', ' '}))), null);
        properties.addChild(new Label("Name:"));
        nameField = properties.addChild(new TextField(nameModel), 1);
        nameField.setInsets(new Insets3f(2, 2, 2, 2));

        properties.addChild(new Label("Seed:"));
        // FillMode.First gives the seed field the spare width, with the preview button beside it.
        Container seedPanel = properties.addChild(new Container(new SpringGridLayout(Axis.X,
                Axis.Y, FillMode.First, FillMode.Even)), 1);
        seedPanel.setBackground(null);
        DocumentModel numeric = new DocumentModelFilter(TextFilters.numeric(), null);
        seedField = seedPanel.addChild(new TextField(numeric));
        seedField.setInsets(new Insets3f(2, 2, 2, 2));
        // CallMethodAction finds the method by its name, so renaming preview, generate or cancel
        // breaks the matching button.
        seedPanel.addChild(new ActionButton(new CallMethodAction(this, "preview")));

        Texture paper = app.getAssetManager().loadTexture("Interface/paper.jpg");
        // The label has a fixed 384 by 384 size on a paper-texture background; preview later sets
        // the generated map as its icon.
        preview = window.addChild(new Label("Preview", new ElementId("spinner.value")));
        preview.setBackground(new QuadBackgroundComponent(paper));
        preview.setPreferredSize(new Vector3f(384, 384, 1));
        preview.setTextHAlignment(HAlignment.Center);
        preview.setTextVAlignment(VAlignment.Center);
        preview.setInsets(new Insets3f(15, 15, 15, 15));
        preview.setColor(new ColorRGBA(.7f, .4f, .2f, 1));
        preview.setShadowColor(ColorRGBA.Black);

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "generate")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Centered before showing, so the popup opens in place.
        getState(GuiState.class).center(window);
        GuiGlobals.getInstance().getPopupState()
                .showModalPopup(window, new ColorRGBA(0, 0, 0, 0.75f));
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }
}
