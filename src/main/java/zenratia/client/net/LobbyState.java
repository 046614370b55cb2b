/*
 * Shows a modal lobby window that lists the characters created by the current player entity and
 * lets the user create a character, play, or exit. Pressing play sends "play" to the state
 * machine, asks the AccountSession service to enter the world, and attaches a GameSessionState.
 * Exit sends "exit". Calls must come in order: initialize builds the widgets, setPlayer then fills
 * in the entity data, player and world title, and only then may the state be enabled, because
 * onEnable builds the character container from those fields. The container keeps the list model in
 * step with the entity set.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.fsm.StateMachine;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.value.DefaultValueRenderer;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.sound.SoundState;
import zenratia.net.AccountSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The initial lobby that will offer the ability to select 
 *  and create characters.  
 *
 */
public class LobbyState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(LobbyState.class);

    private boolean singlePlayer;
    private StateMachine<String, String> fsm;
    private Container window;
    private ListBox<Entity> characterList;
    private Label worldName;
    private EntityData ed;
    private EntityId player;
    private CharacterContainer charContainer;
    private VersionedList<Entity> characters = new VersionedList();
    private CharacterEditor charEditor;

    public LobbyState( boolean singlePlayer, StateMachine<String, String> fsm ) {
        this.fsm = fsm;
        this.singlePlayer = singlePlayer;
        // The state starts disabled so that onEnable, which needs ed and player, waits until the
        // caller enables it after setPlayer.
        setEnabled(false);
    }

    protected void play() {

        // Sound stops before the selection check, so it stops even when no character is selected.
        getState(SoundState.class).stopAll(5);

        log.info("play");
        Entity character = characterList.getSelectedItem();
        if( character == null ) {
            log.info("no character selected");
            return;
        }

        // The state machine hears "play" before entering the world. If entering throws, "failure"
        // follows and no GameSessionState is attached.
        fsm.trigger("play", character.getId());

        try {
            AccountSession account = getState(ConnectionState.class).getService(AccountSession.class);
            account.enterWorld(character.getId());
        } catch( Exception e ) {
            log.error("Error entering world", e);
            fsm.trigger("failure", e);
            return;
        }

        getStateManager().attach(new GameSessionState(singlePlayer));
    }

    protected void exit() {
        log.info("exit");
        fsm.trigger("exit");
    }

    protected void createCharacter() {
        log.info("createCharacter()");
        // Creation is deferred. The account call happens only when the editor invokes
        // doCreateCharacter.
        charEditor.editCharacter(null, this::doCreateCharacter);
    }

    protected void doCreateCharacter() {
        log.info("doCreateCharacter()");
        AccountSession account = getState(ConnectionState.class).getService(AccountSession.class);
        // The list is not touched here. A character appears only when CharacterContainer sees an
        // entity whose CreatedBy creatorId is this player.
        account.createCharacter(charEditor.getName());
    }

    public void setPlayer( String userId ) {
        this.ed = getState(ConnectionState.class).getEntityData();
        ComponentFilter<Name> filter = Filters.fieldEquals(Name.class, "name", userId);
        // When no Name matches, setPlayer(null) still runs updateInfo before the exception below
        // is thrown.
        setPlayer(ed.findEntity(filter, Name.class));
        if( player == null ) {
            throw new IllegalArgumentException("Player not found:" + userId);
        }
    }

    public void setPlayer( EntityId player ) {
        this.ed = getState(ConnectionState.class).getEntityData();

        this.player = player;
        updateInfo();
    }

    protected void updateInfo() {
        // The true flag makes getState throw if no ConnectionState is attached, instead of
        // returning null.
        AccountSession account = getState(ConnectionState.class, true).getService(AccountSession.class);
        EntityId worldEntity = account.getWorldEntity();
        Name name = ed.getComponent(worldEntity, Name.class);
        // worldName is created in initialize, so this call fails if setPlayer runs before
        // initialize.
        worldName.setText("World: " + name.getName());
    }

    @Override
    protected void initialize( Application app ) {

        window = new Container(new BorderLayout(), new ElementId("window"));
        // With FillMode.Last on the vertical axis, extra height goes to the final child, the empty
        // label added below, so the button and list keep their preferred heights.
        Container charMgr = window.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X,
                FillMode.Last, FillMode.Even)), BorderLayout.Position.West);
        // CallMethodAction uses the method name both as the button text and to find the method, so
        // renaming play, exit or createCharacter breaks its button.
        charMgr.addChild(new ActionButton(new CallMethodAction(this, "createCharacter")));
        characterList = charMgr.addChild(new ListBox(characters));
        characterList.setVisibleItems(10);
        characterList.setCellRenderer(new CharacterRenderer());
        charMgr.addChild(new Label(""));

        worldName = window.addChild(new Label("World Name", new ElementId("window.title")), BorderLayout.Position.North);
        worldName.setTextHAlignment(HAlignment.Center);

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)), BorderLayout.Position.South);
        buttons.addChild(new ActionButton(new CallMethodAction(this, "play")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "exit")));

        // Setup the preferred size for the menu
        Vector2f size = getState(GuiState.class).getGuiSize();
        Vector3f pref = window.getPreferredSize().clone();
        // Each dimension is at least 90% of the GUI size. For example, a 1280x720 GUI gives a
        // minimum of 1152x648, and a larger preferred size is kept.
        pref.x = Math.max(size.x * 0.9f, pref.x);
        pref.y = Math.max(size.y * 0.9f, pref.y);
        window.setPreferredSize(pref);

        charEditor = new CharacterEditor();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        getState(GuiState.class).center(window);
        GuiGlobals.getInstance().getPopupState().showModalPopup(window);

        // A new container is made on each enable and stopped on disable, so re-enabling after
        // setPlayer picks up the new player filter.
        charContainer = new CharacterContainer(ed, player);
        charContainer.start();
    }

    @Override
    public void update( float tpf ) {
        // The app state manager only updates enabled states, so this runs after onEnable has
        // created the container.
        charContainer.update();
    }

    @Override
    protected void onDisable() {
        // Removing the window from its parent also removes the modal popup shown in onEnable.
        window.removeFromParent();
        charContainer.stop();
    }

    private class CharacterContainer extends EntityContainer<Entity> {

        public CharacterContainer( EntityData ed, EntityId player ) {
            // The entity set holds only entities with both CreatedBy and Name whose creatorId is
            // this player. That guarantees the renderer always finds a Name.
            super(ed, Filters.fieldEquals(CreatedBy.class, "creatorId", player),
                    CreatedBy.class, Name.class);
        }

        @Override
        protected Entity addObject( Entity e ) {
            // characters is the ListBox model, so adding and removing here updates the visible
            // list.
            characters.add(e);
            return e;
        }

        @Override
        protected void updateObject( Entity object, Entity e ) {
        }

        @Override
        protected void removeObject( Entity object, Entity e ) {
            characters.remove(e);
        }
    }

    private class CharacterRenderer extends DefaultValueRenderer<Entity> {

        @Override
        protected String valueToString( Entity value ) {
            // The list shows each character's Name component text.
            return value.get(Name.class).getName();
        }

        @Override
        public Panel getView( Entity value, boolean selected, Panel existing ) {
            return super.getView(value, selected, existing);
        }
    }
}
