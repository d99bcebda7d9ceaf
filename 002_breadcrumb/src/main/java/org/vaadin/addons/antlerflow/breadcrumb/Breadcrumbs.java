package org.vaadin.addons.antlerflow.breadcrumb;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;

import java.util.Objects;
import java.util.stream.Stream;

/**
 * A breadcrumb navigation component.
 * <p>
 * Displays a trail of {@link Breadcrumb} items showing the user's current
 * location within the app hierarchy. The items can be collapsed when their
 * number exceeds the configured visible counts.
 * </p>
 *
 * <pre>{@code
 * // Basic usage
 * Breadcrumbs breadcrumbs = new Breadcrumbs(
 *     Breadcrumb.link("Home", "/"),
 *     Breadcrumb.link("Category", "/category"),
 *     Breadcrumb.link("Product", "/product"),
 *     Breadcrumb.current("Current page")
 * );
 *
 * // With prefix component (icon)
 * breadcrumbs.add(
 *     Breadcrumb.link("Home", new Icon(VaadinIcon.HOME), "/")
 * );
 *
 * // Disabled item
 * Breadcrumb disabled = new Breadcrumb("Settings", "/settings");
 * disabled.setDisabled(true);
 * breadcrumbs.add(disabled);
 *
 * // Listen for breadcrumb clicks
 * disabled.addClickListener(event -> {
 *     Breadcrumb clicked = event.getSource();
 *     // ...
 * });
 * }</pre>
 */
@Tag("af-breadcrumbs")
@JsModule("./antlerflow/breadcrumbs/breadcrumbs.ts")
public class Breadcrumbs extends Component implements HasComponents {

    /**
     * Creates an empty breadcrumbs component.
     */
    public Breadcrumbs() {
        // Starts with no children. The visibility properties stay unset until a setter runs, so
        // the getters return their defaults.
        super();
    }

    /**
     * Creates a breadcrumbs component with the given items.
     *
     * @param items The items to add.
     */
    public Breadcrumbs(Breadcrumb... items) {
        // Items are appended in argument order, and that order is the order of the trail.
        add(items);
    }

    /**
     * Gets all breadcrumb items.
     *
     * @return The breadcrumb items.
     */
    public Stream<Breadcrumb> getItems() {
        // Only Breadcrumb children are returned, in element order. Any other component added
        // through HasComponents is skipped.
        return getChildren()
                .filter(Breadcrumb.class::isInstance)
                .map(Breadcrumb.class::cast);
    }

    // ---- Auto-collapse ----

    /**
     * Gets whether the breadcrumbs automatically collapse when items exceed
     * the visible limit.
     *
     * @return true if auto-collapse is enabled
     */
    public boolean isAutoCollapse() {
        // An unset property reads as true, so auto-collapse is on unless it is turned off
        // explicitly.
        return getElement().getProperty("autoCollapse", true);
    }

    /**
     * Sets whether the breadcrumbs automatically collapse when items exceed
     * the visible limit.
     *
     * @param autoCollapse true to enable auto-collapse (default)
     */
    public void setAutoCollapse(boolean autoCollapse) {
        getElement().setProperty("autoCollapse", autoCollapse);
    }

    // ---- Separator ----

    /**
     * Gets the separator character between breadcrumb items.
     *
     * @return the separator string (default "/")
     */
    public String getSeparator() {
        // Returns "/" when no separator has been set.
        return getElement().getProperty("separator", "/");
    }

    /**
     * Sets the separator character between breadcrumb items.
     * <p>
     * Common values are "/" or ">".
     *
     * @param separator the separator string
     */
    public void setSeparator(String separator) {
        // Null is rejected with a message. Any other string, including an empty one, is passed
        // through unchanged.
        Objects.requireNonNull(separator, "separator must not be null");
        getElement().setProperty("separator", separator);
    }

    // ---- Visibility control properties ----

    /**
     * Gets the number of items to show at the start of the breadcrumb trail
     * before collapsing the middle portion.
     *
     * @return the head visible count (default 1)
     */
    public int getHeadVisibleCount() {
        // Reads as 1 until a value is set.
        return getElement().getProperty("headVisibleCount", 1);
    }

    /**
     * Sets the number of items to show at the start of the breadcrumb trail
     * before collapsing the middle portion.
     *
     * @param headVisibleCount the number of head items to show (must be >= 0)
     */
    public void setHeadVisibleCount(int headVisibleCount) {
        // The check runs before the write, so a negative count never reaches the element property.
        validateNonNegative(headVisibleCount, "headVisibleCount");
        getElement().setProperty("headVisibleCount", headVisibleCount);
    }

    /**
     * Gets the number of items to show at the end of the breadcrumb trail.
     *
     * @return the tail visible count (default 1)
     */
    public int getTailVisibleCount() {
        // Reads as 1 until a value is set.
        return getElement().getProperty("tailVisibleCount", 1);
    }

    /**
     * Sets the number of items to show at the end of the breadcrumb trail.
     *
     * @param tailVisibleCount the number of tail items to show (must be >= 0)
     */
    public void setTailVisibleCount(int tailVisibleCount) {
        validateNonNegative(tailVisibleCount, "tailVisibleCount");
        getElement().setProperty("tailVisibleCount", tailVisibleCount);
    }

    /**
     * Gets the threshold below which all items are shown without collapsing.
     *
     * @return the minimum visible items count (default 2)
     */
    public int getMinVisibleItems() {
        // Reads as 2 until a value is set.
        return getElement().getProperty("minVisibleItems", 2);
    }

    /**
     * Sets the threshold below which all items are shown without collapsing.
     *
     * @param minVisibleItems the minimum visible items count (must be >= 0)
     */
    public void setMinVisibleItems(int minVisibleItems) {
        validateNonNegative(minVisibleItems, "minVisibleItems");
        getElement().setProperty("minVisibleItems", minVisibleItems);
    }

    // ---- Fluent API (methods returning this) ----

    /**
     * Sets whether auto-collapse is enabled.
     *
     * @param autoCollapse true to enable auto-collapse (default)
     * @return this breadcrumbs (for method chaining)
     */
    public Breadcrumbs withAutoCollapse(boolean autoCollapse) {
        setAutoCollapse(autoCollapse);
        return this;
    }

    /**
     * Sets the separator character between breadcrumb items.
     *
     * @param separator the separator string
     * @return this breadcrumbs (for method chaining)
     */
    public Breadcrumbs withSeparator(String separator) {
        setSeparator(separator);
        return this;
    }

    /**
     * Sets the number of items to show at the start of the breadcrumb trail.
     *
     * @param headVisibleCount the number of head items to show (must be >= 0)
     * @return this breadcrumbs (for method chaining)
     */
    public Breadcrumbs withHeadVisibleCount(int headVisibleCount) {
        setHeadVisibleCount(headVisibleCount);
        return this;
    }

    /**
     * Sets the number of items to show at the end of the breadcrumb trail.
     *
     * @param tailVisibleCount the number of tail items to show (must be >= 0)
     * @return this breadcrumbs (for method chaining)
     */
    public Breadcrumbs withTailVisibleCount(int tailVisibleCount) {
        setTailVisibleCount(tailVisibleCount);
        return this;
    }

    /**
     * Sets the threshold below which all items are shown without collapsing.
     *
     * @param minVisibleItems the minimum visible items count (must be >= 0)
     * @return this breadcrumbs (for method chaining)
     */
    public Breadcrumbs withMinVisibleItems(int minVisibleItems) {
        setMinVisibleItems(minVisibleItems);
        return this;
    }

    /**
     * Shared by the three count setters. Zero is allowed; for example, -1 for the tail gives
     * "tailVisibleCount must be >= 0".
     */
    private void validateNonNegative(int value, String propertyName) {
        if (value < 0) {
            throw new IllegalArgumentException(propertyName + " must be >= 0");
        }
    }
}
