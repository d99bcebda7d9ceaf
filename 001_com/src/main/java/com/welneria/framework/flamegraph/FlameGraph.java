package com.welneria.framework.flamegraph;

import com.welneria.framework.flamegraph.action.AbstractSelectionAction;
import com.welneria.framework.flamegraph.action.AddColorizationAction;
import com.welneria.framework.flamegraph.action.ColorizeGraphAction;
import com.welneria.framework.flamegraph.action.EditColorizationAction;
import com.welneria.framework.flamegraph.action.PreviousRootAction;
import com.welneria.framework.flamegraph.action.RemoveColorizationAction;
import com.welneria.framework.flamegraph.action.ResetRootAction;
import com.welneria.framework.flamegraph.action.SetAsRootAction;
import com.welneria.framework.ui.BaseAction;
import com.welneria.framework.ui.MessageBundle;
import com.welneria.framework.ui.search.SearchMode;
import com.welneria.framework.ui.search.SearchOptions;
import com.welneria.framework.ui.search.StringMatcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A flame graph of a call tree: the shown root spans the full width at the bottom, and each
 * node's children stand on it, each as wide as its share of the root's total. A node can be made
 * the root, with a history to go back. Nodes whose name contains a colorization text are painted
 * in its color. Hovering a node shows its label in a popup.
 */
public class FlameGraph<F extends FlameNode> extends JComponent implements Scrollable {
    public static final int ROW_HEIGHT = 18;

    private final F originalRoot;
    private F root;
    private final Deque<F> rootHistory = new ArrayDeque<>();
    /**
     * Row i holds the nodes at depth i of the original tree, left to right.
     */
    private final List<NodeNavigator<F>> treeRows = new ArrayList<>();
    /**
     * Row i holds the shown nodes at i levels above the shown root.
     */
    private List<NodeNavigator<F>> rows;
    private final NodeNavigator<F> allNodes;
    private final Map<String, Color> colorizations = new LinkedHashMap<>();

    @Nullable
    private NodeSelection<F> selection;
    @Nullable
    private SearchOptions searchOptions;
    @Nullable
    private F hoveredNode;

    private final List<AbstractSelectionAction<F>> selectionActions;
    private final PreviousRootAction previousRootAction = new PreviousRootAction(this);
    private final ResetRootAction resetRootAction = new ResetRootAction(this);
    private final GraphPanel panel;
    private GraphPopup<F> popup;

    public FlameGraph(@NotNull F root) {
        this.originalRoot = root;
        List<F> dfs = new ArrayList<>();
        addSubtree(root, dfs);
        allNodes = new NodeNavigator<F>(dfs) {
            @Override
            protected char[] getSearchText() {
                return searchOptions != null ? searchOptions.getSearchText().toCharArray() : null;
            }
        };
        selectionActions = Arrays.asList(new SetAsRootAction<>(this), new AddColorizationAction<>(this),
                new EditColorizationAction<>(this), new RemoveColorizationAction<>(this));
        setSelection(null);
        panel = new GraphPanel(this);
        setRoot(root);

        MouseAdapter mouseHandler = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                hover(e.getPoint());
            }

            @Override
            public void mousePressed(MouseEvent e) {
                pressAt(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showContextMenu(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                clickAt(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // The popup stays while the mouse is on it, so that its text can be selected.
                if (popup != null && !(popup.isShowing() && popup.getMousePosition(true) != null)) {
                    hoveredNode = null;
                    popup.hidePopup();
                }
            }
        };
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
    }

    @SuppressWarnings("unchecked")
    private void addSubtree(F node, List<F> dfs) {
        dfs.add(node);
        while (treeRows.size() <= node.getDepth() - originalRoot.getDepth()) {
            treeRows.add(new NodeNavigator<>(new ArrayList<>()));
        }
        treeRows.get(node.getDepth() - originalRoot.getDepth()).getNodes().add(node);
        for (FlameNode child : node.getChildren()) {
            addSubtree((F)child, dfs);
        }
    }

    /**
     * The toolbar and the scrollable graph.
     */
    @NotNull
    public GraphPanel getPanel() {
        return panel;
    }

    public F getRoot() {
        return root;
    }

    /**
     * The number of shown rows: the depth of the shown subtree plus one.
     */
    public int getRowCount() {
        return rows.size();
    }

    @Nullable
    public NodeSelection<F> getSelection() {
        return selection;
    }

    private void setRoot(F newRoot) {
        root = newRoot;
        allNodes.reset();
        rows = new ArrayList<>();
        for (int i = newRoot.getDepth() - originalRoot.getDepth(); i < treeRows.size(); i++) {
            NodeNavigator<F> row = treeRows.get(i).filterBy(newRoot);
            if (row.getNodes().isEmpty()) {
                break;
            }
            rows.add(row);
        }
        previousRootAction.setActionEnabled(!rootHistory.isEmpty());
        resetRootAction.setActionEnabled(newRoot != originalRoot);
        revalidate();
        repaint();
    }

    public void setAsRoot(@NotNull NodeSelection<F> selection) {
        if (selection.getNode() != root) {
            rootHistory.push(root);
            setRoot(selection.getNode());
        }
    }

    public void previousRoot() {
        if (!rootHistory.isEmpty()) {
            setRoot(rootHistory.pop());
        }
    }

    public void resetRoot() {
        rootHistory.clear();
        setRoot(originalRoot);
    }

    /**
     * The shown node at a point in graph coordinates, or null.
     */
    @Nullable
    public F nodeAt(Point p) {
        int y = p.y - getTop();
        int row = rows.size() - 1 - y / ROW_HEIGHT;
        if (y < 0 || row < 0 || getWidth() <= 0) {
            return null;
        }
        return rows.get(row).nodeAt((float)p.x / getWidth(), 1f, root);
    }

    /**
     * The bounds of a shown node in graph coordinates.
     */
    public Rectangle getNodeBounds(F node) {
        int x = Math.round(node.getOffset(root) * getWidth());
        int x2 = Math.round((node.getOffset(root) + node.getWidth(root)) * getWidth());
        int row = node.getDepth() - root.getDepth();
        return new Rectangle(x, getTop() + (rows.size() - 1 - row) * ROW_HEIGHT, x2 - x, ROW_HEIGHT);
    }

    /**
     * Where the top row starts, so that the root row lies at the bottom of a taller graph.
     */
    private int getTop() {
        return Math.max(0, getHeight() - rows.size() * ROW_HEIGHT);
    }

    /**
     * Selects the node under a mouse press and opens the context menu on a popup trigger.
     */
    public void pressAt(MouseEvent e) {
        setSelection(nodeAt(toGraphPoint(e)));
        showContextMenu(e);
    }

    /**
     * A double click makes the selected node the root.
     */
    public void clickAt(MouseEvent e) {
        if (e.getClickCount() == 2 && selection != null) {
            setAsRoot(selection);
        }
    }

    private Point toGraphPoint(MouseEvent e) {
        return SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), this);
    }

    private void setSelection(@Nullable F node) {
        selection = node != null ? new NodeSelection<>(node) : null;
        for (AbstractSelectionAction<F> action : selectionActions) {
            action.setSelection(selection);
            action.setActionEnabled(selection != null);
        }
        repaint();
    }

    private void showContextMenu(MouseEvent e) {
        if (e.isPopupTrigger() && selection != null) {
            JPopupMenu menu = new JPopupMenu();
            selectionActions.forEach(menu::add);
            Point p = toGraphPoint(e);
            menu.show(this, p.x, p.y);
        }
    }

    private void hover(Point p) {
        F node = nodeAt(p);
        if (node == hoveredNode) {
            return;
        }
        hoveredNode = node;
        if (popup == null) {
            popup = new GraphPopup<>(this);
        }
        popup.hidePopup();
        if (node != null) {
            popup.showNode(node, searchOptions);
            Point q = SwingUtilities.convertPoint(this, p, panel.getComponent());
            popup.showPopup(q.x + 12, q.y + 12);
        }
    }

    /**
     * Finds the next node whose name matches, starting from the selection, and selects it. A found
     * node outside the shown subtree brings back the original root.
     */
    @Nullable
    public F search(@NotNull SearchOptions options, @NotNull SearchMode mode) {
        searchOptions = options;
        F found = allNodes.quickSearch(options, mode, selection != null ? selection.getNode() : null);
        if (found != null) {
            if (!found.isDescendantOf(root)) {
                resetRoot();
            }
            setSelection(found);
            scrollRectToVisible(getNodeBounds(found));
        }
        repaint();
        return found;
    }

    /**
     * Asks for a text and a color; nodes whose name contains the text get the color.
     */
    public void colorize() {
        String text = JOptionPane.showInputDialog(this, MessageBundle.getMessage("colorize.text.prompt"));
        if (text != null && !text.isEmpty()) {
            chooseColorization(text, MessageBundle.getMessage("colorize.graph.action"));
        }
    }

    public void addColorization(@NotNull NodeSelection<F> selection) {
        chooseColorization(selection.getNode().getName(), MessageBundle.getMessage("add.colorization.action"));
    }

    public void editColorization(@NotNull NodeSelection<F> selection) {
        chooseColorization(selection.getNode().getName(), MessageBundle.getMessage("edit.colorization.action"));
    }

    public void removeColorization(@NotNull NodeSelection<F> selection) {
        colorizations.remove(selection.getNode().getName());
        repaint();
    }

    private void chooseColorization(String text, String title) {
        Color color = chooseColor(title, colorizations.getOrDefault(text, Color.ORANGE));
        if (color != null) {
            colorizations.put(text, color);
            repaint();
        }
    }

    /**
     * Asks the user for a color; null when canceled.
     */
    @Nullable
    protected Color chooseColor(String title, Color initial) {
        return JColorChooser.showDialog(this, title, initial);
    }

    /**
     * The fill color: that of the last colorization whose text the name contains, else a warm
     * color from the name's hash, so equal names look alike.
     */
    protected Color getNodeColor(F node) {
        Color color = null;
        for (Map.Entry<String, Color> entry : colorizations.entrySet()) {
            if (node.getName().contains(entry.getKey())) {
                color = entry.getValue();
            }
        }
        if (color != null) {
            return color;
        }
        int hash = node.getName().hashCode() & 0xffff;
        return new Color(205 + hash % 50, 80 + (hash >> 4) % 150, 40 + (hash >> 8) % 40);
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground() != null ? getBackground() : Color.WHITE);
        g.fillRect(0, 0, getWidth(), getHeight());
        FontMetrics fm = g.getFontMetrics();
        char[] searchText = searchOptions != null ? searchOptions.getSearchText().toCharArray() : null;
        for (NodeNavigator<F> row : rows) {
            for (F node : row.getNodes()) {
                Rectangle r = getNodeBounds(node);
                if (r.width < 1 || !r.intersects(g.getClipBounds() != null ? g.getClipBounds() : r)) {
                    continue;
                }
                boolean match = searchOptions != null && StringMatcher.matches(node.getNameChars(), searchText, searchOptions);
                g.setColor(match ? new Color(230, 90, 230) : getNodeColor(node));
                g.fillRect(r.x, r.y, r.width, r.height - 1);
                if (selection != null && selection.getNode() == node) {
                    g.setColor(Color.BLACK);
                    g.drawRect(r.x, r.y, r.width - 1, r.height - 2);
                }
                if (r.width > 20) {
                    g.setColor(Color.BLACK);
                    Graphics cg = g.create(r.x + 2, r.y, r.width - 4, r.height);
                    cg.drawString(node.getName(), 0, (r.height + fm.getAscent() - fm.getDescent()) / 2);
                    cg.dispose();
                }
            }
        }
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(600, rows.size() * ROW_HEIGHT);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return ROW_HEIGHT;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return visibleRect.height;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return getParent() != null && getParent().getHeight() > getPreferredSize().height;
    }

    /**
     * The selected node that the selection actions act on.
     */
    public static class NodeSelection<F extends FlameNode> {
        private final F node;

        public NodeSelection(@NotNull F node) {
            this.node = node;
        }

        @NotNull
        public F getNode() {
            return node;
        }
    }

    /**
     * The graph's toolbar, with the actions' toolbar names, above the graph in a scroll pane. {@link #getComponent()} is the scroll
     * pane, which popups use as their owner and which scrolls on wheel events.
     */
    public static class GraphPanel extends JPanel {
        private final JScrollPane scrollPane;

        GraphPanel(FlameGraph<?> graph) {
            super(new BorderLayout());
            JToolBar toolBar = new JToolBar();
            toolBar.setFloatable(false);
            for (BaseAction action : Arrays.asList(new ColorizeGraphAction(graph), graph.previousRootAction, graph.resetRootAction)) {
                JButton button = toolBar.add(action);
                button.setHideActionText(false);
                button.setText((String)action.getValue(BaseAction.TOOLBAR_NAME));
            }
            scrollPane = new JScrollPane(graph);
            add(toolBar, BorderLayout.NORTH);
            add(scrollPane, BorderLayout.CENTER);
        }

        public JComponent getComponent() {
            return scrollPane;
        }
    }
}
