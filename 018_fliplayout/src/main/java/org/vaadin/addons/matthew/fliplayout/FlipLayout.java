package org.vaadin.addons.matthew.fliplayout;

import com.vaadin.flow.component.ClickNotifier;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.shared.HasThemeVariant;
import com.vaadin.flow.component.shared.SlotUtils;
import com.vaadin.flow.shared.Registration;

import java.util.Locale;

/**
 * The tag name must match the custom element defined in the imported module.
 */
@Tag("flip-layout")
@JsModule("./flip-layout/flip-layout.js")
public class FlipLayout
        extends Component
        implements ClickNotifier<FlipLayout>, HasThemeVariant<FlipLayoutVariant> {

    public enum Direction {
        RIGHT,
        LEFT,
        DOWN,
        UP
    }

    public FlipLayout() {
    }

    public FlipLayout(Component front, Component back) {
        this();
        setFrontComponent(front);
        setBackComponent(back);
    }

    /**
     * Flip the Front/Back State of the FlipLayout
     */
    public void flip() {
        // Toggles from the current value, which is false when the property was never set, so the
        // first call flips to true.
        getElement().setProperty("flipped", !getFlipped());
    }

    /**
     * Set if the FlipLayout is flipped or not, passing true will apply flip, false will unapply any flipping
     *
     * @param flipped boolean flipped
     */
    public void setFlipped(boolean flipped) {
        getElement().setProperty("flipped", flipped);
    }

    /**
     * Returns a boolean representing if the FlipLayout is flipped or not.
     *
     * @return boolean flipped
     */
    public boolean getFlipped() {
        return getElement().getProperty("flipped", false);
    }

    /**
     * Set the direction the FlipLayout will be flipped.
     *
     * @param direction Direction direction
     */
    public void setDirection(Direction direction) {
        // Enum names are lowercased with the root locale to give "right", "left", "down" or "up",
        // avoiding locale-specific case rules. A null direction throws.
        setDirection(direction.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Any string is passed to the element as is; no check against the enum values.
     */
    public void setDirection(String direction) {
        getElement().setProperty("direction", direction);
    }

    /**
     * Returns the direction the FlipLayout will be flipped, "right" if not set.
     *
     * @return String direction
     */
    public String getDirection() {
        // Returns "right" only when the property is unset, not when the layout itself applies a
        // different default.
        return getElement().getProperty("direction", "right");
    }


    /**
     * Set the Front component of the FlipLayout, replacing any previous one
     *
     * @param component Frontcomponent
     */
    public void setFrontComponent(Component component) {
        // The component goes into the "front" slot; passing null clears that slot.
        SlotUtils.setSlot(this, "front", component);
    }

    /**
     * Returns the Front component, or null if not set
     *
     * @return Front Component
     */
    public Component getFrontComponent() {
        return SlotUtils.getChildInSlot(this, "front");
    }

    /**
     * Set the Back component of the FlipLayout, replacing any previous one
     *
     * @param component BackComponent
     */
    public void setBackComponent(Component component) {
        SlotUtils.setSlot(this, "back", component);
    }

    /**
     * Returns the Back component, or null if not set
     *
     * @return Back Component
     */
    public Component getBackComponent() {
        return SlotUtils.getChildInSlot(this, "back");
    }

    /**
     * Add Flip Event listener
     *
     * @param listener FlipListener
     * @return Registration
     */
    public Registration addFlipListener(FlipListener listener) {
        // Fires for every change of the "flipped" property, whether set from the server via flip
        // or setFlipped or changed in the browser; isUserOriginated tells them apart.
        return getElement().addPropertyChangeListener("flipped", "flipped-changed", event -> listener.flip(new FlipEvent(getElement(), event.isUserOriginated())));
    }

}
