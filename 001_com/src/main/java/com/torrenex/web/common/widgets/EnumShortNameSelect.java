package com.torrenex.web.common.widgets;

import com.torrenex.agent.config.base.ShortNameProvider;
import com.torrenex.web.common.responsive.ActionSwitcher;
import com.torrenex.web.common.responsive.Orientation;
import com.vaadin.server.Page;
import com.vaadin.ui.HasComponents;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * An enumeration selector that can render short names for the selectable entries
 * <p>
 * If the browser window is too narrow, short names are used. The class listens
 * for viewport width changes and adjusts the options text accordingly.
 *
 * @see ShortNameProvider
 */
public class EnumShortNameSelect<E extends Enum<E>> extends CaptionedSelect<E> {

    /**
     * Creates a new selector with options for the given enum class and no
     * caption
     */
    public static <E extends Enum<E>> EnumShortNameSelect<E> of(final Class<E> enumClass) {
        return ofNamed(null, enumClass);
    }

    /**
     * Creates a new selector with options for the given enum class and a caption
     */
    public static <E extends Enum<E>> EnumShortNameSelect<E> ofNamed(final String caption, final Class<E> enumClass) {
        return new EnumShortNameSelect<>(caption, enumClass);
    }

    /**
     * Zero means no threshold is set; while it is zero, getShortCaption never picks short names,
     * since no window width is below zero.
     */
    private int threshold;

    public EnumShortNameSelect(String caption, Class<E> enumClass) {
        // EnumSet.copyOf on a collection throws IllegalArgumentException for an enum with no
        // constants, so the enum class must declare at least one.
        this(caption, EnumSet.copyOf(Arrays.asList(enumClass.getEnumConstants())));
    }

    public EnumShortNameSelect(final String caption, final EnumSet<E> incoming) {
        super(caption, incoming);
    }

    /** @param limit Viewport width below which short names will be used */
    // We install an action switcher that will cause a refresh of all items when the viewport width crosses 'limit'
    public void setShortNameThreshold(final int limit) {
        // The threshold can be set only once; a second call would install a second ActionSwitcher.
        if (threshold != 0) {
            throw new IllegalStateException("short name threshold is already set");
        }
        if (limit <= 0) {
            throw new IllegalStateException("short name threshold must be greater than 0");
        }
        threshold = limit;
        // The switcher is attached to the parent, so the select must already be added to a layout
        // before this call.
        final HasComponents parent = getParent();
        if (parent == null) {
            throw new IllegalStateException();
        }
        new ActionSwitcher(parent, Orientation.HORIZONTAL, limit, newSize -> updateInitialItems());
    }

    protected String getShortCaption(final E item) {
        // The width is read on every caption request, so a refresh after a width change picks the
        // other name form.
        if (item instanceof ShortNameProvider && Page.getCurrent().getBrowserWindowWidth() < threshold) {
            return ((ShortNameProvider) item).getShortName();
        }
        // Constants without a ShortNameProvider always keep the full caption, whatever the width.
        return super.getItemCaption(item);
    }

    @Override
    protected String getItemCaption(final E item) {
        return getShortCaption(item);
    }
}
