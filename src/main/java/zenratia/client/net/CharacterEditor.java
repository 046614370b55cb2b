/*
 * Modal popup that asks for a character name and reports back through a callback. editCharacter()
 * fills the field from the entity's Name, centers and shows the window and focuses the field.
 * Create closes the popup and runs the callback only when the trimmed name is not empty; callers
 * can read the name through getName().
 */
package zenratia.client.net;

import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.es.Entity;
import com.simsilica.es.Name;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.event.PopupState;
import com.simsilica.lemur.style.ElementId;

/**
 * A popup to name a character: Create runs the caller's callback (a name must be typed), Cancel
 * closes it.
 */
public class CharacterEditor {

    private Container window;
    private TextField name;
    private Runnable onDone;

    public CharacterEditor() {
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Character", new ElementId("window.title")));
        Container fields = window.addChild(new Container());
        fields.addChild(new Label("Name:"));
        // The window and its field are built once and reused for every edit.
        name = fields.addChild(new TextField(""), 1);
        name.setPreferredWidth(200);
        Container buttons = window.addChild(new Container());
        buttons.addChild(new Button("Create")).addClickCommands(source -> create());
        buttons.addChild(new Button("Cancel"), 1).addClickCommands(source -> close());
    }

    /**
     * Opens the popup for the character (null: a new one).
     */
    public void editCharacter( Entity character, Runnable onDone ) {
        this.onDone = onDone;
        // A null character, or one without a Name component, starts with an empty field.
        Name current = character == null ? null : character.get(Name.class);
        name.setText(current == null ? "" : current.getName());
        PopupState popups = GuiGlobals.getInstance().getPopupState();
        Vector2f size = popups.getGuiSize();
        Vector3f pref = window.getPreferredSize();
        // Lemur places a panel by its top-left corner with y growing upward, hence size.y +
        // pref.y: a 300x100 window on a 1280x720 screen lands at 490, 410.
        window.setLocalTranslation((size.x - pref.x) * 0.5f, (size.y + pref.y) * 0.5f, 100);
        popups.showModalPopup(window);
        GuiGlobals.getInstance().requestFocus(name);
    }

    public String getName() {
        return name.getText().trim();
    }

    protected void create() {
        // A blank name does nothing and leaves the popup open.
        if( getName().isEmpty() ) {
            return;
        }
        // The popup is closed before onDone runs.
        close();
        onDone.run();
    }

    protected void close() {
        GuiGlobals.getInstance().getPopupState().closePopup(window);
    }
}
