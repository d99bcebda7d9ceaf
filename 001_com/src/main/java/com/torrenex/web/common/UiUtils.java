/*
 * Static helpers for Vaadin screens: walking the component tree to find ancestors or focus a
 * field, sizing from the browser window, showing dialogs and notifications, resolving theme paths,
 * and setting up buttons and grids. Many methods read Page.getCurrent(), UI.getCurrent() or
 * VaadinServlet.getCurrent(), so they need a current Vaadin page, UI or servlet to be set when
 * called.
 */
package com.torrenex.web.common;

import com.google.common.collect.Lists;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.widgets.MessageBox;
import com.vaadin.data.HasValue;
import com.vaadin.server.Page;
import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletRequest;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.vaadin.hene.popupbutton.PopupButton;

public class UiUtils {

    public static final String PADDED_STYLE = "padded";

    public static final String NO_BORDER_STYLE = "noborder";

    public static final String LIGHT_STYLE = "light";

    public static final String SPARKLINES_STYLE = "sparklines";

    public static final String ALIGN_CENTERED_STYLE = "align-centered";

    public static final String LINK_STYLE = "link";

    public static final MarginInfo TOP_MARGIN = new MarginInfo(true, false, false, false);

    public static final String SMALL_MARGIN_STYLE = "small-margin";

    public static final String SUB_MENU_STYLE = "sub-menu";

    public static final String SMALL_MARGIN_TOP_STYLE = "small-margin-top";

    public static final String SMALL_MARGIN_HORIZONTAL_STYLE = "small-margin-horizontal";

    public static final String NO_PADDING_STYLE = "no-padding";

    public static final String VIEW_PANEL_STYLE = "view-panel";

    public static final String WIDE_HEADER_BUTTON_STYLE = "wide-header-button";

    public static final String NO_BOTTOM_PADDING_STYLE = "no-bottom-padding";

    private static final Resource CONFIRM_ICON = new ThemeResource("icons/confirm.svg");

    private static final Resource ERROR_ICON = new ThemeResource("icons/error.svg");

    /**
     * Runs the same search as findAncestor but throws IllegalStateException instead of returning
     * null. The component itself is tested first, so a matching component returns itself.
     */
    public static <T extends HasComponents> T getAncestor(Component component, Class<T> filter) {
        HasComponents ancestor = findAncestor(component, filter);
        if (ancestor == null) {
            throw new IllegalStateException("Ancestor " + filter + " not found for " + component);
        }
        return (T) ancestor;
    }

    /**
     * Walks upward through getParent, starting with the component itself. It returns null when the
     * root is passed without a match, or at once when the component is null.
     */
    public static <T extends HasComponents> T findAncestor(Component component, Class<T> filter) {
        while (component != null) {
            if (filter.isAssignableFrom(component.getClass())) {
                return filter.cast(component);
            }
            component = component.getParent();
        }
        return null;
    }

    /**
     * Same walk as findAncestor, but the filter is not bound to HasComponents, so any class or
     * interface can be searched for.
     */
    public static <T> T findAncestorOfClass(Component component, Class<T> filter) {
        while (component != null) {
            if (filter.isAssignableFrom(component.getClass())) {
                return filter.cast(component);
            }
            component = component.getParent();
        }
        return null;
    }

    public static <T extends Component> T withUndefinedSize(T component) {
        component.setSizeUndefined();
        return component;
    }

    /**
     * Does nothing when findAncestor finds no PopupButton.
     */
    public static void closePopup(Component popupComponent) {
        PopupButton popup = findAncestor(popupComponent, PopupButton.class);
        if (popup != null) {
            popup.setPopupVisible(false);
        }
    }

    /**
     * The label is given undefined size first so it takes only its text width, letting MIDDLE_LEFT
     * place it within its slot.
     */
    public static <T extends Layout & Layout.AlignmentHandler> void addCenteredLabel(Label label, T parent) {
        parent.addComponent(withUndefinedSize(label));
        parent.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
    }

    public static <T extends Layout & Layout.AlignmentHandler> void addCentered(Component component, T parent) {
        parent.addComponent(component);
        parent.setComponentAlignment(component, Alignment.MIDDLE_LEFT);
    }

    /**
     * Searches depth-first in child order. The first editable component is focused and true stops
     * the whole search; otherwise containers are searched recursively. An editable container is
     * focused instead of searched into. Returns false when nothing editable exists, including for
     * an empty parent.
     */
    public static boolean focusFirstEditable(HasComponents parent) {
        for (Component component : parent) {
            if (isEditable(component)) {
                ((Component.Focusable) component).focus();
                return true;
            } else if (component instanceof HasComponents) {
                if (focusFirstEditable((HasComponents) component)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * FocusTarget components count even when read-only. Other HasValue components count only when
     * not read-only, and everything else is skipped.
     */
    private static boolean isEditable(Component component) {
        if (component instanceof FocusTarget) {
            return true;
        }
        if (component instanceof HasValue) {
            return !((HasValue) component).isReadOnly();
        }
        return false;
    }

    /**
     * Same traversal as focusFirstEditable, but any Focusable component counts, including
     * read-only fields.
     */
    public static boolean focusFirstFocusable(HasComponents parent) {
        for (Component component : parent) {
            if (component instanceof Component.Focusable) {
                ((Component.Focusable) component).focus();
                return true;
            } else if (component instanceof HasComponents) {
                if (focusFirstFocusable((HasComponents) component)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives a percentage of the browser window width, raised to 100 on narrow windows. For
     * example, a width of 1200 and a size of 70 gives "840px".
     */
    public static String getResponsiveWidth(int size) {
        return toPixels(getNarrowAwareSize(size), Page.getCurrent().getBrowserWindowWidth());
    }

    /**
     * Based on window height with a floor. With height 800, size 50 and pixels 300, max(300,
     * 400.0) gives "400px"; on small windows the floor wins, and the cast truncates any fraction.
     */
    public static String getMinPixels(int size, int pixels) {
        int calculated = (int) Math.max(pixels, Page.getCurrent().getBrowserWindowHeight() * 0.01 * size);
        return calculated + "px";
    }

    /**
     * Narrowness is judged by window width even here, so a window under 600 px wide gets the full
     * height.
     */
    public static String getResponsiveHeight(int size) {
        return toPixels(getNarrowAwareSize(size), Page.getCurrent().getBrowserWindowHeight());
    }

    /**
     * Returns 100 when the window is narrower than 600 px, otherwise the given size unchanged.
     */
    private static int getNarrowAwareSize(int size) {
        return Page.getCurrent().getBrowserWindowWidth() < 600 ? 100 : size;
    }

    /**
     * Math.round on the float product gives the nearest whole pixel. For example, a total of 1000
     * at 33 percent gives "330px".
     */
    protected static String toPixels(int percent, int total) {
        return Math.round(total * 0.01f * percent) + "px";
    }

    public static void showErrorDialog(String title, @Language("HTML") String message, String details, String buttonCaption,
            MessageBox.ButtonSelectionListener buttonSelectionListener) {
        MessageBox.createMessageBox(ERROR_ICON, title, message, details, buttonSelectionListener, buttonCaption);
    }

    /**
     * Passes null as details; the two captions keep their order as buttons, and the listener
     * receives the selection.
     */
    public static void showConfirmDialog(String title, String message, String buttonCaption1, String buttonCaption2,
            MessageBox.ButtonSelectionListener buttonSelectionListener) {
        MessageBox.createFormatted(CONFIRM_ICON, title, message, null, buttonSelectionListener, buttonCaption1, buttonCaption2);
    }

    /**
     * The list order becomes the button order; an empty list gives an empty caption array.
     */
    public static void showListConfirmDialog(String title, String message, List<String> buttonCaptions,
            MessageBox.ButtonSelectionListener buttonSelectionListener) {
        MessageBox.createFormatted(CONFIRM_ICON, title, message, null, buttonSelectionListener,
                buttonCaptions.toArray(new String[] {}));
    }

    /**
     * The final true argument of Notification's constructor allows HTML in the caption and
     * description.
     */
    public static void showNotification(String caption, String description, Notification.Type type) {
        new Notification(caption, description, type, true).show(Page.getCurrent());
    }

    public static void showWarning(String caption) {
        showPersistentNotification(caption, Notification.Type.WARNING_MESSAGE);
    }

    /**
     * DELAY_FOREVER keeps the notification on screen until the user dismisses it, and HTML is
     * allowed in the caption.
     */
    private static void showPersistentNotification(String caption, Notification.Type type) {
        Notification notification = new Notification(caption, type);
        notification.setHtmlContentAllowed(true);
        notification.setDelayMsec(Notification.DELAY_FOREVER);
        notification.show(Page.getCurrent());
    }

    /**
     * Handed to the application's runInUi rather than shown at once. Demo mode uses a warning
     * type, otherwise an error type.
     */
    public static void showNotificationLater(String caption, String description) {
        TorrenexApplication.getInstance().runInUi(() -> Notification.show(caption, description,
                TorrenexApplication.getInstance().isDemoMode() ? Notification.Type.WARNING_MESSAGE : Notification.Type.ERROR_MESSAGE));
    }

    /**
     * Shows only the exception message, with no description, through the deferred path.
     */
    public static void showSecurityError(SecurityException e) {
        showNotificationLater(e.getMessage(), null);
    }

    /**
     * Copies the window collection and reverses it, so windows later in its order are checked
     * first. Returns the first window that is modal, visible and a subclass of Window, or null.
     */
    public static Window getTopModalWindow() {
        @SuppressWarnings("unchecked")
        List<Window> windows = Lists.reverse(new ArrayList<>(UI.getCurrent().getWindows()));
        for (Window window : windows) {
            if (window.isModal() && window.isVisible()) {
                if (window.getClass() != Window.class) {
                    // plain Window instances are skipped, only subclasses count
                    return window;
                }
            }
        }
        return null;
    }

    /**
     * Resolves a path under the current theme's folder through the servlet context. Returns null
     * when the context gives no real path for it.
     */
    public static File getThemeFile(String path) {
        String themeFilePath = UiUtils.getThemeBasePath() + path;
        String realPath =
                VaadinServlet.getCurrent().getServletContext().getRealPath(themeFilePath);
        return realPath == null ? null : new File(realPath);
    }

    /**
     * Always starts and ends with a slash: "/VAADIN/themes/" plus the current theme name plus "/".
     */
    @NotNull
    private static String getThemeBasePath() {
        return "/VAADIN/themes/" + TorrenexApplication.getInstance().getCurrentTheme().getThemeName() + "/";
    }

    /**
     * The cast means any request that is not a VaadinServletRequest throws ClassCastException. The
     * scheme comes from the Referer prefix only when both X-Forwarded-Host and Referer are
     * present; otherwise it is the request's own scheme. Host and port always come from
     * getServerName and getServerPort, and the context path is followed by a trailing slash.
     */
    public static String getBaseUrl(VaadinRequest request) {
        VaadinServletRequest vaadinServletRequest = (VaadinServletRequest) request;
        String scheme;
        String forwardedHost = vaadinServletRequest.getHeader("X-Forwarded-Host");
        String referer = vaadinServletRequest.getHeader("Referer");
        if (forwardedHost != null && referer != null) {
            scheme = referer.startsWith("https") ? "https" : "http";
        } else {
            scheme = vaadinServletRequest.getScheme();
        }
        return scheme + "://" + vaadinServletRequest.getServerName() + ":" + vaadinServletRequest.getServerPort()
                + request.getContextPath() + "/";
    }

    /**
     * substring(1) drops the leading slash, giving prefix + "VAADIN/themes/<theme>/" + path.
     */
    public static String prefixThemePath(String path, String prefix) {
        return prefix + getThemeBasePath().substring(1) + path;
    }

    /**
     * The title becomes an HTML tooltip description, not a caption, so the button shows only its
     * icon and style.
     */
    public static Button createButton(String title, Resource icon, String styleName, String id) {
        Button button = new Button();
        button.setId(id);
        button.setDescription(title, ContentMode.HTML);
        button.setIcon(icon);
        button.addStyleName(styleName);
        return button;
    }

    /**
     * Converts an enum name to lowercase with hyphens, for example VERY_SLOW becomes "very-slow";
     * toLowerCase uses the default locale.
     */
    public static String toStyleName(Enum alertLevel) {
        return alertLevel.name().toLowerCase().replace("_", "-");
    }

    /**
     * Wraps the text unchanged inside span tags.
     */
    @NotNull
    public static String wrapInSpan(String selection) {
        return "<span>" + selection + "</span>";
    }

    /**
     * Affects only the columns present now; columns added later keep their own sortable setting.
     */
    public static <T> void disableSorting(Grid<T> grid) {
        for (Grid.Column<T, ?> column : grid.getColumns()) {
            column.setSortable(false);
        }
    }

    /**
     * Like disableSorting, this applies only to the current columns.
     */
    public static <T> void disableResizing(Grid<T> grid) {
        for (Grid.Column<?, ?> column : grid.getColumns()) {
            column.setResizable(false);
        }
    }
}
