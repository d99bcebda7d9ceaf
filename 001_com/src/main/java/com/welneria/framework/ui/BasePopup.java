package com.welneria.framework.ui;

import com.jidesoft.swing.ResizablePanel;
import com.jidesoft.swing.ResizableWindow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A popup over an owner component. It is shown in the owner's layered pane when allowed and when it
 * fits there, otherwise in a window of its own. Subclasses create their components in
 * {@link #createComponents()} and add them to the content pane in {@link #layoutComponents()};
 * both run in the constructor.
 */
public class BasePopup extends JPanel {
    private final Component owner;
    private final boolean lightweightAllowed;
    private final JPanel contentPane = new JPanel();
    private final MouseAdapter mouseHandler = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            handleMousePressed(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            handleMouseReleased(e);
        }
    };

    private ResizablePanel lightweightContainer;
    private ResizableWindow heavyweightContainer;

    public BasePopup(Component owner, boolean lightweightAllowed) {
        super(new BorderLayout());
        this.owner = owner;
        this.lightweightAllowed = lightweightAllowed;
        setBorder(BorderFactory.createLineBorder(UIManager.getColor("controlShadow")));
        add(contentPane, BorderLayout.CENTER);
        createComponents();
        layoutComponents();
        registerComponent(this);
    }

    protected void createComponents() {
    }

    protected void layoutComponents() {
    }

    public Container getContentPane() {
        return contentPane;
    }

    /**
     * Routes the mouse presses and releases on the component to the popup's handlers.
     */
    protected void registerComponent(JComponent component) {
        component.addMouseListener(mouseHandler);
    }

    /**
     * Shows the popup with its top left corner at (x, y) in the owner's coordinates.
     */
    public void showPopup(int x, int y) {
        hidePopupImmediately(true);
        Dimension size = getPreferredSize();
        JRootPane rootPane = SwingUtilities.getRootPane(owner);
        if (lightweightAllowed && rootPane != null) {
            Point p = SwingUtilities.convertPoint(owner, x, y, rootPane.getLayeredPane());
            Rectangle bounds = new Rectangle(p, size);
            if (rootPane.getLayeredPane().getBounds().contains(bounds)) {
                lightweightContainer = createLightweightPopupContainer(this);
                lightweightContainer.setBounds(bounds);
                rootPane.getLayeredPane().add(lightweightContainer, JLayeredPane.POPUP_LAYER);
                lightweightContainer.validate();
                return;
            }
        }
        Point p = new Point(x, y);
        SwingUtilities.convertPointToScreen(p, owner);
        heavyweightContainer = createHeavyweightPopupContainer(this);
        heavyweightContainer.setBounds(new Rectangle(p, size));
        heavyweightContainer.setVisible(true);
    }

    public void hidePopup() {
        hidePopupImmediately(false);
    }

    /**
     * Removes the popup from the screen.
     */
    public void hidePopupImmediately(boolean forceHide) {
        if (lightweightContainer != null) {
            Container parent = lightweightContainer.getParent();
            if (parent != null) {
                parent.remove(lightweightContainer);
                parent.repaint();
            }
            lightweightContainer.remove(this);
            lightweightContainer = null;
        }
        if (heavyweightContainer != null) {
            heavyweightContainer.dispose();
            heavyweightContainer = null;
        }
    }

    /**
     * Whether a mouse press on the popup hides it.
     */
    protected boolean isHideOnClick() {
        return true;
    }

    protected void handleMousePressed(MouseEvent e) {
        if (isHideOnClick()) {
            hidePopup();
        }
    }

    protected void handleMouseReleased(MouseEvent e) {
    }

    /**
     * The container in the owner's layered pane that holds the popup.
     */
    protected ResizablePanel createLightweightPopupContainer(Component content) {
        ResizablePanel panel = new ResizablePanel();
        panel.add(content, BorderLayout.CENTER);
        return panel;
    }

    /**
     * The window that holds the popup when it is not shown in the layered pane.
     */
    protected ResizableWindow createHeavyweightPopupContainer(Component content) {
        ResizableWindow window = new ResizableWindow(SwingUtilities.getWindowAncestor(owner));
        window.getContentPane().add(content, BorderLayout.CENTER);
        return window;
    }
}
