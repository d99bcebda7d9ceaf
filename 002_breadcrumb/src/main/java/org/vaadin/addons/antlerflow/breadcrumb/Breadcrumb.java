package org.vaadin.addons.antlerflow.breadcrumb;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.DomEvent;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.shared.Registration;

import java.util.Objects;

/**
 * Breadcrumb item for {@link Breadcrumbs}. Provides fluent API methods
 * for creating breadcrumb items with various configurations.
 *
 * <pre>{@code
 * // Link breadcrumb
 * Breadcrumb home = Breadcrumb.link("Home", "/");
 *
 * // Link with icon
 * Breadcrumb docs = Breadcrumb.link("Documentation", new Icon(VaadinIcon.FILE), "/docs");
 *
 * // Current page
 * Breadcrumb current = Breadcrumb.current("Getting Started");
 *
 * // Action breadcrumb
 * Breadcrumb action = new Breadcrumb("Edit");
 * action.setType(Type.ACTION);
 *
 * // Disabled breadcrumb
 * Breadcrumb disabled = new Breadcrumb("Settings", "/settings");
 * disabled.setDisabled(true);
 * }</pre>
 */
@Tag("af-breadcrumb")
@JsModule("./antlerflow/breadcrumbs/breadcrumb.ts")
public class Breadcrumb extends Component {

    /**
     * Kept on the server so setPrefixComponent can find and detach the previous prefix;
     * getPrefixComponent returns this field, not anything read back from the element.
     */
    private Component prefixComponent;

    /**
     * Creates a breadcrumb with the given label and a default {@link Type#ACTION} type.
     *
     * @param label the label
     */
    public Breadcrumb(String label) {
        this(label, null, null);
    }

    /**
     * Creates a breadcrumb with the given label/href. The type is
     * {@link Type#LINK} if href is not null, otherwise {@link Type#ACTION}.
     *
     * @param label the label
     * @param href  the href
     */
    public Breadcrumb(String label, String href) {
        this(label, null, href);
    }

    /**
     * Creates a breadcrumb with the given label/prefixComponent
     * and a default {@link Type#ACTION} type.
     *
     * @param label             the label
     * @param prefixComponent   the prefix component
     */
    public Breadcrumb(String label, Component prefixComponent) {
        this(label, prefixComponent, null);
    }

    /**
     * Creates a breadcrumb with the given label/prefixComponent/href. The type
     * is {@link Type#LINK} if href is not null, otherwise {@link Type#ACTION}.
     *
     * @param label             the label
     * @param prefixComponent   the prefix component
     * @param href              the href
     */
    public Breadcrumb(String label, Component prefixComponent, String href) {
        // The type comes only from whether href is null, so an empty string still gives LINK.
        // withLink can switch the type to LINK later.
        if (href == null) {
            setType(Type.ACTION);
        }
        else {
            setType(Type.LINK);
        }
        setLabel(label);
        // A null prefix adds no child to the element, so the prefix slot stays empty.
        if (prefixComponent != null) {
            setPrefixComponent(prefixComponent);
        }
        setHref(href);
    }

    // ---- Static factory methods ----

    /**
     * Creates a breadcrumb.
     *
     * @param label the label
     * @param href  the href
     * @return a breadcrumb
     */
    public static Breadcrumb link(String label, String href) {
        return link(label, null, href);
    }

    /**
     * Creates a breadcrumb.
     *
     * @param label             the label
     * @param prefixComponent   the prefix component
     * @param href              the href
     * @return a breadcrumb
     */
    public static Breadcrumb link(String label, Component prefixComponent, String href) {
        return new Breadcrumb(label, prefixComponent, href);
    }

    /**
     * Creates a breadcrumb item representing the current page.
     *
     * @param label the label
     * @return a current breadcrumb item
     */
    public static Breadcrumb current(String label) {
        return current(label, null);
    }

    /**
     * Creates a breadcrumb item representing the current page.
     *
     * @param label             the label
     * @param prefixComponent   the prefix component
     * @return a current breadcrumb item
     */
    public static Breadcrumb current(String label, Component prefixComponent) {
        // Uses the constructor without href, so a current item is always of type ACTION unless
        // changed afterwards.
        Breadcrumb item = new Breadcrumb(label, prefixComponent);
        item.setCurrent(true);
        return item;
    }

    // ---- Fluent API ----

    /**
     * Sets the prefix component (icon, avatar, etc.).
     *
     * @param component the prefix component
     * @return this breadcrumb (for method chaining)
     */
    public Breadcrumb withPrefix(Component component) {
        setPrefixComponent(component);
        return this;
    }

    /**
     * Sets the breadcrumb type to link and the given href.
     *
     * @param link the link
     * @return this breadcrumb (for method chaining)
     */
    public Breadcrumb withLink(String link) {
        // Sets LINK even when link is null, which differs from the constructors, where a null href
        // means ACTION.
        setType(Type.LINK);
        setHref(link);
        return this;
    }

    // ---- Type ----

    /**
     * Gets the breadcrumb type.
     */
    public Type getType() {
        // LINK is only a fallback for an unset property. The constructors always set a type, so it
        // rarely applies. A value that matches no constant makes this return null.
        return Type.fromValue(getElement().getProperty(
                "type", Type.LINK.getValue()));
    }

    /**
     * Sets the breadcrumb type.
     */
    public void setType(Type type) {
        // Rejected because getValue is called on the argument; a null would otherwise fail inside
        // the property write.
        Objects.requireNonNull(type);
        getElement().setProperty("type", type.getValue());
    }

    // ---- Label ----

    /**
     * Gets the label.
     */
    public String getLabel() {
        // Returns "" rather than null when no label property is set.
        return getElement().getProperty("label", "");
    }

    /**
     * Sets the label.
     */
    public void setLabel(String label) {
        getElement().setProperty("label", label);
    }

    // ---- Href ----

    /**
     * Gets the link URL.
     */
    public String getHref() {
        return getElement().getProperty("href", "");
    }

    /**
     * Sets the link URL.
     */
    public void setHref(String href) {
        getElement().setProperty("href", href);
    }

    // ---- Disabled ----

    /**
     * Gets whether the breadcrumb is disabled.
     */
    public boolean isDisabled() {
        // An unset property reads as not disabled.
        return getElement().getProperty("disabled", false);
    }

    /**
     * Sets whether the breadcrumb is disabled.
     */
    public void setDisabled(boolean disabled) {
        getElement().setProperty("disabled", disabled);
    }

    // ---- Current ----

    /**
     * Gets whether this breadcrumb represents the current page.
     */
    public boolean isCurrent() {
        return getElement().getProperty("current", false);
    }

    /**
     * Sets whether this breadcrumb represents the current page.
     */
    public void setCurrent(boolean current) {
        getElement().setProperty("current", current);
    }

    // ---- Prefix component ----

    /**
     * Gets the prefix component.
     *
     * @return the prefix component, or null if none
     */
    public Component getPrefixComponent() {
        return prefixComponent;
    }

    /**
     * Sets the prefix component. Uses the <code>slot="prefix"</code> attribute
     * to place the component in the named prefix slot.
     *
     * @param component the prefix component to set
     */
    public void setPrefixComponent(Component component) {
        // The old prefix loses its slot attribute and is detached first, so at most one child ever
        // carries slot="prefix".
        if (prefixComponent != null) {
            prefixComponent.getElement().removeAttribute("slot");
            getElement().removeChild(prefixComponent.getElement());
        }

        // Assigned even when null, so setPrefixComponent(null) clears the prefix.
        prefixComponent = component;
        if (component != null) {
            component.getElement().setAttribute("slot", "prefix");
            getElement().appendChild(component.getElement());
        }
    }

    // ---- Event listeners ----

    /**
     * Adds a click listener to this breadcrumb.
     * The listener is triggered when the user clicks this breadcrumb.
     *
     * @param listener The listener to add.
     * @return a {@link Registration} to remove the listener.
     */
    public Registration addClickListener(ComponentEventListener<ClickEvent> listener) {
        // ClickEvent carries @DomEvent("breadcrumb-click"), so registering it here makes Flow
        // listen for that event fired by the client element.
        return ComponentUtil.addListener(this, ClickEvent.class, listener);
    }

    /**
     * Type of breadcrumb.
     */
    public enum Type {
        /**
         * A link.
         */
        LINK("link"),

        /**
         * An action element.
         */
        ACTION("action");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        /**
         * Linear scan over both constants. Null or unknown input returns null instead of throwing.
         */
        public static Type fromValue(String value) {
            for (Type type : values()) {
                if (type.getValue().equals(value)) {
                    return type;
                }
            }
            return null;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The event fired when the user clicks on a {@link Breadcrumb}.
     */
    @DomEvent("breadcrumb-click")
    public static class ClickEvent extends ComponentEvent<Breadcrumb> {

        /**
         * Creates a new event using the given source and indicator whether
         * the event originated from the client side or the server side.
         *
         * @param source     the source component
         * @param fromClient <code>true</code> if the event originated from
         *                   the client side, <code>false</code> otherwise
         */
        public ClickEvent(Breadcrumb source, boolean fromClient) {
            super(source, fromClient);
        }
    }
}
