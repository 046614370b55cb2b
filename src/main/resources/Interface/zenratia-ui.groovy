// The "paper" Lemur style of the Zenratia client: plain colour quads, dark text on paper.
import com.simsilica.lemur.*
import com.simsilica.lemur.Button.ButtonAction
import com.simsilica.lemur.component.*

def paper = color(0.91, 0.86, 0.75, 0.95)
def ink = color(0.2, 0.13, 0.06, 1)
def quad = { c -> new QuadBackgroundComponent(c) }

def pressed = new Command<Button>() {
    public void execute( Button source ) {
        source.move(source.isPressed() ? 1 : -1, source.isPressed() ? -1 : 1, 0)
    }
}
def stdButtonCommands = [(ButtonAction.Down):[pressed], (ButtonAction.Up):[pressed]]

selector("paper") {
    fontSize = 16
}

selector("label", "paper") {
    color = ink
    insets = new Insets3f(2, 2, 2, 2)
}

selector("container", "paper") {
    background = null
}

selector("window", "paper") {
    layout = new SpringGridLayout(Axis.Y, Axis.X, FillMode.Even, FillMode.Last)
    background = quad(paper)
    insets = new Insets3f(10, 10, 10, 10)
}

selector("optionPanel", "paper") {
    background = quad(paper)
    insets = new Insets3f(10, 10, 10, 10)
}

selector("title", "paper") {
    insets = new Insets3f(4, 4, 8, 4)
}

selector("window.title", "paper") {
    color = color(0.45, 0.2, 0.05, 1)
    fontSize = 24
    textHAlignment = HAlignment.Center
}

selector("help.window", "paper") {
    background = quad(color(0, 0, 0, 0.5))
    insets = new Insets3f(5, 5, 5, 5)
}

selector("help.label", "paper") {
    color = color(1, 1, 0.85, 1)
    fontSize = 14
}

selector("spinner.value", "paper") {
    fontSize = 20
}

selector("focus.label", "paper") {
    color = color(1, 1, 1, 1)
    background = quad(color(0, 0, 0, 0.4))
}

selector("object.label", "paper") {
    color = color(1, 1, 1, 1)
    shadowColor = color(0, 0, 0, 1)
    background = null
}

selector("button", "paper") {
    background = quad(color(0.72, 0.58, 0.38, 0.95))
    color = ink
    highlightColor = color(0.6, 0.1, 0, 1)
    focusColor = color(0.6, 0.1, 0, 1)
    insets = new Insets3f(2, 2, 2, 2)
    textHAlignment = HAlignment.Center
    buttonCommands = stdButtonCommands
}

selector("checkbox", "paper") {
    def on = new IconComponent("/com/simsilica/lemur/icons/Glass-check-on.png", 1f, 0, 0, 1f, false)
    on.setColor(color(0.75, 0.15, 0.05, 1))
    on.setMargin(5, 0)
    def off = new IconComponent("/com/simsilica/lemur/icons/Glass-check-off.png", 1f, 0, 0, 1f, false)
    off.setColor(color(0.6, 0.5, 0.35, 1))
    off.setMargin(5, 0)
    onView = on
    offView = off
    color = ink
    background = null
}

selector("slider", "paper") {
    background = quad(color(0.8, 0.72, 0.58, 1))
    insets = new Insets3f(1, 3, 1, 2)
}

selector("slider.thumb.button", "paper") {
    text = "[]"
}

selector("slider.left.button", "paper") {
    text = "-"
}

selector("slider.right.button", "paper") {
    text = "+"
}

selector("slider.up.button", "paper") {
    text = "^"
}

selector("slider.down.button", "paper") {
    text = "v"
}

selector("textField", "paper") {
    background = quad(color(1, 0.97, 0.9, 1))
    color = ink
}

selector("list.selector", "paper") {
    background = quad(color(0.72, 0.58, 0.38, 0.6))
}

selector("tabbedPanel", "paper") {
    activationColor = color(0.6, 0.1, 0, 1)
}

selector("tab.button", "paper") {
    background = quad(color(0.8, 0.72, 0.58, 1))
    color = ink
    insets = new Insets3f(4, 2, 0, 2)
}
